/*
 * Unpacks the zip given as the first parameter into a fresh folder under the external cache, or
 * under the internal cache when there is no external one. On success, info becomes the folder's
 * absolute path. On an IOException, the partly filled folder is deleted and info holds the failure
 * message.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.commons.zip.ZipPacker;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Unpacks a measurement zip into a new folder of the app's cache; the folder is the info of a
 * successful end.
 */
public class MeasureMngUnzipTask extends MeasureMngCommonTask<File> {

	public MeasureMngUnzipTask(Activity activity, MeasureMngTaskFeedback feedback) {
		super(activity, feedback, MeasureMngTaskTag.UNZIP_TASK);
	}

	@Override
	protected Boolean doInBackground(File... params) {
		File zip = params[0];
		reportProgress(activity.getString(R.string.measurement_unzip_progress, zip.getName()));
		File cache = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
		// The nanoTime suffix gives each run its own folder, so a new unpack never mixes with
		// files from an earlier one.
		File folder = new File(cache, "measurementimport/" + System.nanoTime());
		try {
			ZipPacker.unpack(zip, folder);
			info = folder.getAbsolutePath();
			return true;
		} catch (IOException e) {
			FileUtils.deleteQuietly(folder);
			info = activity.getString(R.string.measurement_unzip_failed, zip.getName());
			return false;
		}
	}
}
