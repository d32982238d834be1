/*
 * Exercises the measurement extension's main map activity through the MeasurementMap fixture. The
 * tests cover the launcher entry, the measurements drawer, search followed by zoom and blink, the
 * sync button, switching the map CRS during a survey, and a data move requested from the settings.
 * Each test starts the map before and finishes it after. Most actions are followed by idling the
 * main looper, so posted work and activity results are delivered before the asserts. Rows are
 * written straight into the seeded "invent" table through AMLDatabase, and state is read back from
 * the activity, its map view and AppProperties.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.vividsolutions.jts.geom.Coordinate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.activities.AppDataLocationSwitcherActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlasextension.MeasurementMap;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.properties.AppProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MLasExtendedMainActivityTest {
    /**
     * Created anew for each test; it holds the app, the activity, the map view and the map
     * component that the asserts use.
     */
    private MeasurementMap map;

    @Before
    public void startTheMap() {
        map = MeasurementMap.start();
    }

    @After
    public void finishTheMap() {
        map.finish();
    }

    @Test
    public void theLauncherShowsTheMapWhoseMenuOpensTheDrawerOfMeasurementLayers() {
        List<String> launchers = new ArrayList<String>();
        // Collects every activity in this package that answers the launcher intent, to see which
        // main activity the manifest exposes.
        for (ResolveInfo info : map.app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(map.app.getPackageName()), 0)) {
            launchers.add(info.activityInfo.name);
        }
        assertTrue(launchers.contains(MLasExtendedMainActivity.class.getName()));
        // The library's own main activity is named by string and must not be among them, so the
        // extended one is the only map entry.
        assertFalse(launchers.contains("pl.com.norveno.android.libs.mlas.activities.MLasMainActivity"));

        assertTrue(map.mapView.isInitialized());
        // The seeded project has a single vector layer, "invent", and the drawer lists exactly
        // that one.
        assertEquals(1, map.drawer().getLayers().size());
        assertEquals("invent", map.drawer().getLayers().get(0).getName());
        DrawerLayout drawer = (DrawerLayout) map.activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        shadowOf(map.activity).clickMenuItem(R.id.map_menu_measurements);
        // The drawer opens with an animated slide, so it reports open only after settle has run
        // the frames.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        // Back closes the open drawer first and does not finish the activity.
        map.activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        assertFalse(map.activity.isFinishing());
    }

    @Test
    public void theSearchButtonOpensTheSearchWhoseResultIsZoomedToAndBlinks() throws Exception {
        // The seeded table starts empty, so this row gets pk uid 1, the value that the search
        // result passes back below.
        AMLDatabase.getInstance().exec("INSERT INTO invent (guid, species, Geometry)"
                + " VALUES ('g-1', 'Oak', MakePoint(21.02, 52.24, 4326))", null);
        // The first toolbar child is the search button, which starts SearchVectorsActivity for a
        // result.
        map.mapView.getMapToolbarLayout().getChildAt(0).performClick();
        MeasurementMap.idle();
        ShadowActivity.IntentForResult search = shadowOf(map.activity).getNextStartedActivityForResult();
        assertEquals(SearchVectorsActivity.class.getName(), search.intent.getComponent().getClassName());
        // The search must be started under this request code, or the result below would not be
        // routed back to it.
        assertEquals(10258, search.requestCode);

        // RESULT_BLINK, with the table name and pk uid, makes the map centre on that row and blink
        // it.
        shadowOf(map.activity).receiveResult(search.intent, SearchVectorsActivity.RESULT_BLINK, new Intent()
                .putExtra("blinkTableName", "invent").putExtra("blinkPkUid", 1L));
        MeasurementMap.idle();
        assertTrue(map.mapView.isBlinking());
        MapPoint centre = map.mapComponent.getMapCenter();
        assertEquals(21.02, centre.x, 1e-6);
        assertEquals(52.24, centre.y, 1e-6);
        // Six seconds of looper time pass, after which the blink has ended on its own.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(map.mapView.isBlinking());
    }

    @Test
    public void theSyncButtonShowsWhileRecordedMeasurementsAreNotSent() throws Exception {
        View sync = map.activity.findViewById(R.id.map_view_syncButton);
        // With no recorded rows there is nothing to send, so the button is hidden.
        assertEquals(View.GONE, sync.getVisibility());
        // A row with add_date set makes the project need a sync; resume() has the activity check
        // this again.
        AMLDatabase.getInstance().exec("INSERT INTO invent (guid, add_date, Geometry)"
                + " VALUES ('g-1', '2024-05-17 10:00:00', MakePoint(21.02, 52.24, 4326))", null);
        resume();
        assertEquals(View.VISIBLE, sync.getVisibility());

        // Once the project is marked synced, the next resume hides the button, although the row is
        // still there.
        MapProjectManager.markProjectSynced(map.app, AppProperties.getInstance().getCurrentProjectName());
        resume();
        assertEquals(View.GONE, sync.getVisibility());
        // The sync checker's broadcast shows the button again without a resume.
        map.mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("syncChecker:projectNeedsSync"));
        MeasurementMap.idle();
        assertEquals(View.VISIBLE, sync.getVisibility());
    }

    @Test
    public void duringASurveyTheMapIsSwitchedOnlyToACrsItsPointsFit() throws Exception {
        // A second map in CRS 2180, stored through its DAO so that it gets the id the map picker
        // passes back.
        Map poland = new Map();
        poland.setName("Poland");
        poland.setCrs(2180);
        poland.setOrderKey(2);
        map.helper().getDaoFor(Map.class).create(poland);
        // The map selected before the survey, so the test can check it is unchanged after the
        // refused switch.
        int first = AppProperties.getInstance().getSelectedMapId();

        SurveyTool survey = map.startSurvey("invent");
        // A point far outside the 2180 map's area, so switching to that map is refused with a
        // warning and the selection stays.
        survey.addNewPoint(new Coordinate(-74.0, 40.7));
        map.activity.onFinishMapPickerDialog(poland.getId());
        MeasurementMap.idle();
        assertEquals(first, AppProperties.getInstance().getSelectedMapId());
        assertEquals(map.activity.getString(R.string.common_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        survey.addNewPoint(new Coordinate(21.0, 52.2));
        map.activity.onFinishMapPickerDialog(poland.getId());
        MeasurementMap.idle();
        // After the switch, the selected map, the map CRS and the survey's coordinate SRID all
        // move to 2180. The point now holds metric values, with x between 600000 and 700000.
        assertEquals((int) poland.getId(), AppProperties.getInstance().getSelectedMapId());
        assertEquals(2180, map.mapComponent.getMapCrs());
        assertEquals(2180, survey.getCoordinatesSrid());
        assertTrue(survey.getCoordinates().get(0).x > 600000 && survey.getCoordinates().get(0).x < 700000);
    }

    @Test
    public void aDataMoveInTheSettingsGoesToTheLocationSwitcherAndAFailureIsShown() {
        // The settings menu item starts ExtendedSettingsActivity for a result under request code
        // 1.
        shadowOf(map.activity).clickMenuItem(R.id.map_menu_settings);
        ShadowActivity.IntentForResult settings = shadowOf(map.activity).getNextStartedActivityForResult();
        assertEquals(ExtendedSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(1, settings.requestCode);

        // The result carries the target path and the move flag, keyed by the names of the
        // SettingsActivity result enum.
        shadowOf(map.activity).receiveResult(settings.intent, Activity.RESULT_OK, new Intent()
                .putExtra(SettingsActivity.BundleResultsTypes.TRANSFER_PROJECTS.toString(), "/data/new")
                .putExtra(SettingsActivity.BundleResultsTypes.TRANSFER_MOVE_DB.toString(), true));
        // The main activity passes both values on to the location switcher under that activity's
        // own extra keys.
        ShadowActivity.IntentForResult move = shadowOf(map.activity).getNextStartedActivityForResult();
        assertEquals(AppDataLocationSwitcherActivity.class.getName(), move.intent.getComponent().getClassName());
        assertEquals(321, move.requestCode);
        assertEquals("/data/new", move.intent.getStringExtra("transferDbDstPathKey"));
        assertTrue(move.intent.getBooleanExtra("TRANSFER_MOVE_DB", false));

        // RESULT_FIRST_USER with transferSuccessKey false is reported as a failure in an alert
        // message.
        shadowOf(map.activity).receiveResult(move.intent, Activity.RESULT_FIRST_USER,
                new Intent().putExtra("transferSuccessKey", false));
        assertEquals(map.activity.getString(R.string.storage_management_transfer_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Lets the drawer's slide run to its end: frames go by, each drawing the drawer. */
    private static void settle(DrawerLayout drawer) {
        // Sixty frames of 16 ms is 960 ms of looper time. computeScroll after each frame advances
        // the drawer's scroller, as a draw would.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        // Then delivers anything that the finished slide posted.
        MeasurementMap.idle();
    }

    private void resume() {
        // Pausing and resuming makes the activity check again whether the project needs a sync.
        map.pauseAndResume();
    }
}
