/*
 * Runs the screen for configuring a map's layers. A new-map request opens the TMS/WMTS base-layer
 * chooser; otherwise the underlays fragment opens, and either one is placed in the content view
 * under FRAGMENT_TAG. Choosing a base layer writes a Map row, plus an optional first MapLayer,
 * through ORMLite DAOs, then returns the new map id to the caller or shows the underlays fragment.
 * Picked files and Dropbox downloads are routed by extension to raster or vector import
 * activities, and their OK results mark the screen dirty. The isDirty flag comes from the intent,
 * saved state and onNewIntent, and on back it decides whether the caller gets RESULT_OK and a map
 * reload.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;

import org.apache.commons.io.FilenameUtils;

import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.AsyncDropboxDownloadFileResult;
import pl.com.norveno.android.libs.mlas.dialogs.ChangeMapLayerNameDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DeleteMapLayersDialog;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlas.dialogs.LayerOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.utils.AddExistingMapLayersTask;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigTmsWmtsFragment;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigUnderlaysFragment;
import pl.com.norveno.android.libs.mlas.fragments.OnRefreshMapListener;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MapLayerConfigActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> 
        implements MapLayerConfigTmsWmtsFragment.MapLayerConfigTmsSelectedListener, LayerOptionsDialogFragment.LayerListChangedListener, AddExistingMapLayersTask.AddExistingMapLayersHandler, ChangeMapLayerNameDialog.OnLayerNameChangeListener, AsyncDropboxDownloadFileResult, NewFilePickerDialog.NewOnFilePickedListener, OnRefreshMapListener, DeleteMapLayersDialog.DeleteVectorListener {

    private static final String TAG = MapLayerConfigActivity.class.getSimpleName();
    /**
     * Tag of the single content fragment; reloadMapLayers and onActivityResult look the fragment
     * up by it, so every replace must use the same tag.
     */
    private static final String FRAGMENT_TAG = "fragment";
    private static final String IS_NEW_MAP_PARAM = "isNewMap";
    /**
     * Extra keys handed to the raster and vector import activities together with the chosen file
     * path.
     */
    private static final String IS_FILE_IMPORTED_FROM_DROPBOX = "isFileImportedFromDropbox";
    private static final String SELECTED_FILE_NAME = "selected_File_Name";

    /**
     * Result code sent when the user zooms to a layer; its intent carries ZOOM_EXTENT and
     * ZOOM_WITH_REFRESH.
     */
    public static final int RESULT_ZOOM_TO_EXTENT = -44;
    public static final String NEW_MAP_REQUEST_PARAM = "newMapRequest";
    public static final String ZOOM_EXTENT = "zoomExtent";
    public static final String ZOOM_WITH_REFRESH = "zoomWithRefresh";
    public static final String NEW_MAP_SWITCH_REQUEST = "newMapSwitchRequest";
    public static final String ESCAPE_WITHOUT_MAP = "escapeWithoutMap";
    public static final String IS_DIRTY_PARAM = "isDirty";
    public static final String IMPORT_GROUP_OF_FILES = "import_group_of_files";

    /**
     * Set by createMap once a map row exists; after that, zoom requests are refused and base-layer
     * callbacks return the new id instead of staying open.
     */
    private boolean isNewMap;
    /**
     * Id of the map last created by createMap, null until then; it is saved under
     * NEW_MAP_SWITCH_REQUEST so it survives recreation.
     */
    private Integer newMapId;
    
    /**
     * Boolean flag indicating if any modification to layer settings has been done
     */
    protected boolean isDirty;
    /**
     * Shared by the delete, import and progress callbacks; each show builds a new dialog and
     * overwrites this field, so dismiss only reaches the latest one.
     */
    private ProgressDialog progressDialog;

    private AsyncDropboxDownloadFileResult resultListener;

    private static final String TIFF_FILE_EXT = "tiff";
    private static final String TIF_FILE_EXT = "tif";

    /**
     * Request code for raster imports; an OK result only marks the screen dirty.
     */
    int ADD_LAYER_REQUEST = 1337;
    /**
     * Result codes from import screens that onActivityResult hands to the current fragment instead
     * of marking the screen dirty.
     */
    public static final int CHANGE_DROPBOX_FILE = 320;
    public static final int CHANGE_FILE = 321;

    /**
     * Set before the file picker opens; onFilePicked ignores any pick while this is null.
     */
    private WaitingForDataType waitingForDataType;

    public enum WaitingForDataType { 
        VECTOR, RASTER
    }

    private GetFromDropboxDialog.GetFromDropboxDownloadFile asyncTask = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setTitle(R.string.map_layer_config);

        resultListener = this;

        // Recovers the download task returned by onRetainNonConfigurationInstance. A finished task
        // is completed at once through processFinish, and a running one is rebound so its result
        // reaches this new instance.
        Object task = getLastNonConfigurationInstance();

        if (task != null) {
            // jeśli by były jakieś poprzednie wykonywane zadania
            asyncTask = (GetFromDropboxDialog.GetFromDropboxDownloadFile) task; // przypisujemy ostatnie uruchomione lub skończone zadanie
            if (asyncTask.getStatus() == AsyncTask.Status.FINISHED) // jeśli skończone to wywołujemy
                processFinish(asyncTask.getFilePath()); // i ścieżką finalizujemy
            else
                asyncTask.setActivity(this); // przypisujemy aktywność
        }

        // The intent value is only a default: saved state overrides it on recreation, and a
        // new-map request forces it to true.
        isDirty = getIntent().getBooleanExtra(IS_DIRTY_PARAM, false);
		// The fragment is added only on first creation; on recreation the fragment manager
		// restores the existing one, and adding again would stack a second fragment under the same
		// tag.
		if(savedInstanceState == null) {
	        boolean newMapRequest = getIntent().getBooleanExtra(NEW_MAP_REQUEST_PARAM, false);
	        
	        Fragment newFragment;
	        // A new-map request counts as a change from the start, because a map row will be
	        // created.
	        if(newMapRequest) {
	            isDirty = true;
	            newFragment = new MapLayerConfigTmsWmtsFragment();
	        }
	        else {
	            newFragment = new MapLayerConfigUnderlaysFragment();
	        }
	
			getFragmentManager().beginTransaction()
				.replace(android.R.id.content, newFragment, FRAGMENT_TAG)
				.commit();
		}
		else {
			isDirty = savedInstanceState.getBoolean(IS_DIRTY_PARAM, false);
			isNewMap = savedInstanceState.getBoolean(IS_NEW_MAP_PARAM, false);
			// The key is present only after a map was created; without the check, getInt would
			// turn a missing id into 0.
			if (savedInstanceState.containsKey(NEW_MAP_SWITCH_REQUEST)){
			    newMapId = savedInstanceState.getInt(NEW_MAP_SWITCH_REQUEST);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Only a true flag is applied, so a false extra never clears an existing dirty state;
		// RESULT_OK is set at once as well.
		if (intent.getBooleanExtra(IS_DIRTY_PARAM, false))
		{
			setResult(RESULT_OK);
			isDirty = true;
		}
	}

	@Override
    public Object onRetainNonConfigurationInstance() {
        // Returns whatever task GetFromDropboxDialog holds, which is null when no download was
        // started or it was cleared in processFinish.
        return GetFromDropboxDialog.getAsyncTask(); // na tym Objectcie zapisuje miejsce uruchomionego zadania do completed lub nie
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(IS_DIRTY_PARAM, isDirty);
		outState.putBoolean(IS_NEW_MAP_PARAM, isNewMap);
		if (newMapId != null){
		    outState.putInt(NEW_MAP_SWITCH_REQUEST, newMapId);
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    // The Up button goes through onBackPressed so the dirty-based result is set before
	    // finishing.
	    if(item.getItemId() == android.R.id.home) {
	        onBackPressed();
	    }
	    return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onBackPressed()
	{	
		// ESCAPE_WITHOUT_MAP is always true on back; only the base-layer callbacks send false,
		// together with a map id.
		Intent returnIntent = new Intent();
		returnIntent.putExtra(ESCAPE_WITHOUT_MAP, true);

		// A dirty screen returns RESULT_OK and flags AppProperties so the map is reloaded;
		// otherwise RESULT_CANCELED with the same extra.
		if (isDirty)
		{
			setResult(RESULT_OK, returnIntent);
			AppProperties.getInstance().setMapNeedsReload(true);
		}
		else {
			setResult(RESULT_CANCELED, returnIntent);
		}
		finish();
	}
	
	@Override
    public void onTmsOrWmtsSelected(Layer newLayer, String name) {
	    try {
            // Fills the layer's type-specific data, which getData then returns and which is cast
            // according to the type string.
            QueryHelper.getLayerData(getHelper(), newLayer);

            // The type string is compared with the enum names, and CRS and attribution are taken
            // from the matching data class. Any other type throws IllegalStateException, which the
            // SQLException handler does not catch.
            if(Layer.LayerType.TMS.toString().equals(newLayer.getType())) {
                LayerTms layerData = (LayerTms)newLayer.getData();
                createMap(layerData.getCrs(), name, newLayer, layerData.getAttribution());
            }
            else if(Layer.LayerType.WMTS.toString().equals(newLayer.getType())) {
                LayerWmts layerData = (LayerWmts)newLayer.getData();
                createMap(layerData.getCrs(), name, newLayer, layerData.getAttribution());
            }
            else {
                throw new IllegalStateException("Selected base layer is neither TMS not WMTS");
            }

            // The caller gets RESULT_OK with the new map id and ESCAPE_WITHOUT_MAP false, so it
            // can switch to that map.
            if (isNewMap) {
                Intent newMapSwitchIntent = new Intent();
                newMapSwitchIntent.putExtra(ESCAPE_WITHOUT_MAP, false);
                newMapSwitchIntent.putExtra(NEW_MAP_SWITCH_REQUEST, newMapId.intValue());
                setResult(RESULT_OK, newMapSwitchIntent);
                finish();
            }
            else {
                Fragment newFragment = new MapLayerConfigUnderlaysFragment();

                getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, newFragment, FRAGMENT_TAG)
                    .commit();
            }
        }
        catch(SQLException e) {
            // Database failures are logged and shown as a toast; the chooser stays open so the
            // user can retry.
            Log.e(TAG, "Error creating map: " + e.getMessage());
            Toast.makeText(this, getString(R.string.error_creating_map), Toast.LENGTH_SHORT).show();
        }
     }

	@Override
    public void onNoTmsSelected(int crs, String name) {
        try {
            // Creates a map with only a CRS and name, with no base layer or attribution.
            createMap(crs, name);

            if (isNewMap) {
                Intent newMapSwitchIntent = new Intent();
                newMapSwitchIntent.putExtra(ESCAPE_WITHOUT_MAP, false);
                newMapSwitchIntent.putExtra(NEW_MAP_SWITCH_REQUEST, newMapId.intValue());
                setResult(RESULT_OK, newMapSwitchIntent);
                finish();
            }
            else {
                Fragment newFragment = new MapLayerConfigUnderlaysFragment();

                getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, newFragment, FRAGMENT_TAG)
                    .commit();
            }
        }
        catch(SQLException e) {
            Log.e(TAG, "Error creating map: " + e.getMessage());
            Toast.makeText(this, getString(R.string.error_creating_map), Toast.LENGTH_SHORT).show();
        }	    
	}
	
    private void createMap(int crs, String name) throws SQLException {
        createMap(crs, name, null, null);
    }

    /**
     * Inserts the Map first so it receives its generated id, which the MapLayer needs as its map
     * and for its per-map order key. An empty or null attribution leaves the map's attribution
     * unset, and the map's own order key comes from QueryHelper.
     */
    private void createMap(int crs, String name, Layer newLayer, String attribution) throws SQLException {
        Dao<Map, Integer> mapDao = getHelper().getDaoFor(Map.class);

        Map newMap = new Map();
        newMap.setCrs(crs);
        newMap.setName(name);

        if(!TextUtils.isEmpty(attribution)) {
            newMap.setAttribution(attribution);
        }

        newMap.setOrderKey(QueryHelper.getNextMapOrderKey(getHelper()));
        mapDao.create(newMap);

        // add new layer to map
        if(newLayer != null) {
            final MapLayer newMapLayer = new MapLayer();
            newMapLayer.setLayer(newLayer);
            newMapLayer.setName(newLayer.getName());
            newMapLayer.setVisible(true);
            newMapLayer.setMap(newMap);
            // The order key is computed per map id and layer type, so it can only be asked for
            // after mapDao.create has assigned the id.
            newMapLayer.setOrderKey(QueryHelper.getNextOrderKey(getHelper(), newMap.getId(), newLayer.getType()));

            Dao<MapLayer, Integer> mapLayerDao = getHelper().getDaoFor(MapLayer.class);
            mapLayerDao.create(newMapLayer);
        }

        // Publishes the id and the flag that the calling callbacks read right after this returns.
        newMapId = newMap.getId();
        isNewMap = true;
    }
	
	@Override
    public void onLayerListUpdated(String typeChanged) { // metoda z interfacu LayerListChangedListener
		// Only vector changes clear the cached vector data of the selected map; every change still
		// marks the screen dirty and reloads the list.
		if (Layer.LayerType.VECTOR.toString().equals(typeChanged)) {
		    CacheManager.clearVectorCacheForMap(AppProperties.getInstance().getSelectedMapId());
		}

		setDirty();

		reloadMapLayers();
	}

	public void setDirty()
	{
		isDirty = true;
	}

	@Override
	public void onZoomToLayer(MapExtent zoomExtent) {
	    // An unsaved new map cannot be zoomed to. Otherwise the extent is returned with isDirty as
	    // the refresh flag, so the caller reloads layers before zooming only when something
	    // changed.
	    if (isNewMap) {
	        Toast.makeText(this, getString(R.string.warn_save_map_first), Toast.LENGTH_SHORT).show();
	    }
	    else {
	        Intent intent = new Intent();
	        intent.putExtra(ZOOM_EXTENT, zoomExtent);
	        intent.putExtra(ZOOM_WITH_REFRESH, isDirty);
	        setResult(RESULT_ZOOM_TO_EXTENT, intent);
	        finish();
	    }
	}

    /**
     * Shows a non-cancelable dialog naming the layer; it stays until onEndDelete or hideProgress
     * dismisses it through the shared field.
     */
    public void onDeletingLayer(MapLayer layerToDelete) {
	    progressDialog = new ProgressDialog(this);
        String removingMsg = getString(R.string.removing_layer_msg) + " " + layerToDelete.getName();
        progressDialog.setMessage(removingMsg);
        progressDialog.setCancelable(false);
        progressDialog.show();
	}

    /**
     * Same as onDeletingLayer but with a generic message; the layer argument is not read.
     */
    public void onDeletingMultipleLayer(MapLayer layerToDelete) {
        progressDialog = new ProgressDialog(this);
        String removingMsg = getString(R.string.removing_layers_msg);
        progressDialog.setMessage(removingMsg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

	public void reloadMapLayers()
	{
		// Does nothing when no fragment is attached; if the tagged fragment is not the underlays
		// fragment, for example the TMS/WMTS chooser, it throws IllegalStateException.
		final Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment != null)
		{
			try
			{
				MapLayerConfigUnderlaysFragment layersFragment = (MapLayerConfigUnderlaysFragment)fragment;
				layersFragment.reloadLayers(); // powoduje ponowne wczytanie warstw
			}
			catch(ClassCastException e)
			{
				// should not happen
				throw new IllegalStateException("Event called at wrong time!");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For these request codes, RESULT_OK marks the activity dirty. CHANGE_FILE and
		// CHANGE_DROPBOX_FILE results are forwarded to the current fragment instead.
		if(requestCode == ADD_LAYER_REQUEST || requestCode == MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST || requestCode == 848235) {
			if (resultCode == RESULT_OK)
			{
			    // Results from ADD_VECTOR_LAYER_REQUEST and 848235 also clear the vector cache in
			    // the background.
			    if (requestCode == MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST || requestCode == 848235){
			        new CacheManager.ClearVectorCacheTask().execute();
			    }
				setDirty();
			}
			else if((resultCode == MapLayerConfigActivity.CHANGE_FILE) || (resultCode == MapLayerConfigActivity.CHANGE_DROPBOX_FILE)){
				getFragmentManager().findFragmentByTag(FRAGMENT_TAG).onActivityResult(requestCode, resultCode, data);
			}
		}
		else if (requestCode == 10258)
		{
			// For request 10258, only result 246 or RESULT_ZOOM_TO_EXTENT is passed up, with a
			// forced refresh, and this screen closes; any other result is ignored.
			if (resultCode == 246 || resultCode == RESULT_ZOOM_TO_EXTENT)
			{
				data.putExtra(ZOOM_WITH_REFRESH, true);
				setResult(resultCode, data);
				finish();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Activity getContext() {
		return this;
	}

	@Override
    public void showProgress(final String message) {
	    // Posted to the UI thread because the dialog must be built there while callers may run
	    // elsewhere.
	    runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // loading taking a while
                progressDialog = new ProgressDialog(MapLayerConfigActivity.this);
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
	}

	@Override
    public void hideProgress() {
	    // The null check and the dismiss run on the UI thread, after a showProgress posted before.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
	}

	@Override
	public void onLayerNameChanged() {
		reloadMapLayers();
	}

	@Override
	public void processFinish(String output) { //output to ścieżka do pliku - metoda z interfacu.
		// The extension is the text after the last dot of the name, and a name without a dot leads
		// to the vector path. For example, "roads.TIF" gives "TIF", which matches ignoring case
		// and goes to raster import, while "data.tar.gz" gives "gz" and goes to vector import.
		File file = new File(output);
		String extension = null;
		int pos = file.getName().lastIndexOf(".");
		if(pos > -1)
		extension = file.getName().substring(pos + 1);
		
		// Clears the shared task reference so a later onRetainNonConfigurationInstance does not
		// hand this finished download back again.
		GetFromDropboxDialog.setAsyncTaskNull();
		
		if(extension != null && (extension.equalsIgnoreCase(TIF_FILE_EXT) ||extension.equalsIgnoreCase(TIFF_FILE_EXT))) {
			Intent intent = new Intent(this, AddRasterActivity.class);
			intent.putExtra(SELECTED_FILE_NAME, output);
			intent.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, true);
			startActivityForResult(intent, ADD_LAYER_REQUEST);
		}
		else {
			Intent newActivity = new Intent(this, AddVectorFromFileActivity.class);
			newActivity.putExtra(SELECTED_FILE_NAME, output);
			newActivity.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, true);
			startActivityForResult(newActivity, MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST);
		}
	}

	public void setWaitingForDataType(WaitingForDataType dataType) {
		waitingForDataType = dataType;
	}

	public WaitingForDataType getWaitingForDataType() {
		return waitingForDataType;
	}

	@Override
	public void onFilePicked(File inputFile) {

		// A pick is ignored when no file was chosen or the expected data type was never set.
		if (inputFile != null && waitingForDataType != null){
			// FilenameUtils returns an empty string for names without a dot, so such picks are
			// treated as groups. For example, "maps" becomes a group import, while "maps.shp"
			// becomes a single-file import.
			String fileExt = FilenameUtils.getExtension(inputFile.getName());

			switch (waitingForDataType) {
				case RASTER: {
				    // A raster pick without an extension goes to the same raster activity with
				    // IMPORT_GROUP_OF_FILES set to true.
				    if (TextUtils.isEmpty(fileExt)) {
				        Intent newActivity = new Intent(this, AddRasterActivity.class);
				        newActivity.putExtra(SELECTED_FILE_NAME, inputFile.getAbsolutePath());
				        newActivity.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, false);
				        newActivity.putExtra(IMPORT_GROUP_OF_FILES, true);
				        startActivityForResult(newActivity, ADD_LAYER_REQUEST); 
				    }
				    else {
                        Intent newActivity = new Intent(this, AddRasterActivity.class);
                        newActivity.putExtra(SELECTED_FILE_NAME, inputFile.getAbsolutePath());
                        newActivity.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, false);
                        startActivityForResult(newActivity, ADD_LAYER_REQUEST);  
				    }  
					break;
				}
				case VECTOR: {
					if (TextUtils.isEmpty(fileExt)) {
                        // A vector pick without an extension is passed as a folder path to the
                        // group import activity, under that activity's own key.
                        final Intent newActivity = new Intent(this, AddVectorGroupActivity.class);
                        newActivity.putExtra(AddVectorGroupActivity.SELECTED_FOLDER_PATH, inputFile.getAbsolutePath());
                        startActivityForResult(newActivity, MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST);
					}
					else {
                        Intent newActivity = new Intent(this, AddVectorFromFileActivity.class);
                        newActivity.putExtra(SELECTED_FILE_NAME, inputFile.getAbsolutePath());
                        newActivity.putExtra(IS_FILE_IMPORTED_FROM_DROPBOX, false);
                        startActivityForResult(newActivity, MapLayerConfigUnderlaysFragment.ADD_VECTOR_LAYER_REQUEST);	    
					}
					break;
				}
			}
		}
	}

	@Override
	public void refreshMap(boolean isSelectedMapChanged) {
	    // Only a change of the selected map clears its vector cache and marks the screen dirty;
	    // false does nothing.
	    if (isSelectedMapChanged) {
            CacheManager.clearVectorCacheForMap(AppProperties.getInstance().getSelectedMapId());
            setDirty();
	    }
	}

    @Override
    public void onBeginDelete() {
        progressDialog = new ProgressDialog(this);
        String removingMsg = getString(R.string.removing_layer_msg);
        progressDialog.setMessage(removingMsg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onDeleteUpdate(final String message) {
        // Checked before posting so an update that arrives without a shown dialog is dropped; the
        // message is set on the UI thread.
        if(progressDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setMessage(message);
                }
            });
        }
    }

    @Override
    public void onEndDelete(boolean successfully) {
        // The screen is marked dirty whether or not deletion succeeded; the layer list reloads
        // only on success, and a failure shows a toast instead.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        setDirty();
        if (successfully) {
            reloadMapLayers();
        }
        else {
            Toast.makeText(this, R.string.error_removing_layer, Toast.LENGTH_SHORT).show();
        }
    }

}
