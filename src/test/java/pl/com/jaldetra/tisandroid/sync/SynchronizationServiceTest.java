package pl.com.jaldetra.tisandroid.sync;

import android.app.Application;
import android.content.Intent;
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

import jsqlite.Stmt;
import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.stubs.TisServerStandIn;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SynchronizationServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = MapConfigFixture.openSeededProject();
    }

    @After
    public void tearDown() {
        // The sync never releases the meta helper, so the next test would get this test's one.
        OpenHelperManager.getHelper(app, MetaDatabaseHelper.class).close();
        // Clearing the helper makes the next getHelper build a new one instead of handing back
        // this closed one.
        OpenHelperManager.setHelper(null);
    }

    @Test
    public void anErrorStatusOrAnEmptyBodyOfADownloadEndsWithSyncError() throws Exception {
        // Each call is a separate sync. A 500 or 404 status and a 200 with no body all end with
        // sync_error, on four different download paths.
        assertFailure(R.string.sync_error, syncAnswering("/blocks", 500, "{}"));
        assertFailure(R.string.sync_error, syncAnswering("/species", 200, null));
        assertFailure(R.string.sync_error, syncAnswering("/batch/list/active", 404, "no such path"));
        assertFailure(R.string.sync_error, syncAnswering("/batch/10", 200, null));
    }

    @Test
    public void unparsableJsonEndsWithGetBlockError() throws Exception {
        // Bodies that arrive but do not map onto the models end with get_block_error rather than
        // sync_error.
        assertFailure(R.string.get_block_error, syncAnswering("/blocks", 200, "<html>down</html>"));
        // An unknown key is an error too, because the models don't ignore unknown properties.
        assertFailure(R.string.get_block_error,
                syncAnswering("/species", 200, "[{\"species_id\": 1, \"code\": \"QR\"}]"));
        // "data" holds a number where the parser reads a list of batches.
        assertFailure(R.string.get_block_error, syncAnswering("/batch/list/active", 200, "{\"data\": 7}"));
        assertFailure(R.string.get_block_error, syncAnswering("/batch/10", 200, "{\"batch_id\": 10, \"trees\": []}"));
    }

    @Test
    public void inventWhoseUploadFailsIsKept() throws Exception {
        AMLDatabase.getInstance().exec("INSERT INTO invent (guid, area, species, diameter, height, identifier)"
                + " VALUES ('g1', 'B-01', 'Oak', 35, 21, 'T-1')", null);

        // An error status skips the upload and the sync goes on; an empty body ends it.
        SynchronizationServiceState state = syncAnswering("/blockwoods", 500, "{}");
        // The sync still succeeds after the 500 on the upload, and the local row stays.
        assertTrue(state.success);
        assertEquals("1", first("SELECT COUNT(*) FROM invent"));
        assertFailure(R.string.sync_error, syncAnswering("/blockwoods", 200, null));
        // After the failed sync the same single row is still there.
        assertEquals("1", first("SELECT COUNT(*) FROM invent"));
    }

    @Test
    public void aRowThatFailsToInsertKeepsTheLocalTable() throws Exception {
        // a second block with the same id fails; the sync goes on with the blocks it had
        String block = "{\"block_id\": 5, \"total_volume_by_woods\": 1, \"total_volume_by_sat\": 1,"
                + " \"total_volume_by_sat_date\": \"2024-05-01\", \"block_identify\": \"B-05\", \"size\": 1}";
        assertTrue(syncAnswering("/blocks", 200, "[" + block + ", " + block + "]").success);
        // group_concat still shows only the seeded B-01 and B-02, so block 5 was not added even
        // once.
        assertEquals("B-01,B-02", first("SELECT group_concat(block_identify) FROM block"));
        // Concatenates the two counts into one string as a snapshot; for example, counts 2 and 5
        // give "25". The same expression is compared after the failed sync.
        String batches = first("SELECT COUNT(*) FROM batch") + first("SELECT COUNT(*) FROM wood");
        String batch = "{\"batch_id\": 1, \"block_id\": 1, \"company_id\": 7, \"status_id\": 1}";
        assertFailure(R.string.get_block_error,
                syncAnswering("/batch/list/active", 200, "{\"data\": [" + batch + ", " + batch + "]}"));
        // Neither count changes after the duplicate batch fails.
        assertEquals(batches, first("SELECT COUNT(*) FROM batch") + first("SELECT COUNT(*) FROM wood"));
    }

    /** Runs one sync, as SyncActivity starts it, against a stand-in whose path gives this answer. */
    private SynchronizationServiceState syncAnswering(String path, int status, String body) throws Exception {
        TisServerStandIn server = new TisServerStandIn();
        server.answer(path, status, body);
        server.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SynchronizationUrls.SERVER_ADDRESS_KEY, server.getAddress()).commit();
        Intent start = new Intent(app, SynchronizationService.class)
                .putExtra(SynchronizationTags.KEY_SERVICE_START_OPTION, SynchronizationStartParam.SYNCHRONIZE);
        // Creates the service and sends one start command with flags 0 and start id 1.
        ServiceController<SynchronizationService> service = Robolectric.buildService(SynchronizationService.class,
                start).create().startCommand(0, 1);
        // The HTTP runs on the client's threads and its callbacks wait in the paused main looper.
        long end = System.currentTimeMillis() + 20000;
        // On timeout the loop ends with whatever state is last, so assertFailure then fails on the
        // status check.
        while (service.get().getLastState().status != SynchronizationServiceState.Status.FINISHED
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives the client's threads time to post their callbacks to the main looper
            // before the next idle.
            Thread.sleep(10);
        }
        SynchronizationServiceState state = service.get().getLastState();
        service.destroy();
        server.stop();
        return state;
    }

    private void assertFailure(int message, SynchronizationServiceState state) {
        assertEquals(SynchronizationServiceState.Status.FINISHED, state.status);
        assertFalse(state.success);
        assertEquals(app.getString(message), state.message);
    }

    /**
     * The first row's first column is returned as text, so a COUNT comes back as a string such as
     * "1".
     */
    private static String first(String sql) throws Exception {
        Stmt stmt = AMLDatabase.getInstance().prepare(sql);
        stmt.step();
        String value = stmt.column_string(0);
        stmt.close();
        return value;
    }
}
