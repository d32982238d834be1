/*
 * Checks that once GPS is on and the centre-position button is pressed, each new fix recentres the
 * map, even after a zoom change. A second press turns tracking off, so later fixes leave the
 * centre where the last tracked fix put it.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScrollGpsTrackingToolTest {
    private MapRun run;

    @After
    public void finishTheMap() {
        run.finish();
    }

    @Test
    public void trackingScrollsTheMapWithNewFixes() {
        run = MapRun.start("default", 4326);
        run.click(R.id.map_view_gpsButton);
        run.click(R.id.map_view_centerPosButton);
        assertTrue(run.mapComponent.getGpsComponent().isTrackingEnabled());

        run.fix(52.2297, 21.0122, 4f, null);
        assertCenter(21.0122, 52.2297);

        // The zoom change is processed before the next fix, so tracking is checked at a second
        // scale.
        run.mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:zoomTo1KmExtent"));
        MapRun.idle();
        run.fix(52.2301, 21.0131, 4f, null);
        assertCenter(21.0131, 52.2301);

        run.click(R.id.map_view_centerPosButton);
        run.fix(52.2310, 21.0150, 4f, null);
        // Tracking is off now, so the centre keeps the previous fix instead of following this one.
        assertCenter(21.0131, 52.2301);
    }

    /** The scroll carries the position as floats: about 0.1 m off in degrees. */
    private void assertCenter(double x, double y) {
        MapPoint center = run.mapComponent.getMapCenter();
        assertEquals(x, center.x, 1e-5);
        assertEquals(y, center.y, 1e-5);
    }
}
