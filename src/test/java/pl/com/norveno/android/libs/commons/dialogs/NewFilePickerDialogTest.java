/*
 * Drives NewFilePickerDialog inside a Robolectric activity. Each test puts a folder of files on
 * external storage, shows the dialog with its arguments bundle, then reads and clicks the rows of
 * the one ListView found in the dialog's window. The host activity receives the chosen file
 * through the picker's listener interface. The main looper is idled after each show or click, so
 * the dialog has updated before the next assertion.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewFilePickerDialogTest {

	/**
	 * The activity the dialog is shown from; it implements the listener, and that is where the
	 * picked file lands.
	 */
	public static class Host extends Activity implements NewFilePickerDialog.NewOnFilePickedListener {
		File picked;

		@Override
		public void onFilePicked(File file) {
			picked = file;
		}
	}

	private File data;
	private Host host;

	@Before
	public void makeFiles() throws Exception {
		// Holds files with four extensions in differing case plus one subfolder, so both filtering
		// and case handling can be observed.
		data = new File(Environment.getExternalStorageDirectory(), "data");
		new File(data, "sub").mkdirs();
		for (String name : new String[] {"roads.shp", "roads.dbf", "Plan.DXF", "photo.tif"}) {
			new File(data, name).createNewFile();
		}
		// The activity must be set up before show, because the dialog is added through its
		// fragment manager.
		host = Robolectric.buildActivity(Host.class).setup().get();
	}

	@Test
	public void aFileOfTheExtensionsIsPickedInAFolder() {
		AlertDialog dialog = show(new String[] {"shp", "dxf"}, 0);
		// The start folder lists data/ among its rows, and with picker type 0 the positive button
		// is not shown.
		assertTrue(labels(dialog).contains("data/"));
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown());

		click(dialog, "data/");
		// Inside data the up row comes first, then folders, then matching files: Plan.DXF matches
		// dxf despite its case, while roads.dbf and photo.tif are left out.
		assertEquals(Arrays.asList("..", "sub/", "Plan.DXF", "roads.shp"), labels(dialog));
		click(dialog, "roads.shp");

		// Clicking a file hands its full path to the host and closes the dialog.
		assertEquals(new File(data, "roads.shp"), host.picked);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void withFoldersAllowedTheShownFolderIsPickedAndTheNextPickerStartsThere() {
		// Both tif and tiff are accepted, but only photo.tif is present to match them.
		AlertDialog dialog = show(new String[] {"tif", "tiff"}, NewFilePickerDialog.PICKER_TYPE_FOLDERS_ALLOWED);
		click(dialog, "data/");
		click(dialog, "sub/");
		click(dialog, "..");
		// Going into sub and back up returns to the data listing without picking anything.
		assertEquals(Arrays.asList("..", "sub/", "photo.tif"), labels(dialog));
		assertNull(host.picked);

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With folders allowed, the positive button picks the folder being shown.
		assertEquals(data, host.picked);

		// A new picker of the default type opens in data, the folder picked last, instead of the
		// start folder.
		dialog = show(new String[] {"tif"}, 0);
		assertEquals(Arrays.asList("..", "sub/", "photo.tif"), labels(dialog));
	}

	private AlertDialog show(String[] extensions, int pickerType) {
		NewFilePickerDialog picker = new NewFilePickerDialog();
		Bundle args = new Bundle();
		// filterExtensions and pickerType are the argument keys the dialog reads.
		args.putStringArray("filterExtensions", extensions);
		args.putInt("pickerType", pickerType);
		picker.setArguments(args);
		picker.show(host.getFragmentManager(), "picker");
		// The dialog exists only after the looper has run the fragment transaction, so the latest
		// dialog is read after idling.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static List<String> labels(AlertDialog dialog) {
		ListView list = list(dialog);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			labels.add(list.getAdapter().getItem(i).toString());
		}
		return labels;
	}

	private static void click(AlertDialog dialog, String label) {
		// Fails with the missing label as the message when no row has that label.
		int position = labels(dialog).indexOf(label);
		assertTrue(label, position >= 0);
		ListView list = list(dialog);
		// Gets the row's view from the adapter and passes the position as both the position and
		// the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The picker's list, the one list in the dialog's custom panel. */
	private static ListView list(AlertDialog dialog) {
		return findList(dialog.getWindow().getDecorView());
	}

	/**
	 * Depth-first search that returns the first ListView met in child order, or null when the tree
	 * holds none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView found = findList(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
