/*
 * Checks in the background which kinds of forest data exist in the database for one address
 * prefix, and shows them as read-only checkbox rows in the project properties view. doInBackground
 * runs a series of COUNT queries, some also taking min and max date columns, each filtered on
 * f_arodes.adress_forest. Each count becomes a present or absent flag and each min/max pair
 * becomes a range text, and the items are collected in a fixed order. onPostExecute inflates one
 * row per item into the fragment's data_scope layout and then hides the progress indicator. The
 * fragment starts this task and cancels it when destroyed.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mlas.R;

public class ProjectPropertiesDataScopeAsyncTask extends AsyncTask<Void, Void, ArrayList<DataScopeItem>> {
	/**
	 * Address prefix; the queries match every address that starts with it.
	 */
	protected String nadlesnictwo;
	protected Context mContext;
	private ProjectPropertiesFragment fragment;

	public ProjectPropertiesDataScopeAsyncTask(ProjectPropertiesFragment projectPropertiesFragment, String nadlesnictwo) {
		super();
		// Taken from the fragment's activity at construction; used for string resources in the
		// background and for the inflater afterward.
		this.mContext = projectPropertiesFragment.getActivity();
		this.fragment = projectPropertiesFragment;
		this.nadlesnictwo = nadlesnictwo;
	}

	@Override
	protected ArrayList<DataScopeItem> doInBackground(Void... params) {
		String query, planyDateRange, pozyskanieDateRange, magazynDateRange, projectDateRange;
		String[] results, results2;
		ArrayList<DataScopeItem> data = new ArrayList<DataScopeItem>();

		try {
			// Opened read-only. Every query below runs as raw SQL through the Layer DAO, which
			// here serves only as the entry point to other tables.
			final DatabaseOpenHelper dataDb = new DatabaseOpenHelper(AMLDatabase.getDbPathDefault(), SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			// wzorzec LIKE przekazywany jako parametr zapytania
			final String addressPattern = this.nadlesnictwo + "%";

			// PLANOWANIE TAKSACYJNE
			query = "SELECT COUNT(*) FROM f_arodes WHERE adress_forest LIKE ?";
			// getFirstResult returns the first row as strings. COUNT(*) always yields one row, so
			// index 0 is the count, and any count above zero checks the item.
			results = dataDb.getDao(Layer.class).queryRaw(query, addressPattern).getFirstResult();
			data.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_taksacyjny), Integer.valueOf(results[0]) > 0));

			// PLANOWANIE EWIDENCYJNE
			query = "SELECT Count(*) FROM f_arodes, f_arod_land_use, f_parcel_land_use, f_parcel " +
					"WHERE f_arodes.arodes_int_num=f_arod_land_use.arodes_int_num AND  " +
					"f_arod_land_use.parcel_int_num=f_parcel_land_use.parcel_int_num AND  " +
					"f_arod_land_use.shape_nr=f_parcel_land_use.shape_nr AND  " +
					"f_parcel_land_use.parcel_int_num=f_parcel.parcel_int_num " +
					"AND f_arodes.adress_forest LIKE ?";

			// Counts units linked through arod land use and parcel land use to parcels, matching
			// both parcel number and shape number, so only units with a full parcel link count.
			results = dataDb.getDao(Layer.class).queryRaw(query, addressPattern).getFirstResult();
			data.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_ewidencja), Integer.valueOf(results[0]) > 0));

			// PLANOWANIE
			query = "SELECT COUNT(*),min(plan_year),max(plan_year) FROM f_object_measures JOIN f_arodes ON f_object_measures.object_ref=f_arodes.arodes_int_num WHERE f_arodes.adress_forest LIKE ?";
			results2 = dataDb.getDao(Layer.class).queryRaw(query, addressPattern).getFirstResult();
			// MIN and MAX return NULL when no row matches, which leaves "-". Equal values collapse
			// to one: 2015 and 2015 give "2015", while 2012 and 2018 give "2012 - 2018".
			planyDateRange = "-";

			if (results2[1] != null && results2[2] != null) {
				if (results2[1].equals(results2[2])) {
					planyDateRange = results2[1];
				}
				else {
					planyDateRange = results2[1] + " - " + results2[2];
				}
			}
			data.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_plany), Integer.valueOf(results2[0]) > 0, planyDateRange));


			// POZYSKANIE I MAGAZYNOWANIE
			query = "SELECT COUNT(*),min(orig_document_dat),max(orig_document_dat),min(wood_dat),max(wood_dat) FROM c_wood_head JOIN f_object_measures ON f_object_measures.plan_pos=c_wood_head.plan_pos JOIN f_arodes ON f_object_measures.object_ref=f_arodes.arodes_int_num WHERE f_arodes.adress_forest LIKE ?";
			// One query feeds two items. Columns 1 and 2 give the document date range for harvest,
			// columns 3 and 4 give the wood date range for storage, and both items share the count
			// in column 0.
			results2 = dataDb.getDao(Layer.class).queryRaw(query, addressPattern).getFirstResult();
			pozyskanieDateRange = "-";
			if (results2[1] != null && results2[2] != null) {
				if (results2[1].equals(results2[2])) {
					pozyskanieDateRange = results2[1];
				}
				else {
					pozyskanieDateRange = results2[1] + " - " + results2[2];
				}
			}
			data.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_pozyskanie), Integer.valueOf(results2[0]) > 0, pozyskanieDateRange));


			magazynDateRange = "-";
			if (results2[3] != null && results2[4] != null) {
				if (results2[3].equals(results2[4])) {
					magazynDateRange = results2[3];
				}
				else {
					magazynDateRange = results2[3] + " - " + results2[4];
				}
			}
			// Uses the same count as the harvest item, so the two rows are always checked or
			// unchecked together.
			data.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_magazyn), Integer.valueOf(results2[0]) > 0, magazynDateRange));


			// PLANY PROJEKTOWANE
			query = "SELECT COUNT(*),min(upd_dat),max(upd_dat) FROM fc_object_measures JOIN f_arodes ON fc_object_measures.object_ref=f_arodes.arodes_int_num WHERE f_arodes.adress_forest LIKE ?";
			// Reads fc_object_measures rather than f_object_measures, and takes its dates from
			// upd_dat.
			results2 = dataDb.getDao(Layer.class).queryRaw(query, addressPattern).getFirstResult();
			projectDateRange = "-";

			if (results2[1] != null && results2[2] != null) {
				if (results2[1].equals(results2[2])) {
					projectDateRange = results2[1];
				}
				else {
					projectDateRange = results2[1] + " - " + results2[2];
				}
			}
			data.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_planyproj), Integer.valueOf(results2[0]) > 0,
					projectDateRange));

			// CZYNNOSCI
			query = "SELECT COUNT(*),min(booking_dat),max(booking_dat) FROM a_cost_entry JOIN f_arodes ON a_cost_entry.arodes_int_num=f_arodes.arodes_int_num WHERE f_arodes.adress_forest LIKE ?";
			// Cost entries join straight to the unit by arodes_int_num, with no measure table in
			// between.
			results2 = dataDb.getDao(Layer.class).queryRaw(query, addressPattern).getFirstResult();
			String czynnosciDateRange = "-";

			if (results2[1] != null && results2[2] != null) {
				if (results2[1].equals(results2[2])) {
					czynnosciDateRange = results2[1];
				}
				else {
					czynnosciDateRange = results2[1] + " - " + results2[2];
				}
			}
			data.add(new DataScopeItem(mContext.getResources().getString(R.string.silpimportoptions_czynnosci), Integer.valueOf(results2[0]) > 0,
					czynnosciDateRange));

		} catch (SQLException e) {
			// A failed query ends the scan; the rows read before it are shown, the rest stay empty.
			e.printStackTrace();
		}

		// Holds seven items in order (taxation, register, plans, harvest, storage, projected
		// plans, activities), or fewer if a query failed.
		return data;

	}

	@Override
	protected void onPostExecute(ArrayList<DataScopeItem> data) {
		// getView returns null once the fragment's view is gone, and then nothing is drawn.
		View v = fragment.getView();
		if (v != null) {
			LinearLayout list = (LinearLayout) v.findViewById(R.id.data_scope);

			if (list != null) {
				for (DataScopeItem item : data) {
					LayoutInflater li = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// Inflated with no parent; the row is attached by addView below.
					View rowView = li.inflate(R.layout.project_properties_data_scope_table_row, null);

					CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
					checkBox.setChecked(item.getValue());
					// Disabled and not clickable, so the checkbox only reports whether data
					// exists.
					checkBox.setEnabled(false);
					checkBox.setClickable(false);

					TextView txt = (TextView) rowView.findViewById(R.id.data);
					txt.setText(item.getTitle());

					TextView dates = (TextView) rowView.findViewById(R.id.datesRange);
					dates.setText(item.getDateRange());

					list.addView(rowView);
				}

				View progressIndicator = v.findViewById(R.id.progress);
				// Hidden after all rows are added, including when the list is empty after a failed
				// first query.
				progressIndicator.setVisibility(View.GONE);
				list.invalidate();
			}
		}
	}
}
