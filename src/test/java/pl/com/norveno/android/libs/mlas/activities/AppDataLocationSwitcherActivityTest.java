/*
 * Checks that the data-location switch started from the settings screen moves projects and
 * databases to a new folder, and that it leaves everything in place when the target already holds
 * projects. Each test first drives SettingsActivity through askForNewFolder to get the transfer
 * request. It then repackages those extras into the intent AppDataLocationSwitcherActivity reads,
 * lets the switcher run, and inspects the AppProperties paths, the files on disk and the
 * AMLDatabase state.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.idle;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.openDefaultProject;

@RunWith(RobolectricTestRunner.class)
public class AppDataLocationSwitcherActivityTest {
    private File oldProjects;
    private File newFolder;

    @Before
    public void open() {
        Context context = openDefaultProject();
        // Kept so the tests can tell whether the old projects folder was removed or is still the
        // configured path.
        oldProjects = new File(AppProperties.getInstance().getProjectsPath());
        // The target folder sits under the app's files directory and starts out absent. The second
        // test creates projects/other in it beforehand.
        newFolder = new File(context.getFilesDir(), "card");
    }

    /** The settings screen asks for a folder; its result starts the switcher as the main screen does. */
    private Intent askForNewFolder(boolean move) {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = settings.get();
        ((EditText) activity.findViewById(R.id.settings_data_location)).setText(newFolder.getAbsolutePath());
        ((android.widget.CheckBox) activity.findViewById(R.id.settings_move_db)).setChecked(move);
        // The click is expected to finish settings with RESULT_OK, carrying the chosen folder and
        // the move flag as extras.
        activity.findViewById(R.id.settings_transfer).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle result = shadowOf(activity).getResultIntent().getExtras();
        // valueOf throws IllegalArgumentException for a name outside BundleResultsTypes, so every
        // key settings returns, TRANSFER_MOVE_DB among them, must be one of its names.
        for (String key : result.keySet()) {
            SettingsActivity.BundleResultsTypes.valueOf(key);
        }
        settings.destroy();
        // The switcher reads the destination under "transferDbDstPathKey", so the
        // TRANSFER_PROJECTS value is copied there, while the move flag keeps its key.
        return new Intent()
                .putExtra("transferDbDstPathKey", result.getString(SettingsActivity.BundleResultsTypes.TRANSFER_PROJECTS.toString()))
                .putExtra("TRANSFER_MOVE_DB", result.getBoolean("TRANSFER_MOVE_DB"));
    }

    @Test
    public void settingsMoveTheDataToAnotherFolder() throws Exception {
        ActivityController<AppDataLocationSwitcherActivity> switcher =
                Robolectric.buildActivity(AppDataLocationSwitcherActivity.class, askForNewFolder(true)).setup();
        // Lets the transfer's posted work finish before the result is checked.
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(switcher.get()).getResultCode());
        // After a move, the projects path becomes newFolder/projects and both database files exist
        // at their new paths. The old projects folder is gone, and AMLDatabase is open again with
        // its species table.
        File newProjects = new File(newFolder, "projects");
        assertEquals(newProjects.getAbsolutePath(), AppProperties.getInstance().getProjectsPath());
        assertTrue(new File(AppProperties.getInstance().getMetaDbPath()).isFile());
        assertTrue(new File(AppProperties.getInstance().getVectorDbPath()).isFile());
        assertFalse(oldProjects.exists());
        assertTrue(AMLDatabase.getInstance().isOpened());
        assertTrue(AMLDatabase.getInstance().table_exists("species"));
        switcher.destroy();
    }

    @Test
    public void aFolderAlreadyHoldingProjectsKeepsTheDataWhereItWas() throws Exception {
        // A target that already has a projects subfolder makes the switcher turn the transfer
        // down.
        assertTrue(new File(newFolder, "projects/other").mkdirs());
        ActivityController<AppDataLocationSwitcherActivity> switcher =
                Robolectric.buildActivity(AppDataLocationSwitcherActivity.class, askForNewFolder(false)).setup();
        idle();

        // The refusal comes back as RESULT_FIRST_USER with transferSuccessKey false. The default
        // of true makes a missing extra fail too. The paths stay on the old folder and AMLDatabase
        // stays open.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(switcher.get()).getResultCode());
        assertFalse(shadowOf(switcher.get()).getResultIntent().getBooleanExtra("transferSuccessKey", true));
        assertEquals(oldProjects.getAbsolutePath(), AppProperties.getInstance().getProjectsPath());
        assertTrue(new File(AppProperties.getInstance().getVectorDbPath()).isFile());
        assertTrue(AMLDatabase.getInstance().isOpened());
        switcher.destroy();
    }
}
