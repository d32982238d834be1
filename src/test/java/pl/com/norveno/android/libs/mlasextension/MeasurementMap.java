package pl.com.norveno.android.libs.mlasextension;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.activities.MLasExtendedMainActivity;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.fragments.MeasurementListFragment;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.services.ImporterServiceHelper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map program with its measurements (MLasExtendedMainActivity) started on the seeded project,
 * for the tests: AsyncTasks run in the calling thread, and the survey form is filled and saved as
 * the user does it.
 */
public class MeasurementMap {
    public final Application app;
    public final MLasExtendedMainActivity activity;
    public final MapViewExtended mapView;
    public final MapComponent mapComponent;
    private final ActivityController<MLasExtendedMainActivity> controller;

    public static MeasurementMap start() {
        return new MeasurementMap("default");
    }

    /** Opens the project (a new one is made from the seed databases) and starts the map on it. */
    public static MeasurementMap start(String project) {
        return new MeasurementMap(project);
    }

    private MeasurementMap(String project) {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the map component is a process singleton: its GPS and goto components are rebuilt here
        ReflectionHelpers.setField(MapComponent.getInstance(), "gpsComponent", null);
        ReflectionHelpers.setField(MapComponent.getInstance(), "gotoPointComponent", null);
        directAsyncTasks();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        MapProjectManager.openProject(project, 4326, app, MapProjectManager.NO_LISTENER);
        controller = Robolectric.buildActivity(MLasExtendedMainActivity.class).setup();
        activity = controller.get();
        idle();
        mapView = (MapViewExtended) activity.findViewById(R.id.mapView);
        mapComponent = MapComponent.getInstance();
    }

    public static void directAsyncTasks() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public void finish() {
        mapComponent.getGpsComponent().setLocalizationEnabled(false);
        controller.pause().stop().destroy();
        idle();
    }

    /** Restarts the screen as after the app was closed: a new activity on the same project. */
    public MeasurementMap restart() {
        finish();
        return new MeasurementMap(AppProperties.getInstance().getCurrentProjectName());
    }

    /** The screen goes to the background and comes back. */
    public void pauseAndResume() {
        controller.pause().resume();
        idle();
    }

    /** A fix of the device's GPS, delivered to the app's location listeners. */
    public static void gpsFix(double longitude, double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(longitude);
        fix.setLatitude(latitude);
        fix.setAccuracy(4);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public MetaDatabaseHelper helper() {
        return activity.getHelper();
    }

    public MeasurementListFragment drawer() {
        return (MeasurementListFragment) activity.getFragmentManager().findFragmentById(R.id.layer_list_editor_fragment);
    }

    public void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Starts a survey of the table as SurveyToolDialog does. */
    public SurveyTool startSurvey(String table) {
        mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:startLayerMeasurement")
                .putExtra("layerName", table));
        idle();
        return (SurveyTool) mapView.getMapToolExecutor().getExecutingCustomTool();
    }

    /** The toolbar button of the running tool showing this icon. */
    public View toolbarButton(int iconResId) {
        for (int i = 0; i < mapView.getMapToolbarLayout().getChildCount(); i++) {
            View button = mapView.getMapToolbarLayout().getChildAt(i);
            if (Integer.valueOf(iconResId).equals(button.getTag())) {
                return button;
            }
        }
        throw new AssertionError("no toolbar button " + iconResId);
    }

    /**
     * Saves the survey form the survey tool opened (the user types the text, if given, into its
     * first text field and taps save) while a GPS fix far west of the map arrives, and hands its
     * result back to the map screen.
     */
    public void saveSurveyForm(String... text) {
        ShadowActivity.IntentForResult form = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<SaveSurveyActivity> saveSurvey = Robolectric.buildActivity(SaveSurveyActivity.class,
                form.intent).setup();
        gpsFix(10, 52.2);
        if (text.length > 0) {
            EditText field = saveSurvey.get().findViewById(R.id.survey_attribute_edit_string_value);
            assertTrue(field.isEnabled());
            field.setText(text[0]);
        }
        shadowOf(saveSurvey.get()).clickMenuItem(R.id.action_save_survey);
        idle();
        shadowOf(activity).receiveResult(form.intent, shadowOf(saveSurvey.get()).getResultCode(),
                shadowOf(saveSurvey.get()).getResultIntent());
        saveSurvey.pause().stop().destroy();
        idle();
    }

    /**
     * A new measurement layer of the geometry type (POINT, MULTILINESTRING or MULTIPOLYGON) with a
     * text column "name", registered as LayerEditorActivity would register it.
     */
    public void addMeasurementLayer(String table, String geometryType) throws Exception {
        AMLDatabase db = AMLDatabase.getInstance();
        db.exec("CREATE TABLE " + table + " (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT UNIQUE,"
                + " add_date TEXT, mod_date TEXT, user_name TEXT, name TEXT); SELECT AddGeometryColumn('" + table
                + "', 'Geometry', 4326, '" + geometryType + "', 'XY')", null);
        ImporterServiceHelper.createVectorMetabaseEntries(db, table, table, true, 4326, helper());
        activity.reloadTopLayers();
        idle();
    }

    /** The number of rows of the table. */
    public static int count(String table) throws Exception {
        Stmt stmt = AMLDatabase.getInstance().prepare("SELECT COUNT(*) FROM " + table);
        try {
            stmt.step();
            return stmt.column_int(0);
        } finally {
            stmt.close();
        }
    }

    /** The first column of the first row of the query, as text. */
    public static String first(String sql) throws Exception {
        Stmt stmt = AMLDatabase.getInstance().prepare(sql);
        try {
            return stmt.step() ? stmt.column_string(0) : null;
        } finally {
            stmt.close();
        }
    }
}
