/*
 * Runs the FLEGT validation screen through a whole track log: the switch starts TrackLogService,
 * two simulated GPS fixes are stored, and the switch-off broadcast stops it. The export and
 * validate buttons then write a shapefile and check it. The exported files are damaged in place,
 * once in a coordinate and once by cutting the index, and validation must report the track log
 * invalid each time. AsyncTask work runs inline, so idling the main looper after a click is enough
 * to see its result in the status text.
 */
package pl.com.jaldetra.tisandroid.activity;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import jsqlite.Stmt;
import pl.com.jaldetra.tisandroid.R;
import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.db.TrackLogDatabase;
import pl.com.norveno.android.libs.services.TrackLogService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlegtValidationActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // AsyncTask bodies run on the calling thread, so export and validation finish within the
        // looper idle that follows each click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void recordsExportsAndValidatesTheTrackLog() throws Exception {
        FlegtValidationActivity activity = Robolectric.buildActivity(FlegtValidationActivity.class).setup().get();
        Switch trackLogSwitch = (Switch) activity.findViewById(R.id.tracklog_switch);
        TextView status = (TextView) activity.findViewById(R.id.flegt_status);

        trackLogSwitch.setChecked(true);
        // Robolectric only records the start request, so the service is built from that intent and
        // given start id 1 by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackLogService.class.getName(), started.getComponent().getClassName());
        ServiceController<TrackLogService> service = Robolectric.buildService(TrackLogService.class, started).create()
                .startCommand(0, 1);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix(52.2297, 21.0122, 100.5));
        // Six seconds pass on the main looper's clock between the two fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        shadowOf(locations).simulateLocation(fix(52.2301, 21.0130, 101.0));
        shadowOf(Looper.getMainLooper()).idle();
        // Both fixes are above 100 m, so a count of 2 means each was stored with its altitude as Z
        // and a 40-character hash.
        assertEquals(2, hashedPoints());

        // The switch-off receiver is invoked directly, then the service is destroyed through its
        // controller; afterwards the switch and the persisted running flag must both read off.
        new TrackLogService.SwitchOffTrackLogBroadcastReceiver().onReceive(app, new Intent(TrackLogService.FILTER));
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(trackLogSwitch.isChecked());
        assertFalse(TrackLogSettingPersister.isTrackLogServiceRunning(app));

        activity.findViewById(R.id.export_tracklog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File exported = new File(app.getExternalFilesDir(null), "flegt/tracklog.shp");
        // A successful export writes flegt/tracklog.shp under the app's external files directory
        // and shows that path in the status.
        assertEquals(activity.getString(R.string.tracklog_exported, exported.getAbsolutePath()), status.getText().toString());

        activity.findViewById(R.id.validate_tracklog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tracklog_valid), status.getText().toString());

        // moves the first point's longitude (the X of the first record of the .shp)
        RandomAccessFile shp = new RandomAccessFile(exported, "rw");
        // A shapefile has a 100-byte file header, and each record an 8-byte record header and a
        // 4-byte shape type, so the first point's X starts at byte 100 + 8 + 4 = 112; three of its
        // eight bytes are overwritten.
        shp.seek(112);
        shp.write(new byte[]{1, 2, 3});
        shp.close();
        activity.findViewById(R.id.validate_tracklog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tracklog_invalid), status.getText().toString());

        // a fresh export whose second point is cut off (the .shx keeps only the first record)
        activity.findViewById(R.id.export_tracklog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try (RandomAccessFile shx = new RandomAccessFile(new File(exported.getParentFile(), "tracklog.shx"), "rw")) {
            // The .shx index is a 100-byte header plus 8 bytes per record, so 108 bytes leave the
            // entry of the first record only.
            shx.setLength(108);
        }
        activity.findViewById(R.id.validate_tracklog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tracklog_invalid), status.getText().toString());

        // Passes only if a service that was created and bound, with no start command, can be
        // destroyed without throwing.
        Robolectric.buildService(TrackLogService.class).create().bind().destroy(); // only bound, never started
    }

    /**
     * Sets both the wall-clock time and the elapsed-realtime stamp, so the fix carries both
     * timestamps a GPS fix has.
     */
    private static Location fix(double lat, double lon, double alt) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Opens the default track log database read-only and counts rows whose hash is 40 characters
     * long and whose geometry's Z exceeds 100.
     */
    private int hashedPoints() throws Exception {
        TrackLogDatabase database = new TrackLogDatabase(app);
        database.open(TrackLogDatabase.getDbPathDefault(app), jsqlite.Constants.SQLITE_OPEN_READONLY);
        Stmt stmt = database.prepare("SELECT COUNT(*) FROM tracklog WHERE length(hash) = 40 AND Z(Geometry) > 100");
        stmt.step();
        int count = stmt.column_int(0);
        stmt.close();
        database.close();
        return count;
    }
}
