/*
 * Builds the code list for the base EPSG picker and saves the chosen code as the maps' last
 * choice. The list comes either from an asset file or from the project setting plus the codes of
 * the maps in the meta database. Both paths skip codes already present, so each code appears once,
 * in order of first appearance.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Offers the EPSG codes a map layer can use. With the argument "epsgFileName" they are read from
 * that asset, one code at the start of each line; otherwise they are the project's code and the
 * codes of the project's maps. The pick is stored as the last one for maps.
 */
public class MapEPSGPickerDialog extends BaseEPSGPickerDialog {

    private static final String TAG = MapEPSGPickerDialog.class.getSimpleName();

    public static final String EPSG_FILE_NAME_KEY = "epsgFileName";

    @Override
    protected List<Integer> getEpsgCodes() {
        List<Integer> codes = new ArrayList<Integer>();
        // Missing arguments are handled like a missing file name, so a dialog created without a
        // Bundle falls back to the project and map codes.
        String fileName = getArguments() == null ? null : getArguments().getString(EPSG_FILE_NAME_KEY);
        if (fileName != null) {
            readCodes(fileName, codes);
        } else {
            codes.add(AppProperties.getInstance().getProjectEpsg());
            addMapCodes(codes);
        }
        return codes;
    }

    private void readCodes(String fileName, List<Integer> codes) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(fileName)));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The line is split at its first non-digit after trimming, so "4326 some name"
                    // gives "4326". A blank line, or one that starts with a non-digit, gives an
                    // empty first part and is skipped.
                    String[] parts = line.trim().split("\\D", 2);
                    if (!parts[0].isEmpty() && !codes.contains(Integer.valueOf(parts[0]))) {
                        codes.add(Integer.valueOf(parts[0]));
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // A read failure is only logged, and codes read before it stay in the list, so the
            // picker may show a partial or empty list.
            Log.e(TAG, "Cannot read EPSG codes from " + fileName, e);
        }
    }

    private void addMapCodes(List<Integer> codes) {
        // The helper comes from OpenHelperManager, not from the activity, so the finally block
        // must release it whether the query succeeds or fails.
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(getActivity(), MetaDatabaseHelper.class);
        try {
            for (Map map : helper.getDaoFor(Map.class).queryForAll()) {
                if (!codes.contains(map.getCrs())) {
                    codes.add(map.getCrs());
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Cannot read the maps", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Override
    protected void onCodePicked(int epsg) {
        EPSGLastChoicePersister.setLastPickedCodeForMap(getActivity(), String.valueOf(epsg));
    }
}
