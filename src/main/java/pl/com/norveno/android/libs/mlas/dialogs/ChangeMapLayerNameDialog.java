/*
 * Shows a single text field for one MapLayer, filled with its name, and on OK saves the trimmed
 * new name through the MapLayer DAO. The layer is read when the dialog is built and captured by
 * the OK handler, which passes it to rename.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Renames a map layer (argument "mapLayerId"). The host must be a TaxusOrmLiteActivity with the
 * meta database; it is told through OnLayerNameChangeListener when it implements it.
 */
public class ChangeMapLayerNameDialog extends DialogFragment {
	private static final String TAG = ChangeMapLayerNameDialog.class.getSimpleName();
	public static final String MAP_LAYER_ID_PARAM = "mapLayerId";

	public interface OnLayerNameChangeListener {
		void onLayerNameChanged();
	}

	private EditText nameInput;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final MapLayer mapLayer = loadMapLayer();
		nameInput = new EditText(getActivity());
		// Giving the EditText an id lets it save and restore its own text when the dialog is
		// recreated.
		nameInput.setId(R.id.map_layer_name_input);
		nameInput.setSingleLine(true);
		// Only a fresh dialog is filled from the database; after recreation the restored text is
		// kept.
		if (savedInstanceState == null && mapLayer != null) {
			nameInput.setText(mapLayer.getName());
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.map_layer_rename_title)
				.setView(nameInput)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name is trimmed, so a name made only of spaces counts as empty.
						rename(mapLayer, nameInput.getText().toString().trim());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	private MapLayer loadMapLayer() {
		try {
			// A missing argument reads as id 0.
			return getDao().queryForId(getArguments().getInt(MAP_LAYER_ID_PARAM));
		} catch (SQLException e) {
			Log.e(TAG, "Cannot read map layer: " + e.getMessage());
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private Dao<MapLayer, Integer> getDao() throws SQLException {
		return ((TaxusOrmLiteActivity<MetaDatabaseHelper>) getActivity()).getHelper().getDaoFor(MapLayer.class);
	}

	/**
	 * An empty name is refused and the layer keeps its name.
	 */
	private void rename(MapLayer mapLayer, String newName) {
		// A layer that could not be loaded is left alone.
		if (mapLayer == null) {
			return;
		}
		if (newName.isEmpty()) {
			// The dialog has already closed on OK, so the toast is the only sign that the name was
			// refused.
			Toast.makeText(getActivity(), R.string.map_layer_name_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			mapLayer.setName(newName);
			getDao().update(mapLayer);
		} catch (SQLException e) {
			Log.e(TAG, "Cannot rename map layer: " + e.getMessage());
			return;
		}
		// The host is told only after the update succeeded.
		if (getActivity() instanceof OnLayerNameChangeListener) {
			((OnLayerNameChangeListener) getActivity()).onLayerNameChanged();
		}
	}
}
