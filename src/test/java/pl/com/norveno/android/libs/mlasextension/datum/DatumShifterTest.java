/*
 * Opens a map project in EPSG:2180, turns GPS on and feeds one fix, then checks that the position
 * the map reports is shifted from the fed one by between 0.4 and 1.2 metres. The fix is returned
 * by MapRun.fix.
 */
package pl.com.norveno.android.libs.mlasextension.datum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapRun;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatumShifterTest {
    private MapRun run;

    @After
    public void finishTheMap() {
        run.finish();
    }

    @Test
    public void aDatumShiftFromTransfParamsMovesTheFix() {
        // an ETRS89 project (EPSG:2180): GPS fixes (ITRF2008) are shifted by the 1061 -> 6258 row
        run = MapRun.start("etrs89", 2180);
        run.click(R.id.map_view_gpsButton);
        GpsPacketData packet = run.fix(52.2297, 21.0122, 4f, null);

        // Converts degree differences to metres: a degree of latitude is about 111320 m, and a
        // degree of longitude is shorter by the cosine of the latitude, about 0.61 at 52.23°.
        double north = (packet.latitude - 52.2297) * 111320;
        double east = (packet.longitude - 21.0122) * 111320 * Math.cos(Math.toRadians(52.2297));
        double shift = Math.hypot(north, east);
        assertTrue("shifted by " + shift + " m", shift > 0.4 && shift < 1.2);
    }
}
