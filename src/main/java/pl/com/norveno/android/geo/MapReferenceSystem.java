package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;

/**
 * The scale ladder of a map CRS. At index 0 the width of the full extent fills one 256 px tile;
 * each next index halves the resolution (map units per pixel). For EPSG:3857 these are the
 * OpenStreetMap zoom levels (156543.03 m/px at 0).
 */
public class MapReferenceSystem {

	public static final int TILE_SIZE = 256;
	private static final int MAX_SCALE_INDEX = 20;

	private final int srid;
	private final MapExtent fullExtent;
	private final double baseResolution;

	public MapReferenceSystem(int srid, MapExtent fullExtent) {
		this.srid = srid;
		this.fullExtent = fullExtent;
		this.baseResolution = (fullExtent.getMaxX() - fullExtent.getMinX()) / TILE_SIZE;
	}

	/**
	 * Systems that SpatialReferenceSystem does not list get the world in degrees when they are
	 * geographic and the Web Mercator square (±20037508 m) when they are projected.
	 */
	public static MapReferenceSystem forSrid(int srid) {
		SpatialReferenceSystem known = SpatialReferenceSystem.findBySRID(srid);
		MapExtent extent;
		if (known != null) {
			extent = known.getFullExtent();
		} else if (SRSTransformation.isGeographic(srid)) {
			extent = SpatialReferenceSystem.WGS84.getFullExtent();
		} else {
			extent = SpatialReferenceSystem.OpenStreetMap.getFullExtent();
		}
		return new MapReferenceSystem(srid, extent);
	}

	public int getSRID() {
		return srid;
	}

	public MapExtent getFullExtent() {
		return fullExtent;
	}

	public int getMaxScaleIndex() {
		return MAX_SCALE_INDEX;
	}

	/**
	 * Map units per pixel at the index.
	 */
	public double getScaleResolution(int scaleIdx) {
		return baseResolution / Math.pow(2, scaleIdx);
	}

	/**
	 * The highest index whose resolution is not finer than the given one, within the ladder: an
	 * extent needing that many units per pixel fits the screen at the index returned.
	 */
	public int getScaleIndexForResolution(double resolution) {
		if (!(resolution > 0)) {
			return MAX_SCALE_INDEX;
		}
		int index = (int) Math.floor(Math.log(baseResolution / resolution) / Math.log(2) + 1e-9);
		return Math.max(0, Math.min(MAX_SCALE_INDEX, index));
	}
}
