/*
 * Builds a single-choice list from the non-private maps, read through the host activity's ORM
 * helper and sorted by Map.ORDER_KEY ascending. A tap turns its list position back into a map id.
 * The maps list is filled once in onCreateDialog and captured by the click listener, so positions
 * and ids stay in step.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Lists the maps of the project that are not private, the selected one checked. Picking one tells
 * the host activity (a MapPickerListener and TaxusOrmLiteActivity) through onFinishMapPickerDialog.
 * Arguments: "selectedMapId" (int) and "showAddMapBtn" (boolean, adds a button that asks the host
 * for a new map).
 */
public class MapPickerFragment extends DialogFragment {
	public static final String TAG = MapPickerFragment.class.getSimpleName();

	/**
	 * The host of the picker.
	 */
	public interface MapPickerListener {
		void onFinishMapPickerDialog(int mapId);

		void onAddMapRequested();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without arguments an empty Bundle is used, which gives selectedMapId -1 and no add
		// button.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		int selectedMapId = args.getInt("selectedMapId", -1);
		final List<Map> maps = new ArrayList<Map>();
		try {
			MetaDatabaseHelper helper = (MetaDatabaseHelper) ((TaxusOrmLiteActivity<?>) getActivity()).getHelper();
			maps.addAll(helper.getDaoFor(Map.class).queryBuilder().orderBy(Map.ORDER_KEY, true).where()
					.eq(Map.PRIVATE, false).query());
		} catch (SQLException e) {
			// On a query failure the list stays empty, and the dialog still opens with no maps.
			Log.e(TAG, "Cannot list the maps: " + e.getMessage());
		}
		String[] names = new String[maps.size()];
		int checked = -1;
		for (int i = 0; i < maps.size(); i++) {
			names[i] = maps.get(i).getName();
			// checked stays -1 when no listed map has the selected id, and -1 leaves every item
			// unchecked.
			if (maps.get(i).getId() == selectedMapId)
				checked = i;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.map_picker_title)
				.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MapPickerListener) getActivity()).onFinishMapPickerDialog(maps.get(which).getId());
						// The dialog is dismissed after the listener returns, so one tap both
						// reports the id and closes the picker.
						dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		if (args.getBoolean("showAddMapBtn", false)) {
			// The neutral button asks the host for a new map, and AlertDialog then closes the
			// picker on its own.
			builder.setNeutralButton(R.string.map_picker_add_map, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((MapPickerListener) getActivity()).onAddMapRequested();
				}
			});
		}
		return builder.create();
	}
}
