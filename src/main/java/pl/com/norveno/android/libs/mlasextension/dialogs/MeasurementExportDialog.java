/*
 * Reads the measurement layers from the meta database while the dialog is built. It shows them as
 * checkboxes, with an extra multimedia checkbox that starts ticked. On the export button it hands
 * the data tables of the ticked layers to a feedback receiver. The tables list and the checked
 * array run parallel to the shown names: row i stands for tables.get(i) and checked[i].
 * RemoveMeasurementsDialog routes its own result through findFeedback as well.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Picks the measurement layers to export and whether their multimedia goes along. The choice goes
 * to the target fragment, else to an open MeasureManagementDialog, else to the host activity,
 * whichever is an ExportMeasurementDialogFeedback; the layers are given as their data tables.
 */
public class MeasurementExportDialog extends DialogFragment {
	public static final String TAG = MeasurementExportDialog.class.getSimpleName();

	public interface ExportMeasurementDialogFeedback {
		void onExportLayersPicked(String[] selectedLayers, boolean addMultimedia);
	}

	/**
	 * Data table of each listed layer, in display order; it is filled only in onCreateDialog.
	 */
	private final List<String> tables = new ArrayList<String>();
	/**
	 * Tick state per row, with the same indexes as tables. A new boolean array is all false, so
	 * the list opens with nothing ticked.
	 */
	private boolean[] checked;

	@Override
	@SuppressWarnings("unchecked")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		List<String> names = new ArrayList<String>();
		try {
			// The host activity must be a TaxusOrmLiteActivity over MetaDatabaseHelper, or this
			// cast throws.
			MetaDatabaseHelper helper = ((TaxusOrmLiteActivity<MetaDatabaseHelper>) getActivity()).getHelper();
			for (MapLayer mapLayer : QueryHelper.getMeasurementMapLayers(helper, false, false)) {
				tables.add(((LayerVector) mapLayer.getLayer().getData()).getDataTableName());
				names.add(mapLayer.getName());
			}
		} catch (SQLException e) {
			// A database error is rethrown unchecked instead of showing a partial list.
			throw new IllegalStateException("Cannot read the measurement layers", e);
		}
		// Sized after the loop so each row has a slot. setMultiChoiceItems takes it as the initial
		// state, and the click listener keeps it current.
		checked = new boolean[tables.size()];
		final CheckBox multimedia = new CheckBox(getActivity());
		multimedia.setText(R.string.measurement_export_with_multimedia);
		multimedia.setChecked(true);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.measurement_export_settings_title)
				.setMultiChoiceItems(names.toArray(new String[names.size()]), checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								// Each tap is mirrored into checked, which export reads when the
								// button is pressed.
								checked[which] = isChecked;
							}
						})
				.setView(multimedia)
				.setPositiveButton(R.string.measurement_export, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						export(multimedia.isChecked());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	/**
	 * Collects the tables whose flag is set, in list order. For example, with three layers and
	 * rows 0 and 2 ticked, it sends {tables[0], tables[2]}. With nothing ticked it shows a toast
	 * and sends nothing. With no receiver found, the choice is dropped.
	 */
	private void export(boolean addMultimedia) {
		List<String> selected = new ArrayList<String>();
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				selected.add(tables.get(i));
			}
		}
		if (selected.isEmpty()) {
			Toast.makeText(getActivity(), R.string.measurement_no_layer_picked, Toast.LENGTH_SHORT).show();
			return;
		}
		ExportMeasurementDialogFeedback feedback = findFeedback(this, ExportMeasurementDialogFeedback.class);
		if (feedback != null) {
			feedback.onExportLayersPicked(selected.toArray(new String[selected.size()]), addMultimedia);
		}
	}

	/**
	 * The target fragment, else an open MeasureManagementDialog, else the activity, if it is a T.
	 */
	public static <T> T findFeedback(DialogFragment dialog, Class<T> type) {
		Fragment target = dialog.getTargetFragment();
		if (type.isInstance(target)) {
			return type.cast(target);
		}
		Activity activity = dialog.getActivity();
		// A missing fragment gives null, which isInstance rejects, so no separate null check is
		// needed. The management dialog is used only while it is added, so an instance left in the
		// fragment manager but detached is skipped.
		Fragment management = activity.getFragmentManager().findFragmentByTag(MeasureManagementDialog.TAG);
		if (type.isInstance(management) && management.isAdded()) {
			return type.cast(management);
		}
		return type.isInstance(activity) ? type.cast(activity) : null;
	}
}
