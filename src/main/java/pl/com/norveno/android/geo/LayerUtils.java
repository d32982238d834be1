package pl.com.norveno.android.geo;

import java.sql.SQLException;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.raster.RasterLayerDrawer;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Layer helpers that read the layer data.
 */
public class LayerUtils {

	/**
	 * The bounding box of a vector layer's features in the CRS of its map (of the selected map
	 * for layers without a map), or of a raster layer's image (in the map's CRS, as rasters are
	 * stored); null for an empty layer, an unreadable raster or a layer of another type.
	 */
	public static MapExtent getLayerExtent(MetaDatabaseHelper helper, MapLayer mapLayer) throws SQLException {
		Layer layer = mapLayer.getLayer();
		boolean raster = Layer.LayerType.RASTER.toString().equals(layer.getType());
		if (!raster && !Layer.LayerType.VECTOR.toString().equals(layer.getType())) {
			return null;
		}
		if (layer.getData() == null) {
			QueryHelper.getLayerData(helper, layer);
		}
		if (raster) {
			return RasterLayerDrawer.getExtent((LayerRaster) layer.getData());
		}
		int mapCrs = mapLayer.getMap() != null ? mapLayer.getMap().getCrs()
				: AppProperties.getInstance().getSelectedMapCrs();
		return getLayerExtent((LayerVector) layer.getData(), mapCrs);
	}

	public static MapExtent getLayerExtent(LayerVector layerVector, int mapCrs) throws SQLException {
		AMLDatabase database = AMLDatabase.getInstance();
		try {
			String column = database.getGeometryColumn(layerVector.getDataTableName());
			if (column == null) {
				return null;
			}
			String extent = "Extent(" + SurveyImporter.quoteIdentifier(column) + ")";
			if (layerVector.getCrs() != mapCrs) {
				extent = "Transform(" + extent + ", ?)";
			}
			Stmt stmt = database.prepare("SELECT MbrMinX(e), MbrMinY(e), MbrMaxX(e), MbrMaxY(e) FROM (SELECT "
					+ extent + " AS e FROM " + SurveyImporter.quoteIdentifier(layerVector.getDataTableName()) + ")");
			try {
				if (layerVector.getCrs() != mapCrs) {
					stmt.bind(1, mapCrs);
				}
				if (!stmt.step() || stmt.column_string(0) == null) {
					return null;
				}
				return new MapExtent(stmt.column_double(0), stmt.column_double(1), stmt.column_double(2),
						stmt.column_double(3));
			} finally {
				stmt.close();
			}
		} catch (jsqlite.Exception e) {
			throw new SQLException("Cannot read the extent of " + layerVector.getDataTableName(), e);
		}
	}

}
