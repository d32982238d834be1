/*
 * Checks that switching GPS on and sending one fix draws a position panel and a circle, activates
 * the GPS button and shows the centre button, and that switching GPS off removes the panel.
 */
package pl.com.norveno.android.mapview.drawings;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GpsFixInfoPanelTest {
    private MapRun run;

    @After
    public void finishTheMap() {
        run.finish();
    }

    @Test
    public void gpsSwitchedOnShowsThePositionAndItsFixPanel() {
        run = MapRun.start("default", 4326);
        // Before GPS is on, no drawn text contains the " N  " gap used between the formatted
        // latitude and longitude.
        assertFalse(run.draw().hasTextContaining(" N  "));

        run.click(R.id.map_view_gpsButton);
        GpsPacketData packet = run.fix(52.2297, 21.0122, 4f, null);

        assertEquals(52.2297, packet.latitude, 1e-7);
        MapRun.Drawn drawn = run.draw();
        // The position is printed with six decimals and hemisphere letters, and the 4 m accuracy
        // with one decimal after a plus-minus sign.
        assertTrue(drawn.texts.toString(), drawn.hasTextContaining("52.229700 N  21.012200 E"));
        assertTrue(drawn.texts.toString(), drawn.hasTextContaining("\u00b1 4.0 m"));
        assertTrue(drawn.texts.toString(), drawn.hasTextContaining("FIX"));
        assertTrue(drawn.hasCircleAt(run.screenOf(21.0122, 52.2297)));
        assertTrue(run.activity.findViewById(R.id.map_view_gpsButton).isActivated());
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.map_view_centerPosButton).getVisibility());

        run.click(R.id.map_view_gpsButton);
        assertFalse(run.draw().hasTextContaining("52.229700 N"));
    }
}
