/*
 * Turns a list of survey coordinates into JTS geometries and bounding rectangles, runs them
 * through a fixed chain of validators, and edits the list in place by moving, rotating or
 * reprojecting its coordinates. The OperationMode vertex ranges pick the geometry kind. A polygon
 * ring is closed here by repeating the first coordinate, so callers pass the vertices without the
 * closing point. The editing methods replace each element through a ListIterator, so the list must
 * support set, and its size does not change. All methods are static and keep no state between
 * calls.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ObjectModeHelper;
import pl.com.norveno.android.mapview.GeometryUtility;

public class SurveyGeometryHelper {
    /**
     * Builds a new list on each call. Its order decides which error validateGeometry reports when
     * several checks fail: VertexValidator first, then SelfIntersectValidator, then
     * ReferenceSystemValidator.
     */
    private static List<GeometryValidator> getGeometryValidators() {
        List<GeometryValidator> validators = new ArrayList<>();
        validators.add(new VertexValidator());
        validators.add(new SelfIntersectValidator());
        validators.add(new ReferenceSystemValidator());
        return validators;
    }

    /**
     * Stops at the first non-null error, or returns null when every validator passes. coordsSrid
     * and dstSrid go unchanged to each validator.
     */
    public static ValidationError validateGeometry(OperationMode operationMode, List<Coordinate> coords
            , int coordsSrid, int dstSrid) {
        ValidationError result = null;
        for (GeometryValidator validator : getGeometryValidators()) {
            result = validator.validate(operationMode, coords, coordsSrid, dstSrid);
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * Tries the polygon range first, then the line range, then the point range, so a count that
     * falls in overlapping ranges becomes the earliest kind. A null list, or a count that fits no
     * range, gives null. The result is never a multi type and carries SRID -1.
     */
    public static Geometry prepareAnyGeometry(List<Coordinate> coords) {
        Geometry geometry = null;
        if (coords != null) {
            int vertices = coords.size();
            if (vertices >= OperationMode.MEASURE_POLYGON.minPoints && vertices <= OperationMode.MEASURE_POLYGON.maxPoints) {
                geometry = prepareGeometry(OperationMode.MEASURE_POLYGON, coords, false, -1);
            } else if (vertices >= OperationMode.MEASURE_LINE.minPoints && vertices <= OperationMode.MEASURE_LINE.maxPoints) {
                geometry = prepareGeometry(OperationMode.MEASURE_LINE, coords, false, -1);
            } else if (vertices >= OperationMode.MEASURE_POINT.minPoints && vertices <= OperationMode.MEASURE_POINT.maxPoints) {
                geometry = prepareGeometry(OperationMode.MEASURE_POINT, coords, false, -1);
            }
        }
        return geometry;
    }

    /**
     * Uses a default GeometryFactory and stamps coordsSrid on the geometry, and also on the
     * one-member Multi wrapper when castToMulti is set; points ignore castToMulti. The list must
     * hold enough coordinates for the chosen JTS constructor. Modes other than the three measure
     * modes throw IllegalArgumentException.
     */
    public static Geometry prepareGeometry(OperationMode operationMode, List<Coordinate> coords, boolean castToMulti
            , int coordsSrid) {
        GeometryFactory gf = new GeometryFactory();
        Geometry geom;
        switch (operationMode) {
            case MEASURE_POINT:
                // Only the first coordinate is used; any further ones are ignored.
                Point point = gf.createPoint(coords.get(0));
                geom = point;
                point.setSRID(coordsSrid);
                break;
            case MEASURE_POLYGON:
                //close polygon
                Coordinate[] closedCoords = new Coordinate[coords.size() + 1];
                // The array is one slot longer than the list, leaving room for the closing point,
                // because a JTS ring must start and end on the same coordinate: A, B, C becomes A,
                // B, C, A.
                System.arraycopy(coords.toArray(new Coordinate[coords.size()]), 0
                        , closedCoords, 0, coords.size());
                // The closing point is a new Coordinate rather than the first element itself, so
                // it is not shared with the caller's list.
                closedCoords[closedCoords.length - 1] = new Coordinate(coords.get(0));

                Polygon polygon = gf.createPolygon(closedCoords);
                polygon.setSRID(coordsSrid);
                if (!castToMulti) {
                    geom = polygon;
                } else {
                    MultiPolygon multipolygon = gf.createMultiPolygon(new Polygon[]{
                            polygon
                    });
                    multipolygon.setSRID(coordsSrid);
                    geom = multipolygon;
                }
                break;
            case MEASURE_LINE:
                LineString linestring = gf.createLineString(coords.toArray(
                        new Coordinate[coords.size()]));
                linestring.setSRID(coordsSrid);
                if (!castToMulti) {
                    geom = linestring;
                } else {
                    MultiLineString multiLineString = gf.createMultiLineString(new LineString[]{
                            linestring
                    });
                    multiLineString.setSRID(coordsSrid);
                    geom = multiLineString;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown operation mode: "
                        + operationMode.toString());
        }
        return geom;
    }

    /**
     * The envelope of a line whose points all coincide is a Point, and of one along a single x or
     * y a LineString, not a Polygon. That case throws with an extent at the first coordinate, or a
     * null extent for an empty array.
     */
    private static Polygon getPolygonOrException(GeometryFactory gf
            , Coordinate[] coords) throws InvalidExtentException {
        Geometry geometry = gf.createLineString(coords).getEnvelope();
        if (!(geometry instanceof Polygon)) {
            MapExtent invalid = null;
            if (coords.length > 0) {
                Coordinate coord = coords[0];
                // All four bounds come from the first coordinate, so the reported extent has zero
                // width and height.
                invalid = new MapExtent(coord.x, coord.y, coord.x, coord.y);
            }
            throw new InvalidExtentException(invalid);
        }
        return (Polygon) geometry;
    }

    /**
     * Returns the bounding rectangle of a line or polygon, built with a floating precision
     * factory. Returns null when the count is outside the mode's range, or for a point or any
     * other mode. Throws InvalidExtentException when the rectangle collapses, e.g. when all
     * polygon vertices share one x.
     */
    public static Polygon getGeometryExtent(OperationMode operationMode
            , List<Coordinate> coords) throws InvalidExtentException {
        if (coords.size() >= operationMode.minPoints
                && coords.size() <= operationMode.maxPoints) {
            GeometryFactory gf = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
            switch (operationMode) {
                case MEASURE_POLYGON:
                    //close polygon
                    Coordinate[] closedCoords = new Coordinate[coords.size() + 1];
                    System.arraycopy(coords.toArray(new Coordinate[coords.size()]), 0
                            , closedCoords, 0, coords.size());
                    closedCoords[closedCoords.length - 1] = new Coordinate(coords.get(0));

                    // The closing copy adds no new position, so this rectangle equals the one for
                    // the open vertex list.
                    return getPolygonOrException(gf, closedCoords);
                case MEASURE_LINE:
                    //INFO: the envelope of a LineString is a 0 SIZE geometry (POINT) for 2 identical points,
                    // so it is checked before the cast.
                    return getPolygonOrException(gf, coords.toArray(new Coordinate[coords.size()]));
                case MEASURE_POINT:
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Only the line and point ranges are tested, line first. A line-range count goes through the
     * envelope and may throw. A point-range count becomes the extent of the first coordinate as a
     * point. Any other count gives null.
     */
    public static MapExtent getGeometryMapExtent(List<Coordinate> coords) throws InvalidExtentException {
        int vertices = coords.size();
        MapExtent extent = null;
        //MEASURE LINE
        if (vertices >= OperationMode.MEASURE_LINE.minPoints
                && vertices <= OperationMode.MEASURE_LINE.maxPoints)
            extent = JtsGeometryHelper
                    .getMapExtent(getGeometryExtent(OperationMode.MEASURE_LINE, coords));
        //MEASURE POINT
        else if (vertices >= OperationMode.MEASURE_POINT.minPoints
                && vertices <= OperationMode.MEASURE_POINT.maxPoints)
            extent = JtsGeometryHelper
                    .getMapExtent(JtsGeometryHelper.createPoint(coords.get(0).x, coords.get(0).y));
        return extent;
    }

    /**
     * Each element is replaced by a new Coordinate built from x and y only, so no z value is
     * carried over: (10, 20) moved by (5, -3) becomes (15, 17).
     */
    public static void moveGeometry(List<Coordinate> coords, double vectorX, double vectorY) {
        ListIterator<Coordinate> i = coords.listIterator();
        while (i.hasNext()) {
            Coordinate element = i.next();
            i.set(new Coordinate(element.x + vectorX, element.y + vectorY));
        }
    }

    /**
     * Rotation is about the centroid of the bounding rectangle, not of the vertices: points
     * spanning x 0..4 and y 0..2 turn about (2, 1). The angle goes to JTS AffineTransformation,
     * which takes radians. Needs a mode and count for which getGeometryExtent returns a rectangle,
     * and passes on its InvalidExtentException.
     */
    public static void rotateGeometry(OperationMode operationMode
            , List<Coordinate> coords, double angle) throws InvalidExtentException {
        Polygon geometryExtent = getGeometryExtent(operationMode, coords);
        AffineTransformation transformation = AffineTransformation
                .rotationInstance(angle, geometryExtent.getCentroid().getX()
                        , geometryExtent.getCentroid().getY());

        ListIterator<Coordinate> i = coords.listIterator();
        while (i.hasNext()) {
            Coordinate element = i.next();
            // A new destination Coordinate for each point, so the list receives new objects and
            // the old ones are left as they were.
            Coordinate transformedCoord = new Coordinate();
            transformation.transform(element, transformedCoord);
            i.set(transformedCoord);
        }
    }

    /**
     * Width is the distance from border corner 0 to corner 3, and height from corner 0 to corner
     * 1. In the order JTS uses for an envelope ring (min-min, min-max, max-max, max-min), these
     * are the x span and the y span. The centre is the border's centroid, the vertex count is the
     * size of coords, and border's SRID is passed for both SRID arguments. border needs at least
     * four coordinates.
     */
    public static Polygon expandGeometry(GeometryShape shape, List<Coordinate> coords, double angle
            , Polygon border) {
        //Do not assume that first and second point determine width.
        double width = GeometryUtility.distance(JtsGeometryHelper.createMapPoint(border.getCoordinates()[0])
                , JtsGeometryHelper.createMapPoint(border.getCoordinates()[3]));
        double height = GeometryUtility.distance(JtsGeometryHelper.createMapPoint(border.getCoordinates()[0])
                , JtsGeometryHelper.createMapPoint(border.getCoordinates()[1]));
        MapPoint center = JtsGeometryHelper.createMapPoint(border.getCentroid());
        return ObjectModeHelper.createShapeGeometry(shape, center, angle, coords.size()
                , width, height, border.getSRID(), border.getSRID());
    }

    /**
     * Builds one SRSTransformation from oldMapCrs to newMapCrs, then replaces each element, in
     * order, with its transformed coordinate.
     */
    public static void transformCoordinates(List<Coordinate> coords, int oldMapCrs, int newMapCrs) {
        SRSTransformation t = new SRSTransformation(oldMapCrs, newMapCrs);
        ListIterator<Coordinate> i = coords.listIterator();
        while (i.hasNext()) {
            Coordinate newCoord = t.getTransformation().transform(i.next());
            i.set(newCoord);
        }
    }
}
