package pl.com.norveno.android.tileproviders;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-memory cache of drawn map images, sized to an eighth of the app's memory class and
 * evicting the least recently used.
 */
public class BitmapLruCache {

	private static BitmapLruCache instance;

	private final LruCache<String, Bitmap> cache;

	private BitmapLruCache(int maxBytes) {
		cache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	/**
	 * Creates the cache once; later calls keep it.
	 */
	public static synchronized void initInstance(Context context) {
		if (instance == null) {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			int memoryClassMb = activityManager != null ? activityManager.getMemoryClass() : 16;
			instance = new BitmapLruCache(memoryClassMb * 1024 * 1024 / 8);
		}
	}

	/**
	 * Null before initInstance.
	 */
	public static BitmapLruCache getInstance() {
		return instance;
	}

	public Bitmap get(String key) {
		return cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		cache.put(key, bitmap);
	}

	/**
	 * Drops every entry whose key starts with the prefix.
	 */
	public void removeWithPrefix(String prefix) {
		List<String> keys = new ArrayList<String>(cache.snapshot().keySet());
		for (String key : keys) {
			if (key.startsWith(prefix)) {
				cache.remove(key);
			}
		}
	}
}
