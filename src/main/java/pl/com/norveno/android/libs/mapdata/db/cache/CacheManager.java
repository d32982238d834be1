package pl.com.norveno.android.libs.mapdata.db.cache;

import android.os.AsyncTask;

/**
 * Clears cached map drawings after their data changed.
 */
public class CacheManager {

	public static void clearVectorCacheForMap(int mapId) {
		VectorDatabaseCache.getInstance().clearCacheForMap(mapId);
	}

	/**
	 * Clears the vector drawings of all maps off the UI thread.
	 */
	public static class ClearVectorCacheTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			VectorDatabaseCache.getInstance().clearCache();
			return null;
		}
	}
}
