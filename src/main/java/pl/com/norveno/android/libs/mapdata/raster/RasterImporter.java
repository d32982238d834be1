package pl.com.norveno.android.libs.mapdata.raster;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.j256.ormlite.misc.TransactionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import jsqlite.Constants;
import jsqlite.RasterDatabase;
import jsqlite.Stmt;

import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Imports a GeoTIFF as a raster layer of the selected map. The image goes into a table of a
 * rasters database as PNG tiles of TILE_SIZE pixels: level 0 at the image's resolution, each next
 * level at half the one before, up to the level that fits one tile. The table "raster_metadata" of
 * that database keeps each table's reference system, extent, size in pixels and level count; a
 * row whose tile table was dropped (LayerRemover drops only that) is stale and is replaced by the
 * next import of that name.
 */
public class RasterImporter {

	public static final int TILE_SIZE = 256;

	static final String METADATA_TABLE = "raster_metadata";

	/** A rasters database this large gets no more layers; the next index is used. */
	private static final long MAX_DB_SIZE = 1536L * 1024 * 1024;

	/**
	 * True when a raster layer of this data table name exists already.
	 */
	public static boolean isTableNameTaken(MetaDatabaseHelper helper, String tableName) throws SQLException {
		return helper.getDaoFor(LayerRaster.class).queryBuilder().where()
				.eq(LayerRaster.DATA_TABLE_NAME, tableName).countOf() > 0;
	}

	/**
	 * Writes the image into the table (which must be free) of the first rasters database with room
	 * and adds the layer on top of the selected map's raster layers, named layerName.
	 *
	 * @param srid the reference system of the image's georeference, which must be the map's
	 * @return the new map layer
	 */
	public static MapLayer importRaster(final MetaDatabaseHelper helper, GeoTiffReader tiff, String tableName,
			final String layerName, int srid) throws IOException, SQLException, jsqlite.Exception {
		MapExtent extent = tiff.getExtent();
		if (extent == null) {
			throw new IOException("The image has no georeference");
		}
		final int dbIndex = getDbIndexWithRoom();
		final String dbPath = AppProperties.getInstance().getRasterDbPath(dbIndex);
		RasterDatabase db = new RasterDatabase();
		db.open(dbPath, Constants.SQLITE_OPEN_READWRITE | Constants.SQLITE_OPEN_CREATE);
		try {
			db.exec("CREATE TABLE IF NOT EXISTS " + METADATA_TABLE + " (table_name TEXT PRIMARY KEY,"
					+ " srid INTEGER NOT NULL, min_x DOUBLE NOT NULL, min_y DOUBLE NOT NULL, max_x DOUBLE NOT NULL,"
					+ " max_y DOUBLE NOT NULL, width INTEGER NOT NULL, height INTEGER NOT NULL, levels INTEGER NOT NULL)",
					null);
			db.exec("SAVEPOINT raster_import", null);
			try {
				db.exec("CREATE TABLE " + SurveyImporter.quoteIdentifier(tableName) + " (level INTEGER NOT NULL, tile_column INTEGER NOT NULL,"
						+ " tile_row INTEGER NOT NULL, tile_data BLOB NOT NULL, PRIMARY KEY (level, tile_column, tile_row))",
						null);
				int levels = writeTiles(db, tiff, tableName);
				Stmt metadata = db.prepare("INSERT OR REPLACE INTO " + METADATA_TABLE
						+ " (table_name, srid, min_x, min_y, max_x, max_y, width, height, levels)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
				try {
					metadata.bind(1, tableName);
					metadata.bind(2, srid);
					metadata.bind(3, extent.getMinX());
					metadata.bind(4, extent.getMinY());
					metadata.bind(5, extent.getMaxX());
					metadata.bind(6, extent.getMaxY());
					metadata.bind(7, tiff.getWidth());
					metadata.bind(8, tiff.getHeight());
					metadata.bind(9, levels);
					metadata.step();
				} finally {
					metadata.close();
				}
				db.exec("RELEASE raster_import", null);
			} catch (IOException | jsqlite.Exception | RuntimeException e) {
				db.exec("ROLLBACK TO raster_import; RELEASE raster_import", null);
				throw e;
			}
			try {
				return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<MapLayer>() {
					@Override
					public MapLayer call() throws SQLException {
						return addLayerToMap(helper, tableName, dbIndex, layerName);
					}
				});
			} catch (SQLException e) {
				Stmt delete = db.prepare("DELETE FROM " + METADATA_TABLE + " WHERE table_name = ?");
				try {
					delete.bind(1, tableName);
					delete.step();
				} finally {
					delete.close();
				}
				db.drop_table(tableName);
				throw e;
			}
		} finally {
			db.close();
		}
	}

	private static MapLayer addLayerToMap(MetaDatabaseHelper helper, String tableName, int dbIndex, String layerName)
			throws SQLException {
		LayerRaster layerRaster = new LayerRaster();
		layerRaster.setDataTableName(tableName);
		layerRaster.setDbIndex(dbIndex);
		helper.getDaoFor(LayerRaster.class).create(layerRaster);
		Layer layer = new Layer();
		layer.setLayerDataId(layerRaster.getId());
		layer.setType(Layer.LayerType.RASTER.toString());
		layer.setName(layerName);
		helper.getDaoFor(Layer.class).create(layer);
		return QueryHelper.addMapLayerOnTop(helper, QueryHelper.getCurrentMap(helper), layer, layerName, null);
	}

	/**
	 * @return the number of levels written
	 */
	private static int writeTiles(RasterDatabase db, GeoTiffReader tiff, String tableName)
			throws IOException, jsqlite.Exception {
		Stmt insert = db.prepare("INSERT INTO " + SurveyImporter.quoteIdentifier(tableName)
				+ " (level, tile_column, tile_row, tile_data) VALUES (?, ?, ?, ?)");
		Stmt select = db.prepare("SELECT tile_data FROM " + SurveyImporter.quoteIdentifier(tableName)
				+ " WHERE level = ? AND tile_column = ? AND tile_row = ?");
		try {
			int width = tiff.getWidth();
			int height = tiff.getHeight();
			for (int top = 0; top < height; top += TILE_SIZE) {
				int rows = Math.min(TILE_SIZE, height - top);
				int[] band = tiff.readRows(top, rows);
				for (int left = 0; left < width; left += TILE_SIZE) {
					Bitmap tile = Bitmap.createBitmap(band, left, width, Math.min(TILE_SIZE, width - left), rows,
							Bitmap.Config.ARGB_8888);
					insertTile(insert, 0, left / TILE_SIZE, top / TILE_SIZE, tile);
				}
			}
			int level = 0;
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			while (width > TILE_SIZE || height > TILE_SIZE) {
				level++;
				width = (width + 1) / 2;
				height = (height + 1) / 2;
				for (int row = 0; row * TILE_SIZE < height; row++) {
					for (int column = 0; column * TILE_SIZE < width; column++) {
						Bitmap tile = Bitmap.createBitmap(Math.min(TILE_SIZE, width - column * TILE_SIZE),
								Math.min(TILE_SIZE, height - row * TILE_SIZE), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(tile);
						for (int k = 0; k < 4; k++) {
							Bitmap child = readTile(select, level - 1, 2 * column + k % 2, 2 * row + k / 2);
							if (child != null) {
								float x = k % 2 * TILE_SIZE / 2f;
								float y = k / 2 * TILE_SIZE / 2f;
								canvas.drawBitmap(child, null,
										new RectF(x, y, x + child.getWidth() / 2f, y + child.getHeight() / 2f), paint);
								child.recycle();
							}
						}
						insertTile(insert, level, column, row, tile);
					}
				}
			}
			return level + 1;
		} finally {
			insert.close();
			select.close();
		}
	}

	private static void insertTile(Stmt insert, int level, int column, int row, Bitmap tile)
			throws jsqlite.Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		tile.compress(Bitmap.CompressFormat.PNG, 100, png);
		tile.recycle();
		insert.bind(1, level);
		insert.bind(2, column);
		insert.bind(3, row);
		insert.bind(4, png.toByteArray());
		insert.step();
		insert.reset();
	}

	private static Bitmap readTile(Stmt select, int level, int column, int row) throws jsqlite.Exception {
		select.bind(1, level);
		select.bind(2, column);
		select.bind(3, row);
		try {
			if (!select.step()) {
				return null;
			}
			byte[] png = select.column_bytes(0);
			return BitmapFactory.decodeByteArray(png, 0, png.length);
		} finally {
			select.reset();
		}
	}

	/**
	 * The lowest index whose rasters database is missing or smaller than MAX_DB_SIZE.
	 */
	private static int getDbIndexWithRoom() {
		int index = 0;
		while (new File(AppProperties.getInstance().getRasterDbPath(index)).length() >= MAX_DB_SIZE) {
			index++;
		}
		return index;
	}

}
