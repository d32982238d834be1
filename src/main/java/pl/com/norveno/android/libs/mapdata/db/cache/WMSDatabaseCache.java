package pl.com.norveno.android.libs.mapdata.db.cache;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * Meta tiles (twice the tile size each way) of WMS layers per CRS, in wms_cache.sqlite of the
 * current project.
 */
public class WMSDatabaseCache extends TileDatabaseCache {

	private static WMSDatabaseCache instance;

	private WMSDatabaseCache() {
		super("wms_cache.sqlite");
	}

	public static synchronized WMSDatabaseCache getInstance() {
		if (instance == null) {
			instance = new WMSDatabaseCache();
		}
		return instance;
	}

	public boolean isTileInDB(TileUrl metaTile, int crs, int layerId) {
		return hasTile(metaTile, crs, layerId);
	}

	public byte[] getTile(TileUrl metaTile, int crs, int layerId) {
		return readTile(metaTile, crs, layerId);
	}

	public void putTile(TileUrl metaTile, int crs, int layerId, byte[] image) {
		writeTile(metaTile, crs, layerId, image);
	}

	public void clearCacheForLayer(Integer layerId, int crs) {
		removeTiles(layerId, crs);
	}
}
