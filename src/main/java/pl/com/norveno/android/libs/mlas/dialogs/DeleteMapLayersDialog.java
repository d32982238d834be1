/*
 * Asks the user to confirm removing either one map layer or all visible layers of one type, then
 * runs the removal off the UI thread. The mode comes from the arguments, or from saved state after
 * recreation. An id plus a name selects one layer; otherwise a layer type name, vector by default,
 * selects every visible layer of that type on the selected map. On confirm the dialog dismisses
 * itself and hands the id, the type and the "from database" choice to RemoveLayerTask. That task
 * uses the host activity's database helper and reports start, per-layer progress and end to the
 * activity if it implements DeleteVectorListener.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.LayerRemover;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class DeleteMapLayersDialog extends DialogFragment implements View.OnClickListener{

    /**
     * Argument and saved-state keys. Single-layer mode needs both the name and the id keys
     * present; the type key is read only when they are not.
     */
    public static final String MAP_LAYER_NAME = "mapLayerName";
    public static final String MAP_LAYER_ID = "mapLayerId";
    public static final String ALL_VISIBLE_TYPE = "allVisibleType";
    /**
     * Stays null in bulk mode, and that null is what makes the task fall back to querying visible
     * layers by type.
     */
    private Integer singleLayerId;
    private String singleLayerName;
    /**
     * Must hold the name of a Layer.LayerType constant, because the task passes it to valueOf.
     */
    private String allVisibleType;
    /**
     * Its checked state becomes removeFromDatabase; when unchecked, the task gets false.
     */
    private RadioButton fromDbRadio;

    /**
     * onBeginDelete and onEndDelete run on the UI thread from the task's pre- and post-execute
     * steps. onDeleteUpdate is called from doInBackground, so an implementation must not touch
     * views directly.
     */
    public interface DeleteVectorListener {
        void onEndDelete(boolean success);
        void onDeleteUpdate(String message);
        void onBeginDelete();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_delete_vector, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        root.findViewById(R.id.confirm_delete).setOnClickListener(this);
        root.findViewById(R.id.cancel).setOnClickListener(this);

        // Set before the bundle is read, so that with no bundle, or a bundle without any keys,
        // bulk removal targets vector layers.
        allVisibleType = Layer.LayerType.VECTOR.toString();

        TextView title = (TextView) root.findViewById(R.id.delete_vector_label);
        // After recreation the saved state wins over the arguments; onSaveInstanceState writes the
        // same keys, so both bundles are read the same way.
        Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;
        // Only single-layer mode fills in the title; in bulk mode the label keeps its layout text.
        if(bundle != null && bundle.containsKey(MAP_LAYER_ID) && bundle.containsKey(MAP_LAYER_NAME)) {
            singleLayerId = bundle.getInt(MAP_LAYER_ID);
            singleLayerName = bundle.getString(MAP_LAYER_NAME);
            String template = getString(R.string.delete_vector_template);
            String text = String.format(Locale.getDefault(), template, singleLayerName);
            title.setText(text);
        } else if(bundle != null && bundle.containsKey(ALL_VISIBLE_TYPE)) {
            allVisibleType = bundle.getString(ALL_VISIBLE_TYPE);
        }

        ((RadioButton) root.findViewById(R.id.radio_from_map)).setChecked(true);
        fromDbRadio = (RadioButton) root.findViewById(R.id.radio_from_db);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null values are written, so on restore the presence of a key still tells which
        // mode was active.
        if(singleLayerName != null) {
            outState.putString(MAP_LAYER_NAME, singleLayerName);
        }

        if(singleLayerId != null) {
            outState.putInt(MAP_LAYER_ID, singleLayerId);
        }

        if(allVisibleType != null) {
            outState.putString(ALL_VISIBLE_TYPE, allVisibleType);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.cancel) {
            dismiss();
        } else if(v.getId() == R.id.confirm_delete) {
            dismiss();
            boolean removeFromDatabase = fromDbRadio.isChecked();
            DeleteVectorListener listener = null;
            // The listener is optional; without it the task still runs but reports nothing.
            if(getActivity() instanceof DeleteVectorListener) {
                listener = (DeleteVectorListener) getActivity();
            }

            // The task needs the activity's database helper, so any other host activity makes
            // confirm throw.
            if(getActivity() instanceof TaxusOrmLiteActivity) {
                TaxusOrmLiteActivity context = (TaxusOrmLiteActivity) getActivity();
                // A null singleLayerId still arrives as a one-element params array. For example,
                // execute(null) gives params.length 1 with params[0] null, so doInBackground takes
                // the by-type branch.
                new RemoveLayerTask(context, listener, allVisibleType, removeFromDatabase).execute(singleLayerId);
            } else {
                throw new IllegalStateException("Cannot perform delete while attached to non OrmLiteBaseActivity");
            }


        }
    }

    /**
     * Static, so it keeps only the references passed to it. Orientation is locked before the work
     * starts and unlocked only in onPostExecute.
     */
    private static class RemoveLayerTask extends AsyncTask<Integer, Void, Boolean> {
        private final static String TAG = RemoveLayerTask.class.getSimpleName();

        private final DeleteVectorListener listener;
        private final TaxusOrmLiteActivity<MetaDatabaseHelper> context;
        private final String allVisibleType;
        private final boolean removeFromDatabase;

        public RemoveLayerTask(TaxusOrmLiteActivity<MetaDatabaseHelper> context, DeleteVectorListener listener,
                               String allVisibleType, boolean removeFromDatabase) {
            this.listener = listener;
            this.context = context;
            this.allVisibleType = allVisibleType;
            this.removeFromDatabase = removeFromDatabase;
        }

        @Override
        protected void onPreExecute() {
            ScreenOrientationHelper.lockScreenOrientation(context);
            if(listener != null)
                listener.onBeginDelete();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            ScreenOrientationHelper.unlockScreenOrientation(context);
            if(listener != null)
                listener.onEndDelete(success);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            //might be single layer or multiple layers.
            List<MapLayer> mapLayers;
            try {

                // A non-null single id means one layer is loaded by primary key; anything else
                // means the visible layers of allVisibleType on the map id held in AppProperties.
                if(params.length == 1 && params[0] != null) {
                    int mapLayerId = params[0];
                    MapLayer mapLayer = context.getHelper().getDaoFor(MapLayer.class).queryForId(mapLayerId);
                    mapLayers = Collections.singletonList(mapLayer);
                } else {
                    mapLayers = QueryHelper.getVisibleMapLayersByType(context.getHelper(),
                            AppProperties.getInstance().getSelectedMapId(),
                            Layer.LayerType.valueOf(allVisibleType));
                }

                // Layers are removed one after another. A SQLException stops the loop, so layers
                // already handled stay removed and the task reports false.
                for(MapLayer mapLayer : mapLayers) {
                    Layer layer = mapLayer.getLayer();
                    LayerRemover layerRemover = new LayerRemover();

                    // notify listener before performing deletion
                    if(listener != null) {
                        // The progress message is sent before each removal starts, and it is sent
                        // even for layers whose type matches none of the branches below.
                        String template = context.getString(R.string.removing_map);
                        String message = String.format(Locale.getDefault(), template, mapLayer.getName());
                        listener.onDeleteUpdate(message);
                    }

                    // The type is compared as a string against the enum names. Types other than
                    // raster, vector and WMS are skipped without error.
                    if (Layer.LayerType.RASTER.toString().equals(layer.getType())) {
                        layerRemover.removeRasterLayer(context.getHelper(), mapLayer, removeFromDatabase);
                    } else if (Layer.LayerType.VECTOR.toString().equals(layer.getType())) {
                        layerRemover.removeVectorLayer(context.getHelper(), mapLayer, removeFromDatabase);
                    } else if (Layer.LayerType.WMS.toString().equals(layer.getType())) {
                        layerRemover.removeWMSLayer(context.getHelper(), mapLayer, removeFromDatabase);
                    }
                }
            } catch(SQLException e) {
                Log.e(TAG, "Error performing remove layer task: " + e.getMessage());
                // This false reaches onEndDelete; the only detail of the failure is the log line
                // above.
                return false;
            }
            return true;
        }
    }
}
