/*
 * Deletes raster, vector and WMS layers and whole maps from the metadata database through ORMLite
 * DAOs. Each layer method takes a deleteData flag. When it is false, only the given MapLayer link
 * between a layer and one map is removed. When it is true, the layer's data table is first dropped
 * from its SQLite data file where one exists, and then every MapLayer link, the layer rows and
 * related caches are removed. If dropping the table fails, a SQLException is thrown before any
 * metadata row is deleted.
 */
package pl.com.norveno.android.amldata;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import jsqlite.Constants;
import jsqlite.RasterDatabase;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.RasterQueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.utils.PrivateMapHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class LayerRemover {
	
	private static final String TAG = LayerRemover.class
			.getSimpleName();

	/**
	 * The dbIndex of the layer picks which raster database file holds its table. Once the last
	 * layer in that file is removed, the file itself is deleted too.
	 */
	public void removeRasterLayer(MetaDatabaseHelper dbHelper, MapLayer mapLayer, boolean deleteData) throws SQLException{
		if(!deleteData)
			dbHelper.getDaoFor(MapLayer.class).delete(mapLayer);
		else{
			Layer layer = mapLayer.getLayer();
			
			// Loads the layer's type-specific data, which the cast on the next line relies on.
			QueryHelper.getLayerData(dbHelper, layer);
			LayerRaster layerRaster = (LayerRaster) layer.getData();
			int dbIndex = layerRaster.getDbIndex();
			String dbPath = AppProperties.getInstance().getRasterDbPath(dbIndex);
			RasterDatabase rasterDatabase = new RasterDatabase();
				
			try {
				// The inner finally closes the raster database even when the drop fails. The outer
				// catch turns the jsqlite error into a SQLException, so the metadata deletions
				// below are skipped.
				try{
					rasterDatabase.open(dbPath, Constants.SQLITE_OPEN_READWRITE);
					rasterDatabase.drop_table(layerRaster.getDataTableName());
				}finally{
					rasterDatabase.close();
				}
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Cannot remove raster layer due to error: "
						+ e.getMessage());
				throw new SQLException(e);
			}

			// Deletes every link of this layer to any map, not only the given mapLayer, so the
			// layer disappears from all maps.
			DeleteBuilder<MapLayer, Integer> mapLayerDeleter = dbHelper.getDaoFor(MapLayer.class).deleteBuilder();
			mapLayerDeleter.where().eq(MapLayer.LAYER_ID, layer.getId());
			mapLayerDeleter.delete();
			dbHelper.getDaoFor(Layer.class).delete(layer);
			dbHelper.getDaoFor(LayerRaster.class).delete(layerRaster);

			// Counted after the layer rows are deleted. For example, if the file held two layers,
			// removing the first leaves 1 and the file is kept, while removing the second leaves 0
			// and both the file and its journal are deleted.
			int layersInDb = RasterQueryHelper.getLayersInDb(dbHelper, dbIndex);
			if(layersInDb == 0){
				//Delete journal file
				new File(RasterDatabase.getJournalFilePath(dbPath)).delete();
				
				//Delete database file
				new File(dbPath).delete();
			}
		}
	}
	
	/**
	 * Uses the configured vector database path.
	 */
	public void removeVectorLayer(MetaDatabaseHelper dbHelper, MapLayer mapLayer,
			boolean deleteData) throws SQLException {
		removeVectorLayer(dbHelper, AppProperties.getInstance()
				.getVectorDbPath(), mapLayer, deleteData);
	}

	/**
	 * Deletes connections of vector layer and selected map, styles and disables
	 * layer on map. If deleteData true then layer will be deleted
	 * 
	 * @param vectorDbPath
	 *            vector geometry database path
	 * @param mapLayer
	 *            connection object of vector layer and selected map
	 * @param deleteData
	 *            true if layer should be fully deleted, otherwise false
	 * @throws SQLException
	 */
	public void removeVectorLayer(MetaDatabaseHelper dbHelper, String vectorDbPath,
			MapLayer mapLayer, boolean deleteData) throws SQLException {
		
		// A style belongs to one link, so it is deleted together with the link. The map's vector
		// cache is cleared so the map no longer draws this layer.
		if (!deleteData) {
			if(mapLayer.getStyle() != null)
				dbHelper.getDaoFor(Style.class).delete(mapLayer.getStyle());
			
			VectorDatabaseCache.getInstance().clearCacheForMap(mapLayer.getMap().getId());
			dbHelper.getDaoFor(MapLayer.class).delete(mapLayer);
		} else {
			Layer layer = mapLayer.getLayer();
			QueryHelper.getLayerData(dbHelper, layer);

			LayerVector layerVector = (LayerVector) layer.getData();

			try {
				// For the configured path, the shared AMLDatabase instance is used and left open.
				// Any other path gets its own connection, which is closed in the finally block.
				if (AppProperties.getInstance().getVectorDbPath()
						.equals(vectorDbPath)) {
					VectorDatabase amlDatabase = AMLDatabase.getInstance();
					amlDatabase.drop_table(layerVector.getDataTableName(),
							"Geometry");
				} else {
					VectorDatabase vectorDatabase = new VectorDatabase();
					try {
						vectorDatabase.open(vectorDbPath, Constants.SQLITE_OPEN_READWRITE);
						vectorDatabase.drop_table(
								layerVector.getDataTableName(),
								"Geometry");
					} finally {
						vectorDatabase.close();
					}
				}
				
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Cannot remove vector layer due to error: "
						+ e.getMessage());
				throw new SQLException(e);
			}

			
			Dao<MapLayer, Integer> mapLayerDao = dbHelper.getDaoFor(MapLayer.class);
			Dao<Style, Integer> styleDao = dbHelper.getDaoFor(Style.class);

			// Each link of the layer to any map is handled in the same way: its map's cache is
			// cleared if it has a map, its style is deleted if present, then the link itself is
			// deleted.
			List<MapLayer> connections = mapLayerDao.queryBuilder().where().eq(MapLayer.LAYER_ID, layer.getId()).query();
			for(MapLayer vectorLayerMapConnection : connections){
				if(vectorLayerMapConnection.getMap() != null)
					VectorDatabaseCache.getInstance().clearCacheForMap(vectorLayerMapConnection.getMap().getId());
				
				if(vectorLayerMapConnection.getStyle() != null)
					styleDao.delete(vectorLayerMapConnection.getStyle());
				
				mapLayerDao.delete(vectorLayerMapConnection);
			}

			Dao<LayerVectorAttribute, Integer> layerVectorAttributeDao = dbHelper.getDaoFor(LayerVectorAttribute.class);
			Dao<LayerVectorAttributeDict, Integer> layerVectorAttributeDictDao = dbHelper.getDaoFor(LayerVectorAttributeDict.class);

			// One DeleteBuilder is reused for every attribute. reset() clears the previous
			// attribute's where clause before the next one is set.
			DeleteBuilder<LayerVectorAttributeDict, Integer> dictDeleter = layerVectorAttributeDictDao.deleteBuilder();
			
			// Dictionary rows that point to an attribute are deleted before the attribute row
			// itself.
			for(LayerVectorAttribute attribute : layerVector.getAttributes()){
				dictDeleter.reset();
				dictDeleter.where().eq(LayerVectorAttributeDict.LAYER_VECTOR_ATTRIBUTE_ID, attribute.getId());
				dictDeleter.delete();

				layerVectorAttributeDao.delete(attribute);
			}
			
			dbHelper.getDaoFor(Layer.class).delete(layer);
			dbHelper.getDaoFor(LayerVector.class).delete(layerVector);
		}
	}
	
	/**
	 * Removes a map together with its layer links and their styles, but keeps the layers. Private
	 * maps are rejected with IllegalArgumentException before anything is deleted.
	 */
	public void removeMap(MetaDatabaseHelper dbHelper, Map map) throws SQLException{
		if (map.isPrivate()) {
			throw new IllegalArgumentException("Cannot remove a private map!");
		}
		
		List<MapLayer> mapLayers = dbHelper.getDaoFor(MapLayer.class).queryBuilder()
				.where().eq(MapLayer.MAP_ID, map.getId()).query();
		
		Dao<Style, Integer> stylesDao = dbHelper.getDaoFor(Style.class);
		Dao<MapLayer, Integer> mapLayersDao = dbHelper.getDaoFor(MapLayer.class);
		for(MapLayer connection : mapLayers){
			if(connection.getStyle() != null)
				stylesDao.delete(connection.getStyle());
		}
		
		mapLayersDao.delete(mapLayers);
		dbHelper.getDaoFor(Map.class).delete(map);

		// The cache is cleared only after the map and its links are gone.
		CacheManager.clearVectorCacheForMap(map.getId());
	}
	

	/**
	 * A WMS layer has no local data table, so a full delete removes only the links, the metadata
	 * rows and the WMS tile cache.
	 */
	public void removeWMSLayer(MetaDatabaseHelper dbHelper, MapLayer mapLayer,
			boolean deleteData) throws SQLException {
		if (!deleteData) {
			dbHelper.getDaoFor(MapLayer.class).delete(mapLayer);
		} else {
			Layer layer = mapLayer.getLayer();

			// A layer shown on a private map is never fully deleted. In that case a full delete
			// only removes this one link.
			if(PrivateMapHelper.isLayerOnPrivateMap(dbHelper, layer)){
				dbHelper.getDaoFor(MapLayer.class).delete(mapLayer);
				return;
			}
			
			QueryHelper.getLayerData(dbHelper, layer);
			LayerWms layerWms = (LayerWms) layer.getData();

			DeleteBuilder<MapLayer, Integer> mapLayerDeleter = dbHelper.getDaoFor(MapLayer.class).deleteBuilder();
			
			mapLayerDeleter.where().eq(MapLayer.LAYER_ID, layer.getId());
			mapLayerDeleter.delete();
			
			dbHelper.getDaoFor(Layer.class).delete(layer);
			dbHelper.getDaoFor(LayerWms.class).delete(layerWms);
			
			// The cache is keyed by the WMS data id and its CRS, both read from layerWms after its
			// row is deleted.
			WMSDatabaseCache.getInstance().clearCacheForLayer(layerWms.getId(), layerWms.getCrs());
		}
	}
}
