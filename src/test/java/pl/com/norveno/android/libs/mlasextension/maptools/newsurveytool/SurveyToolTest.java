/*
 * Drives the survey tool on a real map view zoomed to a 1 km extent, tapping around the view's
 * centre and pressing toolbar buttons the way a user would. A survey is started from the
 * add-measurement dialog or through map.startSurvey. Points come from taps or a GPS fix, accept
 * checks the geometry and opens the save form, and saveSurveyForm writes the feature to the
 * layer's table. The tests cover point, line and polygon layers, the validation messages, the rule
 * that a survey with points must be saved or stopped before another can start, the backup file
 * that resumes a survey after a restart, and editing a recent feature in place. Native graphics
 * let the test read the drawn map back as pixels.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;

import com.vividsolutions.jts.geom.Coordinate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mlasextension.MeasurementMap;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.ValidationError;
import pl.com.norveno.android.mapview.MapRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurveyToolTest {
    /**
     * Replaced by map.restart() in the restart test, so later lines use the restarted map.
     */
    private MeasurementMap map;
    /** The centre of the map view: taps go around it, away from the map's buttons. */
    private float x;
    private float y;

    @Before
    public void startTheMapAt1Km() {
        map = MeasurementMap.start();
        // Zooms to the fixed 1 km extent so that pixel offsets between taps stand for the same map
        // distances in every test.
        map.mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:zoomTo1KmExtent"));
        MeasurementMap.idle();
        x = map.mapView.getWidth() / 2f;
        y = map.mapView.getHeight() / 2f;
    }

    @After
    public void finishTheMap() {
        map.finish();
    }

    @Test
    public void theAddMeasurementButtonListsTheLayersAndStartsASurveyOfThePickedOne() {
        map.activity.findViewById(R.id.map_view_addMeasurementButton).performClick();
        MeasurementMap.idle();
        // Tab 0 of the dialog lists the layers that can be surveyed; only "invent" exists here.
        ListView layers = (ListView) surveyDialogTab(0);
        assertEquals(1, layers.getAdapter().getCount());
        shadowOf(layers).performItemClick(0);
        MeasurementMap.idle();

        // The picked layer's survey becomes the map's executing custom tool, in point mode for
        // layer 1.
        SurveyTool tool = (SurveyTool) map.mapView.getMapToolExecutor().getExecutingCustomTool();
        assertEquals("invent", tool.getTableName());
        assertEquals(OperationMode.MEASURE_POINT, tool.getOperationMode());
        assertTrue(map.activity.isMeasurementToolExecuting());
        assertEquals(Integer.valueOf(1), tool.getMeasuredLayerId());
    }

    @Test
    public void aPointByGpsALineAndAPolygonByTapsAreSavedAndDrawn() throws Exception {
        map.addMeasurementLayer("roads", "MULTILINESTRING");
        map.addMeasurementLayer("stands", "MULTIPOLYGON");

        // a point from the GPS: the first tap turns GPS on, the second takes the fix
        SurveyTool point = map.startSurvey("invent");
        // Runs AsyncTasks started from here on the real thread pool instead of leaving them for
        // Robolectric to run later, so the GPS work can finish while fix() waits.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The first press only turns GPS on, so no coordinate is taken yet.
        map.toolbarButton(R.drawable.survey_gps_point).performClick();
        assertTrue(point.getCoordinates().isEmpty());
        PointF centre = map.mapComponent.getMapViewSettings().getScreenCenter();
        // The fix is placed 40 px right of and below the screen centre; fix() takes latitude (y)
        // first and longitude (x) second.
        Coordinate fixAt = mapCoords(centre.x + 40, centre.y + 40);
        fix(fixAt.y, fixAt.x);
        // The second press takes the fix as the survey's single point.
        map.toolbarButton(R.drawable.survey_gps_point).performClick();
        assertEquals(1, point.getCoordinates().size());
        // GPS is turned off and queued work is run before accepting, so the save happens with no
        // further fixes arriving.
        map.mapComponent.getGpsComponent().setLocalizationEnabled(false);
        MeasurementMap.idle();
        MeasurementMap.directAsyncTasks();
        map.toolbarButton(R.drawable.ic_accept_light).performClick();
        map.saveSurveyForm();
        assertEquals(1, MeasurementMap.count("invent"));
        // The stored x must equal the fix's longitude to within 1e-6.
        assertEquals(fixAt.x, Double.parseDouble(MeasurementMap.first("SELECT X(Geometry) FROM invent")), 1e-6);
        // Saving clears the tool's coordinates.
        assertTrue(point.getCoordinates().isEmpty());

        SurveyTool line = map.startSurvey("roads");
        // Starting a survey of another layer recycles the previous tool.
        assertTrue(point.isRecycled());
        // Three taps make a line of three vertices, stored as a MULTILINESTRING.
        map.tap(x - 60, y);
        map.tap(x, y);
        map.tap(x, y + 40);
        map.toolbarButton(R.drawable.ic_accept_light).performClick();
        map.saveSurveyForm();
        assertEquals("3", MeasurementMap.first("SELECT ST_NPoints(Geometry) FROM roads"));
        assertEquals("MULTILINESTRING", MeasurementMap.first("SELECT GeometryType(Geometry) FROM roads"));

        map.startSurvey("stands");
        // The four corners are tapped in order around the rectangle, so its edges do not cross.
        map.tap(x - 60, y - 80);
        map.tap(x + 60, y - 80);
        map.tap(x + 60, y - 40);
        map.tap(x - 60, y - 40);
        map.toolbarButton(R.drawable.ic_accept_light).performClick();
        map.saveSurveyForm();
        assertEquals("MULTIPOLYGON", MeasurementMap.first("SELECT GeometryType(Geometry) FROM stands"));
        Coordinate corner = mapCoords(x - 60, y - 80);
        // The polygon's smallest x must be the x of its left corners.
        assertEquals(corner.x, Double.parseDouble(MeasurementMap.first("SELECT MbrMinX(Geometry) FROM stands")), 1e-9);

        // the saved features are drawn on the map: the point in the layer's green
        PointF pointOnScreen = map.mapComponent.getMapViewSettings().screenCoordsFromMapCoords(fixAt.x, fixAt.y);
        // waitForPixel returns the last pixel it read, so a timeout shows up in the failure as the
        // colour actually found.
        assertEquals(0xFF2E7D32, waitForPixel((int) pointOnScreen.x, (int) pointOnScreen.y, 0xFF2E7D32));
    }

    @Test
    public void aPointSurveyKeepsOnePointWhichANewTapMovesAndNeedsOneToBeSaved() {
        SurveyTool tool = map.startSurvey("invent");
        assertEquals(new PointF(x, y), MapRun.magnified(map.mapView, x, y));
        // Accepting a point survey with no point shows the too-few-vertices message and starts no
        // form.
        map.toolbarButton(R.drawable.ic_accept_light).performClick();
        assertEquals(map.activity.getString(ValidationError.TOO_FEW_VERTICES.messageResId), latestDialogMessage());
        assertNull(shadowOf(map.activity).getNextStartedActivityForResult());

        map.tap(x - 60, y);
        // In point mode a second tap moves the single point instead of adding one, so the point
        // ends up at x + 30.
        map.tap(x + 30, y + 30);
        assertEquals(1, tool.getCoordinates().size());
        assertEquals(mapCoords(x + 30, y + 30).x, tool.getCoordinates().get(0).x, 1e-9);

        map.toolbarButton(R.drawable.ic_accept_light).performClick();
        // The save form receives the table, the mode, the coordinates with their SRID, the target
        // SRID, create mode and a new uuid.
        Intent form = shadowOf(map.activity).getNextStartedActivityForResult().intent;
        assertEquals(SaveSurveyActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("invent", form.getStringExtra("surveyTableNameKey"));
        assertEquals(OperationMode.MEASURE_POINT, form.getSerializableExtra("surveyOperationModeKey"));
        assertEquals(1, ((java.util.List<?>) form.getSerializableExtra("surveyCoordinatesKey")).size());
        assertEquals(4326, form.getIntExtra("surveyCoordinatesSridKey", 0));
        assertEquals(4326, form.getIntExtra("surveyObjectTargetSridKey", 0));
        assertFalse(form.getBooleanExtra("surveyEditModeKey", true));
        assertNotNull(form.getStringExtra("surveyObjectUuidKey"));
        // Written as size + 1 = 10, so the form must receive 9 attribute values.
        assertEquals(10, form.getParcelableArrayListExtra("surveyLayerAttributesKey").size() + 1);
    }

    @Test
    public void aLineNeedsTwoPointsAndAPolygonMayNotCrossItself() throws Exception {
        map.addMeasurementLayer("roads", "MULTILINESTRING");
        map.addMeasurementLayer("stands", "MULTIPOLYGON");
        SurveyTool line = map.startSurvey("roads");
        map.tap(x - 60, y);
        // A line with one vertex fails with too few vertices; two more taps bring it to 3.
        map.toolbarButton(R.drawable.ic_accept_light).performClick();
        assertEquals(map.activity.getString(ValidationError.TOO_FEW_VERTICES.messageResId), latestDialogMessage());
        map.tap(x, y);
        map.tap(x + 60, y);
        assertEquals(3, line.getCoordinates().size());

        // a survey with points is not replaced by another one: it is saved or stopped first
        assertEquals(line, map.startSurvey("stands"));
        assertEquals(map.activity.getString(R.string.survey_finish_current_first), ShadowToast.getTextOfLatestToast());
        map.toolbarButton(R.drawable.stop).performClick();
        // Stopping asks for confirmation; the positive button ends the line survey.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeasurementMap.idle();
        SurveyTool polygon = map.startSurvey("stands");
        assertEquals("stands", polygon.getTableName());
        // The taps go top-left, top-right, bottom-left, bottom-right, so the edges from the second
        // to the third point and from the fourth back to the first cross at (x, y + 40).
        map.tap(x - 60, y);
        map.tap(x + 60, y);
        map.tap(x - 60, y + 80);
        map.tap(x + 60, y + 80);
        map.toolbarButton(R.drawable.ic_accept_light).performClick();
        assertEquals(map.activity.getString(ValidationError.SELF_INTERSECTION.messageResId), latestDialogMessage());
        assertNull(shadowOf(map.activity).getNextStartedActivityForResult());

        // Undo removes the last vertex, which leaves a valid triangle of 3 points.
        map.toolbarButton(R.drawable.map_view_undo).performClick();
        assertEquals(3, polygon.getCoordinates().size());
        // The trash button also asks for confirmation before it clears every vertex.
        map.toolbarButton(R.drawable.common_trashcan).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeasurementMap.idle();
        assertTrue(polygon.getCoordinates().isEmpty());
    }

    @Test
    public void anUnfinishedSurveyIsKeptAndOfferedBackAfterARestart() {
        SurveyTool tool = map.startSurvey("invent");
        map.tap(x - 30, y);
        Coordinate tapped = tool.getCoordinates().get(0);
        // One tap is enough to write a backup file of more than one byte.
        assertTrue(SurveyTool.getBackupFile(map.app).length() > 1);

        // After the restart the map offers to resume the unfinished survey in a dialog.
        map = map.restart();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.activity.getString(R.string.survey_unfinished_title), shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeasurementMap.idle();
        SurveyTool resumed = (SurveyTool) map.mapView.getMapToolExecutor().getExecutingCustomTool();
        assertEquals("invent", resumed.getTableName());
        // The resumed tool has the same table and the same tapped coordinate.
        assertEquals(tapped, resumed.getCoordinates().get(0));

        // stopping the survey (confirmed) drops the backup
        map.toolbarButton(R.drawable.stop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeasurementMap.idle();
        assertNull(map.mapView.getMapToolExecutor().getExecutingCustomTool());
        // A confirmed stop ends the tool and deletes the backup file.
        assertFalse(SurveyTool.getBackupFile(map.app).exists());
    }

    @Test
    public void aRecentFeatureIsEditedInPlace() throws Exception {
        map.startSurvey("invent");
        map.tap(x - 30, y);
        map.toolbarButton(R.drawable.ic_accept_light).performClick();
        map.saveSurveyForm();
        // The saved point's survey is stopped, so the dialog can start a new one.
        map.toolbarButton(R.drawable.stop).performClick();
        String guid = MeasurementMap.first("SELECT guid FROM invent");
        // A row inserted directly with only a guid and a geometry; the recent tab is expected to
        // list only the surveyed feature.
        AMLDatabase.getInstance().exec("INSERT INTO invent (guid, Geometry) VALUES ('no-date', MakePoint(21, 52, 4326))", null);

        map.activity.findViewById(R.id.map_view_addMeasurementButton).performClick();
        MeasurementMap.idle();
        // Tab 1 of the add-measurement dialog lists recent features.
        ListView recent = (ListView) surveyDialogTab(1);
        assertEquals(1, recent.getAdapter().getCount());
        shadowOf(recent).performItemClick(0);
        MeasurementMap.idle();
        SurveyTool edit = (SurveyTool) map.mapView.getMapToolExecutor().getExecutingCustomTool();
        // Editing loads the feature's one point into the tool.
        assertEquals(1, edit.getCoordinates().size());

        // In point mode the tap moves the loaded point.
        map.tap(x + 60, y + 40);
        map.toolbarButton(R.drawable.ic_accept_light).performClick();
        map.saveSurveyForm();
        // The edited feature keeps its guid and gets the new x, and the tool ends after saving.
        assertEquals(guid, MeasurementMap.first("SELECT guid FROM invent WHERE guid <> 'no-date'"));
        assertEquals(mapCoords(x + 60, y + 40).x, Double.parseDouble(MeasurementMap.first("SELECT X(Geometry) FROM invent")),
                1e-9);
        assertNull(map.mapView.getMapToolExecutor().getExecutingCustomTool());
    }

    private android.view.View surveyDialogTab(int tab) {
        // Runs pending fragment transactions and idles so that the dialog is showing before its
        // tab host is read.
        map.activity.getFragmentManager().executePendingTransactions();
        MeasurementMap.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TabHost tabs = (TabHost) dialog.findViewById(R.id.tabHost);
        tabs.setCurrentTab(tab);
        MeasurementMap.idle();
        // Returns the content view of the selected tab.
        return tabs.getCurrentView();
    }

    private String latestDialogMessage() {
        // Idles first so that the dialog triggered by the last action has been shown.
        MeasurementMap.idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private Coordinate mapCoords(float x, float y) {
        pl.com.norveno.android.libs.mapdata.geo.MapPoint p =
                map.mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(x, y);
        return new Coordinate(p.x, p.y);
    }

    /** Feeds a fix to the internal GPS and waits until the map's GPS component has read it. */
    private void fix(double latitude, double longitude) throws InterruptedException {
        // Advances the main looper's clock by 1.1 s before the fix is fed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // gpsFix takes longitude first.
        MeasurementMap.gpsFix(longitude, latitude);
        long deadline = System.currentTimeMillis() + 8000;
        GpsPacketData packet = null;
        // Polls every 50 ms for up to 8 s; the sleep gives background threads time, and idle()
        // runs their main-thread callbacks until the last packet's latitude matches to within
        // 1e-6.
        while (System.currentTimeMillis() < deadline && (packet == null || Math.abs(packet.latitude - latitude) > 1e-6)) {
            Thread.sleep(50);
            MeasurementMap.idle();
            packet = map.mapComponent.getGpsComponent().getLastGpsPacket();
        }
        // Reached also on timeout, when these assertions report the missing or different packet.
        assertNotNull(packet);
        assertEquals(latitude, packet.latitude, 1e-6);
    }

    /** Draws the map until the pixel shows the colour (the map is drawn in the background). */
    private int waitForPixel(int x, int y, int colour) throws InterruptedException {
        // Starts at 0, so the loop runs at least once unless the wanted colour is 0.
        int pixel = 0;
        long deadline = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < deadline && pixel != colour) {
            Thread.sleep(100);
            MeasurementMap.idle();
            // Each pass draws the view into a fresh bitmap and reads one pixel, stopping when it
            // matches or after 8 s.
            Bitmap bitmap = Bitmap.createBitmap(map.mapView.getWidth(), map.mapView.getHeight(), Bitmap.Config.ARGB_8888);
            map.mapView.draw(new Canvas(bitmap));
            pixel = bitmap.getPixel(x, y);
        }
        return pixel;
    }
}
