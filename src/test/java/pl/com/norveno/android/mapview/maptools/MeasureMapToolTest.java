package pl.com.norveno.android.mapview.maptools;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.drawings.MapViewScaleDrawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeasureMapToolTest {

    @Test
    public void measuresTheTappedLineAndStopsFromTheToolbar() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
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
        double expected = 100 * MapViewScaleDrawing.getMetersPerPixel(mapView.getMapComponent().getMapViewSettings());
        assertEquals(expected, tool.getMeasuredValue(), expected * 0.01);

        mapView.getMapToolbarLayout().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(mapView.getMapToolExecutor().getExecutingCustomTool());
        assertTrue(tool.isRecycled());
        assertEquals(View.GONE, mapView.getMapToolbarLayout().getVisibility());
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
