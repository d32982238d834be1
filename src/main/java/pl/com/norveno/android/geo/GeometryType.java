package pl.com.norveno.android.geo;

import java.util.Locale;

/**
 * Geometry types by their JTS / OGC names.
 */
public enum GeometryType {
	POINT, MULTIPOINT, LINESTRING, MULTILINESTRING, POLYGON, MULTIPOLYGON, GEOMETRYCOLLECTION;

	/**
	 * "LineString" gives LINESTRING; a LinearRing counts as a LINESTRING.
	 */
	public static GeometryType valueOfIgnoreCase(String name) {
		String upper = name.toUpperCase(Locale.ENGLISH);
		return "LINEARRING".equals(upper) ? LINESTRING : valueOf(upper);
	}
}
