/*
 * Derives from a map extent the rectangle to which drawn geometries are cropped: the extent
 * widened by a margin on each side and clamped to the reference system's full extent. It also
 * keeps the unwidened envelope, which the drawable geometry iterator uses to decide whether a
 * label centroid is visible, and the centroid of the cropping rectangle. All fields are final and
 * set in the constructor. getCroppedGeometry then uses a clipper built over the widened envelope.
 */
package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.geo.GeometryClipper;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class GeometryCropContext {
    /**
     * Divisor of the extent diameter, so the margin is one tenth of it.
     */
    private static final int EXTENT_GEOM_MARGIN_FRACTION = 10;

    private final GeometryClipper geometryClipper;
    private final Envelope extentGeomEnvelope;
    private final Coordinate extentCentroid;
    private final Envelope envelopeNoBuffer;

    public GeometryCropContext(MapExtent extent, MapReferenceSystem mapRefSystem) {
        this(extent, true, mapRefSystem);
    }

    public GeometryCropContext(MapExtent extent, boolean bufferEdges, MapReferenceSystem mapRefSystem) {
        double margin;
        if (bufferEdges) {
            // Example: if getDiameter() returns 1000 and the extent spans 0 to 800 in X, the
            // margin is 100 and X spans -100 to 900 before clamping.
            margin = extent.getDiameter() / EXTENT_GEOM_MARGIN_FRACTION;
        } else {
            margin = 0.0;
        }

        // Each side is clamped to the reference system's full extent, so near its edge the margin
        // is partly or wholly lost on that side.
        double minX = Math.max(extent.getMinX() - margin, mapRefSystem.getFullExtent().getMinX());
        double maxX = Math.min(extent.getMaxX() + margin, mapRefSystem.getFullExtent().getMaxX());
        double minY = Math.max(extent.getMinY() - margin, mapRefSystem.getFullExtent().getMinY());
        double maxY = Math.min(extent.getMaxY() + margin, mapRefSystem.getFullExtent().getMaxY());

        Coordinate[] extentCoords = new Coordinate[5];
        extentCoords[0] = new Coordinate(minX, minY);
        extentCoords[1] = new Coordinate(maxX, minY);
        extentCoords[2] = new Coordinate(maxX, maxY);
        extentCoords[3] = new Coordinate(minX, maxY);
        extentCoords[4] = extentCoords[0];
        GeometryFactory factory = new GeometryFactory();
        LinearRing extentRing = factory.createLinearRing(extentCoords);
        Polygon extentPolygon = new Polygon(extentRing, null, factory);

        extentGeomEnvelope = extentPolygon.getEnvelopeInternal();

        // With a margin, the unbuffered envelope is built from the raw extent and is not clamped.
        // Without one, the clamped envelope already matches the extent and is reused.
        if(margin > 0.0){
            envelopeNoBuffer = createInternalEnvelope(extent);
        }
        else{
            envelopeNoBuffer = extentGeomEnvelope;
        }


        // For this axis-aligned rectangle the centroid is its centre; for -100 to 900 on both axes
        // that is (400, 400).
        extentCentroid = extentPolygon.getCentroid().getCoordinate();
        geometryClipper = new GeometryClipper(extentGeomEnvelope);
    }

    /**
     * Returns the bounding envelope of the raw extent corners, without margin or clamping.
     */
    private Envelope createInternalEnvelope(MapExtent extent) {
        Coordinate[] extentCoords = new Coordinate[5];
        extentCoords[0] = new Coordinate(extent.getMinX(), extent.getMinY());
        extentCoords[1] = new Coordinate(extent.getMaxX(), extent.getMinY());
        extentCoords[2] = new Coordinate(extent.getMaxX(), extent.getMaxY());
        extentCoords[3] = new Coordinate(extent.getMinX(), extent.getMaxY());
        extentCoords[4] = extentCoords[0];
        GeometryFactory factory = new GeometryFactory();
        LinearRing extentRing = factory.createLinearRing(extentCoords);
        Polygon extentPolygon = new Polygon(extentRing, null, factory);

        return extentPolygon.getEnvelopeInternal();
    }

    /**
     * Points are only tested against the clipper's bounds and come back unchanged or as null.
     * Every other geometry type is handed to the clipper.
     */
    public Geometry getCroppedGeometry(Geometry geometry) {
        if (geometry instanceof Point) {
            Point point = (Point) geometry;
            if (!geometryClipper.getBounds().contains(point.getX(), point.getY())) {
                geometry = null;
            }
        } else {
            geometry = geometryClipper.clip(geometry, false);
        }
        return geometry;
    }

    public Envelope getExtentGeomEnvelope() {
        return extentGeomEnvelope;
    }

    public Envelope getExtentGeomEnvelopeNoBuffer(){return  envelopeNoBuffer;}

    public Coordinate getExtentCentroid() {
        return extentCentroid;
    }
}
