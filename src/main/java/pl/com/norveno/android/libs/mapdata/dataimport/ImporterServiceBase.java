package pl.com.norveno.android.libs.mapdata.dataimport;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.commons.zip.ZipPacker;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * Base of the services that import a downloaded package: unpacking it next to itself, the meta
 * database helper, and the local broadcasts the import screens listen to: "importInfo" (extra
 * "importMessage") while it runs, and one "importFinished" (extras "importSuccessful" and, on
 * failure, "errorCode", one of ErrorCode's) at the end.
 */
public abstract class ImporterServiceBase extends IntentService {

	private static final String TAG = ImporterServiceBase.class.getSimpleName();

	/**
	 * The error codes of "importFinished"; services add their own in subclasses.
	 */
	public static class ErrorCode {
		public static final String GENERAL_ERROR = "generalError";
		public static final String ENCODING_ERROR = "encodingError";
		public static final String INVALID_SHAPE_ERROR = "invalidShapeError";
	}

	private MetaDatabaseHelper helper;

	public ImporterServiceBase(String name) {
		super(name);
	}

	/**
	 * Called after each unpacked entry (1-based) of entriesCount.
	 */
	protected void unzipProgressCallback(int entryNumber, int entriesCount) {
	}

	/**
	 * Called before a layer is imported.
	 */
	protected void onImportingLayer(String layerName) {
	}

	protected void broadcastEventWithMessage(String action, String message) {
		Intent intent = new Intent(action);
		intent.putExtra("importMessage", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * A new empty directory beside the zip file (its name without ".zip") to unpack it into.
	 */
	protected File prepareExtractPlace(File zip) throws IOException {
		if (zip == null) {
			throw new IOException("No package to unpack");
		}
		File place = new File(zip.getParentFile(), zip.getName().replaceAll("(?i)\\.zip$", "") + "_extracted");
		if (place.exists()) {
			FileUtils.deleteDirectory(place);
		}
		if (!place.mkdirs()) {
			throw new IOException("Cannot create " + place);
		}
		return place;
	}

	/**
	 * Unpacks the zip into dest; entries that would land outside dest are refused.
	 */
	protected void unzipFile(File zip, File dest) throws IOException {
		if (zip == null || dest == null) {
			throw new IOException("No package to unpack");
		}
		ZipPacker.unpack(zip, dest, new ZipPacker.UnpackProgress() {
			@Override
			public void onEntryUnpacked(int entryNumber, int entriesCount) {
				unzipProgressCallback(entryNumber, entriesCount);
			}
		});
	}

	protected MetaDatabaseHelper getHelper() {
		if (helper == null) {
			helper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
		}
		return helper;
	}

	protected void onImportSuccessful() {
		Intent intent = new Intent("importFinished");
		intent.putExtra("importSuccessful", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void failWithErrorCode(String errorCode) {
		Intent intent = new Intent("importFinished");
		intent.putExtra("importSuccessful", false);
		intent.putExtra("errorCode", errorCode);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void clearDownloadedFile(File file) {
		if (file != null && file.exists() && !file.delete()) {
			Log.w(TAG, "Cannot delete " + file);
		}
	}

	protected void clearZipExtractedData(File dir) {
		if (dir != null) {
			FileUtils.deleteQuietly(dir);
		}
	}

	/**
	 * Releases the meta database helper.
	 */
	protected void cleanup() {
		if (helper != null) {
			OpenHelperManager.releaseHelper();
			helper = null;
		}
	}
}
