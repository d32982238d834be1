/*
 * Shows a confirmation dialog for deleting a measurement map layer. onCreate loads the MapLayer by
 * the id taken from its arguments or saved state. Pressing OK swaps the confirmation frame for the
 * progress frame and starts DeleteLayerTask, which removes the layer's multimedia and then the
 * vector layer in the background. When the task finishes, it shows a toast on failure, removes the
 * dialog by its tag, unlocks the screen orientation, flags the map for reload and calls the
 * activity's onLayerDeleted.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerRemover;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Simple dialog with delete confirmation
 * Note that mapLayerId is required param
 * @see MapLayer 
 */
public class DeleteMeasurementLayerFragment extends DialogFragment implements View.OnClickListener {
	
	private static final String IS_DURING_DELETE_PARAM = "isDuringDelete";

	public static final String MAP_LAYER_ID_PARAM="mapLayerId";
	
	public static final String DIALOG_TAG="deleteMeasurementFragment";

	/**
	 * Loaded in onCreate through the activity's MetaDatabaseHelper, and its id is what
	 * onSaveInstanceState stores.
	 */
	private MapLayer mapLayer;
	
	private View confirmationFrame;
	private View progressFrame;
	
	/**
	 * When true, onCreateView opens directly on the progress frame instead of the confirmation.
	 */
	private boolean isDuringDelete;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int mapLayerId;
		
		if( savedInstanceState == null ) {
			if( getArguments()==null
					&& -1 == getArguments().getInt(MAP_LAYER_ID_PARAM, -1) ) {
				throw new IllegalStateException("Map layer id param is required");
			}
			
			mapLayerId = getArguments().getInt(MAP_LAYER_ID_PARAM, -1);
		}
		else {
			// getInt without a default returns 0 when the key is absent.
			mapLayerId = savedInstanceState.getInt(MAP_LAYER_ID_PARAM);
			isDuringDelete = savedInstanceState.getBoolean(IS_DURING_DELETE_PARAM, false);
		}
		
		final MetaDatabaseHelper dbHelper = ((MLasMainActivity) getActivity()).getHelper();
		
		try {
			mapLayer = dbHelper.getDaoFor(MapLayer.class).queryForId(mapLayerId);
		} catch (SQLException e) {
			// An SQLException becomes an IllegalStateException, so the dialog is not created
			// without its layer.
			throw new IllegalStateException("Cannot access database to retrieve map layer");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(MAP_LAYER_ID_PARAM, mapLayer.getId());
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View contentView = inflater.inflate(R.layout.dialog_delete_measurement_layer, container, false);
		
		getDialog().setTitle(getString(R.string.remove_measurement_title));
		
		confirmationFrame = contentView.findViewById(R.id.confirmation_frame);
		progressFrame = contentView.findViewById(R.id.progress_frame);
		
		// This must come after both frames are looked up, because showDeleteProgress changes their
		// visibility.
		if( isDuringDelete ) {
			showDeleteProgress();
		}
		
		TextView removingLayerMsg = (TextView) contentView.findViewById(R.id.deleting_layer_text);
		removingLayerMsg.setText(getString(R.string.removing_layer_msg) + " " + mapLayer.getName());
		
		String confirmationText =  String.format(getString(R.string.confirm_measurement_delete), mapLayer.getName());
		
		TextView confirmationMsg = (TextView) contentView.findViewById(R.id.confirmation_msg);
		// The formatted text is parsed as HTML, so markup in the resource is rendered, and the
		// layer name is inserted as it stands.
		confirmationMsg.setText(Html.fromHtml(confirmationText));
		
		
		contentView.findViewById(R.id.ok).setOnClickListener(this);
		contentView.findViewById(R.id.cancel).setOnClickListener(this);
		
		return contentView;
	}

	
	private void showDeleteProgress() {
		confirmationFrame.setVisibility(View.GONE);
		progressFrame.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		if( v.getId()==R.id.cancel ) {
			dismiss();
		}
		else if( v.getId()==R.id.ok ) {
			// Set before the task starts so that a view rebuilt by onCreateView during the delete
			// shows progress.
			isDuringDelete = true;
			showDeleteProgress();
			// The task receives the activity rather than this fragment, and it finds the dialog
			// again by DIALOG_TAG when it is done.
			new DeleteLayerTask((MLasMainActivity) getActivity()).execute(mapLayer);
		}
		
	}
	
	/**
	 * Simple asynctask for deleting measurement layer
	 *
	 */
	private static class DeleteLayerTask extends AsyncTask<MapLayer, Void, Boolean> {

		private final MLasMainActivity activity;
		
		public DeleteLayerTask(MLasMainActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPostExecute(Boolean deletedSuccessfully) {
			if( !deletedSuccessfully ) {
				Toast.makeText(activity, R.string.error_removing_layer, Toast.LENGTH_SHORT).show();
			}
			
			// Looking the dialog up by tag means the task needs no reference to the fragment, and
			// nothing happens if no fragment has that tag.
			final Fragment fragment = activity.getFragmentManager().findFragmentByTag(DeleteMeasurementLayerFragment.DIALOG_TAG);
			if( fragment!=null ) {
				activity.getFragmentManager().beginTransaction().remove(fragment).commit();
			}
				
			// This pairs with the lock in doInBackground. The unlock and the reload flag below run
			// on both success and failure.
			ScreenOrientationHelper.unlockScreenOrientation(activity);
			
			AppProperties.getInstance().setMapNeedsReload(true);
			
			activity.onLayerDeleted();
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(MapLayer... params) {
			// Only the first parameter is used.
			final MapLayer mapLayer = params[0];
			ScreenOrientationHelper.lockScreenOrientation(activity);
			LayerRemover layerRemover = new LayerRemover();
			
			boolean success;
			try {
				
				Layer layer = mapLayer.getLayer();
				// Loads the layer's data so that getData() can be cast to LayerVector to reach the
				// data table name.
				QueryHelper.getLayerData(activity.getHelper(), layer);
				
				// Multimedia tied to the layer's data table is removed before the layer itself.
				MultimediaRemover.removeAllMultimedia(AMLDatabase.getInstance(), activity.getHelper(),
						((LayerVector)layer.getData()).getDataTableName());
			
				layerRemover.removeVectorLayer(activity.getHelper(), mapLayer, true);
				success = true;
			} catch (SQLException e) {
				success = false;
			}
			return success;
		}
		
	}

}
