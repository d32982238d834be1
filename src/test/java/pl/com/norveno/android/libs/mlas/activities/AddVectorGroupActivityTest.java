/*
 * Drives AddVectorGroupActivity through Robolectric with a folder of shapefiles. The test opens
 * the activity on the folder and renames list rows through each row's rename dialog. It then
 * clicks import and checks the intent the activity starts for VectorGroupImportProgressActivity.
 * setUp opens the seeded project and makes AsyncTasks run inline. tearDown destroys the activity
 * without a null check, so every test must set controller.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.dataimport.TestShapefiles;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.services.VectorFileAndNamePair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddVectorGroupActivityTest {

	private Context context;
	private ActivityController<AddVectorGroupActivity> controller;

	@Before
	public void openProject() {
		context = MapConfigFixture.openSeededProject();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		ShadowPausedAsyncTask.reset();
	}

	@Test
	public void theFolderShapefilesAreRenamedCheckedAndHandedToTheImport() throws Exception {
		File dir = new File(context.getExternalCacheDir(), "sheets");
		TestShapefiles.write(dir, "roads", "UTF-8", "name TEXT", "LINESTRING", 2180);
		TestShapefiles.write(dir, "stands", "UTF-8", "age INTEGER", "POLYGON", 2180);
		// Only the two shapefiles are expected in the list; the text file is left out of the
		// adapter.
		new File(dir, "readme.txt").createNewFile();
		Intent intent = new Intent(context, AddVectorGroupActivity.class).putExtra("selectedFolder", dir.getPath());
		controller = Robolectric.buildActivity(AddVectorGroupActivity.class, intent).setup();
		AddVectorGroupActivity activity = controller.get();
		// The folder listing is read only after idling the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.vector_files_list);
		assertEquals(2, list.getAdapter().getCount());
		activity.onEPSGPicked(2180);

		// Row 1 is "stands", the second file, which the intent later carries as the second pair.
		rename(list, 1, "Invent");
		// The invalid name is reported by a toast at rename time, and a click on import then
		// starts nothing.
		assertEquals(context.getString(R.string.vector_group_invalid_name), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.import_vector).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());

		rename(list, 1, "Forest stands");
		activity.findViewById(R.id.import_vector).performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(VectorGroupImportProgressActivity.class.getName(), started.getComponent().getClassName());
		Parcelable[] pairs = started.getParcelableArrayExtra("fileAndNamePairs");
		assertEquals(2, pairs.length);
		assertEquals("roads", ((VectorFileAndNamePair) pairs[0]).getLayerName());
		assertEquals("Forest stands", ((VectorFileAndNamePair) pairs[1]).getLayerName());
		assertEquals(new File(dir, "stands.shp").getAbsolutePath(), ((VectorFileAndNamePair) pairs[1]).getFileAbsolutePath());
		// The EPSG code comes from onEPSGPicked; UTF-8 is passed although no encoding was picked
		// in this test.
		assertEquals(2180, started.getIntExtra("epsg", 0));
		assertEquals("UTF-8", started.getStringExtra("encoding"));
		// Handing over to the progress activity finishes this one.
		assertTrue(activity.isFinishing());
	}

	private static void rename(ListView list, int row, String name) {
		// A fresh row view is built from the adapter; its rename button opens the dialog once the
		// looper is idled.
		View view = list.getAdapter().getView(row, null, list);
		view.findViewById(R.id.rename_layer).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.layer_name_input)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog closes on the positive button even for a name the import will later refuse,
		// and the row then shows the new name.
		assertFalse(dialog.isShowing());
		View renamed = list.getAdapter().getView(row, null, list);
		assertEquals(name, ((TextView) renamed.findViewById(R.id.vector_layer_name)).getText().toString());
	}
}
