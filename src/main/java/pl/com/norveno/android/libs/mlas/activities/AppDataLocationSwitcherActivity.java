package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Moves (extra TRANSFER_MOVE_DB true) or copies the projects folder with its databases into the
 * folder given in the extra transferDbDstPathKey, and makes the app use it. Ends with RESULT_OK
 * when the data is in the new place, or with RESULT_FIRST_USER and transferSuccessKey false when
 * it stayed where it was. The caller must drop its meta database helper after RESULT_OK; the vector
 * database is opened again here.
 */
public class AppDataLocationSwitcherActivity extends Activity {
	private static final String TAG = AppDataLocationSwitcherActivity.class.getSimpleName();
	public static final String DESTINATION_PATH_PARAM = "transferDbDstPathKey";
	public static final String MOVE_DB_PARAM = "TRANSFER_MOVE_DB";
	public static final String TRANSFER_SUCCESS = "transferSuccessKey";

	private TransferTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.data_location_title);
		setContentView(R.layout.activity_data_location_switcher);
		setFinishOnTouchOutside(false);
		String destination = getIntent().getStringExtra(DESTINATION_PATH_PARAM);
		boolean move = getIntent().getBooleanExtra(MOVE_DB_PARAM, false);
		((TextView) findViewById(R.id.data_location_message)).setText(
				getString(move ? R.string.data_location_moving : R.string.data_location_copying, destination));
		// A running transfer survives a configuration change and reports to the new instance.
		task = (TransferTask) getLastNonConfigurationInstance();
		if (task == null) {
			task = new TransferTask(getApplicationContext(), destination, move);
			task.activity = this;
			task.execute();
		} else {
			task.activity = this;
			if (task.result != null) {
				onTransferFinished(task.result);
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return task;
	}

	/**
	 * The transfer cannot be left half done.
	 */
	@Override
	public void onBackPressed() {
	}

	private void onTransferFinished(boolean success) {
		if (success) {
			setResult(RESULT_OK);
		} else {
			Intent data = new Intent();
			data.putExtra(TRANSFER_SUCCESS, false);
			setResult(RESULT_FIRST_USER, data);
		}
		finish();
	}

	private static class TransferTask extends AsyncTask<Void, Void, Boolean> {
		private final Context context;
		private AppDataLocationSwitcherActivity activity;
		private Boolean result;
		private final String destination;
		private final boolean move;

		TransferTask(Context context, String destination, boolean move) {
			this.context = context;
			this.destination = destination;
			this.move = move;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return transfer(context, destination, move);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			result = success;
			if (!activity.isDestroyed()) {
				activity.onTransferFinished(success);
			}
		}
	}

	/**
	 * Copies the projects folder to destination/projects, which must not hold anything yet, then
	 * switches the app to it and, when moving, deletes the old folder. On failure the copy is
	 * removed and the app keeps the old folder.
	 */
	static boolean transfer(Context context, String destination, boolean move) {
		AppProperties properties = AppProperties.getInstance();
		File source = new File(properties.getProjectsPath());
		File target = new File(destination, source.getName());
		if (!source.isDirectory() || target.getAbsoluteFile().equals(source.getAbsoluteFile())) {
			return false;
		}
		String[] existing = target.list();
		if (existing != null && existing.length > 0) {
			Log.e(TAG, "The destination already holds projects: " + target);
			return false;
		}
		AMLDatabase.acquireLock();
		try {
			closeVectorDatabase();
			try {
				FileUtils.copyDirectory(source, target);
			} catch (IOException e) {
				Log.e(TAG, "Cannot copy the data: " + e.getMessage());
				FileUtils.deleteQuietly(target);
				AMLDatabase.initInstance(context);
				return false;
			}
			properties.setCurrentProject(properties.getAppPath(), target.getAbsolutePath(),
					properties.getCurrentProjectName(), properties.getProjectEpsg());
			AMLDatabase.initInstance(context);
			if (move) {
				FileUtils.deleteQuietly(source);
			}
			return true;
		} finally {
			AMLDatabase.releaseLock();
		}
	}

	private static void closeVectorDatabase() {
		AMLDatabase database = AMLDatabase.getInstance();
		if (database != null) {
			try {
				database.close();
			} catch (jsqlite.Exception e) {
				Log.w(TAG, "Cannot close the vector database: " + e.getMessage());
			}
		}
	}
}
