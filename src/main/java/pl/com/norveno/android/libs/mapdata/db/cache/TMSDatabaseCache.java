package pl.com.norveno.android.libs.mapdata.db.cache;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * Tiles of TMS layers (tile size, the grid of the layer's CRS, which is the map's), in
 * tms_cache.sqlite of the current project.
 */
public class TMSDatabaseCache extends TileDatabaseCache {

	/**
	 * A TMS layer has one CRS, so its tiles are stored under this one.
	 */
	private static final int LAYER_CRS = 0;
	private static TMSDatabaseCache instance;

	private TMSDatabaseCache() {
		super("tms_cache.sqlite");
	}

	public static synchronized TMSDatabaseCache getInstance() {
		if (instance == null) {
			instance = new TMSDatabaseCache();
		}
		return instance;
	}

	public boolean isTileInDB(TileUrl tile, int layerId) {
		return hasTile(tile, LAYER_CRS, layerId);
	}

	public byte[] getTile(TileUrl tile, int layerId) {
		return readTile(tile, LAYER_CRS, layerId);
	}

	public void putTile(TileUrl tile, int layerId, byte[] image) {
		writeTile(tile, LAYER_CRS, layerId, image);
	}

	public void clearCacheForLayer(int layerId) {
		removeTiles(layerId, null);
	}
}
