/*
 * Exercises GpsPacketValidator, which marks packets valid, decides whether a packet may be drawn,
 * and picks an alert by comparing a packet with the one before it under the settings stored in the
 * GpsQualityProperties preferences. One test drives a live map through MapRun: it clicks the GPS
 * button, feeds a fix and idles the main looper until the next packet reports a lost fix. The
 * others call validate and getPacketAlert directly on packets built by the helpers at the bottom.
 * Preference writes use commit, so each value is stored before the next getPacketAlert call reads
 * it.
 */
package pl.com.norveno.android.gps;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectsService;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketState;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapRun;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpsPacketValidatorTest {
    /**
     * The alert returned when nothing should be signalled; the tests compare results with
     * assertEquals, so they rely on getting this value or one equal to it.
     */
    private static final GpsPacketValidator.GpsPacketAlert NONE = GpsPacketValidator.GpsPacketAlert.EMPTY_ALERT;

    /**
     * Set only by the test that starts a live map, so finishTheMap has something to finish only
     * after that test.
     */
    private MapRun run;

    @After
    public void finishTheMap() {
        if (run != null)
            run.finish();
    }

    @Test
    public void aFixWorseThanTheQualitySetRaisesTheAlert() {
        run = MapRun.start("default", 4326);
        // Stores the quality setting and a notice mode with both the 1 and 4 bits set (value 5)
        // before the GPS is switched on, so they are in place when the fix is later lost.
        prefs(run.app).edit().putInt("gpsQuality", 1).putInt("noticeMode", 1 | 4).commit();
        run.click(R.id.map_view_gpsButton);
        // Feeds one position with an accuracy of 4; the next assertions show that a fresh fix is
        // valid and raises no toast.
        GpsPacketData fix = run.fix(52.2297, 21.0122, 4f, null);
        assertTrue(fix.state.valid);
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // no new position for 11 s: the internal GPS reports searching, no longer a fix
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Waits for the first packet after the fix, which the idle period has made a non-fix
        // packet.
        GpsPacketData stale = run.waitForPacketAfter(fix);

        assertFalse(stale.state.valid);
        // The lost fix shows up twice: as a toast with the lost-fix string and, checked next, as a
        // running vibrator.
        assertEquals(run.app.getString(R.string.gps_alert_fix_lost), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf((Vibrator) run.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void validPacketsAreFixesAndOnlyFixesWithAccuracyAreDrawn() {
        // Both packets have the same fields and differ only in state, so any difference in the
        // outcome comes from the state.
        GpsPacketData fix = packet(GpsComponentStateType.FIX, 52.0, 21.0);
        GpsPacketData searching = packet(GpsComponentStateType.SEARCHING, 52.0, 21.0);
        Context context = RuntimeEnvironment.getApplication();
        GpsPacketValidator.validate(context, fix);
        GpsPacketValidator.validate(context, searching);

        assertTrue(fix.state.valid);
        assertFalse(searching.state.valid);
        assertTrue(GpsPacketValidator.isEligibleForDrawing(fix));
        assertFalse(GpsPacketValidator.isEligibleForDrawing(searching));
        // A null packet is refused rather than throwing.
        assertFalse(GpsPacketValidator.isEligibleForDrawing(null));
        // Same FIX state, but the argument that packet() sets to 3f is null here; the packet still
        // goes through validate, yet it may not be drawn.
        GpsPacketData noAccuracy = new GpsPacketData(1, 21.0, 52.0, 0, null, new GpsPacketState(GpsComponentStateType.FIX), null);
        GpsPacketValidator.validate(context, noAccuracy);
        assertFalse(GpsPacketValidator.isEligibleForDrawing(noAccuracy));
    }

    @Test
    public void theFixLostAlertNeedsTheQualitySettingANoticeModeAndAFixBefore() {
        Context context = RuntimeEnvironment.getApplication();
        GpsPacketData fix = validated(GpsComponentStateType.FIX, 52.0, 21.0);
        GpsPacketData lost = validated(GpsComponentStateType.SEARCHING, 52.0, 21.0);

        // With no gpsQuality stored yet, even a fix followed by a search raises nothing.
        assertEquals(NONE, GpsPacketValidator.getPacketAlert(context, lost, fix, null));

        prefs(context).edit().putInt("gpsQuality", 1).commit();
        // Once the quality setting is stored, the same fix-to-search transition yields notice type
        // 3 with the lost-fix message, although noticeMode has not been written in this test.
        GpsPacketValidator.GpsPacketAlert alert = GpsPacketValidator.getPacketAlert(context, lost, fix, null);
        assertEquals(3, alert.getNoticeType());
        assertEquals(context.getString(R.string.gps_alert_fix_lost), alert.getMessage());
        // Each of these three calls lacks part of the transition: the previous packet was already
        // searching, there is no previous packet, or the current packet is still a fix.
        assertEquals(NONE, GpsPacketValidator.getPacketAlert(context, lost, lost, null));
        assertEquals(NONE, GpsPacketValidator.getPacketAlert(context, lost, null, null));
        assertEquals(NONE, GpsPacketValidator.getPacketAlert(context, fix, fix, null));

        // A notice mode of 0 turns the alert off, even though the quality setting and the
        // transition are both present.
        prefs(context).edit().putInt("noticeMode", 0).commit();
        assertEquals(NONE, GpsPacketValidator.getPacketAlert(context, lost, fix, null));
    }

    @Test
    public void theGotoAlertFiresOnceWhenTheSelectedPointComesWithinTheDistanceSet() {
        Application app = RuntimeEnvironment.getApplication();
        MapProjectManager.openProject("default", 4326, app, MapProjectManager.NO_LISTENER);
        AMLDatabase.initInstance(app);
        MapComponent.getInstance().setAppContext(app);
        // Empties the private gotoPointComponent field of the shared map component before a new
        // GotoObjectMapComponent is built on it.
        ReflectionHelpers.setField(MapComponent.getInstance(), "gotoPointComponent", null);
        GotoObjectMapComponent gotos = new GotoObjectMapComponent(MapComponent.getInstance());
        // a goto point given in EPSG:2180 (Poland CS92) at 52.2297 N 21.0122 E
        MapPoint cs92 = new SRSTransformation(4326, 2180).transform(new MapPoint(21.0122, 52.2297));
        Point oak = new GeometryFactory().createPoint(new Coordinate(cs92.x, cs92.y));
        oak.setSRID(2180);
        gotos.addGotoPoint(oak, "Oak", null, false);
        // Only noticeMode 4 and a distance of 20 are set; gpsQuality stays unset, so the goto
        // alert fires without the setting the lost-fix alert needs.
        prefs(app).edit().putInt("noticeMode", 4).putFloat("maxGotoDist", 20f).commit();

        // far lies 0.0078 degrees of longitude east of the point, about 0.0078 × 111320 × cos
        // 52.23° ≈ 530 m, well beyond 20, while near sits on the point.
        GpsPacketData far = validated(GpsComponentStateType.FIX, 52.2297, 21.0200);
        GpsPacketData near = validated(GpsComponentStateType.FIX, 52.2297, 21.0122);
        GpsPacketData searchingNear = validated(GpsComponentStateType.SEARCHING, 52.2297, 21.0122);
        // A point is stored but none is selected, so reaching it raises nothing.
        assertEquals("not selected", NONE, GpsPacketValidator.getPacketAlert(app, near, far, gotos));

        MLasGotoObject stored = gotos.getAllObjects().get(0);
        gotos.setSelection(new MLasGotoObjectSelection(stored.gotoObjectId, stored.type));
        // Moving from far to near with the point selected yields notice type 4 with the message
        // naming Oak.
        GpsPacketValidator.GpsPacketAlert alert = GpsPacketValidator.getPacketAlert(app, near, far, gotos);
        assertEquals(4, alert.getNoticeType());
        assertEquals(app.getString(R.string.gps_alert_goto_reached, "Oak"), alert.getMessage());
        // With no previous packet the same alert is produced, so a first fix that is already
        // inside the distance counts as reaching the point.
        assertEquals(alert, GpsPacketValidator.getPacketAlert(app, near, null, gotos));
        // The alert fires only on arrival: staying near, staying far, or being near without a fix
        // all give nothing.
        assertEquals("still there", NONE, GpsPacketValidator.getPacketAlert(app, near, near, gotos));
        assertEquals("still far", NONE, GpsPacketValidator.getPacketAlert(app, far, far, gotos));
        assertEquals("no fix", NONE, GpsPacketValidator.getPacketAlert(app, searchingNear, far, gotos));

        // Storing the NO_VALUE_FLOAT distance switches the goto alert off.
        prefs(app).edit().putFloat("maxGotoDist", GpsQualityProperties.NO_VALUE_FLOAT).commit();
        assertEquals("off", NONE, GpsPacketValidator.getPacketAlert(app, near, far, gotos));
        // Removes the stored goto point so the service singleton holds none afterwards.
        MLasGotoObjectsService.getInstance().deleteAllObjects();
    }

    private static android.content.SharedPreferences prefs(Context context) {
        // Opens the preferences file named by GpsQualityProperties, the one the validator's
        // settings are written to.
        return context.getSharedPreferences(GpsQualityProperties.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static GpsPacketData packet(GpsComponentStateType state, double lat, double lon) {
        // Takes latitude first but passes longitude first to GpsPacketData; apart from the state
        // and position, every packet gets the same fields, including the 3f that the no-accuracy
        // packet leaves null.
        return new GpsPacketData(1, lon, lat, 100, 3f, new GpsPacketState(state), null);
    }

    private static GpsPacketData validated(GpsComponentStateType state, double lat, double lon) {
        // Returns the packet after validate has set its valid flag, the form in which the alert
        // tests hand packets to getPacketAlert.
        GpsPacketData packet = packet(state, lat, lon);
        GpsPacketValidator.validate(RuntimeEnvironment.getApplication(), packet);
        return packet;
    }
}
