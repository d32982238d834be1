package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

/**
 * Builds the polygons of object mode: a shape centred on a point and rotated by an angle.
 */
public class ObjectModeHelper {

	/**
	 * A RECTANGLE has its four corners, the first and second a height apart and the first and
	 * fourth a width apart; an ELLIPSE has vertexCount vertices at equal angle steps. The angle is
	 * in radians, counter-clockwise; width and height are in the units of srid. The polygon is
	 * reprojected to dstSrid when that differs, and carries the SRID it is in.
	 */
	public static Polygon createShapeGeometry(GeometryShape shape, MapPoint center, double angle, int vertexCount,
			double width, double height, int srid, int dstSrid) {
		double halfWidth = width / 2;
		double halfHeight = height / 2;
		Coordinate[] shapeCoords;
		if (shape == GeometryShape.RECTANGLE) {
			shapeCoords = new Coordinate[] {
					new Coordinate(-halfWidth, -halfHeight),
					new Coordinate(-halfWidth, halfHeight),
					new Coordinate(halfWidth, halfHeight),
					new Coordinate(halfWidth, -halfHeight)};
		} else {
			shapeCoords = new Coordinate[vertexCount];
			for (int i = 0; i < vertexCount; i++) {
				double t = 2 * Math.PI * i / vertexCount;
				shapeCoords[i] = new Coordinate(halfWidth * Math.cos(t), halfHeight * Math.sin(t));
			}
		}

		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		SRSTransformation transformation = srid != dstSrid ? new SRSTransformation(srid, dstSrid) : null;
		Coordinate[] ring = new Coordinate[shapeCoords.length + 1];
		for (int i = 0; i < shapeCoords.length; i++) {
			Coordinate c = shapeCoords[i];
			Coordinate placed = new Coordinate(center.x + c.x * cos - c.y * sin, center.y + c.x * sin + c.y * cos);
			ring[i] = transformation != null ? transformation.transform(placed) : placed;
		}
		ring[ring.length - 1] = new Coordinate(ring[0]);

		Polygon polygon = new GeometryFactory().createPolygon(ring);
		polygon.setSRID(dstSrid);
		return polygon;
	}
}
