/*
 * Builds a multi-choice dialog of the layers that could be added to the selected map, and starts
 * AddExistingMapLayersTask with the ones checked. onCreateDialog queries the candidates through
 * findLayersNotOnMap and keeps them in layers, whose order matches the list rows. The OK handler
 * reads the checked rows back from that field by index.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.utils.AddExistingMapLayersTask;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Lists the layers of one type (argument "layerType") that are not on the selected map, and puts
 * the checked ones on it. Editable vector layers (surveys) are not offered. The host must be a
 * TaxusOrmLiteActivity with the meta database that implements
 * AddExistingMapLayersTask.AddExistingMapLayersHandler.
 */
public class AddExistingLayerToMapDialog extends DialogFragment {
	private static final String TAG = AddExistingLayerToMapDialog.class.getSimpleName();
	public static final String LAYER_TYPE_PARAM = "layerType";

	/**
	 * Queried again each time the dialog is built, so row i of the shown list is always
	 * layers.get(i).
	 */
	private List<Layer> layers = new ArrayList<Layer>();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String layerType = getArguments().getString(LAYER_TYPE_PARAM);
		// Read once when the dialog is built; the OK handler adds the layers to this map id.
		final int mapId = AppProperties.getInstance().getSelectedMapId();
		layers = findLayersNotOnMap(layerType, mapId);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.add_existing_layers_title);
		if (layers.isEmpty()) {
			// With no candidates, the dialog shows only a message and Cancel.
			return builder.setMessage(R.string.no_existing_layers).setNegativeButton(R.string.cancel, null).create();
		}
		String[] names = new String[layers.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = layers.get(i).getName();
		}
		// No row starts checked and no listener is set; the checks are read from the ListView when
		// OK is pressed.
		return builder.setMultiChoiceItems(names, null, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ListView list = ((AlertDialog) dialog).getListView();
						List<Layer> checked = new ArrayList<Layer>();
						for (int i = 0; i < layers.size(); i++) {
							if (list.isItemChecked(i)) {
								checked.add(layers.get(i));
							}
						}
						// Pressing OK with nothing checked closes the dialog without starting the
						// task.
						if (!checked.isEmpty()) {
							// The host must implement the handler interface, or this cast fails.
							new AddExistingMapLayersTask((AddExistingMapLayersTask.AddExistingMapLayersHandler) getActivity(),
									mapId, layerType).execute(checked.toArray(new Layer[checked.size()]));
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}

	@SuppressWarnings("unchecked")
	private List<Layer> findLayersNotOnMap(String layerType, int mapId) {
		List<Layer> result = new ArrayList<Layer>();
		try {
			MetaDatabaseHelper helper = ((TaxusOrmLiteActivity<MetaDatabaseHelper>) getActivity()).getHelper();
			// A subquery of the layer ids already on the map, so the layer query can exclude them
			// with notIn.
			QueryBuilder<MapLayer, Integer> onMap = helper.getDaoFor(MapLayer.class).queryBuilder()
					.selectColumns(MapLayer.LAYER_ID);
			onMap.where().eq(MapLayer.MAP_ID, mapId);
			// Candidates are sorted by name in ascending order.
			QueryBuilder<Layer, Integer> query = helper.getDaoFor(Layer.class).queryBuilder().orderBy(Layer.NAME, true);
			query.where().eq(Layer.TYPE, layerType).and().notIn(Layer.ID, onMap);
			for (Layer layer : query.query()) {
				if (Layer.LayerType.VECTOR.toString().equals(layerType)) {
					// Vector layers need their data loaded to tell surveys apart. A layer whose
					// data cannot be found is skipped as well.
					QueryHelper.getLayerData(helper, layer);
					if (layer.getData() == null || ((LayerVector) layer.getData()).isEditable()) {
						continue;
					}
				}
				result.add(layer);
			}
		} catch (SQLException e) {
			// On a database error, the layers gathered so far (possibly none) are returned, and
			// the dialog shows whatever that list holds.
			Log.e(TAG, "Cannot list layers: " + e.getMessage());
		}
		return result;
	}
}
