package pl.com.norveno.android.mapview;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The map program started on a seeded project for a test, with GPS fixes fed through the
 * LocationManager shadow and a canvas that records the texts and circles the map draws.
 */
public class MapRun {
    public final Application app;
    public final MLasMainActivity activity;
    public final MapView mapView;
    public final MapComponent mapComponent;
    private final ActivityController<MLasMainActivity> controller;
    private int fixCount;

    public static MapRun start(String project, int epsg) {
        return new MapRun(project, epsg);
    }

    private MapRun(String project, int epsg) {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The map component outlives a test (it is a process singleton): its GPS and goto
        // components are rebuilt for this test's application.
        ReflectionHelpers.setField(MapComponent.getInstance(), "gpsComponent", null);
        ReflectionHelpers.setField(MapComponent.getInstance(), "gotoPointComponent", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapProjectManager.openProject(project, epsg, app, MapProjectManager.NO_LISTENER);
        controller = Robolectric.buildActivity(MLasMainActivity.class).setup();
        activity = controller.get();
        idle();
        // the GPS reader task runs for as long as GPS is on: it needs a thread of its own
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mapView = (MapView) activity.findViewById(R.id.mapView);
        mapComponent = MapComponent.getInstance();
    }

    public void finish() {
        GpsMapComponent gps = mapComponent.getGpsComponent();
        gps.setLocalizationEnabled(false);
        gps.setTrackingEnabled(false);
        controller.pause().stop().destroy();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    public void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The point the map's magnifier shows while a finger is on the map there; null: it shows none. */
    public static PointF magnified(MapView mapView, float x, float y) {
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        PointF shown = mapView.getMagnifier().isShowing() ? mapView.getMagnifier().getPreviewPoint() : null;
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, x, y, 0));
        return shown;
    }

    /** A finger held on the map until it counts as a long press, then lifted. */
    public void longPress(float x, float y) {
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Feeds a fix to the internal GPS and waits until the map's GPS component has read it.
     */
    public GpsPacketData fix(double latitude, double longitude, float accuracy, Integer satellites) {
        // the reader asks for fixes at least 1 s apart
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        final long time = System.currentTimeMillis() + fixCount++;
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (satellites != null) {
            Bundle extras = new Bundle();
            extras.putInt("satellites", satellites);
            fix.setExtras(extras);
        }
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        return waitForPacket(new Condition() {
            @Override
            public boolean holds(GpsPacketData packet) {
                return packet.locationTime == time;
            }
        });
    }

    /**
     * Waits for the next packet the map's GPS component reads after the given one.
     */
    public GpsPacketData waitForPacketAfter(final GpsPacketData previous) {
        return waitForPacket(new Condition() {
            @Override
            public boolean holds(GpsPacketData packet) {
                return packet != previous;
            }
        });
    }

    private interface Condition {
        boolean holds(GpsPacketData packet);
    }

    /**
     * Up to 8 s of real time: the reader polls every 2 s.
     */
    private GpsPacketData waitForPacket(Condition condition) {
        long deadline = System.currentTimeMillis() + 8000;
        GpsPacketData packet = mapComponent.getGpsComponent().getLastGpsPacket();
        while ((packet == null || !condition.holds(packet)) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
            packet = mapComponent.getGpsComponent().getLastGpsPacket();
        }
        if (packet == null || !condition.holds(packet))
            throw new AssertionError("no such GPS packet read");
        idle();
        return packet;
    }

    public PointF screenOf(double x, double y) {
        return mapComponent.getMapViewSettings().screenCoordsFromMapCoords(x, y);
    }

    /**
     * Draws the map view on a canvas that records what is drawn.
     */
    public Drawn draw() {
        Drawn drawn = new Drawn(mapView.getWidth(), mapView.getHeight());
        mapView.draw(drawn);
        return drawn;
    }

    public static class Drawn extends Canvas {
        public final List<String> texts = new ArrayList<String>();
        public final List<PointF> circles = new ArrayList<PointF>();

        Drawn(int width, int height) {
            super(Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            circles.add(new PointF(cx, cy));
        }

        public boolean hasCircleAt(PointF p) {
            for (PointF c : circles) {
                if (Math.abs(c.x - p.x) < 1 && Math.abs(c.y - p.y) < 1)
                    return true;
            }
            return false;
        }

        public boolean hasTextContaining(String part) {
            for (String text : texts) {
                if (text.contains(part))
                    return true;
            }
            return false;
        }
    }

    /** The toolbar button of the running tool at index i. */
    public View toolbarButton(int i) {
        return mapView.getMapToolbarLayout().getChildAt(i);
    }
}
