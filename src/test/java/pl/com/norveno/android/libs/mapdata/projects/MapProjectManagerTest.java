/*
 * Tests opening a project and tracking its sync state, on a project seeded by
 * MapConfigFixture.openSeededProject. That fixture leaves AppProperties, the meta database and the
 * AMLDatabase singleton pointing at the "default" project. Every check goes through those shared
 * singletons, so each test starts from the fixture's state and not from its own setup.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.openSeededProject;

@RunWith(RobolectricTestRunner.class)
public class MapProjectManagerTest {

    @Test
    public void startOpensTheDefaultProjectAndUpgradesItsMetaDatabase() throws Exception {
        openSeededProject();

        File projectDir = new File(AppProperties.getInstance().getBaseFilePath());
        assertEquals("default", projectDir.getName());
        assertTrue(ProjectHelper.isProjectValid(projectDir));

        // The meta database is opened read-only straight from its path, so the check sees what was
        // written to disk rather than state held by a helper. Version 8 shows the upgrade ran.
        SQLiteDatabase meta = SQLiteDatabase.openDatabase(AppProperties.getInstance().getMetaDbPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(8, meta.getVersion());
            assertEquals(1, count(meta, "SELECT COUNT(*) FROM wms_servers WHERE name = 'tCloud Open Street Map'"));
            assertEquals(3, count(meta, "SELECT COUNT(*) FROM wms_server_crs"));
            // The preview map must be private and must have at least one row in map_layer.
            assertEquals(1, count(meta, "SELECT COUNT(*) FROM map WHERE name = 'tcloudOSMpreview' AND private = 1"
                    + " AND id IN (SELECT map_id FROM map_layer)"));
        } finally {
            meta.close();
        }

        // The species rows come from the seeded project database; the first by id is expected to
        // be Oak.
        Stmt species = AMLDatabase.getInstance().prepare("SELECT en_name FROM species ORDER BY species_id");
        assertTrue(species.step());
        assertEquals("Oak", species.column_string(0));
        species.close();
    }

    @Test
    public void reopeningKeepsTheProjectEpsgAndTheOpenDatabase() throws Exception {
        Context context = openSeededProject();
        AMLDatabase database = AMLDatabase.getInstance();

        // Opening the already-open project again with 2180 must not replace the EPSG (it stays
        // 4326), and initInstance and createFromAssets must keep the database instance that is
        // already open.
        MapProjectManager.openProject("default", 2180, context, MapProjectManager.NO_LISTENER);
        AMLDatabase.initInstance(context);
        MetaDatabaseHelper.createFromAssets(context);

        assertEquals(4326, AppProperties.getInstance().getProjectEpsg());
        assertSame(database, AMLDatabase.getInstance());
        assertTrue(database.isOpened());
    }

    @Test
    public void aProjectNeedsSyncWhileAMeasurementIsNewerThanTheLastSync() throws Exception {
        Context context = openSeededProject();
        assertFalse(MapProjectManager.projectNeedsSync(context, "default"));

        // A project never synced counts any measurement as newer, even one dated 2000. After
        // markProjectSynced the same row no longer does, and a mod_date in 2999 is newer than any
        // sync time.
        AMLDatabase.getInstance().exec("INSERT INTO invent (guid, add_date) VALUES ('g-1', '2000-01-01 10:00:00')", null);
        assertTrue(MapProjectManager.projectNeedsSync(context, "default"));
        MapProjectManager.markProjectSynced(context, "default");
        assertFalse(MapProjectManager.projectNeedsSync(context, "default"));

        AMLDatabase.getInstance().exec("UPDATE invent SET mod_date = '2999-01-01 10:00:00'", null);
        assertTrue(MapProjectManager.projectNeedsSync(context, "default"));
        // An unknown project name gives false rather than an error.
        assertFalse(MapProjectManager.projectNeedsSync(context, "no-such-project"));
    }

    /**
     * Reads the single long value of a one-row, one-column query.
     */
    private static long count(SQLiteDatabase db, String sql) {
        return db.compileStatement(sql).simpleQueryForLong();
    }
}
