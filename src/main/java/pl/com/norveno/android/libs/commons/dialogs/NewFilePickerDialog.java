/*
 * onCreateDialog builds a list dialog. showFolder refills the entries list and the adapter's
 * labels in parallel, so a clicked position indexes entries directly. Folders open in place;
 * files, or the shown folder via the optional positive button, go to pick. pick stores the shown
 * folder in default preferences, which getStartFolder reads next time. The folder shown is also
 * saved in the instance state so it survives recreation. The dialog must exist before showFolder
 * runs, because showFolder updates its title.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasurementExportDialog;

/**
 * Browses the device's folders and hands the picked file to the target fragment, else to an open
 * MeasureManagementDialog, else to the host activity (the one that implements
 * NewOnFilePickedListener). Arguments: filterExtensions
 * (String[], extensions without the dot, any case; absent for all files) and pickerType
 * (PICKER_TYPE_FOLDERS_ALLOWED lets the shown folder itself be picked). It starts in the folder of
 * the last pick.
 */
public class NewFilePickerDialog extends DialogFragment {

	public static final String FILTER_EXTENSIONS_KEY = "filterExtensions";
	public static final String PICKER_TYPE_KEY = "pickerType";
	/**
	 * Compared by exact equality with the pickerType argument; an absent argument reads as 0 and
	 * gives no folder button.
	 */
	public static final int PICKER_TYPE_FOLDERS_ALLOWED = 8;

	private static final String CURRENT_FOLDER_KEY = "currentFolder";
	private static final String LAST_FOLDER_PREF = "newFilePickerLastFolder";
	private static final String PARENT_LABEL = "..";

	public interface NewOnFilePickedListener {
		void onFilePicked(File file);
	}

	/**
	 * Same order and indexes as the adapter's labels, including the ".." row.
	 */
	private final List<File> entries = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private AlertDialog dialog;
	private File currentFolder;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Restores the shown folder when the dialog is recreated, for example after rotation.
		if (savedInstanceState != null && savedInstanceState.getString(CURRENT_FOLDER_KEY) != null) {
			currentFolder = new File(savedInstanceState.getString(CURRENT_FOLDER_KEY));
		} else {
			currentFolder = getStartFolder();
		}
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		ListView list = new ListView(getActivity());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File entry = entries.get(position);
				// The ".." entry is a directory, so clicking it moves up.
				if (entry.isDirectory()) {
					showFolder(entry);
				} else {
					pick(entry);
				}
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(currentFolder.getPath())
				.setView(list)
				.setNegativeButton(R.string.cancel, null);
		if (getArguments() != null && getArguments().getInt(PICKER_TYPE_KEY) == PICKER_TYPE_FOLDERS_ALLOWED) {
			builder.setPositiveButton(R.string.file_picker_choose_folder, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Picks the folder being shown, not a list row.
					pick(currentFolder);
				}
			});
		}
		dialog = builder.create();
		// Runs after create because showFolder sets the title on the dialog as well as filling the
		// adapter.
		showFolder(currentFolder);
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (currentFolder != null) {
			outState.putString(CURRENT_FOLDER_KEY, currentFolder.getPath());
		}
	}

	/**
	 * Lists the parent folder, then the subfolders and the files of the extensions, by name.
	 */
	private void showFolder(File folder) {
		currentFolder = folder;
		entries.clear();
		List<String> labels = new ArrayList<String>();
		// The root folder has no parent, so it gets no ".." row.
		if (folder.getParentFile() != null) {
			entries.add(folder.getParentFile());
			labels.add(PARENT_LABEL);
		}
		File[] children = folder.listFiles();
		// listFiles gives null for an unreadable folder, which then shows only its ".." row.
		List<File> sorted = children == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(children));
		Collections.sort(sorted, new Comparator<File>() {
			@Override
			public int compare(File first, File second) {
				// Folders come first, then names without regard to case; for example "b/", then
				// "A.txt", then "c.gpx".
				if (first.isDirectory() != second.isDirectory()) {
					return first.isDirectory() ? -1 : 1;
				}
				return first.getName().compareToIgnoreCase(second.getName());
			}
		});
		for (File child : sorted) {
			if (child.isDirectory()) {
				entries.add(child);
				// The separator suffix marks folders in the list.
				labels.add(child.getName() + File.separator);
			} else if (hasPickedExtension(child)) {
				entries.add(child);
				labels.add(child.getName());
			}
		}
		adapter.clear();
		adapter.addAll(labels);
		adapter.notifyDataSetChanged();
		dialog.setTitle(folder.getPath());
	}

	private boolean hasPickedExtension(File file) {
		String[] extensions = getArguments() == null ? null : getArguments().getStringArray(FILTER_EXTENSIONS_KEY);
		if (extensions == null) {
			return true;
		}
		String name = file.getName().toLowerCase(Locale.ROOT);
		for (String extension : extensions) {
			// Case is ignored on both sides: "GPX" matches "track.gpx". Extensions are given
			// without the dot.
			if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	private void pick(File file) {
		// Stores the shown folder, which for a file is its folder and for the folder button is the
		// picked folder itself.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putString(LAST_FOLDER_PREF, currentFolder.getPath()).apply();
		NewOnFilePickedListener listener = MeasurementExportDialog.findFeedback(this, NewOnFilePickedListener.class);
		// The dialog closes before the listener runs; allowing state loss lets this work even
		// after the activity has saved its state. With no listener found, the pick is only
		// remembered.
		dismissAllowingStateLoss();
		if (listener != null) {
			listener.onFilePicked(file);
		}
	}

	private File getStartFolder() {
		String last = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(LAST_FOLDER_PREF, null);
		// A remembered folder that no longer exists is ignored.
		if (last != null && new File(last).isDirectory()) {
			return new File(last);
		}
		File storage = Environment.getExternalStorageDirectory();
		// Falls back to the file system root when external storage is not a folder.
		return storage != null && storage.isDirectory() ? storage : new File("/");
	}
}
