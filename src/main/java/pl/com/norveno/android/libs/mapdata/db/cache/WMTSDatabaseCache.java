package pl.com.norveno.android.libs.mapdata.db.cache;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * Meta tiles (twice the tile size each way) of WMTS layers per CRS, in wmts_cache.sqlite of the
 * current project.
 */
public class WMTSDatabaseCache extends TileDatabaseCache {

	private static WMTSDatabaseCache instance;

	private WMTSDatabaseCache() {
		super("wmts_cache.sqlite");
	}

	public static synchronized WMTSDatabaseCache getInstance() {
		if (instance == null) {
			instance = new WMTSDatabaseCache();
		}
		return instance;
	}

	public boolean isTileInDB(TileUrl metaTile, Integer crs, int layerId) {
		return hasTile(metaTile, crs, layerId);
	}

	public byte[] getTile(TileUrl metaTile, int crs, int layerId) {
		return readTile(metaTile, crs, layerId);
	}

	public void putTile(TileUrl metaTile, int crs, int layerId, byte[] image) {
		writeTile(metaTile, crs, layerId, image);
	}

	public void clearCacheForLayer(int layerId) {
		removeTiles(layerId, null);
	}
}
