package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

/**
 * Clips geometries to a rectangle. Geometries inside it come back unchanged, those outside as
 * null, and the others as their intersection with the rectangle.
 */
public class GeometryClipper {

	private final Envelope bounds;
	private Polygon boundsPolygon;

	public GeometryClipper(Envelope bounds) {
		this.bounds = bounds;
	}

	public Envelope getBounds() {
		return bounds;
	}

	/**
	 * @param ensureValid repair invalid polygons (self-intersections) before clipping
	 * @return the part inside the bounds, or null when nothing is left
	 */
	public Geometry clip(Geometry geometry, boolean ensureValid) {
		if (geometry == null || geometry.isEmpty()) {
			return null;
		}
		Envelope envelope = geometry.getEnvelopeInternal();
		if (!bounds.intersects(envelope)) {
			return null;
		}
		if (bounds.contains(envelope)) {
			return geometry;
		}
		if (ensureValid && geometry.getDimension() == 2 && !geometry.isValid()) {
			geometry = geometry.buffer(0);
		}
		if (boundsPolygon == null) {
			boundsPolygon = (Polygon) new GeometryFactory(geometry.getPrecisionModel(), geometry.getSRID())
					.toGeometry(bounds);
		}
		Geometry clipped = geometry.intersection(boundsPolygon);
		return clipped.isEmpty() ? null : clipped;
	}
}
