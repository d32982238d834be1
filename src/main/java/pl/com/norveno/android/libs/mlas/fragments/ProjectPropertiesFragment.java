/*
 * Shows project properties for one address taken from the fragment arguments: the forest ranges
 * found under that address prefix and which kinds of data exist there. Creating the view starts
 * two background tasks. An inner task fills the range names and addresses, and the data scope task
 * fills the data_scope list. onDestroy cancels both, and each task opens its own read-only
 * database helper.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.ProjectPropertiesActivity;

public class ProjectPropertiesFragment extends Fragment {
	private static final String TAG = ProjectPropertiesFragment.class.getSimpleName();

	protected String nadlesnictwo;
	protected ProjectPropertiesDataScopeAsyncTask projectPropertiesDataScopeTask;
	ProjectPropertiesForestRange projectPropertiesForestRangeTask;
	View view;


	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.project_properties, container, false);

		// Must be read before the tasks start, since both use it as a LIKE prefix.
		nadlesnictwo = getArguments().getString(ProjectPropertiesActivity.FRAGMENT_ADDRESS);

		// Runs on every view creation, so a recreated view starts new tasks.
		getProjectPropertiesInformations();

		return view;
	}


	@Override
	public void onDestroy() {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no results are
		// written into the views of a destroyed fragment.
		if(projectPropertiesDataScopeTask != null)
			this.projectPropertiesDataScopeTask.cancel(true);

		if(projectPropertiesForestRangeTask != null)
			this.projectPropertiesForestRangeTask.cancel(true);
		super.onDestroy();
	}


	/**
	 * The lint warning is suppressed because the executeOnExecutor call is guarded by the version
	 * check.
	 */
	@SuppressLint("NewApi")
	private void getProjectPropertiesInformations() {
		Log.d(TAG, "Getting project properties info");

		this.projectPropertiesForestRangeTask = new ProjectPropertiesForestRange(nadlesnictwo);

		// The thread pool executor lets both tasks run at once instead of queueing on the serial
		// default used from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			projectPropertiesForestRangeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			projectPropertiesForestRangeTask.execute();
		}

		getProjectPropertiesDataScope();
	}


	protected void getProjectPropertiesDataScope() {
		this.projectPropertiesDataScopeTask = new ProjectPropertiesDataScopeAsyncTask(this, nadlesnictwo);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			projectPropertiesDataScopeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			projectPropertiesDataScopeTask.execute();
		}
	}


	private class ProjectPropertiesForestRange extends AsyncTask<Void, Void, List<String[]>> {
		String nadlesnictwo;

		ProjectPropertiesForestRange(String nadlesnictwo) {
			this.nadlesnictwo = nadlesnictwo;
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {

			try {
				// Distinct name and address pairs under the prefix, sorted by address.
				String query = "SELECT DISTINCT forest_range_name, f_range_adress FROM f_forest_range WHERE f_range_adress LIKE ? ORDER BY f_range_adress";

				final DatabaseOpenHelper dataDb = new DatabaseOpenHelper(AMLDatabase.getDbPathDefault(), SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				return dataDb.getDao(Layer.class).queryRaw(query, this.nadlesnictwo + "%").getResults();

			} catch (SQLException e) {
				// The SQL failure is rethrown as an unchecked exception on the background thread.
				throw new RuntimeException("Database query error", e);
			}

		}


		@Override
		protected void onPostExecute(List<String[]> items) {
			// Each column is joined with newlines, so line n of the title view and line n of the
			// address view belong to the same range. For example, rows (A, 01-1) and (B, 01-2)
			// give "A\nB\n" and "01-1\n01-2\n".
			String forestryTitle = "";
			String forestryAddress = "";

			for (String[] row : items) {
				forestryTitle += row[0] + "\n";
				forestryAddress += row[1] + "\n";
			}

			// Uses the view stored in onCreateView rather than asking the fragment for its current
			// view.
			TextView title = (TextView) view.findViewById(R.id.forestry);
			TextView address = (TextView) view.findViewById(R.id.address);


			// Text is set only when both views exist in the inflated layout.
			if(title != null && address != null) {
				title.setText(forestryTitle);
				address.setText(forestryAddress);
			}

		}

	}
}
