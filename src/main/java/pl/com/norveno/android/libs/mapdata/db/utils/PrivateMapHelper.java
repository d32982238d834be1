/*
 * Answers privacy questions about maps against the metadata database through the helper's ORMLite
 * DAOs. A map counts as private when its PRIVATE column is true, and a layer counts as private
 * when a map-layer link joins it to any such map.
 */
package pl.com.norveno.android.libs.mapdata.db.utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;

public class PrivateMapHelper {

	public static List<Map> getPrivateMaps(MetaDatabaseHelper dbHelper) throws SQLException {
		return dbHelper.getDaoFor(Map.class).queryForEq(Map.PRIVATE, true);
	}
	
	/**
	 * A query error is treated as private, so callers act as if the map were private whenever the
	 * lookup fails.
	 */
	public static boolean isMapPrivate(MetaDatabaseHelper dbHelper, int mapId) {
		try {
			return dbHelper.getDaoFor(Map.class).queryBuilder().where()
					.eq(Map.PRIVATE, true)
					.and()
					.eq(Map.ID, mapId)
					.countOf() > 0;
		} catch (SQLException e) {
			return true;
		}
	}
	
	public static boolean isLayerOnPrivateMap(MetaDatabaseHelper dbHelper, Layer layerToVerify) throws SQLException {
		List<Map> privateMaps = PrivateMapHelper.getPrivateMaps(dbHelper);
		List<Integer> privateMapIds = new ArrayList<Integer>(privateMaps.size());
		for (Map map : privateMaps) {
			privateMapIds.add(map.getId());
		}
		
		// The check counts matching links, so one link to any private map is enough.
		return dbHelper.getDaoFor(MapLayer.class).queryBuilder().where()
				.eq(MapLayer.LAYER_ID, layerToVerify.getId())
				.and()
				.in(MapLayer.MAP_ID, privateMapIds)
				.countOf() > 0;
	}
	
	/**
	 * Returns null when no private map has this name, or the first match when several do.
	 */
	public static Map getPrivateMapWithName(MetaDatabaseHelper dbHelper, String mapName) throws SQLException {
		return dbHelper.getDaoFor(Map.class).queryBuilder().where()
				.eq(Map.PRIVATE, true)
				.and()
				.eq(Map.NAME, mapName)
				.queryForFirst();
		
	}
}
