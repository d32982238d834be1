/*
 * Static helpers around loading a map. initDb prepares the bitmap cache and the databases, then
 * settles which map id is used, falling back to the first public map when the stored one is
 * missing or flagged invalid. The viewport helpers read the last saved center, scale and SRID from
 * AppProperties. When that SRID differs from the current map's CRS, they transform the center and
 * estimate a matching scale, and saveLastMapLocation writes those values back. showReloadingMap
 * and hideReloadingMap share one fragment tag, so at most one loading dialog is tracked, and
 * getAttributionFor builds the attribution text for a map.
 */
package pl.com.norveno.android.mapview.commons;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.InitConfigType;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.VectorDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.utils.PrivateMapHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.libs.properties.TCloudProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapLoaderTask;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.views.InitMapDialog;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

public class MapLoaderHelper {

    private static final String TAG = MapLoaderHelper.class.getSimpleName();
    /**
     * Fragment tag shared by showReloadingMap and hideReloadingMap. It lets the show path find and
     * replace an existing dialog, and lets the hide path find the dialog to remove.
     */
    private static final String DIALOG_TAG = "loadingDialog";

    /**
     * Returns the map id to load, which is requestedMapId unchanged unless initializeDatabases is
     * true and the id has to be replaced by the first public map's id. The bitmap cache is
     * initialised on every call. Database setup, property corrections and the listener callback
     * happen only when initializeDatabases is true, and the listener is called last, after the
     * databases and the selected-map properties are in place.
     */
    public static int initDb(MapViewBase mapViewBase, int requestedMapId, boolean initializeDatabases, MapLoaderTask.MapLoaderListener mapLoaderListener, MetaDatabaseHelper metaDatabaseHelper) {
        Context applicationContext = mapViewBase.getContext().getApplicationContext();
        BitmapLruCache.initInstance(applicationContext);
        if (initializeDatabases) {
            // Do database init. only when "needed"
            VectorDatabaseHelper.onVectorDbWasMoved(applicationContext);
            // create vector database from assets for the TMAP configuration
            String currentConfig = InitConfigType.getCurrentConfig(applicationContext);
            if (InitConfigType.TYPE_TMAP.equals(currentConfig)) {
                VectorDatabaseHelper.createFromAssets(applicationContext);
            }

            // AMLDatabase must be initialised before the proj4 lookup further down, which reaches
            // it through getInstance().
            AMLDatabase.initInstance(applicationContext);

            // create meta database from assets for the MLAS and TMAP configurations
            if (InitConfigType.TYPE_MLAS.equals(InitConfigType.getCurrentConfig(applicationContext))
                    || InitConfigType.TYPE_TMAP.equals(InitConfigType.getCurrentConfig(applicationContext))) {
                MetaDatabaseHelper.createFromAssets(applicationContext);
            }
            // first time initialization of app or invalid map id: fall back to the first public map
            AppProperties currentProperties = AppProperties.getInstance();

            // The fallback has three triggers: map properties never initialised, the requested id
            // absent from the meta database, or the invalid-map flag set. requestedMapExist can
            // itself throw IllegalStateException on a database error, and that exception escapes
            // before the try below.
            if (!currentProperties.mapPropertiesInitialized() || !requestedMapExist(requestedMapId, metaDatabaseHelper) || currentProperties.getInvalidMapId()) {
                try {
                    // If there is no public map, queryForFirst yields null. The exception from
                    // firstPublicMap.getId() is then rethrown as IllegalStateException, and initialization
                    // stops.
                    Map firstPublicMap = metaDatabaseHelper.getDaoFor(Map.class).queryBuilder().where().eq("private", false)
                            .queryForFirst();
                    // The stored selection, its CRS and the returned id all switch to the fallback
                    // map. The invalid flag is cleared, so that condition no longer forces a
                    // fallback.
                    currentProperties.setSelectedMapId(firstPublicMap.getId());
                    currentProperties.setSelectedMapCrs(firstPublicMap.getCrs());
                    requestedMapId = firstPublicMap.getId();
                    currentProperties.setInvalidMapId(false);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            // This step runs on every initialising call, whether or not the fallback happened,
            // refreshing the proj4 definition for the project EPSG code.
            currentProperties.setProjectProj4Def(AMLDatabase.getInstance().getProj4StringFor(currentProperties.getProjectEpsg()));

            // Look up the private OSM preview map if it exists
            if (TCloudProperties.getOSMMapId(mapViewBase.getContext().getApplicationContext()) == -1) {

                try {
                    Map privateMap = PrivateMapHelper.getPrivateMapWithName(metaDatabaseHelper, mapViewBase.getContext().getString(R.string.tcloud_osm_preview_map_name));
                    if (privateMap != null) {
                        TCloudProperties.setOSMMapId(mapViewBase.getContext().getApplicationContext(), privateMap.getId());
                    }
                } catch (SQLException e) {
                    // A query failure leaves the OSM id unset and only logs, so initialisation
                    // goes on.
                    Log.e(TAG, "Not private maps, tCloud previews won't work");
                }

            }
            if (mapLoaderListener != null) {
                mapLoaderListener.initializeMapComponents();
            }
        }
        // When initializeDatabases is false, this is the id that was passed in, without any
        // existence check.
        return requestedMapId;
    }

    /**
     * A database error is rethrown as IllegalStateException instead of returning false, so an SQL
     * failure is never mistaken for a missing map.
     */
    public static boolean requestedMapExist(int requestedMapId, MetaDatabaseHelper metaDatabaseHelper) {
        try {
            Object map = metaDatabaseHelper.getDaoFor(Map.class).queryForId(requestedMapId);
            return map != null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a JTS point from the last saved center. Its coordinates are in the last saved SRID,
     * which may differ from the current map's CRS.
     */
    public static Point getLastMapCenterPoint() {
        GeometryFactory geometryFactory = new GeometryFactory();
        Coordinate coordinate = new Coordinate(AppProperties.getInstance()
                .getLastMapCenterX(), AppProperties.getInstance().getLastMapCenterY());
        return geometryFactory.createPoint(coordinate);
    }

    /**
     *
     * @param currentMapCrs
     * @return viewport params with scale -1 and no extent if no last location is stored
     */
    public static MapViewportParams getMapLocationParams(int currentMapCrs) {
        // There are three outcomes. With the same SRID, the saved scale and point are kept. With a
        // different SRID and a transformed point that is valid and inside the current CRS extent,
        // the scale is estimated by getEstimatedScale. Otherwise the scale is -1 and the extent is
        // the CRS full extent.
        double newScale;
        Point lastMapCenter = getLastMapCenterPoint();
        MapPoint mapPoint = new MapPoint(lastMapCenter.getX(), lastMapCenter.getY());
        MapExtent extent = null;
        double lastMapScale = AppProperties.getInstance()
            .getLastMapScale();
        // -1 marks that no location was saved. It is checked before any transformation, and the
        // result then has no extent.
        if (lastMapScale == -1) {
            return new MapViewportParams(-1, null);
        }
        int lastMapSrid = AppProperties.getInstance().getLastMapSrid();
        if (lastMapSrid != currentMapCrs) {
            // This is only the starting value; every branch of the try below overwrites it.
            newScale = lastMapScale;
            // The transformation runs from the saved SRID into the current map CRS.
            SRSTransformation srsTransform = new SRSTransformation(pickSRS(lastMapSrid), pickSRS(currentMapCrs));
            try {
                mapPoint = srsTransform.transform(mapPoint);
                if (ReferenceSystemCompatibility.isMapPointCorrect(JtsGeometryHelper.createPoint(mapPoint))
                        && ReferenceSystemCompatibility.isGeometryInMapExtent(
                        JtsGeometryHelper.createPoint(mapPoint), currentMapCrs)) {
                    newScale = getEstimatedScale(srsTransform, lastMapCenter, lastMapScale);
                } else {
                    // A point that is invalid or outside the target system switches to showing the
                    // whole CRS extent, with scale -1.
                    newScale = -1;
                    extent = SpatialReferenceSystem.findBySRID(currentMapCrs).getFullExtent();
                }
            }     catch (IllegalStateException e) {
                // A transformation failure is handled the same way as an out-of-extent point.
                newScale = -1;
                extent = SpatialReferenceSystem.findBySRID(currentMapCrs).getFullExtent();
            }
        } else {
            newScale = lastMapScale;
        }
        if (extent == null) {
            // Builds a 2 by 2 unit box around the center. For example, center (100, 50) gives (99,
            // 49)-(101, 51), so the extent stays centred on the saved location.
            extent = new MapExtent(mapPoint.x - 1, mapPoint.y - 1, mapPoint.x + 1, mapPoint.y + 1);
        }
        return new MapViewportParams(newScale, extent);
    }

    /**
     * Estimates the scale in the destination system by transforming one tile length.
     * @param srsTransformation
     * @param point
     * @param lastMapScale
     * @return
     */
    public static double getEstimatedScale(SRSTransformation srsTransformation, Point point,
                                            double lastMapScale) {
        // The saved scale times the tile size gives a length in source units, and dividing the
        // transformed length by the same tile size turns it back into a scale. For example, if a
        // segment 2×TILE_SIZE long becomes 3×TILE_SIZE long after transformation, the estimate is
        // 3.
        double distance = lastMapScale * MapReferenceSystem.TILE_SIZE;
        GeometryFactory factory = new GeometryFactory();
        Coordinate[] coords = new Coordinate[2];
        coords[0] = JtsGeometryHelper.createCoordinate(point);
        // The segment runs along +x from the center, so the estimate reflects only the horizontal
        // distortion at that point.
        coords[1] = new Coordinate(point.getX() + distance, point.getY());
        LineString lineString = factory.createLineString(coords);
        // The whole line is transformed, so getLength is measured in the destination system's
        // units.
        LineString transformedLine = (LineString) srsTransformation.getTransformation().transform(lineString);
        return transformedLine.getLength() / MapReferenceSystem.TILE_SIZE;
    }

    /**
     * Looks up a reference system by SRID for both ends of the transformation in
     * getMapLocationParams.
     */
    public static SpatialReferenceSystem pickSRS(int srid) {
        return SpatialReferenceSystem.findBySRID(srid);
    }

    /**
     * initialScreen selects the InitMapDialog, otherwise a progress dialog with the start-screen
     * message is used. In both cases the dialog cannot be cancelled.
     */
    public static void showReloadingMap(Activity owner, boolean initialScreen) {
        FragmentManager fm = owner.getFragmentManager();
        DialogFragment loadingDialog;
        if(!initialScreen) {
            loadingDialog = new ProgressInfoDialogFragment();
            ((ProgressInfoDialogFragment) loadingDialog).setProgressInfo(owner.getString(R.string.start_screen_progress_message));
        } else {
            loadingDialog = new InitMapDialog();
        }
        loadingDialog.setCancelable(false);
        FragmentTransaction trans = fm.beginTransaction();
        Fragment dlgFragment = fm.findFragmentByTag(DIALOG_TAG);
        if (dlgFragment != null) {
            // When the dialog already exists, remove the old dialog to be able to show the new one
            trans.remove(dlgFragment);
        }
        // Remove and add are in the same transaction, so the old dialog is swapped for the new one
        // in one commit.
        trans.add(loadingDialog, DIALOG_TAG);
        // Nothing is committed once the activity is finishing. commitAllowingStateLoss avoids the
        // exception Android raises for commits after the state has been saved.
        if (!owner.isFinishing()) {
            trans.commitAllowingStateLoss();
        }
    }

    /**
     * Removes whichever dialog showReloadingMap added under DIALOG_TAG, and does nothing when none
     * is present.
     */
    public static void hideReloadingMap(Activity owner) {
        FragmentManager fragmentManager = owner.getFragmentManager();
        Fragment fragmentByTag = fragmentManager.findFragmentByTag(MapLoaderHelper.DIALOG_TAG);
        if (fragmentByTag != null) {
            owner.getFragmentManager().beginTransaction().remove(fragmentByTag).commitAllowingStateLoss();
        }
    }

    /**
     * Synchronized on the class, so two saves do not run at the same time. A null or uninitialised
     * view, a missing component or a center flagged invalid leaves the previously saved placement
     * untouched.
     */
    public static synchronized void saveLastMapLocation(MapViewBase mapViewBase) {

        if (mapViewBase == null || !mapViewBase.isInitialized()) {
            return;
        }

        MapComponent mapComponent = mapViewBase.getMapComponent();
        if (mapComponent != null) {
            MapPoint center = mapComponent.getMapCenter();
            if (!center.isInvalid()) {
                // Center, the resolution for the current scale index and the view's SRID are
                // stored in one call.
                AppProperties.getInstance().setLastMapPlacement(
                        center.x,
                        center.y,
                        mapComponent.getMapViewSettings().getMapReferenceSystem()
                                .getScaleResolution(
                                        mapComponent.getScaleIndex()),
                        mapComponent.getMapViewSettings().getMapReferenceSystem()
                                .getSRID());
            }
        }
    }

    /**
     * Uses the map's own attribution, or the first WMS layer's attribution when that is null or
     * empty, then appends any vector layer attribution on a new line. For example, map text A with
     * vector text V gives "A\nV", and no map text with V gives "\nV". Returns null when both
     * lookups give null or when an IllegalStateException is caught; SQLException propagates.
     */
    public static String getAttributionFor(MetaDatabaseHelper metaDatabaseHelper, Map selectedMap) throws SQLException {
        String mapAttribution = null;
        try {
            mapAttribution = selectedMap.getAttribution();
            if (StringUtils.isNullOrEmpty(selectedMap.getAttribution())) {
                mapAttribution = QueryHelper.getAttributionOfFirstLayerByType(metaDatabaseHelper, selectedMap.getId(), Layer.LayerType.WMS);
            }
            String vectorAttribution = QueryHelper.getAnyVectorLayerAttribution(metaDatabaseHelper, selectedMap.getId());
            if(vectorAttribution != null) {
                if(mapAttribution == null) {
                    mapAttribution = "";
                }
                mapAttribution += "\n" +  vectorAttribution;
            }

        } catch (IllegalStateException ise) {
            Log.w(TAG, "Error while initializing map: " + ise.getMessage());
            mapAttribution = null;
        }
        return mapAttribution;
    }

    /**
     * Result of getMapLocationParams. estimatedScale -1 means there is no usable scale; mapExtent
     * is then null if nothing was saved, or the CRS full extent.
     */
    public static class MapViewportParams {
        public final double estimatedScale;
        public final MapExtent mapExtent;

        public MapViewportParams(double estimatedScale, MapExtent mapExtent) {
            this.mapExtent = mapExtent;
            this.estimatedScale = estimatedScale;
        }
    }
}
