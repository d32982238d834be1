/*
 * Checks that a tap while the coordinate tool runs makes the map draw the tapped point's
 * coordinates, prefixed by the EPSG code and given with six decimals.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.mapview.MapRun;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CoordinatesMapToolTest {
    private MapRun run;

    @After
    public void finishTheMap() {
        run.finish();
    }

    @Test
    public void showsTheCoordinatesOfATappedPoint() {
        run = MapRun.start("default", 4326);
        run.mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:zoomTo1KmExtent"));
        run.mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:startCoordinateTool"));
        MapRun.idle();
        // LocalBroadcastManager delivers the broadcasts on the main looper, so the tool is running
        // only after MapRun.idle.
        assertTrue(run.mapView.getMapToolExecutor().getExecutingCustomTool() instanceof CoordinatesMapTool);

        run.tap(150, 300);
        // The expected text uses the map's own screen-to-map conversion of the same pixel, and
        // Locale.US keeps a dot as the decimal separator.
        MapPoint tapped = run.mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(150, 300);
        String shown = String.format(Locale.US, "EPSG:4326  %.6f, %.6f", tapped.x, tapped.y);
        MapRun.Drawn drawn = run.draw();
        assertTrue(drawn.texts.toString(), drawn.texts.contains(shown));
    }
}
