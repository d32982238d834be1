/*
 * Static helpers for the survey tool. They check whether measured points still fit a new reference
 * system, pick the layer icon, hold a wake lock, move the map to a survey and save it. None of
 * them keeps state, so the caller owns the wake lock that setWakeLock returns and passes it back
 * on the next call. Saving changes the coordinates to the layer's SRID before building the
 * geometry and writing it to the database.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyDialogs;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.NavigationMapTool;
import pl.com.norveno.android.mapview.maptools.ScrollScreenTool;

public class SurveyToolHelper {
    private static final String WAKE_LOCK_TAG = SurveyToolHelper.class.getSimpleName() + "WakeLock";

    /**
     * Returns false, and shows a dialog naming newSrid, when the change would leave the survey
     * outside the new system. With no points, only the map centre is checked.
     */
    public static boolean isSridChangeSafe(Context context, Coordinate centerCoord, List<Coordinate> measuredCoordinates, int coordinatesSrid, int newSrid) {
        if (measuredCoordinates.size() == 0) {
            if (ReferenceSystemCompatibility.isCenterTransfer(centerCoord, coordinatesSrid, newSrid)) {
                return true;
            } else {
                String infoText = String.format(Locale.ENGLISH, context.getString(R.string.layermeasurementtool_can_not_change_map_without_measurement), newSrid);
                SurveyDialogs.showGeometryOutOfSridBoundsDialog(context, infoText);
                return false;
            }
        } else {
            GeometryFactory gf = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), coordinatesSrid);
            Geometry geometryToSave;

            // The number of points picks the test geometry: 1 point makes a point, 2 or 3 make a
            // line string, and 4 or more make a polygon.
            if (measuredCoordinates.size() == 1) {
                geometryToSave = gf.createPoint(measuredCoordinates.get(0));
            } else if (measuredCoordinates.size() < 4) {
                geometryToSave = gf.createLineString(measuredCoordinates.toArray(new Coordinate[measuredCoordinates.size()]));
            } else {
                LinearRing linearRing;
                // A ring has to end on its first point. Points A,B,C,D with A different from D
                // become the ring A,B,C,D,A; an already closed list is used as it is.
                if (measuredCoordinates.get(0).equals(measuredCoordinates.get(measuredCoordinates.size() - 1))) {
                    linearRing = gf.createLinearRing(measuredCoordinates.toArray(new Coordinate[measuredCoordinates.size()]));
                } else {
                    Coordinate[] closedCoords = new Coordinate[measuredCoordinates.size() + 1];
                    System.arraycopy(measuredCoordinates.toArray(new Coordinate[measuredCoordinates.size()]), 0, closedCoords, 0, measuredCoordinates.size());
                    closedCoords[closedCoords.length-1] = measuredCoordinates.get(0);
                    linearRing = gf.createLinearRing(closedCoords);
                }
                geometryToSave = gf.createPolygon(linearRing);
            }
            geometryToSave.setSRID(coordinatesSrid);

            if (!ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(geometryToSave, newSrid)) {
                String infoText = String.format(Locale.ENGLISH, context.getString(R.string.layermeasurementtool_can_not_change_map_with_measurement), newSrid);
                SurveyDialogs.showGeometryOutOfSridBoundsDialog(context, infoText);
                return false;
            }
        }
        return true;
    }

    public static int getImgResForGeomType(String geometryType) {
        int imgRes;
        switch (LayerVector.LayerVectorType.fromGeneralLayerType(geometryType)) {
            case POINT:
                imgRes = R.drawable.ic_layer_point;
                break;
            case LINE:
                imgRes = R.drawable.ic_layer_line;
                break;
            case POLYGON:
                imgRes = R.drawable.ic_layer_polygon;
                break;
            default:
                // Unknown geometry types give -1 and an error log, so callers must check the
                // result before using it as a drawable.
                imgRes = -1;
                Log.e(SurveyToolHelper.class.getSimpleName(), "Unknown geometry type: " + geometryType.toString());
        }
        return imgRes;
    }

    public static boolean hasEditableAttributes(List<LayerAttributeValue> layerAttributeValues) {
        for (LayerAttributeValue lav : layerAttributeValues) {
            // Only visible attributes count as editable; an empty list gives false.
            if (lav.getAttrType().visible) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the lock the caller should keep. Turning it on reuses the given lock or creates a
     * partial one, and acquires it. Turning it off releases the given lock and returns null. The
     * keep-screen-on window flag follows the same switch. A context that is not an Activity
     * changes nothing and returns null.
     */
    public static PowerManager.WakeLock setWakeLock(Context context, PowerManager.WakeLock wakeLock, boolean wakeLockOn) {
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) context;
            PowerManager.WakeLock newWakeLock = null;

            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                newWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
            }

            if (wakeLockOn) {
                // Reuse the lock passed in when no new one was created
                if (newWakeLock == null) {
                    newWakeLock = wakeLock;
                }
                newWakeLock.acquire();
            } else if (wakeLock != null) {
                wakeLock.release();
            }

            if (wakeLockOn) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            return newWakeLock;
        }

        return null;
    }

    public static void zoomToGeometry(MapViewBase mapView, List<Coordinate> coordinates) {
        try {
            // If the points give no valid extent, the error is only logged and the map keeps its
            // current view.
            MapExtent geomExtent = SurveyGeometryHelper.getGeometryMapExtent(coordinates);
            mapView.getMapComponent().zoomToExtent(geomExtent);
        } catch (InvalidExtentException e) {
            e.printStackTrace();
            // Do not change map extent
        }
    }

    public static void scrollToCoordinate(MapViewBase mapView, Coordinate coordinate) {
        PointF centrePoint = mapView.getMapComponent().getMapViewSettings().getScreenCenter();
        PointF pointFrom = mapView.getMapComponent().getMapViewSettings().screenCoordsFromMapCoords(coordinate.x, coordinate.y);
        // The scroll is the offset from the screen centre to the point's screen position. For
        // example, centre (540,960) and point (600,900) scroll by (60,-60), which brings the point
        // to the centre.
        ScrollScreenTool scrollTool = new ScrollScreenTool(pointFrom.x - centrePoint.x, pointFrom.y - centrePoint.y);
        mapView.executeNavigationTools(new NavigationMapTool[] {scrollTool});
    }

    public static void moveToRecentSurvey(MapViewBase mapView, List<Coordinate> list) {
        // Null or empty lists do nothing. Otherwise the map first zooms to fit every point, then
        // centres on the last measured one.
        if (list != null && list.size() > 0) {
            SurveyToolHelper.zoomToGeometry(mapView,list);
            SurveyToolHelper.scrollToCoordinate(mapView, list.get(list.size()-1));
        }
    }

    public static boolean saveSurvey(
        OperationMode mode,
        String tableName,
        String uuid,
        List<LayerAttributeValue> layerAttributeValues,
        List<Coordinate> coordinates,
        int layerSrid, int coordinatesSrid,
        boolean editWholeLayer) {

        List<Coordinate> coords;
        // When the SRIDs differ, the coordinates are transformed from coordinatesSrid to layerSrid
        // using the project proj4 definition. The geometry is always built with layerSrid.
        if (layerSrid != coordinatesSrid) {
            SRSTransformation t = new SRSTransformation(coordinatesSrid, AppProperties.getInstance().getProjectProj4Def(), layerSrid);
            coords = t.getTransformation().transform(coordinates);
        } else {
            coords = coordinates;
        }

        // Returns the database's result; the coordinates passed in are never changed in place
        // here.
        Geometry geometry = SurveyGeometryHelper.prepareGeometry(mode, coords, true, layerSrid);
        return AMLDatabase.getInstance().saveMeasuredGeometry(tableName, uuid, layerAttributeValues, geometry, editWholeLayer);
    }
}
