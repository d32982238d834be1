package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

/**
 * Checks whether points and geometries can be shown in a map reference system: transformable and
 * inside its full extent.
 */
public class ReferenceSystemCompatibility {

	/**
	 * False for a point with NaN or infinite coordinates.
	 */
	public static boolean isMapPointCorrect(Point point) {
		return isFinite(point.getX()) && isFinite(point.getY());
	}

	public static boolean isGeometryInMapExtent(Geometry geometry, int srid) {
		return JtsGeometryHelper.getEnvelope(MapReferenceSystem.forSrid(srid).getFullExtent())
				.contains(geometry.getEnvelopeInternal());
	}

	public static boolean checkIfPointFitsReferenceSystem(Coordinate coordinate, int srcSrid, int dstSrid) {
		try {
			Coordinate transformed = new SRSTransformation(srcSrid, dstSrid).transform(coordinate);
			return isGeometryInMapExtent(JtsGeometryHelper.createPoint(transformed.x, transformed.y), dstSrid);
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/**
	 * Whether the map centre can move from one reference system to the other.
	 */
	public static boolean isCenterTransfer(Coordinate center, int srcSrid, int dstSrid) {
		return checkIfPointFitsReferenceSystem(center, srcSrid, dstSrid);
	}

	/**
	 * The geometry's own SRID is the source system.
	 */
	public static boolean checkIfGeometryFitsReferenceSystem(Geometry geometry, int dstSrid) {
		try {
			Geometry transformed = new SRSTransformation(geometry.getSRID(), dstSrid)
					.getTransformation().transform(geometry);
			return isGeometryInMapExtent(transformed, dstSrid);
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private static boolean isFinite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}
}
