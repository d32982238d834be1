package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

/**
 * The multimedia files added and removed while one survey is edited, by file name inside the
 * multimedia folder. It travels in bundles between the survey screens; a removed file is deleted
 * only when the survey is saved.
 */
public class SurveyMultimediaRemover {
	public static final String ADDED_FILES_KEY = "surveyMultimediaAddedFiles";
	public static final String REMOVED_FILES_KEY = "surveyMultimediaRemovedFiles";

	private ArrayList<String> addedFiles = new ArrayList<String>();
	private ArrayList<String> removedFiles = new ArrayList<String>();

	/**
	 * Takes the lists from the bundle; a bundle without them leaves the lists as they are.
	 */
	public void onRestoreState(Bundle bundle) {
		if (bundle == null) {
			return;
		}
		if (bundle.containsKey(ADDED_FILES_KEY)) {
			addedFiles = bundle.getStringArrayList(ADDED_FILES_KEY);
		}
		if (bundle.containsKey(REMOVED_FILES_KEY)) {
			removedFiles = bundle.getStringArrayList(REMOVED_FILES_KEY);
		}
	}

	public void onSaveInstanceState(Bundle bundle) {
		bundle.putStringArrayList(ADDED_FILES_KEY, addedFiles);
		bundle.putStringArrayList(REMOVED_FILES_KEY, removedFiles);
	}

	public void addAddedFile(String fileName) {
		addedFiles.add(fileName);
	}

	public void addRemovedFile(String fileName) {
		removedFiles.add(fileName);
	}

	/**
	 * Deletes the files marked removed.
	 */
	public void removeRemovedFiles() {
		File dir = MultimediaStorage.getInstance().getMultimediaDir();
		for (String fileName : removedFiles) {
			new File(dir, fileName).delete();
		}
		removedFiles.clear();
	}
}
