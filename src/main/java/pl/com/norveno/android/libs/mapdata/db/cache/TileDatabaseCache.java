package pl.com.norveno.android.libs.mapdata.db.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Downloaded tiles (image bytes as the server sent them, or fitted to the tile size) in an SQLite
 * file of the current project, keyed by layer, CRS and tile. The file is opened on first use and
 * again when the current project changes.
 */
public abstract class TileDatabaseCache {

	private static final String TABLE = "tiles";
	private static final String WHERE_TILE = "layer_id = ? AND crs = ? AND zoom = ? AND x = ? AND y = ?";

	private final String fileName;
	private SQLiteDatabase database;
	private String databasePath;

	protected TileDatabaseCache(String fileName) {
		this.fileName = fileName;
	}

	private synchronized SQLiteDatabase database() {
		String path = new File(AppProperties.getInstance().getBaseFilePath(), fileName).getAbsolutePath();
		if (database == null || !database.isOpen() || !path.equals(databasePath)) {
			close();
			database = SQLiteDatabase.openOrCreateDatabase(path, null);
			database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (layer_id INTEGER NOT NULL, crs INTEGER NOT NULL,"
					+ " zoom INTEGER NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, data BLOB NOT NULL,"
					+ " PRIMARY KEY (layer_id, crs, zoom, x, y))");
			databasePath = path;
		}
		return database;
	}

	private static String[] tileArgs(TileUrl tile, int crs, int layerId) {
		return new String[] { String.valueOf(layerId), String.valueOf(crs), String.valueOf(tile.getZoom()),
				String.valueOf(tile.getX()), String.valueOf(tile.getY()) };
	}

	protected boolean hasTile(TileUrl tile, int crs, int layerId) {
		Cursor cursor = database().query(TABLE, new String[] { "1" }, WHERE_TILE, tileArgs(tile, crs, layerId), null,
				null, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * The stored image bytes, null when the tile is not stored.
	 */
	protected byte[] readTile(TileUrl tile, int crs, int layerId) {
		Cursor cursor = database().query(TABLE, new String[] { "data" }, WHERE_TILE, tileArgs(tile, crs, layerId), null,
				null, null);
		try {
			return cursor.moveToFirst() ? cursor.getBlob(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores the image bytes of the tile, replacing an older copy.
	 */
	protected void writeTile(TileUrl tile, int crs, int layerId, byte[] image) {
		ContentValues values = new ContentValues();
		values.put("layer_id", layerId);
		values.put("crs", crs);
		values.put("zoom", tile.getZoom());
		values.put("x", tile.getX());
		values.put("y", tile.getY());
		values.put("data", image);
		database().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Removes the tiles of the layer, in every CRS when crs is null.
	 */
	protected void removeTiles(int layerId, Integer crs) {
		if (crs == null) {
			database().delete(TABLE, "layer_id = ?", new String[] { String.valueOf(layerId) });
		} else {
			database().delete(TABLE, "layer_id = ? AND crs = ?", new String[] { String.valueOf(layerId),
					String.valueOf(crs) });
		}
	}

	/**
	 * The number of stored tiles of the layer.
	 */
	public long getTileCount(int layerId) {
		Cursor cursor = database().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE layer_id = ?",
				new String[] { String.valueOf(layerId) });
		try {
			cursor.moveToFirst();
			return cursor.getLong(0);
		} finally {
			cursor.close();
		}
	}

	public synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
			databasePath = null;
		}
	}
}
