/*
 * Renders a raster layer from its rasters database onto a map canvas, and reports a raster's
 * extent. Both draw and getExtent open the database of the LayerRaster's index read-only, read the
 * table's raster_metadata row through readMetadata into a Metadata, and close the database in a
 * finally block whatever the outcome. draw picks the pyramid level from Metadata's per-level
 * resolutions, turns the visible extent into a range of tile columns and rows counted from the
 * raster's top-left corner, and draws each stored tile of that range scaled to its map position.
 * Database errors are logged and turned into false or null instead of being thrown.
 */
package pl.com.norveno.android.libs.mapdata.raster;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;

import jsqlite.Constants;
import jsqlite.RasterDatabase;
import jsqlite.Stmt;

import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.commons.MapPerspective;

/**
 * Draws raster layers written by RasterImporter: the tiles of the level closest to the view's
 * resolution (not coarser) that cover the visible extent.
 */
public class RasterLayerDrawer {

	private static final String TAG = RasterLayerDrawer.class.getSimpleName();

	/**
	 * Draws the map layer, whose Layer data (a LayerRaster) is loaded and whose raster is in the
	 * map's reference system, at its opacity onto a canvas that shows the perspective's extent.
	 *
	 * @return false when its rasters database cannot be read
	 */
	public static boolean draw(Canvas canvas, MapPerspective perspective, MapLayer mapLayer) {
		LayerRaster layerRaster = (LayerRaster) mapLayer.getLayer().getData();
		RasterDatabase db = open(layerRaster);
		if (db == null) {
			return false;
		}
		try {
			// Null covers both a missing metadata row and a stale row whose tile table is gone.
			Metadata raster = readMetadata(db, layerRaster.getDataTableName());
			if (raster == null) {
				return false;
			}
			// Steps to the coarsest level still no coarser than the view. Example: a 1000 px wide
			// image spanning 1000 m has 1, 2 and 4 m/px at levels 0 to 2; at a view resolution of
			// 3 m/px, level 1 passes and level 2 does not, so level 1 is drawn.
			int level = 0;
			while (level + 1 < raster.levels && raster.resolutionX(level + 1) <= perspective.getScaleResolution()) {
				level++;
			}
			// Map units covered by one full tile at that level; edge tiles can cover less.
			double spanX = raster.resolutionX(level) * RasterImporter.TILE_SIZE;
			double spanY = raster.resolutionY(level) * RasterImporter.TILE_SIZE;
			MapExtent view = perspective.getMapExtent();
			// Columns count from the raster's left edge. Example: with 512 m per tile and the view
			// starting 1100 m right of that edge, floor(2.15) gives column 2; a view starting left
			// of the raster clamps to 0.
			int firstColumn = (int) Math.max(0, Math.floor((view.getMinX() - raster.extent.getMinX()) / spanX));
			int lastColumn = (int) Math.floor((view.getMaxX() - raster.extent.getMinX()) / spanX);
			// Rows count downward from the raster's top edge, so the view's max Y gives the first
			// row and its min Y gives the last.
			int firstRow = (int) Math.max(0, Math.floor((raster.extent.getMaxY() - view.getMaxY()) / spanY));
			int lastRow = (int) Math.floor((raster.extent.getMaxY() - view.getMinY()) / spanY);
			// A negative last index means the view lies wholly left of or above the raster, so
			// nothing is drawn and it is not a failure. Indexes past the far edges need no clamp,
			// since the query simply finds no tiles there.
			if (lastColumn < 0 || lastRow < 0) {
				return true;
			}
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			// Multiplying before dividing keeps integer precision: an opacity equal to
			// OPACITY_OPAQUE gives 255, half of it about 127.
			paint.setAlpha(mapLayer.getOpacity() * 255 / MapLayer.OPACITY_OPAQUE);
			Stmt tiles = db.prepare("SELECT tile_column, tile_row, tile_data FROM "
					+ SurveyImporter.quoteIdentifier(layerRaster.getDataTableName())
					+ " WHERE level = ? AND tile_column BETWEEN ? AND ? AND tile_row BETWEEN ? AND ?");
			try {
				tiles.bind(1, level);
				tiles.bind(2, firstColumn);
				tiles.bind(3, lastColumn);
				tiles.bind(4, firstRow);
				tiles.bind(5, lastRow);
				while (tiles.step()) {
					byte[] png = tiles.column_bytes(2);
					Bitmap tile = BitmapFactory.decodeByteArray(png, 0, png.length);
					// A tile that does not decode is skipped instead of failing the whole layer.
					if (tile == null) {
						continue;
					}
					// The tile's top-left corner in map units, from its column and row.
					double left = raster.extent.getMinX() + tiles.column_int(0) * spanX;
					double top = raster.extent.getMaxY() - tiles.column_int(1) * spanY;
					PointF topLeft = perspective.screenCoordsFromMapCoords(left, top);
					// The far corner uses the tile's own pixel size, so narrower tiles at the
					// right or bottom edge are not stretched to a full tile.
					PointF bottomRight = perspective.screenCoordsFromMapCoords(
							left + tile.getWidth() * raster.resolutionX(level), top - tile.getHeight() * raster.resolutionY(level));
					canvas.drawBitmap(tile, null, new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y), paint);
					tile.recycle();
				}
			} finally {
				tiles.close();
			}
			// Also reached when no tile lay in range.
			return true;
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Cannot draw raster " + layerRaster.getDataTableName() + ": " + e.getMessage());
			return false;
		} finally {
			close(db);
		}
	}

	/**
	 * The extent of the raster in its reference system, null when it cannot be read.
	 */
	public static MapExtent getExtent(LayerRaster layerRaster) {
		RasterDatabase db = open(layerRaster);
		if (db == null) {
			return null;
		}
		try {
			Metadata raster = readMetadata(db, layerRaster.getDataTableName());
			// A stale row gives null here as well, so the extent of a dropped raster is never
			// reported.
			return raster == null ? null : raster.extent;
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Cannot read raster " + layerRaster.getDataTableName() + ": " + e.getMessage());
			return null;
		} finally {
			close(db);
		}
	}

	private static RasterDatabase open(LayerRaster layerRaster) {
		String path = AppProperties.getInstance().getRasterDbPath(layerRaster.getDbIndex());
		// A missing file is logged and reported as null before any open is tried.
		if (!new File(path).isFile()) {
			Log.e(TAG, "No rasters database " + path);
			return null;
		}
		RasterDatabase db = new RasterDatabase();
		try {
			// Read-only, since drawing and extent lookups never write.
			db.open(path, Constants.SQLITE_OPEN_READONLY);
			return db;
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Cannot open " + path + ": " + e.getMessage());
			return null;
		}
	}

	private static void close(RasterDatabase db) {
		try {
			// A close failure is only logged, so it neither changes the caller's result nor
			// replaces an exception already thrown.
			db.close();
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Cannot close a rasters database: " + e.getMessage());
		}
	}

	private static Metadata readMetadata(RasterDatabase db, String tableName) throws jsqlite.Exception {
		// LayerRemover drops only the tile table, so a row whose table is gone counts for nothing.
		Stmt stmt = db.prepare("SELECT min_x, min_y, max_x, max_y, width, height, levels FROM "
				+ RasterImporter.METADATA_TABLE + " WHERE table_name = ?"
				+ " AND EXISTS (SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?)");
		try {
			// The same name is bound twice: once to pick the metadata row, once to check that its
			// tile table still exists.
			stmt.bind(1, tableName);
			stmt.bind(2, tableName);
			if (!stmt.step()) {
				return null;
			}
			Metadata metadata = new Metadata();
			metadata.extent = new MapExtent(stmt.column_double(0), stmt.column_double(1), stmt.column_double(2),
					stmt.column_double(3));
			metadata.width = stmt.column_int(4);
			metadata.height = stmt.column_int(5);
			metadata.levels = stmt.column_int(6);
			return metadata;
		} finally {
			stmt.close();
		}
	}

	/**
	 * One raster_metadata row; levels counts the pyramid levels, level 0 being full resolution.
	 */
	private static class Metadata {
		MapExtent extent;
		int width;
		int height;
		int levels;

		/** Map units per pixel of the level across; a level's width is the image's halved, rounded up. */
		double resolutionX(int level) {
			return (extent.getMaxX() - extent.getMinX()) / ceilDiv(width, 1 << level);
		}

		double resolutionY(int level) {
			// Map units per pixel down the level, computed from the height like resolutionX from
			// the width.
			return (extent.getMaxY() - extent.getMinY()) / ceilDiv(height, 1 << level);
		}

		private static int ceilDiv(int value, int divisor) {
			// Integer division rounded up. Example: ceilDiv(1001, 4) is 1004 / 4 = 251, matching
			// the importer's repeated halving of 1001 to 501 and then 251.
			return (value + divisor - 1) / divisor;
		}
	}
}
