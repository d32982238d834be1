/*
 * Builds a multiple-choice list of measurement layers, each label holding the layer name and a row
 * count read directly from its data table. On the remove button it passes the data tables of the
 * checked rows to a receiver found by MeasurementExportDialog.findFeedback. The selection lives in
 * the ListView's checked state, and tables holds each row's data table at the same index.
 * reloadLayers can be called from outside to refresh the counts, and it drops the selection.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Picks the measurement layers whose features are to be removed; each shows its feature count.
 * The choice (data tables) goes to the target fragment, else to an open MeasureManagementDialog,
 * else to the host activity, whichever is a ClearMeasurementDialogFeedback.
 */
public class RemoveMeasurementsDialog extends DialogFragment {
	public static final String TAG = RemoveMeasurementsDialog.class.getSimpleName();

	public interface ClearMeasurementDialogFeedback {
		void onLayersToClearPicked(List<String> pickedLayers);
	}

	/**
	 * Data table per adapter row, in the same order; it is rebuilt together with the adapter on
	 * each reload.
	 */
	private final List<String> tables = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private ListView list;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Adapter and list are created before reloadLayers, because that method returns early
		// while adapter is null.
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice);
		list = new ListView(getActivity());
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(adapter);
		reloadLayers();
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.data_dialog_remove_measurements)
				.setView(list)
				.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						remove();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	/**
	 * Reads the layers and their feature counts again, e.g. after their features were removed.
	 */
	@SuppressWarnings("unchecked")
	public void reloadLayers() {
		// Skips the reload while the fragment is detached or before onCreateDialog has run, so
		// callers may call it at any time.
		if (getActivity() == null || adapter == null) {
			return;
		}
		// Both lists are cleared together so the positions in tables and the adapter rows stay
		// aligned.
		tables.clear();
		adapter.clear();
		try {
			MetaDatabaseHelper helper = ((TaxusOrmLiteActivity<MetaDatabaseHelper>) getActivity()).getHelper();
			for (MapLayer mapLayer : QueryHelper.getMeasurementMapLayers(helper, false, false)) {
				String table = ((LayerVector) mapLayer.getLayer().getData()).getDataTableName();
				tables.add(table);
				adapter.add(getString(R.string.measurement_layer_with_count, mapLayer.getName(), countFeatures(table)));
			}
		} catch (SQLException | jsqlite.Exception e) {
			// A failure from the meta database or from a count query is rethrown unchecked.
			throw new IllegalStateException("Cannot read the measurement layers", e);
		}
		// Old checks are dropped, because after a reload a position may name a different layer.
		list.clearChoices();
		adapter.notifyDataSetChanged();
	}

	private static int countFeatures(String table) throws jsqlite.Exception {
		// The table name cannot be bound as a parameter, so it is quoted as an identifier before
		// being joined into the SQL. A statement that yields no row shows 0.
		Stmt stmt = AMLDatabase.getInstance().prepare("SELECT COUNT(*) FROM " + SurveyImporter.quoteIdentifier(table));
		try {
			return stmt.step() ? stmt.column_int(0) : 0;
		} finally {
			// Closing in finally releases the statement even when step or column_int throws.
			stmt.close();
		}
	}

	/**
	 * The list the user sees, for picking.
	 */
	public ListView getListView() {
		return list;
	}

	/**
	 * Reads the checked positions from the ListView; for example, rows 1 and 3 checked give
	 * [tables[1], tables[3]]. An empty choice shows a toast. The dialog still closes, as the
	 * AlertDialog button dismisses it either way.
	 */
	private void remove() {
		List<String> picked = new ArrayList<String>();
		for (int i = 0; i < tables.size(); i++) {
			if (list.isItemChecked(i)) {
				picked.add(tables.get(i));
			}
		}
		if (picked.isEmpty()) {
			Toast.makeText(getActivity(), R.string.measurement_no_layer_picked, Toast.LENGTH_SHORT).show();
			return;
		}
		ClearMeasurementDialogFeedback feedback = MeasurementExportDialog.findFeedback(this,
				ClearMeasurementDialogFeedback.class);
		if (feedback != null) {
			feedback.onLayersToClearPicked(picked);
		}
	}
}
