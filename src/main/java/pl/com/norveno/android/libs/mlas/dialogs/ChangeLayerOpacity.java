/*
 * Loads one MapLayer, lets the user set its opacity on a seek bar and writes the new value back on
 * OK. The layer is loaded from the meta database each time the dialog is built. The bar's position
 * survives recreation through onSaveInstanceState. saveOpacity updates the row and asks the host
 * to refresh only when the value changed.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.OnRefreshMapListener;

/**
 * Sets the opacity (0-100) of a raster or online map layer (argument "mapLayerId"). The host must
 * be a TaxusOrmLiteActivity with the meta database; when it is an OnRefreshMapListener it is told
 * that the selected map changed.
 */
public class ChangeLayerOpacity extends DialogFragment {
	private static final String TAG = ChangeLayerOpacity.class.getSimpleName();
	public static final String MAP_LAYER_ID_PARAM = "mapLayerId";
	private static final String OPACITY_STATE = "opacity";

	private SeekBar opacityBar;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final MapLayer mapLayer = loadMapLayer();
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_layer_opacity, null, false);
		final TextView valueView = (TextView) view.findViewById(R.id.layer_opacity_value);
		opacityBar = (SeekBar) view.findViewById(R.id.layer_opacity_bar);
		// The bar runs from 0 to OPACITY_OPAQUE, so its progress is the stored opacity itself.
		opacityBar.setMax(MapLayer.OPACITY_OPAQUE);
		opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Keeps the label in step with the bar while the user drags it.
				valueView.setText(progress + " %");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// A layer that could not be loaded starts fully opaque, and OK then does nothing for it.
		int opacity = mapLayer == null ? MapLayer.OPACITY_OPAQUE : mapLayer.getOpacity();
		if (savedInstanceState != null) {
			// A saved bar position takes precedence over the stored value, so an unsaved change
			// survives rotation.
			opacity = savedInstanceState.getInt(OPACITY_STATE, opacity);
		}
		opacityBar.setProgress(opacity);
		valueView.setText(opacity + " %");

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.edit_layer_opacity)
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveOpacity(mapLayer, opacityBar.getProgress());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The bar exists only once the dialog has been built.
		if (opacityBar != null) {
			outState.putInt(OPACITY_STATE, opacityBar.getProgress());
		}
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

	private void saveOpacity(MapLayer mapLayer, int opacity) {
		// With no layer or an unchanged value, there is no write and no map refresh.
		if (mapLayer == null || mapLayer.getOpacity() == opacity) {
			return;
		}
		try {
			mapLayer.setOpacity(opacity);
			getDao().update(mapLayer);
		} catch (SQLException e) {
			Log.e(TAG, "Cannot change opacity: " + e.getMessage());
			// After a failed write, the host is not asked to refresh.
			return;
		}
		if (getActivity() instanceof OnRefreshMapListener) {
			((OnRefreshMapListener) getActivity()).refreshMap(true);
		}
	}
}
