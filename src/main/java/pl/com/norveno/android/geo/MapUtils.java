package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Geometry;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

/**
 * Map helpers on geometries.
 */
public class MapUtils {

	/**
	 * True when the geometry (a point) lies inside the extent or on its edge.
	 */
	public static boolean isPointInsideExtent(Geometry point, MapExtent extent) {
		return JtsGeometryHelper.getEnvelope(extent).contains(point.getEnvelopeInternal());
	}
}
