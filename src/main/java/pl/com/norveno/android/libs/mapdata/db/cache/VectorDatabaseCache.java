/*
 * Keeps drawn vector-layer bitmaps in the shared BitmapLruCache under keys of the form
 * vector/mapId/key, so the entries of one map, or of all maps, can be dropped by key prefix. Each
 * call fetches the cache anew and does nothing, or get returns null, while it is not set up.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.graphics.Bitmap;

import pl.com.norveno.android.tileproviders.BitmapLruCache;

/**
 * Vector layers drawn for a map, kept in BitmapLruCache under keys of the map; nothing is kept
 * before BitmapLruCache is set up.
 */
public class VectorDatabaseCache {

	private static final String PREFIX = "vector/";
	private static VectorDatabaseCache instance;

	public static synchronized VectorDatabaseCache getInstance() {
		if (instance == null) {
			instance = new VectorDatabaseCache();
		}
		return instance;
	}

	public Bitmap get(int mapId, String key) {
		BitmapLruCache cache = BitmapLruCache.getInstance();
		return cache == null ? null : cache.get(PREFIX + mapId + "/" + key);
	}

	public void put(int mapId, String key, Bitmap bitmap) {
		BitmapLruCache cache = BitmapLruCache.getInstance();
		if (cache != null) {
			cache.put(PREFIX + mapId + "/" + key, bitmap);
		}
	}

	public void clearCacheForMap(int mapId) {
		// The trailing slash keeps clearing map 1 from also dropping the entries of map 12, whose
		// keys start with vector/12/.
		clearWithPrefix(PREFIX + mapId + "/");
	}

	public void clearCache() {
		clearWithPrefix(PREFIX);
	}

	private void clearWithPrefix(String prefix) {
		BitmapLruCache cache = BitmapLruCache.getInstance();
		if (cache != null) {
			cache.removeWithPrefix(prefix);
		}
	}
}
