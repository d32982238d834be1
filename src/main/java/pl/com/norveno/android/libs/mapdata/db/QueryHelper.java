package pl.com.norveno.android.libs.mapdata.db;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Queries on the meta database. Layers on a map are ordered by order_key, which is counted apart
 * for each layer type on a map and for the measurement layers (map layers without a map).
 */
public class QueryHelper {

	/**
	 * Loads the type-specific row of the layer into layer.getData().
	 */
	public static void getLayerData(MetaDatabaseHelper dbHelper, Layer layer) throws SQLException {
		layer.setData(dbHelper.getDaoFor(dataClassOf(Layer.LayerType.valueOf(layer.getType())))
				.queryForId(layer.getLayerDataId()));
	}

	private static Class<?> dataClassOf(Layer.LayerType type) {
		switch (type) {
			case VECTOR:
				return LayerVector.class;
			case RASTER:
				return LayerRaster.class;
			case TMS:
				return LayerTms.class;
			case WMS:
				return LayerWms.class;
			default:
				return LayerWmts.class;
		}
	}

	/**
	 * The layers of the measurement map layers, with their data.
	 */
	public static List<Layer> getMeasurementLayersWithData(MetaDatabaseHelper dbHelper) throws SQLException {
		List<Layer> layers = new ArrayList<Layer>();
		for (MapLayer mapLayer : dbHelper.getDaoFor(MapLayer.class).queryBuilder().orderBy(MapLayer.ORDER_KEY, true)
				.where().isNull(MapLayer.MAP_ID).query()) {
			getLayerData(dbHelper, mapLayer.getLayer());
			layers.add(mapLayer.getLayer());
		}
		return layers;
	}

	/**
	 * The measurement map layers (vector layers on no map) by order key, with their layer data;
	 * only the visible ones and only those whose layer is editable when asked.
	 */
	public static List<MapLayer> getMeasurementMapLayers(MetaDatabaseHelper dbHelper, boolean visibleOnly,
			boolean editableOnly) throws SQLException {
		List<MapLayer> mapLayers = new ArrayList<MapLayer>();
		for (MapLayer mapLayer : dbHelper.getDaoFor(MapLayer.class).queryBuilder().orderBy(MapLayer.ORDER_KEY, true)
				.where().isNull(MapLayer.MAP_ID).query()) {
			if (mapLayer.getLayer() == null || !Layer.LayerType.VECTOR.toString().equals(mapLayer.getLayer().getType())
					|| visibleOnly && !mapLayer.isVisible()) {
				continue;
			}
			getLayerData(dbHelper, mapLayer.getLayer());
			if (!editableOnly || ((LayerVector) mapLayer.getLayer().getData()).isEditable()) {
				mapLayers.add(mapLayer);
			}
		}
		return mapLayers;
	}

	/**
	 * The visible map layers of one type on the map, in drawing order.
	 */
	public static List<MapLayer> getVisibleMapLayersByType(MetaDatabaseHelper dbHelper, int mapId, Layer.LayerType type)
			throws SQLException {
		return getVisibleMapLayersOfTypes(dbHelper, mapId, type.toString());
	}

	private static List<MapLayer> getVisibleMapLayersOfTypes(MetaDatabaseHelper dbHelper, int mapId, Object... types)
			throws SQLException {
		QueryBuilder<Layer, Integer> layers = dbHelper.getDaoFor(Layer.class).queryBuilder();
		layers.where().in(Layer.TYPE, types);
		QueryBuilder<MapLayer, Integer> query = dbHelper.getDaoFor(MapLayer.class).queryBuilder()
				.orderBy(MapLayer.ORDER_KEY, true).orderBy(MapLayer.ID, false).join(layers);
		query.where().eq(MapLayer.MAP_ID, mapId).and().eq(MapLayer.VISIBLE, true);
		return query.query();
	}

	/**
	 * All map layers of the map with their layers, in drawing order.
	 */
	public static List<MapLayer> getAllMapLayersWithLayers(MetaDatabaseHelper dbHelper, int mapId) throws SQLException {
		return dbHelper.getDaoFor(MapLayer.class).queryBuilder().orderBy(MapLayer.ORDER_KEY, true).where()
				.eq(MapLayer.MAP_ID, mapId).query();
	}

	/**
	 * The map selected in AppProperties.
	 */
	public static Map getCurrentMap(MetaDatabaseHelper dbHelper) throws SQLException {
		return dbHelper.getDaoFor(Map.class).queryForId(AppProperties.getInstance().getSelectedMapId());
	}

	/**
	 * Frees order key 1 among the layers of this type on the map by moving the others one down.
	 */
	public static void prepareFirstOrderKey(MetaDatabaseHelper dbHelper, Integer mapId, String layerType)
			throws SQLException {
		dbHelper.getDaoFor(MapLayer.class).updateRaw("UPDATE map_layer SET order_key = order_key + 1 WHERE map_id = ?"
				+ " AND layer_id IN (SELECT id FROM layer WHERE type = ?)", String.valueOf(mapId), layerType);
	}

	/**
	 * Puts the layer on the map above the map's other layers of its type (order key 1), with the
	 * style, which may be null.
	 */
	public static MapLayer addMapLayerOnTop(MetaDatabaseHelper dbHelper, Map map, Layer layer, String name, Style style)
			throws SQLException {
		prepareFirstOrderKey(dbHelper, map.getId(), layer.getType());
		MapLayer mapLayer = new MapLayer();
		mapLayer.setMap(map);
		mapLayer.setLayer(layer);
		mapLayer.setStyle(style);
		mapLayer.setName(name);
		mapLayer.setOrderKey(1);
		dbHelper.getDaoFor(MapLayer.class).create(mapLayer);
		return mapLayer;
	}

	/**
	 * Frees order key 1 among the measurement layers.
	 */
	public static void prepareFirstOrderKeyForMeasurements(MetaDatabaseHelper dbHelper) throws SQLException {
		dbHelper.getDaoFor(MapLayer.class).updateRaw("UPDATE map_layer SET order_key = order_key + 1 WHERE map_id IS NULL");
	}

	/**
	 * One past the highest order key of the layers of this type on the map, 1 for the first.
	 */
	public static int getNextOrderKey(MetaDatabaseHelper dbHelper, Integer mapId, String layerType) throws SQLException {
		return (int) dbHelper.getDaoFor(MapLayer.class).queryRawValue("SELECT COALESCE(MAX(map_layer.order_key), 0)"
				+ " FROM map_layer JOIN layer ON layer.id = map_layer.layer_id WHERE map_layer.map_id = ? AND layer.type = ?",
				String.valueOf(mapId), layerType) + 1;
	}

	/**
	 * One past the highest order key of the maps, 1 for the first.
	 */
	public static int getNextMapOrderKey(MetaDatabaseHelper dbHelper) throws SQLException {
		return (int) dbHelper.getDaoFor(Map.class).queryRawValue("SELECT COALESCE(MAX(order_key), 0) FROM map") + 1;
	}

	/**
	 * One past the highest order key of the measurement layers (map layers without a map), 1 for
	 * the first.
	 */
	public static int getNextMeasurementOrderKey(MetaDatabaseHelper dbHelper) throws SQLException {
		return (int) dbHelper.getDaoFor(MapLayer.class).queryRawValue(
				"SELECT COALESCE(MAX(order_key), 0) FROM map_layer WHERE map_id IS NULL") + 1;
	}

	/**
	 * The attribution of the first layer of the type on the map (by order key): of its WMS server,
	 * or its own for TMS and WMTS layers; null for other types or when there is none.
	 */
	public static String getAttributionOfFirstLayerByType(MetaDatabaseHelper dbHelper, Integer mapId,
			Layer.LayerType type) throws SQLException {
		String attributionQuery;
		switch (type) {
			case WMS:
				attributionQuery = "SELECT wms_servers.attribution FROM layer_wms JOIN wms_servers"
						+ " ON wms_servers.id = layer_wms.wms_server_id WHERE layer_wms.id = layer.layer_data_id";
				break;
			case TMS:
				attributionQuery = "SELECT attribution FROM layer_tms WHERE layer_tms.id = layer.layer_data_id";
				break;
			case WMTS:
				attributionQuery = "SELECT attribution FROM layer_wmts WHERE layer_wmts.id = layer.layer_data_id";
				break;
			default:
				return null;
		}
		GenericRawResults<String[]> results = dbHelper.getDaoFor(MapLayer.class).queryRaw("SELECT (" + attributionQuery
				+ ") FROM map_layer JOIN layer ON layer.id = map_layer.layer_id WHERE map_layer.map_id = ?"
				+ " AND layer.type = ? ORDER BY map_layer.order_key LIMIT 1", String.valueOf(mapId), type.toString());
		String[] first = results.getFirstResult();
		return first == null ? null : first[0];
	}

	/**
	 * The visible TMS, WMS and WMTS map layers of the selected map (AppProperties), by order key.
	 */
	public static List<MapLayer> getVisibleNonVectorNonRasterLayers(MetaDatabaseHelper dbHelper) throws SQLException {
		return getVisibleOnlineMapLayers(dbHelper, AppProperties.getInstance().getSelectedMapId());
	}

	/**
	 * The visible TMS, WMS and WMTS map layers of the map, by order key (the top one first; keys are
	 * per layer type, and of equal keys the layer added last is on top).
	 */
	public static List<MapLayer> getVisibleOnlineMapLayers(MetaDatabaseHelper dbHelper, int mapId) throws SQLException {
		return getVisibleMapLayersOfTypes(dbHelper, mapId, Layer.LayerType.TMS.toString(), Layer.LayerType.WMS.toString(),
				Layer.LayerType.WMTS.toString());
	}

	/**
	 * Vector layers keep no attribution in the meta database, so there is none to give.
	 */
	public static String getAnyVectorLayerAttribution(MetaDatabaseHelper dbHelper, Integer mapId) {
		return null;
	}
}
