/*
 * Tests the measuring tools: a line sums the ground length of its tapped segments, and an area
 * needs three points and is reported in square metres or hectares. Of the toolbar's two buttons,
 * index 0 removes the last point and index 1 stops the tool. The first test builds the activity by
 * hand and dispatches raw touch events, while the others go through MapRun. startTool creates one
 * MapRun per test and reuses it for later tool starts.
 */
package pl.com.norveno.android.mapview.maptools;

import android.app.Application;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.mapview.MapRun;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.drawings.MapViewScaleDrawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeasureMapToolTest {
    private MapRun run;

    /**
     * run stays null in the first test, which builds its own activity, hence the guard.
     */
    @After
    public void finishTheMap() {
        if (run != null)
            run.finish();
    }

    @Test
    public void measuresTheTappedLineAndStopsFromTheToolbar() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs paused AsyncTasks on the calling thread, so work they start finishes inside the
        // call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapProjectManager.openProject("default", 4326, app, MapProjectManager.NO_LISTENER);
        MLasMainActivity activity = Robolectric.buildActivity(MLasMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MapView mapView = (MapView) activity.findViewById(R.id.mapView);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("mapView:zoomTo1KmExtent"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("mapView:startMeasureLine"));
        shadowOf(Looper.getMainLooper()).idle();
        MeasureMapTool tool = (MeasureMapTool) mapView.getMapToolExecutor().getExecutingCustomTool();
        assertEquals(View.VISIBLE, mapView.getMapToolbarLayout().getVisibility());
        assertEquals(2, mapView.getMapToolbarLayout().getChildCount());

        float y = mapView.getHeight() / 2f;
        tap(mapView, 100, y);
        tap(mapView, 200, y);
        // Two taps 100 px apart on one row make a single horizontal segment, so the expected
        // length is 100 times the metres per pixel, within 1%.
        double expected = 100 * MapViewScaleDrawing.getMetersPerPixel(mapView.getMapComponent().getMapViewSettings());
        assertEquals(expected, tool.getMeasuredValue(), expected * 0.01);
        // a finger on the map shows the magnifier with the point under it while the tool runs
        assertEquals(new PointF(150, y), MapRun.magnified(mapView, 150, y));

        mapView.getMapToolbarLayout().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the stop button, the executor has no tool, the old tool is recycled, the toolbar
        // is hidden and the magnifier returns null.
        assertNull(mapView.getMapToolExecutor().getExecutingCustomTool());
        assertTrue(tool.isRecycled());
        assertEquals(View.GONE, mapView.getMapToolbarLayout().getVisibility());
        assertNull(MapRun.magnified(mapView, 150, y));
    }

    @Test
    public void measuresTheAreaOfTheTappedPoints() {
        MeasureMapTool tool = startTool("mapView:startMeasureArea");
        float y = run.mapView.getHeight() / 2f;
        run.tap(100, y);
        run.tap(300, y);
        run.tap(300, y + 100);
        run.tap(100, y + 100);

        // on a 4326 map a pixel is res degrees both ways: res * 111.32 km north, times cos(lat) east
        double res = run.mapComponent.getMapViewSettings().getScaleResolution();
        // Latitude is read at the rectangle's centre, because an east-west degree shrinks with
        // cos(lat).
        double lat = run.mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(200, y + 50).y;
        // The 200 by 100 px rectangle gives width times height; with res 1e-5 at latitude 52 that
        // is 0.002 × 111320 × 0.616 ≈ 137 m by 111 m, about 15,200 m², which shows as 1.52 ha.
        double expected = 200 * res * 111320 * Math.cos(Math.toRadians(lat)) * 100 * res * 111320;
        assertEquals(expected, tool.getMeasuredValue(), expected * 0.01);
        // Below 10000 m² the panel shows whole square metres, otherwise hectares with two
        // decimals.
        assertTrue(run.draw().hasTextContaining(expected < 10000
                ? String.format(Locale.US, "%.0f m\u00b2", tool.getMeasuredValue())
                : String.format(Locale.US, "%.2f ha", tool.getMeasuredValue() / 10000)));
    }

    @Test
    public void aLineSumsItsSegmentsAndAnAreaNeedsThreePoints() {
        MeasureMapTool line = startTool("mapView:startMeasureLine");
        float y = run.mapView.getHeight() / 2f;
        run.tap(100, y);
        assertEquals(0, line.getMeasuredValue(), 0);
        run.tap(200, y);
        double east = line.getMeasuredValue();
        run.tap(200, y - 100);
        // The third tap goes 100 px straight up, so the added segment runs north-south and needs
        // no cos(lat) factor.
        double north = 100 * run.mapComponent.getMapViewSettings().getScaleResolution() * 111320;
        assertEquals(east + north, line.getMeasuredValue(), (east + north) * 0.01);

        // Removing the last point leaves only the eastward segment, so the value drops back to
        // east.
        run.toolbarButton(0).performClick();
        assertEquals(east, line.getMeasuredValue(), east * 1e-9);

        run.toolbarButton(1).performClick();
        MapRun.idle();
        MeasureMapTool area = startTool("mapView:startMeasureArea");
        run.tap(100, y);
        run.tap(200, y);
        // Two points enclose no area, so the value stays 0 until the third.
        assertEquals(0, area.getMeasuredValue(), 0);
        run.tap(200, y - 100);
        assertTrue(area.getMeasuredValue() > 0);
    }

    private MeasureMapTool startTool(String action) {
        // Only the first call creates the MapRun and zooms to the 1 km extent, so later tools in
        // the same test keep that zoom.
        if (run == null) {
            run = MapRun.start("default", 4326);
            run.mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:zoomTo1KmExtent"));
        }
        run.mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent(action));
        MapRun.idle();
        return (MeasureMapTool) run.mapView.getMapToolExecutor().getExecutingCustomTool();
    }

    private static void tap(View view, float x, float y) {
        // Down and up share one position 50 ms apart, so the view sees a tap rather than a drag;
        // idling lets the tool handle it before returning.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
