/*
 * Runs in three steps. onPreExecute shows a progress message, and doInBackground creates one
 * MapLayer row on the map for each given layer. onPostExecute then hides the progress, reports a
 * failure in a toast and notifies the listener. The database helper is taken from the activity
 * once, in the constructor, and is reused on the background thread. An SQL or style error stops
 * the loop and returns false, and rows created before the error stay in place.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.LayerOptionsDialogFragment;
import pl.com.norveno.android.sld.SldHelper;

/**
 * Puts existing layers on the selected map, each after the last layer of its type. A vector layer
 * takes the style it has on another map, or a simple style when it is on none. The handler's
 * activity must be a TaxusOrmLiteActivity with the meta database; when it is a
 * LayerListChangedListener it is told of the new layers.
 */
public class AddExistingMapLayersTask extends AsyncTask<Layer, Void, Boolean> {
	private static final String TAG = AddExistingMapLayersTask.class.getSimpleName();

	public interface AddExistingMapLayersHandler {
		Activity getContext();

		void showProgress(String message);

		void hideProgress();
	}

	private final AddExistingMapLayersHandler handler;
	private final MetaDatabaseHelper helper;
	private final int mapId;
	private final String layerType;

	@SuppressWarnings("unchecked")
	public AddExistingMapLayersTask(AddExistingMapLayersHandler handler, int mapId, String layerType) {
		this.handler = handler;
		// This is an unchecked cast: the handler's activity must be a TaxusOrmLiteActivity whose
		// helper is a MetaDatabaseHelper, or creating the task throws ClassCastException.
		this.helper = ((TaxusOrmLiteActivity<MetaDatabaseHelper>) handler.getContext()).getHelper();
		this.mapId = mapId;
		this.layerType = layerType;
	}

	@Override
	protected void onPreExecute() {
		handler.showProgress(handler.getContext().getString(R.string.adding_layers_msg));
	}

	@Override
	protected Boolean doInBackground(Layer... layers) {
		try {
			Map map = helper.getDaoFor(Map.class).queryForId(mapId);
			Dao<MapLayer, Integer> mapLayerDao = helper.getDaoFor(MapLayer.class);
			for (Layer layer : layers) {
				MapLayer mapLayer = new MapLayer();
				mapLayer.setLayer(layer);
				mapLayer.setMap(map);
				mapLayer.setName(layer.getName());
				mapLayer.setVisible(true);
				mapLayer.setAlterable(layer.isAlterable());
				// Only vector layers get a style; map layers of other types are created without
				// one.
				if (Layer.LayerType.VECTOR.toString().equals(layer.getType())) {
					mapLayer.setStyle(createStyle(layer));
				}
				// The order key is fetched per layer and by that layer's own type, because layers
				// of different types may be passed in one call.
				mapLayer.setOrderKey(QueryHelper.getNextOrderKey(helper, mapId, layer.getType()));
				mapLayerDao.create(mapLayer);
			}
			return true;
		} catch (SQLException e) {
			Log.e(TAG, "Cannot add layers to the map: " + e.getMessage());
			return false;
		} catch (IOException e) {
			Log.e(TAG, "Cannot create a style: " + e.getMessage());
			return false;
		}
	}

	/**
	 * A copy of the style the layer has on another map, so the maps do not share one style row.
	 */
	private Style createStyle(Layer layer) throws SQLException, IOException {
		Dao<Style, Integer> styleDao = helper.getDaoFor(Style.class);
		// Looks for other map layers of the same layer that already have a style; the first one
		// with SLD text is copied into a new Style row.
		List<MapLayer> others = helper.getDaoFor(MapLayer.class).queryBuilder()
				.where().eq(MapLayer.LAYER_ID, layer.getId()).and().isNotNull(MapLayer.STYLE_ID).query();
		for (MapLayer other : others) {
			Style otherStyle = other.getStyle();
			// A style without SLD is passed over, so the method can fall through to a simple style
			// even when styled map layers exist.
			if (otherStyle != null && otherStyle.getSld() != null) {
				Style style = new Style();
				style.setSld(otherStyle.getSld());
				styleDao.create(style);
				return style;
			}
		}
		// The layer's data is loaded first, because the vector type that the simple style needs
		// comes from it.
		QueryHelper.getLayerData(helper, layer);
		LayerVector layerVector = (LayerVector) layer.getData();
		return SldHelper.createSimpleStyleForLayer(
				LayerVector.LayerVectorType.fromGeneralLayerType(layerVector.getType()), helper);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		handler.hideProgress();
		Activity activity = handler.getContext();
		if (!success) {
			android.widget.Toast.makeText(activity, R.string.error_adding_layers, android.widget.Toast.LENGTH_SHORT).show();
		}
		// The listener is notified whether the task succeeded or not, so rows created before a
		// failure are shown too.
		if (activity instanceof LayerOptionsDialogFragment.LayerListChangedListener) {
			((LayerOptionsDialogFragment.LayerListChangedListener) activity).onLayerListUpdated(layerType);
		}
	}
}
