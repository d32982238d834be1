package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

/**
 * Conversions between JTS geometries and the map's points and extents.
 */
public class JtsGeometryHelper {

	private static final GeometryFactory FACTORY = new GeometryFactory();

	public static Point createPoint(MapPoint mapPoint) {
		return createPoint(mapPoint.x, mapPoint.y);
	}

	public static Point createPoint(double x, double y) {
		return FACTORY.createPoint(new Coordinate(x, y));
	}

	public static Coordinate createCoordinate(Point point) {
		return new Coordinate(point.getX(), point.getY());
	}

	public static MapPoint createMapPoint(Coordinate coordinate) {
		return new MapPoint(coordinate.x, coordinate.y);
	}

	public static MapPoint createMapPoint(Point point) {
		return new MapPoint(point.getX(), point.getY());
	}

	/**
	 * The bounding box of the geometry.
	 */
	public static MapExtent getMapExtent(Geometry geometry) {
		Envelope e = geometry.getEnvelopeInternal();
		return new MapExtent(e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY());
	}

	public static Envelope getEnvelope(MapExtent extent) {
		return new Envelope(extent.getMinX(), extent.getMaxX(), extent.getMinY(), extent.getMaxY());
	}

	/**
	 * The direction from the first to the last coordinate, in radians counter-clockwise from the
	 * x axis (map orientation, y up).
	 */
	public static double calculateAngleOfLine(Coordinate[] coordinates) {
		Coordinate first = coordinates[0];
		Coordinate last = coordinates[coordinates.length - 1];
		return Math.atan2(last.y - first.y, last.x - first.x);
	}
}
