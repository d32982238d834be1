package pl.com.norveno.android.geo;

import android.content.Context;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;

/**
 * Lengths in metres and areas in square metres: on the sphere for geographic reference systems,
 * in the plane for projected ones (whose units are taken as metres).
 */
public class MeasureHelper {

	private static final double EARTH_RADIUS_M = 6371008.8;

	public static double measureLineLength(List<Coordinate> coordinates, int srid) {
		return measureLineLength(coordinates.toArray(new Coordinate[coordinates.size()]), srid);
	}

	public static double measureLineLength(Coordinate[] coordinates, int srid) {
		boolean geographic = SRSTransformation.isGeographic(srid);
		double length = 0;
		for (int i = 1; i < coordinates.length; i++) {
			Coordinate a = coordinates[i - 1];
			Coordinate b = coordinates[i];
			length += geographic ? haversine(a, b) : a.distance(b);
		}
		return length;
	}

	/**
	 * The area of a polygon or of all polygons of a multi polygon, without their holes.
	 */
	public static double measurePolygonArea(Geometry polygons, int srid) {
		double area = 0;
		for (int i = 0; i < polygons.getNumGeometries(); i++) {
			Geometry part = polygons.getGeometryN(i);
			if (part instanceof Polygon) {
				Polygon polygon = (Polygon) part;
				area += measurePolygonArea(polygon.getExteriorRing().getCoordinates(), srid);
				for (int hole = 0; hole < polygon.getNumInteriorRing(); hole++) {
					area -= measurePolygonArea(polygon.getInteriorRingN(hole).getCoordinates(), srid);
				}
			}
		}
		return area;
	}

	/**
	 * The area enclosed by a closed ring (first coordinate repeated at the end).
	 */
	public static double measurePolygonArea(Coordinate[] closedRing, int srid) {
		boolean geographic = SRSTransformation.isGeographic(srid);
		double sum = 0;
		for (int i = 1; i < closedRing.length; i++) {
			Coordinate a = closedRing[i - 1];
			Coordinate b = closedRing[i];
			if (geographic) {
				sum += Math.toRadians(b.x - a.x)
						* (2 + Math.sin(Math.toRadians(a.y)) + Math.sin(Math.toRadians(b.y)));
			} else {
				sum += a.x * b.y - b.x * a.y;
			}
		}
		return Math.abs(geographic ? sum * EARTH_RADIUS_M * EARTH_RADIUS_M / 2 : sum / 2);
	}

	/**
	 * The area in the unit with its symbol, e.g. "1234.50 m²".
	 */
	public static String getAreaWithUnit(Context context, double squareMetres, AreaUnits unit) {
		return String.format(Locale.ENGLISH, "%.2f %s", squareMetres / unit.perUnit, unit.symbol);
	}

	/**
	 * The length in the unit with its symbol, e.g. "12.30 m".
	 */
	public static String getLengthWithUnit(Context context, double metres, LengthUnits unit) {
		return String.format(Locale.ENGLISH, "%.2f %s", metres / unit.perUnit, unit.symbol);
	}

	/**
	 * Great-circle distance in metres between two points in degrees (x longitude, y latitude).
	 */
	public static double haversine(Coordinate a, Coordinate b) {
		double lat1 = Math.toRadians(a.y);
		double lat2 = Math.toRadians(b.y);
		double sinLat = Math.sin((lat2 - lat1) / 2);
		double sinLon = Math.sin(Math.toRadians(b.x - a.x) / 2);
		double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
