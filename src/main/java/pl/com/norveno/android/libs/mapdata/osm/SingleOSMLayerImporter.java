package pl.com.norveno.android.libs.mapdata.osm;

import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import jsqlite.EncodingException;
import jsqlite.InvalidShapeException;
import jsqlite.VectorDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapLayerDef;

/**
 * Imports one layer of a TCloud package: its shapefile into the vector database (replacing the
 * table of an earlier import of the layer), its metabase rows (created, or brought up to date on
 * a re-import) and its default style, on the current map (AppProperties) as the top vector layer.
 * The caller holds the transactions of both databases.
 */
public class SingleOSMLayerImporter {

	private static final String TAG = SingleOSMLayerImporter.class.getSimpleName();
	private static final String GEOMETRY_COLUMN = "Geometry";

	public interface OSMLayerImportListener {
		void onStyleNotFound();

		void onEncodingError();

		void onInvalidShapeError();
	}

	/**
	 * @return false when the layer was not imported; the listener was told why
	 */
	public boolean importVector(VectorDatabase db, File shp, File resourcesDir, TCloudOSMMapLayerDef layerDef,
			MetaDatabaseHelper helper, OSMLayerImportListener listener)
			throws jsqlite.Exception, IOException, SQLException {
		String sld = readStyle(resourcesDir, layerDef);
		if (sld == null) {
			listener.onStyleNotFound();
			return false;
		}
		String table = layerDef.getName();
		if (db.table_exists(table)) {
			db.drop_table(table, GEOMETRY_COLUMN);
		}
		try {
			if (!db.importShapefile(shp, table, layerDef.getSrs(), layerDef.getEncoding())) {
				Log.e(TAG, "Missing shapefile of " + table);
				listener.onInvalidShapeError();
				return false;
			}
		} catch (EncodingException e) {
			Log.e(TAG, e.getMessage());
			listener.onEncodingError();
			return false;
		} catch (InvalidShapeException e) {
			Log.e(TAG, e.getMessage());
			listener.onInvalidShapeError();
			return false;
		}

		List<LayerVector> existing = helper.getDaoFor(LayerVector.class).queryForEq(LayerVector.DATA_TABLE_NAME, table);
		LayerVector layerVector;
		if (existing.isEmpty()) {
			layerVector = layerDef.createMetabaseEntry(helper);
		} else {
			layerVector = existing.get(0);
			layerDef.updateExistingMetabaseEntry(helper, layerVector);
		}
		layerVector.setAvgGeometryPoints(db.getAvgGeomPointNum(table));
		layerVector.setAvgGeometrySize(db.getAvgGeomSize(table));
		helper.getDaoFor(LayerVector.class).update(layerVector);
		placeOnCurrentMap(helper, layerVector, layerDef.getTitle(), sld);
		return true;
	}

	/**
	 * The SLD given inline, else the one of the style file in the resources, null when there is
	 * neither.
	 */
	private static String readStyle(File resourcesDir, TCloudOSMMapLayerDef layerDef) throws IOException {
		if (layerDef.getStyleContent() != null) {
			return layerDef.getStyleContent();
		}
		if (layerDef.getStyleFile() == null) {
			return null;
		}
		File styleFile = new File(resourcesDir, layerDef.getStyleFile());
		return styleFile.isFile() ? FileUtils.readFileToString(styleFile, "UTF-8") : null;
	}

	/**
	 * Gives the layer's map layer on the current map the style, adding it on top of the vector
	 * layers when the map has none. With no current map the layer stays off the maps.
	 */
	private static void placeOnCurrentMap(MetaDatabaseHelper helper, LayerVector layerVector, String title, String sld)
			throws SQLException {
		Map map = QueryHelper.getCurrentMap(helper);
		if (map == null) {
			return;
		}
		Layer layer = helper.getDaoFor(Layer.class).queryBuilder().where()
				.eq(Layer.TYPE, Layer.LayerType.VECTOR.toString()).and()
				.eq(Layer.LAYER_DATA_ID, layerVector.getId()).queryForFirst();
		MapLayer mapLayer = helper.getDaoFor(MapLayer.class).queryBuilder().where().eq(MapLayer.MAP_ID, map.getId())
				.and().eq(MapLayer.LAYER_ID, layer.getId()).queryForFirst();
		if (mapLayer != null && mapLayer.getStyle() != null) {
			Style style = mapLayer.getStyle();
			style.setSld(sld);
			helper.getDaoFor(Style.class).update(style);
			return;
		}
		Style style = new Style();
		style.setSld(sld);
		helper.getDaoFor(Style.class).create(style);
		if (mapLayer != null) {
			mapLayer.setStyle(style);
			helper.getDaoFor(MapLayer.class).update(mapLayer);
			return;
		}
		QueryHelper.addMapLayerOnTop(helper, map, layer, title, style);
	}
}
