/*
 * Clears the data tables of the given measurement layers one after another. For each table it
 * first deletes the multimedia files that the table's rows name, then deletes all of its rows.
 * After the last table it marks the map for reload. The first SQL failure ends the loop, so tables
 * already handled stay cleared and later ones are untouched.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;
import android.util.Log;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Deletes all features of the measurement layers (their data tables) and the multimedia files
 * they name; the layers stay.
 */
public class MeasureMngRemoveTask extends MeasureMngCommonTask<List<String>> {
	private static final String TAG = MeasureMngRemoveTask.class.getSimpleName();

	public MeasureMngRemoveTask(Activity activity, MeasureMngTaskFeedback feedback) {
		super(activity, feedback, MeasureMngTaskTag.CLEAR_LAYER_TASK);
	}

	@Override
	@SafeVarargs
	protected final Boolean doInBackground(List<String>... params) {
		AMLDatabase db = AMLDatabase.getInstance();
		try {
			// params[0] holds the data table names; an empty list still counts as success and
			// still sets the reload flag.
			for (String table : params[0]) {
				reportProgress(activity.getString(R.string.measurement_remove_progress, table));
				// This must run before the DELETE, because the file names are read from the rows
				// that the DELETE removes.
				MultimediaRemover.removeAllMultimedia(db, feedback.getHelper(), table);
				// The table name is put into the SQL text, so it is quoted as an identifier rather
				// than bound as a parameter.
				db.exec("DELETE FROM " + SurveyImporter.quoteIdentifier(table), null);
			}
			// Set only when every table was cleared; the flag is stored in the shared preferences,
			// so it survives a restart.
			AppProperties.getInstance().setMapNeedsReload(true);
			info = activity.getString(R.string.measurement_remove_done);
			return true;
		} catch (SQLException | jsqlite.Exception e) {
			Log.e(TAG, "Cannot clear the measurements: " + e.getMessage());
			info = activity.getString(R.string.measurement_remove_failed);
			return false;
		}
	}

	@Override
	protected boolean changesMapData() {
		return true;
	}
}
