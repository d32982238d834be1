/*
 * Drives GpsMapComponent through Robolectric's location manager. The test grants fine location,
 * opens the default project, gives MapComponent the app context, records local
 * "mapView:updateGpsButton" broadcasts and counts start callbacks. onGpsConfigFinished must start
 * updates once. A simulated GPS fix is then pumped until it becomes the last packet, and the test
 * checks its latitude, its eligibility for drawing, the button broadcast and the AppProperties
 * flag. Disabling localization must send a broadcast with locationEnabled false.
 */
package pl.com.norveno.android.gps;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpsMapComponentTest {

    @Test
    public void readsTheInternalGpsAndReportsTheFixToTheMapView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapProjectManager.openProject("default", 4326, app, MapProjectManager.NO_LISTENER);
        MapComponent.getInstance().setAppContext(app);
        // Each broadcast is appended in order, so the last entry shows the button's current state.
        // The list is final so the anonymous receiver can add to it.
        final List<Intent> buttonUpdates = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                buttonUpdates.add(intent);
            }
        }, new IntentFilter("mapView:updateGpsButton"));

        GpsMapComponent gps = new GpsMapComponent(MapComponent.getInstance());
        // A one-element array acts as a counter that the anonymous listener can change.
        final int[] starts = {0};
        gps.registerGpsDataChangedListener(new GpsMapComponent.GpsDataChangedListener() {
            public void onDataChanged(GpsMapComponent gpsComponent) {}
            public void onStartUpdatingGps() { starts[0]++; }
            public void onStopUpdatingGps() {}
        });
        gps.onGpsConfigFinished();
        // Idling runs the work that onGpsConfigFinished posted, including the start callback
        // counted next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, starts[0]);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2297);
        fix.setLongitude(21.0122);
        fix.setAccuracy(4f);
        // Wall time and elapsed realtime are both set to now, so the fix carries current
        // timestamps.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);

        // Polls for up to 8 seconds. Each pause lets other threads post work, and the idle that
        // follows delivers it on the main thread.
        long deadline = System.currentTimeMillis() + 8000;
        while (gps.getLastGpsPacket() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        GpsPacketData packet = gps.getLastGpsPacket();
        assertNotNull(packet);
        assertEquals(52.2297, packet.latitude, 1e-9);
        assertTrue(GpsPacketValidator.isEligibleForDrawing(packet));
        Intent last = buttonUpdates.get(buttonUpdates.size() - 1);
        assertTrue(last.getBooleanExtra("locationEnabled", false));
        // The last broadcast reports localization on and a fix state of "FIX" after the simulated
        // location.
        assertEquals("FIX", last.getStringExtra("fixState"));
        assertTrue(AppProperties.getInstance().getLocalizationEnabled());

        gps.setLocalizationEnabled(false);
        // Idling delivers the broadcast sent by the change, so the last recorded intent is the new
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(buttonUpdates.get(buttonUpdates.size() - 1).getBooleanExtra("locationEnabled", true));
    }
}
