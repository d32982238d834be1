/*
 * Lists the measurement layers from the meta database, highlights the row whose id equals
 * selectedLayerId, and turns a row tap into a five-action menu. Management work runs through
 * MeasureMngCommonTask subclasses. Each start stores its task in currentTask, and this fragment,
 * as MeasureMngTaskFeedback, shows the progress and the outcome. A picked zip is a two-task chain:
 * the unzip task runs first, then onTaskFinish starts the import on the unpacked path.
 * setCurrentTask lets the host hand back a task that outlived a re-creation.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.activities.AttributeTableActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;
import pl.com.norveno.android.libs.mlasextension.activities.MLasExtendedMainActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.DeleteMeasurementLayerFragment;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasureManagementDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolHelper;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngCommonTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngExportTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngImportTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngRemoveTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngUnzipTask;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

/**
 * The measurement drawer: the measurement layers, the one being surveyed marked. Its buttons add
 * a layer (LayerEditorActivity), open the measurement management (import, export, remove) and
 * send the measurements to the server; a layer's row offers zoom, attribute table, edit,
 * style and delete. It runs the management tasks the host hands on (file picked, layers to export
 * or clear) and keeps the running one across a configuration change.
 */
public class MeasurementListFragment extends BaseMeasurementListFragment implements MeasureMngTaskFeedback {
	public static final int STYLE_REQUEST = 848235;
	public static final int ATTRIBUTE_TABLE_REQUEST = 10258;

	/**
	 * Positions in the row-action menu. They must match the order of the strings in
	 * showLayerActions, because onLayerAction switches on the tapped index.
	 */
	private static final int ACTION_ZOOM = 0;
	private static final int ACTION_ATTRIBUTES = 1;
	private static final int ACTION_EDIT = 2;
	private static final int ACTION_STYLE = 3;
	private static final int ACTION_DELETE = 4;

	private LayerAdapter adapter;
	/**
	 * Id of the surveyed layer. When it is null no row matches, since equals(null) is false for
	 * every layer id.
	 */
	private Integer selectedLayerId;
	/**
	 * The last task started or attached. It may already be finished, which getCurrentTask filters
	 * out.
	 */
	private MeasureMngCommonTask<?> currentTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_measurement_list, container, false);
		adapter = new LayerAdapter();
		ListView list = (ListView) view.findViewById(R.id.measurement_list);
		list.setAdapter(adapter);
		list.setEmptyView(view.findViewById(R.id.measurement_list_empty));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				showLayerActions(adapter.getItem(position));
			}
		});
		view.findViewById(R.id.measurement_list_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addLayer();
			}
		});
		view.findViewById(R.id.measurement_list_manage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MeasureManagementDialog().show(getFragmentManager(), MeasureManagementDialog.TAG);
			}
		});
		view.findViewById(R.id.measurement_list_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View mapView = getActivity().findViewById(R.id.mapView);
				if (mapView instanceof MapViewExtended) {
					((MapViewExtended) mapView).sendMeasurements();
				}
			}
		});
		// Called here because loadLayers returns early until the adapter exists.
		loadLayers();
		return view;
	}

	@Override
	public void setSelectedLayerId(Integer layerId) {
		// May arrive before the view exists. The id is kept and applied by getView once the list
		// is drawn.
		selectedLayerId = layerId;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the measurement layers again.
	 */
	@Override
	public void loadLayers() {
		// Does nothing before onCreateView or while no activity is set; onCreateView calls it
		// again once the adapter exists.
		if (adapter == null || activity == null) {
			return;
		}
		try {
			// The query runs before the adapter is cleared, so a database error leaves the old
			// rows on screen.
			List<MapLayer> layers = QueryHelper.getMeasurementMapLayers(activity.getHelper(), false, false);
			adapter.clear();
			adapter.addAll(layers);
		} catch (SQLException e) {
			Toast.makeText(getActivity(), R.string.toast_database_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The layers the drawer lists.
	 */
	public List<MapLayer> getLayers() {
		// Copies the adapter rows into a new list, which is empty before the view is built.
		List<MapLayer> layers = new ArrayList<MapLayer>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			layers.add(adapter.getItem(i));
		}
		return layers;
	}

	/**
	 * Gathers the measure groups of the listed layers for the editor. It lower-cases them with
	 * Locale.ROOT so the result does not depend on the device language, e.g. the Turkish dotless
	 * i. Layers without a group are left out, and duplicates are kept.
	 */
	private void addLayer() {
		ArrayList<String> groups = new ArrayList<String>();
		for (MapLayer mapLayer : getLayers()) {
			String group = ((LayerVector) mapLayer.getLayer().getData()).getMeasureGroup();
			if (group != null) {
				groups.add(group.toLowerCase(Locale.ROOT));
			}
		}
		Intent intent = new Intent(getActivity(), LayerEditorActivity.class);
		// The mode flag is false here, where ACTION_EDIT sets it to true for an existing layer.
		intent.putExtra(LayerEditorActivity.LAYER_EDIT_MODE_KEY, false);
		intent.putStringArrayListExtra(LayerEditorActivity.PROJECT_NAMES, groups);
		startActivityForResult(intent, ADD_LAYER_REQUEST);
	}

	private void showLayerActions(final MapLayer mapLayer) {
		String[] actions = {getString(R.string.measurement_layer_zoom), getString(R.string.measurement_layer_attributes),
				getString(R.string.edit), getString(R.string.measurement_layer_style), getString(R.string.remove)};
		new AlertDialog.Builder(getActivity())
				.setTitle(mapLayer.getName())
				.setItems(actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onLayerAction(mapLayer, which);
					}
				})
				.show();
	}

	private void onLayerAction(MapLayer mapLayer, int action) {
		// action is the index tapped in showLayerActions. The menu has five items, so the empty
		// default is never reached from it.
		switch (action) {
			case ACTION_ZOOM:
				zoomToLayer(mapLayer);
				break;
			case ACTION_ATTRIBUTES:
				Intent table = new Intent(getActivity(), AttributeTableActivity.class);
				table.putExtra(AttributeTableActivity.TABLE_TITLE_PARAM, mapLayer.getName());
				table.putExtra(AttributeTableActivity.TABLE_NAME_PARAM,
						((LayerVector) mapLayer.getLayer().getData()).getDataTableName());
				startActivityForResult(table, ATTRIBUTE_TABLE_REQUEST);
				break;
			case ACTION_EDIT:
				Intent edit = new Intent(getActivity(), LayerEditorActivity.class);
				edit.putExtra(LayerEditorActivity.LAYER_EDIT_MODE_KEY, true);
				edit.putExtra(LayerEditorActivity.LAYER_ID, mapLayer.getId().intValue());
				ArrayList<Integer> ids = new ArrayList<Integer>();
				ids.add(mapLayer.getId());
				edit.putIntegerArrayListExtra(LayerEditorActivity.LAYER_IDS, ids);
				startActivityForResult(edit, MEASURE_LAYER_EDITOR_REQUEST);
				break;
			case ACTION_STYLE:
				Intent style = new Intent(getActivity(), LayerStyleActivity.class);
				style.putExtra(LayerStyleActivity.MAP_LAYER_ID_PARAM, mapLayer.getId().intValue());
				style.putExtra(LayerStyleActivity.STYLER_STATE_PARAM, AppFeatures.getInstance().stateOfSurveyLayerStyles());
				startActivityForResult(style, STYLE_REQUEST);
				break;
			case ACTION_DELETE:
				// Only the layer id is passed, and through arguments, so it survives re-creation
				// of the dialog.
				DeleteMeasurementLayerFragment delete = new DeleteMeasurementLayerFragment();
				Bundle args = new Bundle();
				args.putInt(DeleteMeasurementLayerFragment.MAP_LAYER_ID_PARAM, mapLayer.getId());
				delete.setArguments(args);
				delete.show(getFragmentManager(), DeleteMeasurementLayerFragment.DIALOG_TAG);
				break;
			default:
		}
	}

	private void zoomToLayer(MapLayer mapLayer) {
		try {
			MapExtent extent = LayerUtils.getLayerExtent(activity.getHelper(), mapLayer);
			// A null or invalid extent gets a toast instead of a zoom. The drawer is hidden
			// afterwards only when the host is MLasExtendedMainActivity.
			if (extent == null || extent.isInvalid()) {
				Toast.makeText(getActivity(), R.string.empty_extent, Toast.LENGTH_SHORT).show();
				return;
			}
			activity.getMapComponent().zoomToExtent(extent);
			if (activity instanceof MLasExtendedMainActivity) {
				((MLasExtendedMainActivity) activity).hideDrawer();
			}
		} catch (InvalidExtentException e) {
			// Extent errors and database errors each get their own toast.
			Toast.makeText(getActivity(), R.string.invalid_extent, Toast.LENGTH_SHORT).show();
		} catch (SQLException e) {
			Toast.makeText(getActivity(), R.string.toast_database_error, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stores the task and attaches it to the current activity and this fragment, so its later
	 * reports reach this instance. Passing null only clears the field.
	 */
	public void setCurrentTask(MeasureMngCommonTask<?> task) {
		currentTask = task;
		if (task != null) {
			task.attach(getActivity(), this);
		}
	}

	/**
	 * The management task still running, or null.
	 */
	public MeasureMngCommonTask<?> getCurrentTask() {
		// A finished task counts as none, so callers see null once the work is done.
		return currentTask != null && !currentTask.isFinished() ? currentTask : null;
	}

	/**
	 * Imports the picked zip (unpacked first) or shapefile; a file fetched for the purpose
	 * (fromDropbox) is deleted after the import.
	 */
	public void onFilePicked(File file, boolean fromDropbox) {
		// The extension check ignores case, so "DATA.ZIP" is unzipped too. Any other file goes
		// straight to import, with fromDropbox as the flag to delete it afterwards.
		if ("zip".equalsIgnoreCase(FileHelper.getExtensionOfFile(file))) {
			MeasureMngUnzipTask unzip = new MeasureMngUnzipTask(getActivity(), this);
			currentTask = unzip;
			unzip.execute(file);
		} else {
			startImport(file, fromDropbox);
		}
	}

	private void startImport(File file, boolean deleteAfterImport) {
		MeasureMngImportTask importTask = new MeasureMngImportTask(getActivity(), this, deleteAfterImport);
		currentTask = importTask;
		importTask.execute(file);
	}

	public void exportMeasurement(String[] tables, boolean addMultimedia) {
		// Gives the task the multimedia directory together with the flag chosen in
		// MeasurementExportDialog.
		MeasureMngExportTask export = new MeasureMngExportTask(getActivity(), this,
				MultimediaStorage.getInstance().getMultimediaDir(), addMultimedia);
		currentTask = export;
		export.execute(tables);
	}

	/**
	 * The suppression covers passing a generic List to execute's varargs, which creates a generic
	 * array.
	 */
	@SuppressWarnings("unchecked")
	public void clearMeasurement(List<String> tables) {
		MeasureMngRemoveTask remove = new MeasureMngRemoveTask(getActivity(), this);
		currentTask = remove;
		remove.execute(tables);
	}

	@Override
	public void onTaskProgressChange(String information) {
		// Each progress message shows the progress dialog, or updates it if it is already showing.
		ProgressInfoDialogFragment.showOrUpdate(getActivity(), information);
	}

	@Override
	public void onTaskFinish(MeasureMngTaskTag tag, boolean isSuccessful, String info) {
		// The progress dialog is hidden for every outcome, including a finished unzip that starts
		// the import right after.
		ProgressInfoDialogFragment.hideDialog(getActivity());
		// For a successful unzip, info holds the path of the unpacked content. That content is
		// imported and then deleted, whatever fromDropbox was for the zip. Any other success shows
		// info as a toast, and any failure shows it in a warning dialog.
		if (isSuccessful && MeasureMngTaskTag.UNZIP_TASK.equals(tag)) {
			startImport(new File(info), true);
		} else if (isSuccessful) {
			Toast.makeText(getActivity(), info, Toast.LENGTH_LONG).show();
		} else {
			new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.ic_action_warning)
					.setTitle(R.string.warning)
					.setMessage(info)
					.setNeutralButton(R.string.ok, null)
					.show();
		}
	}

	@Override
	public MetaDatabaseHelper getHelper() {
		// Tasks reach the database through the host activity's helper.
		return activity.getHelper();
	}

	/**
	 * A row per layer: the icon of its geometry kind and its name; the surveyed layer is marked.
	 */
	private class LayerAdapter extends ArrayAdapter<MapLayer> {

		/**
		 * The layout given to super is not used for drawing, because getView inflates its own rows
		 * from the same layout.
		 */
		LayerAdapter() {
			super(getActivity(), R.layout.measurement_list_row);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row may be reused, so the icon, the name and the background are all set
			// on every call to clear values left from another layer.
			View row = convertView != null ? convertView
					: LayoutInflater.from(getContext()).inflate(R.layout.measurement_list_row, parent, false);
			MapLayer mapLayer = getItem(position);
			LayerVector layerVector = (LayerVector) mapLayer.getLayer().getData();
			((ImageView) row.findViewById(R.id.measurement_list_row_icon))
					.setImageResource(SurveyToolHelper.getImgResForGeomType(layerVector.getType()));
			((TextView) row.findViewById(R.id.measurement_list_row_name)).setText(mapLayer.getName());
			// Comparing with equals compares Integer ids by value. A null selectedLayerId matches
			// no row.
			boolean selected = mapLayer.getId().equals(selectedLayerId);
			row.setBackgroundColor(selected ? getResources().getColor(R.color.measurement_layer_selected) : Color.TRANSPARENT);
			return row;
		}
	}
}
