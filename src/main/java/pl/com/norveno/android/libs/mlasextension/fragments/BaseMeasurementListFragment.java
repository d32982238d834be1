/*
 * Abstract base for list fragments that manage measurement layers inside the main map activity.
 * onAttach stores the host as MLasMainActivity so the other methods can reach its map, and
 * onActivityResult sends results from the editor, add-layer, attribute-table and style screens
 * back to it. Subclasses supply layer loading and selection.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.Toast;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.MLasExtendedMainActivity;

public abstract class BaseMeasurementListFragment extends Fragment {
    protected static final String TAG = BaseMeasurementListFragment.class.getSimpleName();
    protected static final int MEASURE_LAYER_EDITOR_REQUEST = 456;
    public static final int ADD_LAYER_REQUEST = 4242;

    protected MLasMainActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is the attach-time check on the host: any other activity type fails at once
        // with an IllegalStateException rather than later at the first use of the field.
        try {
            this.activity = (MLasMainActivity)activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(TAG + " must be attached to MLasMainActivity or subclass");
        }
    }

    public abstract void setSelectedLayerId(Integer layerId);

    public abstract void loadLayers();

    protected void reloadMap() {
        activity.reloadTopLayers();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the layer editor and the add-layer screen share one path: only RESULT_OK
        // reloads the top layers, and a cancelled screen leaves the map alone.
        if (requestCode == MEASURE_LAYER_EDITOR_REQUEST || requestCode == ADD_LAYER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                activity.reloadTopLayers();
            }
        } else if (requestCode == MeasurementListFragment.ATTRIBUTE_TABLE_REQUEST) {
            // An attribute-table result zooms only when it carries RESULT_ZOOM_TO_EXTENT. The
            // extent comes from the ZOOM_EXTENT extra, and after the zoom the drawer is toggled so
            // the map can be seen.
            if (resultCode == MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT) {
                try {
                    activity.getMapComponent().zoomToExtent((MapExtent) data.getParcelableExtra(MapLayerConfigActivity.ZOOM_EXTENT));
                    ((MLasExtendedMainActivity) activity).toggleDrawer();
                } catch (InvalidExtentException e) {
                    // An extent the map component rejects is reported with a short toast, and the
                    // map view stays as it was.
                    Toast.makeText(getActivity(), getString(R.string.invalid_extent), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == MeasurementListFragment.STYLE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                reloadMap();
            }
        }
    }
}
