/*
 * Callbacks that survey tool parts call on their host to redraw the map and its buttons, pick the
 * magnifier's preview source, expand, move or rotate the survey polygon, return to the previous
 * tool, give haptic feedback and add or change measured points. The geometry calls can throw
 * InvalidExtentException when the result has no valid extent.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

public interface SurveyComm {

    void invalidateMap();
    void reloadMapButtons();

    void setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource source);

    Polygon expandGeometry(GeometryShape shapeType, double expandBy, Polygon polygon);
    Polygon moveGeometry(double distance, double angle) throws InvalidExtentException;
    void rotateGeometry(double angle) throws InvalidExtentException;
    Polygon getGeometryExtent() throws InvalidExtentException;

    void restorePreviousSurveyTool();
    void hapticNotify(HapticFeedback.NotificationEvents notificationEvent);
    void addNewPoint(Coordinate newPoint);
    void modPoint(Integer pointIdx, Coordinate modPoint);
}
