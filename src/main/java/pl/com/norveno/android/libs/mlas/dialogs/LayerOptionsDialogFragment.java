/*
 * Shows a menu of actions for one map layer, which is loaded by id through the database helper of
 * the host MapLayerConfigActivity, and then carries out or hands off the chosen action. The id
 * comes from the arguments on first creation and from saved state afterwards. The layer itself is
 * loaded when the dialog is built, and the zoom, style, rename and delete buttons are hidden
 * according to its type, visibility, alterable flag and the styling feature state. Reordering
 * moves the layer past the nearest layer of the same type on the same map by rewriting both order
 * keys, then tells the activity to refresh that type. Zoom hands the layer extent to the activity;
 * rename, opacity and delete open further dialogs, and vector styling starts LayerStyleActivity.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;

/**
 * Dialog with options for editing layer.
 * <ul>
 *      <li>move layer up in order of elements</li>
 *      <li>move layer down in order</li>
 *      <li>zoom to layer extent. Hidden for WMS layers and if map layer is not visible.</li>
 *      <li>edit layer name. Show nothing if map layer is not alterable</li>
 *      <li>edit layer style. Show nothing if map layer is not alterable or styling is disabled</li>
 *      <li>delete layer. Show nothing if map layer is not alterable</li>
 * </ul>
 *
 */
public class LayerOptionsDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The same key name is used in the arguments, in saved state and in the extra passed to
     * LayerStyleActivity.
     */
    public static final String MAP_LAYER_ID_PARAM = "mapLayerId";

    private final static String TAG = LayerOptionsDialogFragment.class.getSimpleName();
    private final static String DIALOG_TAG = "dialog";

    /**
     * The host activity serves three purposes: it supplies the database helper, it supplies the
     * fragment manager for the follow-up dialogs, and it receives the onZoomToLayer and
     * onLayerListUpdated callbacks.
     */
    private MapLayerConfigActivity mapLayerConfigActivity;

    /**
     * Stays null until onCreateDialog loads it; every click handler and isStylerAvailable read it.
     */
    private MapLayer mapLayer;
    /**
     * This field is the only piece of layer state that survives recreation; the layer is loaded
     * again from the id each time.
     */
    private int mapLayerId;

    public interface LayerListChangedListener {
        void onLayerListUpdated(String layerType);
        void onZoomToLayer(MapExtent extent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any host that is not a MapLayerConfigActivity makes attaching fail with
            // IllegalStateException.
            this.mapLayerConfigActivity = (MapLayerConfigActivity) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(activity.toString()
                    + " must implement LayerListChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation arguments are required. If the id key is absent, getInt returns 0.
        if(savedInstanceState == null) {
            if(getArguments() == null) {
                throw new IllegalStateException("Map layer id must be provided for this fragment");
            }

            this.mapLayerId = getArguments().getInt(MAP_LAYER_ID_PARAM);
        } else {
            //instance saved
            this.mapLayerId = savedInstanceState.getInt(MAP_LAYER_ID_PARAM);
        }
    }

    /**
     * A layer on no map is a survey layer and follows the survey style feature; a vector layer on
     * a map follows the map-layer style feature. valueOf throws IllegalArgumentException if the
     * stored type is not a constant name.
     */
    private AppFeatureState isStylerAvailable() {
        AppFeatureState state = null;

        if(mapLayer.getMap() == null) {
            state = AppFeatures.getInstance().stateOfSurveyLayerStyles();
        } else {
            if(Layer.LayerType.valueOf(mapLayer.getLayer().getType()).equals(Layer.LayerType.VECTOR))
                state = AppFeatures.getInstance().stateOfMapLayersStyles();
            else
                //for raster and wms style menu is available always
                state = AppFeatureState.ENABLED;
        }

        return state;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(MAP_LAYER_ID_PARAM, mapLayerId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_layer_options, null, false);

        //assign listeners
        view.findViewById(R.id.move_layer_up_btn).setOnClickListener(this);
        view.findViewById(R.id.move_layer_down_btn).setOnClickListener(this);
        view.findViewById(R.id.zoom_to_layer_btn).setOnClickListener(this);
        view.findViewById(R.id.edit_name_btn).setOnClickListener(this);
        view.findViewById(R.id.edit_style_btn).setOnClickListener(this);
        view.findViewById(R.id.delete_layer_btn).setOnClickListener(this);

        //check if map layer can be zoomed to and remove zoom option
        try {
            // The lookup runs synchronously while the dialog is built. A database error turns into
            // IllegalStateException, because no button logic can work without the layer.
            mapLayer = mapLayerConfigActivity.getHelper().getDaoFor(MapLayer.class).queryForId(mapLayerId);
        } catch (SQLException e) {
            Log.e(TAG, "Cannot retrieve map layer with id " + mapLayerId + ": " + e.getMessage());
            throw new IllegalStateException("Cannot initialize dialog without map layer");
        }

        // Zoom is offered only for non-WMS layers that are currently visible.
        if(Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType()) || !mapLayer.isVisible()) {
            view.findViewById(R.id.zoom_to_layer_btn).setVisibility(View.GONE);
        }

        Button editStyleButton = (Button) view.findViewById(R.id.edit_style_btn);

        // A style button that stays visible is relabelled: vector layers get full styling, while
        // raster and WMS layers get an opacity setting that showStylerDialog handles.
        if(!mapLayer.isAlterable() || isStylerAvailable().equals(AppFeatureState.DISABLED)) {
            editStyleButton.setVisibility(View.GONE);
        } else {
            if(Layer.LayerType.VECTOR.toString().equals(mapLayer.getLayer().getType())) {
                editStyleButton.setText(R.string.edit_layer_style);
            } else {
                //for raster and wms
                editStyleButton.setText(R.string.edit_layer_opacity);
            }
        }

        // Layers that are not alterable lose both delete and rename, so only reordering, and
        // possibly zoom, remain.
        if(!mapLayer.isAlterable()) {
            view.findViewById(R.id.delete_layer_btn).setVisibility(View.GONE);
        }

        if(!mapLayer.isAlterable()) {
            view.findViewById(R.id.edit_name_btn).setVisibility(View.GONE);
        }

        builder.setView(view);
        // button neutral
        builder.setNeutralButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onClick(View v) {
        // Each action runs first and this dialog is dismissed afterwards; the follow-up dialogs
        // are shown on the activity's fragment manager, so they are not tied to this one.
        if(v.getId() == R.id.move_layer_up_btn) {
            moveLayerUp();
            dismiss();
        } else if(v.getId() == R.id.move_layer_down_btn) {
            moveLayerDown();
            dismiss();
        } else if(v.getId() == R.id.zoom_to_layer_btn) {
            zoomToLayer();
            dismiss();
        } else if(v.getId() == R.id.edit_name_btn) {
            showEditLayerNameDialog();
            dismiss();
        } else if(v.getId() == R.id.delete_layer_btn) {
            DeleteMapLayersDialog deleteDialog = new DeleteMapLayersDialog();
            Bundle args = new Bundle(2);
            args.putString(DeleteMapLayersDialog.MAP_LAYER_NAME, mapLayer.getName());
            // Passing both the name and the id puts DeleteMapLayersDialog into single-layer mode
            // and lets it show the name in its title.
            args.putInt(DeleteMapLayersDialog.MAP_LAYER_ID, mapLayer.getId());
            deleteDialog.setArguments(args);

            deleteDialog.show(getActivity().getFragmentManager(), DIALOG_TAG);
            dismiss();
        } else if(v.getId() == R.id.edit_style_btn) {
            showStylerDialog();
            dismiss();
        }
    }

    private void showStylerDialog() {
        if (Layer.LayerType.VECTOR.toString().equals(mapLayer.getLayer().getType())) {
            // in that case call an activity to perform the styling
            Intent editStyleIntent = new Intent(getActivity(), LayerStyleActivity.class);
            editStyleIntent.putExtra(MAP_LAYER_ID_PARAM, mapLayerId);
            // AppFeatureState is an enum, and Java enums are Serializable, so it can travel as an
            // intent extra.
            editStyleIntent.putExtra("stylerState", isStylerAvailable());

            // The result comes back to the activity, not to this fragment, which is already
            // dismissed by then.
            getActivity().startActivityForResult(editStyleIntent, 848235);
        } else {
            //for RASTER and WMS layers
            DialogFragment dialog = new ChangeLayerOpacity();
            Bundle args = new Bundle();
            args.putInt(ChangeLayerOpacity.MAP_LAYER_ID_PARAM, mapLayerId);
            dialog.setArguments(args);

            dialog.show(mapLayerConfigActivity.getFragmentManager(), DIALOG_TAG);
        }
    }

    private void showEditLayerNameDialog() {
        DialogFragment dialog = new ChangeMapLayerNameDialog();
        Bundle args = new Bundle();
        args.putInt(ChangeMapLayerNameDialog.MAP_LAYER_ID_PARAM, mapLayerId);
        dialog.setArguments(args);

        dialog.show(mapLayerConfigActivity.getFragmentManager(), DIALOG_TAG);
    }

    private void zoomToLayer() {
        try {
            MapExtent mapExtent = LayerUtils.getLayerExtent(mapLayerConfigActivity.getHelper(), mapLayer);
            // A null extent or an all-zero extent counts as empty; a non-empty extent must also
            // pass isInvalid before the activity is asked to zoom. Each failure shows its own
            // toast.
            if(mapExtent != null && !mapExtent.isEqualZero()) {
                if(!mapExtent.isInvalid()) {
                    mapLayerConfigActivity.onZoomToLayer(mapExtent);
                } else {
                    Toast.makeText(getActivity(), R.string.invalid_extent, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.empty_extent, Toast.LENGTH_SHORT).show();
            }
        } catch(SQLException e) {
            Log.e(TAG, "Error while retrieving layer extent: " + e.getMessage());
            Toast.makeText(getActivity(), R.string.error_retrieving_extent, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Method assumes that one order key exists only for one map id and layer type.
     * Swaps order key with the preceding layer of the same type on the map.
     * Updates database and notifies listener.
     */
    private void moveLayerUp() {
        try {
            String layerType = mapLayer.getLayer().getType();
            //layer type helps to filter map layers
            QueryBuilder<Layer, Integer> layerQuery = mapLayerConfigActivity.getHelper().getDaoFor(Layer.class).queryBuilder();
            // Joining on this layer query limits the candidates to map layers whose layer has the
            // same type, so each type keeps its own ordering.
            layerQuery.where().eq("type", layerType);

            Dao<MapLayer, Integer> mapLayerDao = mapLayerConfigActivity.getHelper().getDaoFor(MapLayer.class);
            // The keys are sorted in descending order and kept only if they are below the current
            // key and above 0, so the first row is the nearest preceding layer. Keys of 0 or less
            // are never chosen as neighbours.
            MapLayer aboveMapLayer = onTheSameMap(mapLayerDao.queryBuilder().
                    join(layerQuery).
                    orderBy("order_key", false).
                    where()).
                    and().
                    lt("order_key", mapLayer.getOrderKey()).
                    and().
                    gt("order_key", 0).
                    queryForFirst();

            if(aboveMapLayer != null) {
                // save database
                aboveMapLayer.setOrderKey(this.mapLayer.getOrderKey());
                mapLayer.setOrderKey(this.mapLayer.getOrderKey() - 1);
                mapLayerDao.update(aboveMapLayer);
                mapLayerDao.update(mapLayer);
                // notify listener
                mapLayerConfigActivity.onLayerListUpdated(layerType);
            }

        } catch (SQLException e) {
            Log.e(TAG, "Cannot move layer up due to error: " + e.getMessage());
        }
    }

    /**
     * Layers on the same map as this one; for a layer on no map (a survey layer), the layers on
     * no map.
     */
    private Where<MapLayer, Integer> onTheSameMap(Where<MapLayer, Integer> where) throws SQLException {
        // A plain SQL equality test against NULL matches no rows, so the no-map case uses IS NULL
        // instead.
        return mapLayer.getMap() == null ? where.isNull("map_id") : where.eq("map_id", mapLayer.getMap().getId());
    }

    private void moveLayerDown() {
        try {
            String layerType = mapLayer.getLayer().getType();
            //layer type helps to filter map layers
            QueryBuilder<Layer, Integer> layerQuery = mapLayerConfigActivity.getHelper().getDaoFor(Layer.class).queryBuilder();
            layerQuery.where().eq("type", layerType);

            Dao<MapLayer, Integer> mapLayerDao = mapLayerConfigActivity.getHelper().getDaoFor(MapLayer.class);
            // The keys are sorted in ascending order and kept only if they are above the current
            // key, so the first row is the nearest following layer of the same type on the same
            // map. Unlike moving up, there is no lower bound.
            MapLayer belowMapLayer = onTheSameMap(mapLayerDao.queryBuilder().
                    join(layerQuery).
                    orderBy("order_key", true).
                    where()).
                    and().
                    gt("order_key", mapLayer.getOrderKey()).
                    queryForFirst();

            if(belowMapLayer != null) {
                // save database
                belowMapLayer.setOrderKey(this.mapLayer.getOrderKey());
                mapLayer.setOrderKey(this.mapLayer.getOrderKey() + 1);
                mapLayerDao.update(belowMapLayer);
                mapLayerDao.update(mapLayer);
                // notify listener
                mapLayerConfigActivity.onLayerListUpdated(layerType);
            }

        } catch (SQLException e) {
            Log.e(TAG, "Cannot move layer down due to error: " + e.getMessage());
        }
    }
}
