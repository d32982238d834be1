/*
 * Loads a selected map off the UI thread and puts the map view back into service afterwards.
 * onPreExecute keeps the screen on, locks the orientation, pauses the view, shows the reloading
 * indicator when databases are being initialized, and saves the last map location. doInBackground
 * initializes the database through MapLoaderHelper, records the map's CRS and id in the shared
 * AppProperties singleton, and starts the MapComponent singleton with the viewport for that CRS.
 * onPostExecute, or onCancelled, then releases the screen flag and orientation lock. The
 * attribution text is carried from the background step to onPostExecute in a field.
 */
package pl.com.norveno.android.mapview;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager.LayoutParams;

import java.sql.SQLException;

import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.commons.MapLoaderHelper;
import pl.com.norveno.android.sld.StyleSet;

public class MapLoaderTask extends AsyncTask<Integer, Void, Integer> {

    private static final String TAG = MapLoaderTask.class.getSimpleName();

    private final Activity activity;
    private final MapViewBase mapView;
    private final MapLoaderListener listener;
    private final MetaDatabaseHelper helper;
    /**
     * Chooses whether initDb initializes databases, whether the reloading indicator is shown, and
     * whether pending component tasks run; it is also passed on to the listener.
     */
    private final boolean initializeDatabases;

    /**
     * Written in doInBackground and read in onPostExecute; it stays null if initDb returns -1 or
     * the map lookup fails.
     */
    private String attribution;

    public MapLoaderTask(Activity activity, MapViewBase mapView, MapLoaderListener listener, MetaDatabaseHelper helper, boolean initializeDatabases) {
        this.activity = activity;
        this.mapView = mapView;
        this.listener = listener;
        this.helper = helper;
        this.initializeDatabases = initializeDatabases;
    }

    @Override
    protected Integer doInBackground(Integer... mapIds) {
        // Only mapIds[0] is used. The result is -1 when the task is cancelled, otherwise the id
        // returned by initDb, which may itself be -1.
        Integer retVal;
        MapComponent mapComponent = MapComponent.getInstance();
        if (isCancelled()) {
            retVal = -1;
        } else {
            onBeforeLoader(initializeDatabases);
            // When initDb returns -1 the lookup is skipped, so the CRS read back below is whatever
            // AppProperties already held.
            int mapId = MapLoaderHelper.initDb(mapView, mapIds[0], initializeDatabases, listener, helper);
            if (mapId != -1) {
                try {
                    Map map = helper.getDaoFor(Map.class).queryForId(mapId);
                    attribution = MapLoaderHelper.getAttributionFor(helper, map);
                    AppProperties.getInstance().setSelectedMapCrs(map.getCrs());

                    // Styles are flagged for refresh only when the selected map actually changes;
                    // loading the same map again keeps them.
                    if (mapId != AppProperties.getInstance().getSelectedMapId()) {
                        AppProperties.getInstance().setSelectedMapId(map.getId());
                        StyleSet.getInstance().setStylesNeedsRefresh(true);
                    }
                } catch (SQLException e) {
                    // A failed lookup is fatal only before the component has been started, when
                    // there is no current map to keep; afterwards the previous selection stays in
                    // AppProperties.
                    if( !mapComponent.isStartedComponent() ) {
                        throw new IllegalStateException("Cannot initialize map, perhaps you tried downgrading the database?");
                    } else {
                        Log.e(TAG, "Cannot load requested map, leaving current: "+e.getMessage());
                    }
                }
            }

            //load map extent for currently selected map...
            int crs = AppProperties.getInstance().getSelectedMapCrs();
            MapLoaderHelper.MapViewportParams mapViewport = MapLoaderHelper.getMapLocationParams(crs);

            // And load it to the map
            if (isCancelled()) {
                retVal = -1;
            } else {
                try {
                    MapComponent.getInstance().startMap(activity.getApplicationContext(), helper, mapViewport.mapExtent, mapViewport.estimatedScale, crs);
                } catch (IllegalStateException e) {
                    // startMap failing here is only logged; mapNeedsReload is still cleared and
                    // mapId still returned.
                    Log.w(TAG, "Attempted to initialize map with destroyed activity");
                }
                if (initializeDatabases) {
                    mapComponent.runPendingTasks();
                }

                AppProperties.getInstance().setMapNeedsReload(false);
                retVal = mapId;
            }

        }
        return retVal;
    }

    /**
     * Empty hook for subclasses, run on the background thread before initDb.
     */
    protected void onBeforeLoader(boolean initDb) {
    }

    @Override
    protected void onPreExecute() {
        // The keep-screen-on flag and the orientation lock set here are undone in onPostExecute,
        // or in onCancelled.
        activity.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        ScreenOrientationHelper.lockScreenOrientation(activity);
        mapView.pause();
        if (initializeDatabases) {
            MapLoaderHelper.showReloadingMap( activity, !mapView.isInitialized());
        }
        // Runs on the UI thread before doInBackground, so the location is saved while the previous
        // map is still shown.
        MapLoaderHelper.saveLastMapLocation( mapView );
    }

    @Override
    protected void onPostExecute( Integer result ) {
        MapComponent mapComponent = MapComponent.getInstance();
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        activity.getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        // After cancellation or while the activity is finishing, only the screen flag and
        // orientation lock are released; the view stays paused and the listener is not called.
        if (!isCancelled() && !activity.isFinishing()) {
            if (mapView instanceof MapView){
                ((MapView) mapView).setLicenseTextView(attribution);
            }
            MapLoaderHelper.hideReloadingMap( activity );
            // startComponent is called only once the component is initialized and not yet started,
            // so repeated loads do not start it again.
            if( mapComponent.isInitialized() && !mapComponent.isStartedComponent()) {
                mapComponent.startComponent(activity);
            }
            mapView.getMapComponent().refreshViews(AppProperties.getInstance().getSelectedMapCrs());
            mapView.getMapComponent().setMapBufferNeedsRefresh(true);
            mapView.resume();
            if (listener != null) {
                listener.onMapLoaded(initializeDatabases);
            }
        }
    }

    /**
     * A load cancelled when its map view is recycled undoes what onPreExecute set on the activity.
     * The recycled view stays paused.
     */
    @Override
    protected void onCancelled(Integer result) {
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        activity.getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!activity.isFinishing()) {
            MapLoaderHelper.hideReloadingMap(activity);
        }
    }

    /**
     * The listener is also handed to MapLoaderHelper.initDb; onMapLoaded receives the
     * initializeDatabases flag of this task.
     */
    public interface MapLoaderListener {
        void initializeMapComponents();

        void onMapLoaded(boolean initDb);
    }
}
