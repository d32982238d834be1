/*
 * Strips a metadata database down to an empty project. Inside one ORMLite batch on the layer DAO
 * it clears the layer data tables and styles, removes public maps and their map-layer links, and
 * deletes raster and vector layers. Private maps, their links and layers of other types are kept.
 * Once the batch has returned, the database is vacuumed, because SQLite refuses VACUUM inside an
 * open transaction, and then the helper is closed.
 */
package pl.com.norveno.android.libs.mapdata.db.utils;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;

public class MetaDbCleaner {

	public static void prepareEmptyProjectDb(String dbToCleanPath) throws Exception {
		// This method creates and owns the helper, so the helper is closed at the end.
		// NO_LOCALIZED_COLLATORS opens the database without Android's localized collator.
		final DatabaseOpenHelper srcMetaDbHelper = new DatabaseOpenHelper(dbToCleanPath, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		
		Dao<Layer, Integer> layerDao = srcMetaDbHelper.getDao(Layer.class);
		layerDao.callBatchTasks(new Callable<Boolean>(){

			@Override
			public Boolean call() throws Exception {
				// clear layer data tables and styles
				TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(),
						LayerRaster.class);
				TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(),
						LayerVector.class);
				TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(),
						LayerVectorAttribute.class);
				
				TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(),
						LayerVectorAttributeDict.class);
				
				TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(),
						Style.class);
				
				// Private map ids are collected first so that one list drives both the map delete
				// and the link delete. For example, with private maps 3 and 7, every other map and
				// every link whose map id is not 3 or 7 is removed.
				List<Map> privateMaps = srcMetaDbHelper.getDao(Map.class).queryForEq(Map.PRIVATE, true);
				List<Integer> privateMapIds = new ArrayList<Integer>(privateMaps.size());
				for (Map map : privateMaps) {
					privateMapIds.add(map.getId());
				}
				// remove public maps
				DeleteBuilder<Map, ?> mapDeleteBuilder = srcMetaDbHelper.getDao(Map.class).deleteBuilder();
				mapDeleteBuilder.where().notIn(Map.ID, privateMapIds);
				mapDeleteBuilder.delete();
				
				// remove public maps from aux table
				DeleteBuilder<MapLayer, ?> mapLayerDeleteBuilder = srcMetaDbHelper.getDao(MapLayer.class).deleteBuilder();
				mapLayerDeleteBuilder.where().notIn(MapLayer.MAP_ID, privateMapIds);
				mapLayerDeleteBuilder.delete();
				
				// remove entries without a map from aux table
				DeleteBuilder<MapLayer, ?> surveyDeleteBuilder = srcMetaDbHelper.getDao(MapLayer.class).deleteBuilder();
				surveyDeleteBuilder.where().isNull(MapLayer.MAP_ID);
				surveyDeleteBuilder.delete();
				
				// remove raster and vector layers
				List<Layer> layersToDelete = 
						layerDao.queryBuilder().where().in(Layer.TYPE, 
							Layer.LayerType.RASTER.toString(), 
							Layer.LayerType.VECTOR.toString()).query();
				// Layers are selected by type alone, so any layer of another type stays even when
				// no private map refers to it.
				layerDao.delete(layersToDelete);
				
				return null;
			}});
		
		// compact after deletions
		srcMetaDbHelper.getSQLiteDatabase().execSQL("VACUUM");
		
		srcMetaDbHelper.close();
	}
}
