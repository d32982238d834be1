/*
 * Holds the view state (reference system, scale index, centre and canvas size) and converts
 * between map units and canvas pixels by scaling about the canvas centre, with y flipped. The tile
 * methods share tileRange, which clips an extent to the reference system's full extent and turns
 * it into a column and row range counted from that extent's top left corner. Counts multiply the
 * sides of that range, URL lists enumerate it, and meta tiles use the same grid with a larger
 * pixel size. Setters are package-private, while the canvas size and tileSize are public fields
 * written directly.
 */
package pl.com.norveno.android.mapview;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.commons.MapPerspective;

/**
 * Where the map view looks: the reference system, scale index and map centre shown in a canvas of
 * canvasWidth x canvasHeight pixels, with the transforms between screen and map coordinates and
 * the tile grid (tiles counted from the top left corner of the full extent).
 */
public class MapViewSettings implements MapPerspective {

	/**
	 * Pixel side of one tile; a tile spans tileSize times the scale resolution in map units.
	 */
	public int tileSize = MapReferenceSystem.TILE_SIZE;
	public int canvasWidth;
	public int canvasHeight;

	private MapReferenceSystem mapReferenceSystem;
	private int scaleIndex;
	private MapPoint mapCenter;

	public MapViewSettings(MapReferenceSystem mapReferenceSystem, int scaleIndex, MapPoint mapCenter,
			int canvasWidth, int canvasHeight) {
		this.mapReferenceSystem = mapReferenceSystem;
		this.scaleIndex = scaleIndex;
		this.mapCenter = mapCenter;
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
	}

	/**
	 * The copy shares the same MapPoint object as the original's centre.
	 */
	MapViewSettings(MapViewSettings other) {
		this(other.mapReferenceSystem, other.scaleIndex, other.mapCenter, other.canvasWidth, other.canvasHeight);
	}

	public MapReferenceSystem getMapReferenceSystem() {
		return mapReferenceSystem;
	}

	void setMapReferenceSystem(MapReferenceSystem mapReferenceSystem) {
		this.mapReferenceSystem = mapReferenceSystem;
	}

	public int getScaleIndex() {
		return scaleIndex;
	}

	/**
	 * Kept within the scale ladder.
	 */
	void setScaleIndex(int scaleIndex) {
		// Needs mapReferenceSystem set; with a maximum index of 18, 20 becomes 18 and -1 becomes
		// 0.
		this.scaleIndex = Math.max(0, Math.min(mapReferenceSystem.getMaxScaleIndex(), scaleIndex));
	}

	@Override
	public double getScaleResolution() {
		return mapReferenceSystem.getScaleResolution(scaleIndex);
	}

	public MapPoint getMapCenter() {
		return mapCenter;
	}

	void setMapCenter(MapPoint mapCenter) {
		this.mapCenter = mapCenter;
	}

	public PointF getScreenCenter() {
		// Float division, so an odd width such as 1081 gives 540.5.
		return new PointF(canvasWidth / 2f, canvasHeight / 2f);
	}

	@Override
	public PointF screenCoordsFromMapCoords(double x, double y) {
		double resolution = getScaleResolution();
		// Example: resolution 2, centre (1000, 5000), canvas 800x600; map point (1100, 4900) gives
		// x = 100 / 2 + 400 = 450 and y = 100 / 2 + 300 = 350, so a lower map y lands further down
		// the canvas.
		return new PointF((float) ((x - mapCenter.x) / resolution + canvasWidth / 2.0),
				(float) ((mapCenter.y - y) / resolution + canvasHeight / 2.0));
	}

	public MapPoint mapCoordsFromScreenCoords(float x, float y) {
		double resolution = getScaleResolution();
		// Inverse of screenCoordsFromMapCoords: with the same settings, pixel (450, 350) gives
		// back (1100, 4900).
		return new MapPoint(mapCenter.x + (x - canvasWidth / 2.0) * resolution,
				mapCenter.y - (y - canvasHeight / 2.0) * resolution);
	}

	@Override
	public MapExtent getMapExtent() {
		// An 800x600 canvas at resolution 2 gives half sizes of 800 and 600 map units.
		double halfWidth = canvasWidth / 2.0 * getScaleResolution();
		double halfHeight = canvasHeight / 2.0 * getScaleResolution();
		return new MapExtent(mapCenter.x - halfWidth, mapCenter.y - halfHeight, mapCenter.x + halfWidth,
				mapCenter.y + halfHeight);
	}

	public long calculateTileCountForExtentAndScale(MapExtent extent, int scaleIdx) {
		int[] range = tileRange(extent, scaleIdx, tileSize);
		// Casting to long before multiplying keeps the product in long arithmetic; a range {2, 3,
		// 5, 4} gives 4 * 2 = 8 tiles, and no overlap gives 0.
		return range == null ? 0 : (long) (range[2] - range[0] + 1) * (range[3] - range[1] + 1);
	}

	public int calculateMetaTileCountForExtentAndScale(MapExtent extent, int scaleIdx, int metaTileSizePx) {
		int[] range = tileRange(extent, scaleIdx, metaTileSizePx);
		return range == null ? 0 : (range[2] - range[0] + 1) * (range[3] - range[1] + 1);
	}

	public List<TileUrl> calculateTileUrlsForExtentAndScale(MapExtent extent, int scaleIdx) {
		return tileUrls(extent, scaleIdx, tileSize);
	}

	public List<TileUrl> calculateMetaTileUrlsForExtentAndScale(MapExtent extent, int scaleIdx, int metaTileSizePx) {
		return tileUrls(extent, scaleIdx, metaTileSizePx);
	}

	/**
	 * The extent of a meta tile of factor x factor tiles.
	 */
	public MapExtent calculateExtentOfMetaTile(TileUrl metaTile, int factor) {
		MapExtent full = mapReferenceSystem.getFullExtent();
		// Rows count down from the full extent's top, so row y lies between maxY - (y + 1) * span
		// and maxY - y * span; with minX 0, maxY 1000 and span 100, tile (2, 3) covers x 200..300
		// and y 600..700.
		double span = tileSize * factor * mapReferenceSystem.getScaleResolution(metaTile.getZoom());
		return new MapExtent(full.getMinX() + metaTile.getX() * span, full.getMaxY() - (metaTile.getY() + 1) * span,
				full.getMinX() + (metaTile.getX() + 1) * span, full.getMaxY() - metaTile.getY() * span);
	}

	private List<TileUrl> tileUrls(MapExtent extent, int scaleIdx, int tilePx) {
		List<TileUrl> urls = new ArrayList<TileUrl>();
		int[] range = tileRange(extent, scaleIdx, tilePx);
		if (range != null) {
			// Row by row from the top row, each row left to right.
			for (int y = range[1]; y <= range[3]; y++) {
				for (int x = range[0]; x <= range[2]; x++) {
					urls.add(new TileUrl(x, y, scaleIdx));
				}
			}
		}
		return urls;
	}

	/**
	 * {minX, minY, maxX, maxY} of the tiles covering the extent within the full extent, or null
	 * when they do not overlap.
	 */
	private int[] tileRange(MapExtent extent, int scaleIdx, int tilePx) {
		MapExtent full = mapReferenceSystem.getFullExtent();
		// Map width of one tile, or of one meta tile when tilePx is the meta tile size.
		double span = tilePx * mapReferenceSystem.getScaleResolution(scaleIdx);
		double minX = Math.max(extent.getMinX(), full.getMinX());
		double maxX = Math.min(extent.getMaxX(), full.getMaxX());
		double minY = Math.max(extent.getMinY(), full.getMinY());
		double maxY = Math.min(extent.getMaxY(), full.getMaxY());
		// Clipping first keeps indexes non-negative; an extent that only touches the full extent
		// still yields one tile.
		if (minX > maxX || minY > maxY) {
			return null;
		}
		// The last column and row include a partial tile at the edge: width 1000 with span 300
		// gives ceil(3.33) - 1 = 3, while width 900 gives 2. The Math.min below then clamps
		// floor(900 / 300) = 3 back to 2 when the extent reaches the right edge.
		int lastX = (int) Math.ceil((full.getMaxX() - full.getMinX()) / span) - 1;
		int lastY = (int) Math.ceil((full.getMaxY() - full.getMinY()) / span) - 1;
		// Rows are measured down from the top, so maxY gives the first row and minY the last.
		return new int[] {
				(int) Math.floor((minX - full.getMinX()) / span),
				(int) Math.floor((full.getMaxY() - maxY) / span),
				Math.min(lastX, (int) Math.floor((maxX - full.getMinX()) / span)),
				Math.min(lastY, (int) Math.floor((full.getMaxY() - minY) / span)) };
	}
}
