/*
 * Runs a full synchronization under Robolectric against a local HTTP server. setUp opens a seeded
 * project, starts the server and writes its address into the default shared preferences. sync()
 * binds SynchronizationService by hand, builds SyncActivity and pumps the paused main looper until
 * the activity finishes. The tests then check the result code and message, and read the AML
 * database (through MainActivityTest.column) and the meta database (through dictionary()) to see
 * what the server's data changed. tearDown stops the server and drops the shared meta helper so
 * the next test starts with a fresh one.
 */
package pl.com.jaldetra.tisandroid.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.stubs.TisServerStandIn;
import pl.com.jaldetra.tisandroid.sync.SynchronizationService;
import pl.com.jaldetra.tisandroid.sync.SynchronizationStartParam;
import pl.com.jaldetra.tisandroid.sync.SynchronizationUrls;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;
import pl.com.norveno.android.libs.properties.AppProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.jaldetra.tisandroid.activity.MainActivityTest.column;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {
    private Application app;
    private TisServerStandIn server;

    @Before
    public void setUp() throws Exception {
        app = MapConfigFixture.openSeededProject();
        server = new TisServerStandIn();
        server.start(0);
        // The address comes from getAddress() after start(), and commit() writes it synchronously,
        // so the sync reads this server's address.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SynchronizationUrls.SERVER_ADDRESS_KEY, server.getAddress()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
        // The sync never releases the meta helper, so the next test would get this test's one.
        OpenHelperManager.getHelper(app, MetaDatabaseHelper.class).close();
        // Clearing ORMLite's static helper makes the next getHelper call build a new instance.
        OpenHelperManager.setHelper(null);
    }

    @Test
    public void syncSendsTheLocalDataAndTakesTheServers() throws Exception {
        // Two trees measured in the field (a third not yet), a wood of batch 10 cut (new measurements) and batch 11
        // finished since the last sync.
        AMLDatabase.getInstance().exec("INSERT INTO invent (guid, area, species, diameter, height, weight,"
                + " identifier, Geometry) VALUES ('g1', 'B-01', 'Oak', 35.5, 21, 0, 'T-1',"
                + " GeomFromText('POINT(21.012 52.004)', 4326)), ('g2', 'B-01', 'Pine', 29, 19, 0, 'T-2',"
                + " GeomFromText('POINT(21.013 52.004)', 4326)), ('g3', 'B-01', 'Oak', 0, 0, 0, 'T-3',"
                + " GeomFromText('POINT(21.014 52.004)', 4326));"
                + "INSERT INTO batch (batch_id, block_id, block_identify, cutted) VALUES (10, 1, 'B-01', 0),"
                + " (11, 2, 'B-02', 1);"
                + "INSERT INTO wood (wood_id, batch_id, block_id, species_id, diameter_old, wood_identify_id,"
                + " tracking_number, origin_order, guid, cutted, diameter, height, weight, Geometry) VALUES"
                + " (100, 10, 1, 1, 40, 'W-100', 'TN-100', '1', 'w1', 0, 38, 24, 900,"
                + " GeomFromText('POINT(21.015 52.005)', 4326))", null);

        Activity activity = sync();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(app.getString(R.string.sync_ok_message),
                shadowOf(activity).getResultIntent().getStringExtra("actionFinishResultMessageKey"));
        // g1 and g2 carry a diameter and height and were sent. g3 still has zeros, so it stays in
        // invent.
        assertEquals("T-3", column("SELECT identifier FROM invent")); // not measured yet: kept, not sent
        assertEquals("1 B-01 POLYGON,2 B-02 POLYGON,3 B-03 POLYGON", column("SELECT block_id || ' ' || block_identify"
                + " || ' ' || GeometryType(geom) FROM block ORDER BY block_id"));
        assertEquals("Oak,Pine,Spruce", column("SELECT en_name FROM species ORDER BY species_id"));
        // Batch 11 left the active list; the trees came back as woods of batch 10, and wood 100 as felled.
        assertEquals("10,12", column("SELECT batch_id FROM batch ORDER BY batch_id"));
        // Expected wood rows: W-100 now has cutted 1, W-101 and W-120 (batch 12) come from the
        // server, and T-1 and T-2 are the sent trees returned as woods of batch 10, with diameter
        // 35.5 read back as 35.
        assertEquals("10 W-100 38 1,10 W-101 32 0,10 T-1 35 0,10 T-2 29 0,12 W-120 28 0",
                column("SELECT batch_id || ' ' || wood_identify_id || ' ' || diameter_old || ' ' || cutted"
                        + " FROM wood ORDER BY batch_id, wood_id"));
        // Beyond the data tables, the sync must also refresh the dictionary values of the area and
        // species attributes in the meta database.
        assertEquals("B-01,B-02,B-03", dictionary("area"));
        assertEquals("Oak,Pine,Spruce", dictionary("species"));
    }

    @Test
    public void aSyncWithTheServerStoppedEndsWithTheErrorMessage() throws Exception {
        // With the server stopped before the sync starts, the HTTP request cannot connect.
        server.stop();

        Activity activity = sync();

        // A failed sync cancels the activity and reports the failure through the sync_error toast,
        // not through a result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(app.getString(R.string.sync_error), ShadowToast.getTextOfLatestToast());
    }

    /** Runs SyncActivity over the service until it finishes. */
    private Activity sync() throws Exception {
        // The service is only created, not started, so its onBind result can be handed to the
        // shadow application as the binder for its component name.
        ServiceController<SynchronizationService> service = Robolectric.buildService(SynchronizationService.class)
                .create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SynchronizationService.class), service.get().onBind(null));
        Activity activity = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // setup() already delivered the binding, which found the service idle and started the sync;
        // the start command (on a device it comes first) would start a second sync, so it is only checked.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SynchronizationStartParam.SYNCHRONIZE, started.getSerializableExtra("serviceStartOption"));
        // The HTTP runs on the client's threads and its callbacks wait in the paused main looper.
        long end = System.currentTimeMillis() + 20000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The service is destroyed before the assertion, so it is torn down on timeouts too.
        service.destroy();
        // The check fails when the loop ended by the deadline rather than by the activity
        // finishing.
        assertTrue(activity.isFinishing());
        return activity;
    }

    private static String dictionary(String column) {
        // The meta database is opened read-only at the path AppProperties reports, separately from
        // the ORMLite helper.
        SQLiteDatabase meta = SQLiteDatabase.openDatabase(AppProperties.getInstance().getMetaDbPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Values come from every attribute whose column_name matches, ordered by the dictionary's
        // order_key.
        Cursor cursor = meta.rawQuery("SELECT value FROM layer_vector_attribute_dict JOIN layer_vector_attribute"
                + " ON layer_vector_attribute.id = layer_vector_attribute_id WHERE column_name = ?"
                + " ORDER BY layer_vector_attribute_dict.order_key", new String[]{column});
        StringBuilder values = new StringBuilder();
        while (cursor.moveToNext()) {
            // Commas go only between values. No rows gives an empty string.
            values.append(values.length() > 0 ? "," : "").append(cursor.getString(0));
        }
        cursor.close();
        meta.close();
        return values.toString();
    }
}
