/*
 * Starts a map run with GPS on, feeds fixes through MapRun, and checks that
 * GpsSatelliteStatusActivity shows them. The screen must keep updating after a tab switch and
 * again after the activity is recreated. The map run is started and given a fix before the status
 * screen is built, and it is finished only after the screen is torn down.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GpsSatelliteStatusActivityTest {
    private MapRun run;
    private ActivityController<GpsSatelliteStatusActivity> status;

    @After
    public void finishTheScreens() {
        // Takes the status screen through pause and stop before destroy, then ends the map run it
        // was following.
        status.pause().stop().destroy();
        run.finish();
    }

    @Test
    public void theSatelliteScreenShowsTheFixAndFollowsIt() {
        run = MapRun.start("default", 4326);
        run.click(R.id.map_view_gpsButton);
        // As the checks below read it, the first value shows as "52.2297000°" (seven decimals and
        // a degree sign), 4f as "4.0 m" and 7 as the count of satellites used.
        run.fix(52.2297, 21.0122, 4f, 7);

        status = Robolectric.buildActivity(GpsSatelliteStatusActivity.class).setup();
        MapRun.idle();
        GpsSatelliteStatusActivity screen = status.get();
        assertEquals(2, screen.getActionBar().getTabCount());
        TextView position = (TextView) screen.findViewById(R.id.gps_status_text);
        assertTrue(position.getText().toString(), position.getText().toString().contains("52.2297000°"));
        assertTrue(position.getText().toString(), position.getText().toString().contains("4.0 m"));
        TextView satellites = (TextView) screen.findViewById(R.id.gps_status_sats);
        assertEquals(screen.getString(R.string.gps_status_satellites_used, 7), satellites.getText().toString());

        // A later fix must replace the text without the screen being rebuilt.
        run.fix(52.2301, 21.0131, 3f, 8);
        assertTrue(position.getText().toString(), position.getText().toString().contains("52.2301000°"));

        // Selecting the second tab moves the pager to page 1, and the satellite text still follows
        // new fixes there.
        screen.getActionBar().selectTab(screen.getActionBar().getTabAt(1));
        MapRun.idle();
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.view_pager)).getCurrentItem());
        run.fix(52.2302, 21.0132, 3f, 9);
        assertEquals(screen.getString(R.string.gps_status_satellites_used, 9), satellites.getText().toString());

        status.recreate(); // a rotation: the pager shows the restored pages, which go on following
        MapRun.idle();
        // The view is looked up again on status.get(), since screen and satellites belong to the
        // destroyed instance.
        run.fix(52.2303, 21.0133, 3f, 6);
        assertEquals(screen.getString(R.string.gps_status_satellites_used, 6),
                ((TextView) status.get().findViewById(R.id.gps_status_sats)).getText().toString());
    }
}
