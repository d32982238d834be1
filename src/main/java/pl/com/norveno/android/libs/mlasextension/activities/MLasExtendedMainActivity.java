/*
 * Main map screen that adds a measurement drawer, survey-aware map switching, search highlighting,
 * project-sync signalling and storage transfer to the base main activity. onCreate wires the
 * right-hand drawer holding the measurement list fragment. Most dialog and list callbacks are
 * forwarded to that fragment, looked up by its layout id each time. A running SurveyTool is asked
 * through isSridChangeSafe before a map switch from the picker or the layer config screen. Work in
 * progress survives configuration changes because onRetainNonConfigurationInstance hands the
 * management task and the pending download task to the next instance, which onCreate reattaches.
 * The sync button is refreshed on resume, new intent and map load, and a local broadcast receiver,
 * registered only between onResume and onPause, can show it in between.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.activities.AppDataLocationSwitcherActivity;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.AsyncDropboxDownloadFileResult;
import pl.com.norveno.android.libs.mlas.dialogs.ChangeMapLayerNameDialog;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlas.dialogs.MapPickerFragment;
import pl.com.norveno.android.libs.mlas.fragments.OnRefreshMapListener;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.utils.MLasDrawerToggle;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasurementExportDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.RemoveMeasurementsDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.UnfinishedMeasurementDialog;
import pl.com.norveno.android.libs.mlasextension.fragments.BaseMeasurementListFragment;
import pl.com.norveno.android.libs.mlasextension.fragments.MeasurementListFragment;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;
import pl.com.norveno.android.libs.mlasextension.mapview.MeasurementAwareActivity;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngCommonTask;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;

/**
 * Acts as listener for several dialogs and fragments; each callback either reloads the measurement
 * list or forwards the work to the MeasurementListFragment in the drawer.
 */
public class MLasExtendedMainActivity extends MLasMainActivity implements ChangeMapLayerNameDialog.OnLayerNameChangeListener, MeasurementAwareActivity, NewFilePickerDialog.NewOnFilePickedListener, MeasurementExportDialog.ExportMeasurementDialogFeedback, RemoveMeasurementsDialog.ClearMeasurementDialogFeedback, AsyncDropboxDownloadFileResult, OnRefreshMapListener {

    protected static final int MEASURE_LAYER_EDITOR_REQUEST = 456;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Drawer layout whose END-gravity drawer holds the measurement list; every open, close and
     * state check in this class uses Gravity.END.
     */
    private DrawerLayout mDrawerLayersLayout;

    /**
     * Created once in onCreate and registered and unregistered on each resume/pause cycle, so the
     * same instance must reach both calls.
     */
    private ProjectNeedsSyncReceiver syncReceiver;

    /**
     * Set in onCreate from the layout fragment and cleared in onDestroy; onMapLoaded is the only
     * user here that checks it for null.
     */
    private BaseMeasurementListFragment measurementList;

    /**
     * Only a map change reloads the top layers, and with them the measurement list; other refresh
     * requests do nothing here.
     */
    @Override
    public void refreshMap(boolean isMapChange) {
        if(isMapChange) {
            reloadTopLayers();
        }
    }

    /**
     * measurementList is assigned before refreshSelectedMeasureLayerId, which dereferences it, and
     * the drawer toggle is built before onPostCreate calls syncState on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mDrawerLayersLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        measurementList = (BaseMeasurementListFragment) getFragmentManager().findFragmentById(R.id.layer_list_editor_fragment);

        // With surveys disabled the list is made INVISIBLE rather than GONE, so it keeps its place
        // in the layout, while the add-measurement button further down is removed with GONE.
        findViewById(R.id.layer_list_editor_fragment).setVisibility(AppFeatures.getInstance().stateOfSurveys().equals(AppFeatureState.DISABLED) ? View.INVISIBLE : View.VISIBLE );

        // Marks the layer measured by an already running SurveyTool as selected in the list, or
        // clears the selection when no such tool runs.
        refreshSelectedMeasureLayerId();

        drawerToggle = new MLasDrawerToggle(this,mDrawerLayersLayout);
        // Locked closed, the END drawer cannot be opened by a swipe; toggleDrawer still opens it
        // from the menu item, since DrawerLayout lets the app open a locked drawer
        // programmatically.
        mDrawerLayersLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        mDrawerLayersLayout.setDrawerListener(drawerToggle);
		
        syncReceiver = new ProjectNeedsSyncReceiver();
        // A non-null value is the object built by onRetainNonConfigurationInstance in the previous
        // instance; on a fresh start it is null and nothing is restored.
        Object previousObject = getLastNonConfigurationInstance();
        if(previousObject != null) {
            NonConfigurationObject retained = (NonConfigurationObject) previousObject;
            // setCurrentMeasureMngTask throws IllegalStateException if the list fragment is not a
            // MeasurementListFragment.
            if(retained.getCurrentMeasureMngTask() != null) {
                setCurrentMeasureMngTask(retained.getCurrentMeasureMngTask());
            }
            if(retained.getDropboxAsyncTask() != null) {
                // A download that finished while no activity was attached is delivered at once
                // through processFinish; one still running is handed this new instance through
                // setActivity.
                if(retained.getDropboxAsyncTask().getStatus() == AsyncTask.Status.FINISHED) {
                    processFinish(retained.getDropboxAsyncTask().getFilePath());
                } else {
                    retained.getDropboxAsyncTask().setActivity(this);
                }
            }
        }

        if(AppFeatures.getInstance().stateOfSurveys().equals(AppFeatureState.DISABLED)) {
            findViewById(R.id.map_view_addMeasurementButton).setVisibility(View.GONE);
        }
    }

    /**
     * Back first closes an open measurement drawer and reaches the default handling only when the
     * drawer was already closed.
     */
    @Override
    public void onBackPressed() {
        // If drawer with map layers is displayed, hide it.
        if (!hideDrawer())
            super.onBackPressed();
    }

    /**
     * Both values may be null; getCurrentMeasureMngTask throws if the list fragment is not a
     * MeasurementListFragment, and the download task is read from the static holder in
     * GetFromDropboxDialog.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return new NonConfigurationObject(getCurrentMeasureMngTask(), (GetFromDropboxDialog.GetFromDropboxDownloadFile) GetFromDropboxDialog.getAsyncTask());
    }

    /**
     * The sync button is re-evaluated whenever a new intent reaches the existing instance, as it
     * is on resume and on map load.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setSyncButtonVisibility();
    }

    @Override
    public void onLayerDeleted() {
        super.onLayerDeleted();
        measurementList.loadLayers();
    }

    /**
     * Every top-layer reload, including the one triggered by refreshMap on a map change, also
     * reloads the measurement list.
     */
    @Override
    public void reloadTopLayers() {
        super.reloadTopLayers();
        measurementList.loadLayers();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    protected void showSettings(String projectUri, boolean isUpdate) {
        // The settings result comes back with SETTINGS_REQUEST and is handled in onActivityResult.
        Intent intent = new Intent(this, ExtendedSettingsActivity.class);
        // The project URI extra is added only when non-null and non-empty, while the update flag
        // is always sent.
        if (!StringUtils.isNullOrEmpty(projectUri))
            intent.putExtra("DownloadedProjectUri", projectUri);
        intent.putExtra("DownloadedProjectIsUpdate", isUpdate);
        // With FLAG_ACTIVITY_CLEAR_TOP, an ExtendedSettingsActivity already in the task has the
        // activities above it closed instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, SETTINGS_REQUEST);
    }

    /**
     * Map-config and search results are handled before super, settings and storage-transfer
     * results after it; super is called for every request code, including those handled here.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        if (requestCode == MAP_LAYER_CONFIG_REQUEST) {
            // Only an OK result carrying NEW_MAP_SWITCH_REQUEST asks for a switch; the fallback id
            // is the current map, which turns the later comparison into a no-op.
            if (resultCode == Activity.RESULT_OK && data.hasExtra(MapLayerConfigActivity.NEW_MAP_SWITCH_REQUEST)) {
                int newMapId = data.getIntExtra(MapLayerConfigActivity.NEW_MAP_SWITCH_REQUEST,
                        AppProperties.getInstance().getSelectedMapId());
                final int newMapSrid;
                try {
                    // The target map's CRS is read up front; a database error is logged and
                    // rethrown as IllegalStateException, so super.onActivityResult is not reached.
                    Map selectedMap = getHelper().getDaoFor(Map.class).queryForId(newMapId);
                    newMapSrid = selectedMap.getCrs();
                } catch (SQLException e) {
                    Log.e(TAG, "Cannot select map from picker due to error: " + e.getMessage());
                    throw new IllegalStateException(e);
                }
                // Example: current map 3; picking 3 reloads nothing, picking 7 reloads at once
                // unless a survey is running, in which case the SurveyTool must first accept map
                // 7's SRID.
                if (newMapId != AppProperties.getInstance().getSelectedMapId()) {

                    if(isMeasurementInProgress()) {

                        MapComponent mapComponent = MapComponent.getInstance();
                        if(mapComponent != null) {
                            // The cast holds because isMeasurementInProgress just found a
                            // SurveyTool as the executing custom tool; if the tool rejects the
                            // SRID, the current map stays loaded.
                            SurveyTool mapTool = (SurveyTool) mapView.getMapToolExecutor().getExecutingCustomTool();
                            if (mapTool.isSridChangeSafe(newMapSrid)) {
                                  mapView.loadMapRenderer(newMapId);
                            }
                        }
                    }
                    else {
                        mapView.loadMapRenderer(newMapId);
                    }
                }
            }
        } else if (requestCode == 10258) {
            // RESULT_BLINK is the result code that carries a geometry to highlight. If the key is missing,
            // pkUid defaults to -1.
            if (resultCode == SearchVectorsActivity.RESULT_BLINK && mapView instanceof MapViewExtended) {
                if (data.hasExtra(SearchVectorsActivity.BLINK_PK_UID)) {
                    String tableName = data.getStringExtra(SearchVectorsActivity.BLINK_TABLE_NAME);
                    long pkUid = data.getLongExtra(SearchVectorsActivity.BLINK_PK_UID, -1);
                    ((MapViewExtended) mapView).blinkGeometry(tableName, pkUid);
                }
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SETTINGS_REQUEST) {
            if (resultCode == RESULT_OK) {
                Bundle resultData = data.getExtras();
                if (resultData != null) {
                    for (String result : resultData.keySet()) {
                        // Every key in the returned extras must be a BundleResultsTypes constant
                        // name, since valueOf throws IllegalArgumentException for any other; only
                        // TRANSFER_PROJECTS starts an action.
                        switch (SettingsActivity.BundleResultsTypes.valueOf(result)) {
                            case TRANSFER_PROJECTS:
                                Intent intent = new Intent(this, AppDataLocationSwitcherActivity.class);
                                intent.putExtra(AppDataLocationSwitcherActivity.DESTINATION_PATH_PARAM, resultData.getString(SettingsActivity.BundleResultsTypes.TRANSFER_PROJECTS.toString()));
                                intent.putExtra(AppDataLocationSwitcherActivity.MOVE_DB_PARAM,
                                        resultData.getBoolean(SettingsActivity.BundleResultsTypes.TRANSFER_MOVE_DB.toString()));
                                // The destination path and move-database flag come from the same
                                // bundle; the switcher's result returns with request code 321,
                                // handled below.
                                startActivityForResult(intent, 321);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        else if (requestCode == 321) {
            // After a successful storage transfer the database helper is released and multimedia
            // storage reinitialised before a RELOAD_MAP event is posted on the default EventBus.
            if (resultCode == RESULT_OK) {
                releaseHelper(getHelper());
                MultimediaStorage.getInstance().reinitMultimediaStorage();
                EventBus.getDefault().post(new MapViewExtendedEvent(MapViewExtendedEvent.EventType.RELOAD_MAP));
            } else if (resultCode == RESULT_FIRST_USER) {
                // RESULT_FIRST_USER alone does not show the warning: it appears only when
                // TRANSFER_SUCCESS is false or absent, since the extra defaults to false.
                if (!data.getBooleanExtra(AppDataLocationSwitcherActivity.TRANSFER_SUCCESS, false)) {
                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.ic_action_warning)
                            .setTitle(R.string.warning)
                            .setMessage(R.string.storage_management_transfer_failed)
                            .setNeutralButton(R.string.ok, null).show();
                }
            }
        }
    }

    /**
     * An earlier picker under MapPickerFragment.TAG is removed in the same transaction that adds
     * the new one, so repeated calls do not stack pickers; commitAllowingStateLoss lets the commit
     * run even after state was saved.
     */
    @Override
    protected void showMapPickerDialog() {
        final FragmentManager fm = getFragmentManager();

        MapPickerFragment mapPickerDialog = getMapPickerFragment();
        Bundle args = new Bundle(2);
        args.putBoolean("showAddMapBtn",true);
        args.putInt("selectedMapId", AppProperties.getInstance().getSelectedMapId());
        mapPickerDialog.setArguments(args);

        final FragmentTransaction trans = fm.beginTransaction();
        final Fragment dlgFragment = fm.findFragmentByTag(MapPickerFragment.TAG);
        if (dlgFragment != null) {
            trans.remove(dlgFragment);
        }
        trans.add(mapPickerDialog, MapPickerFragment.TAG);
        trans.commitAllowingStateLoss();
    }

    /**
     * Hook for subclasses to supply their own MapPickerFragment subclass; showMapPickerDialog
     * still sets the arguments on whatever is returned.
     */
    protected MapPickerFragment getMapPickerFragment() {
        return new MapPickerFragment();
    }

    /**
     * Only SEARCH events are handled, by opening SearchVectorsActivity with request code 10258,
     * whose blink result onActivityResult turns into a highlighted geometry.
     */
    @Subscribe
	public void onMapViewExtendedEvent(MapViewExtendedEvent mapEvent) {
		if (MapViewExtendedEvent.EventType.SEARCH.equals(mapEvent.getType())){
            startActivityForResult(new Intent(this, SearchVectorsActivity.class), 10258);
		}
	}
	
	/**
	 * Registering after super here and unregistering before super in onPause keeps the receiver
	 * active only while resumed; the button is refreshed first so broadcasts missed while paused
	 * do not leave it stale.
	 */
	@Override
	protected void onResume() {
        super.onResume();
        setSyncButtonVisibility();
        // This action string must match the one checked in ProjectNeedsSyncReceiver.onReceive.
        IntentFilter intentFilter = new IntentFilter("syncChecker:projectNeedsSync");
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onPause();
    }

    /**
     * measurementList is null from here on; onMapLoaded is the only caller here that checks for
     * that.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        measurementList = null;
    }

    /**
     * An unfinished measurement is detected by a backup file in the current project's folder; it
     * counts only when longer than one byte, so an empty or one-byte file is ignored.
     */
    private boolean hasUnfinishedMeasurement() {
        File currentProjectPath = new File(AppProperties.getInstance().getProjectsPath(), AppProperties.getInstance().getCurrentProjectName());
        final File backupFile = new File(currentProjectPath, getString(R.string.measure_backup_file));
        return backupFile.exists() && backupFile.length() > 1;
    }

    /**
     * On each map load the list reloads if the activity still holds it, the sync button is
     * refreshed, and the unfinished-measurement dialog is offered unless a survey is already
     * running.
     */
    @Override
    public void onMapLoaded(boolean performedInitDb) {
        super.onMapLoaded(performedInitDb);
        if (measurementList != null) {
            measurementList.loadLayers();
        }

        setSyncButtonVisibility();
        if(hasUnfinishedMeasurement() && !isMeasurementInProgress()) {
            final FragmentManager fm = getFragmentManager();
            final UnfinishedMeasurementDialog dialog = new UnfinishedMeasurementDialog();

            final FragmentTransaction trans = fm.beginTransaction();
            // Same replace-by-tag pattern as the map picker: a dialog left from an earlier load is
            // removed before the new one is added.
            final Fragment dlgFragment = fm.findFragmentByTag(UnfinishedMeasurementDialog.TAG);
            if (dlgFragment != null) {
                trans.remove(dlgFragment);
            }

            trans.add(dialog, UnfinishedMeasurementDialog.TAG);
            trans.commitAllowingStateLoss();
        }
    }

    @Override
    public void onFinishMapPickerDialog(int mapId) {
        try {
            if (mapId != AppProperties.getInstance().getSelectedMapId()) {
                // This applies the same CRS guard as the MAP_LAYER_CONFIG_REQUEST result. Without a MapComponent the
                // switch goes ahead unchecked. A pick equal to the current map does nothing.
                if(isMeasurementInProgress()) {
                    // The picked map is queried only while a survey runs, so a database error can
                    // arise only on that path; it is logged and rethrown as IllegalStateException.
                    Map selectedMap = getHelper().getDaoFor(Map.class).queryForId(mapId);
                    int newMapSrid = selectedMap.getCrs();
                    MapComponent mapComponent = MapComponent.getInstance();
                    if (mapComponent != null) {
                        SurveyTool mapTool = (SurveyTool) mapView.getMapToolExecutor().getExecutingCustomTool();
                        if (mapTool.isSridChangeSafe(newMapSrid)) {
                            super.onFinishMapPickerDialog(mapId);
                        }
                    } else {
                        super.onFinishMapPickerDialog(mapId);
                    }
                }
                else { //if checking SRID is not needed
                    super.onFinishMapPickerDialog(mapId);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Cannot select map from picker due to error: " + e.getMessage());
            throw new IllegalStateException(e);
        }
    }

    /**
     * True only when a MapComponent instance exists and the executing custom tool is a SurveyTool;
     * a null tool, another tool type or a missing MapComponent all give false.
     */
    protected boolean isMeasurementInProgress() {

        MapComponent mapComponent = MapComponent.getInstance();
        if (mapComponent != null) {
            CustomMapTool mapTool = mapView.getMapToolExecutor().getExecutingCustomTool();
            if(mapTool != null && mapTool instanceof SurveyTool) {
                return true;
            }
        }
        return false;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // While the map view reloads, every menu item is ignored, including those the base class
        // would handle.
        if (mapView.isReloading()) { // when reloading disable ALL menu items
            return false;
        }
        boolean consumed = true;
        final int itemId = item.getItemId();
        // The measurements item is consumed by toggling the drawer; any other item goes to the
        // base class, whose return value is passed on.
        if (itemId == R.id.map_menu_measurements) {
            toggleDrawer();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Closing needs no refresh; only opening resyncs the list's selection with the running tool.
     */
    public void toggleDrawer() {
        if (mDrawerLayersLayout.isDrawerOpen(Gravity.END))
            mDrawerLayersLayout.closeDrawer(Gravity.END);
        else {
            mDrawerLayersLayout.openDrawer(Gravity.END);

            // data stored inside two different fragments so we must refresh selected measure layer id
            refreshSelectedMeasureLayerId();
        }
    }

    /**
     * Returns whether the END drawer was open before the call, which onBackPressed uses to decide
     * whether Back was consumed.
     */
    public boolean hideDrawer() {
        boolean retValue = mDrawerLayersLayout.isDrawerOpen(Gravity.END);
        if (retValue)
            mDrawerLayersLayout.closeDrawer(Gravity.END);

        return retValue;
    }

    /**
     * The list selection mirrors the SurveyTool's measured layer id; with no running SurveyTool,
     * or one without a layer, the selection is cleared with null.
     */
    private void refreshSelectedMeasureLayerId() {
        final CustomMapTool tool = mapView.getMapToolExecutor().getExecutingCustomTool();
        if (tool instanceof SurveyTool) {
            final Integer selectedId = ((SurveyTool) tool).getMeasuredLayerId();
            if (selectedId != null) {
                measurementList.setSelectedLayerId(selectedId);
            } else {
                measurementList.setSelectedLayerId(null);
            }
        } else
            measurementList.setSelectedLayerId(null);
    }

    /**
     * With surveys disabled the measurements item is hidden, matching the hidden list and removed
     * add button from onCreate; the base result is returned unchanged.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        if(AppFeatures.getInstance().stateOfSurveys().equals(AppFeatureState.DISABLED)) {
            menu.findItem(R.id.map_menu_measurements).setVisible(false);
        }

        return result;
    }

    /**
     * The extended menu and layout must contain the ids looked up in this class, such as
     * map_menu_measurements, drawer_layout and layer_list_editor_fragment.
     */
    @Override
    protected int getMenuResourceId() {
        return R.menu.map_menu_ext;
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.geo_main_ext;
    }

    /**
     * Shows or hides the sync button according to MapProjectManager.projectNeedsSync for the
     * current project; a null mapView is skipped.
     */
    protected void setSyncButtonVisibility() {

        final MapView mapView = this.mapView;
        try {

            if (mapView != null) {
                MapViewExtended mapViewExtended = (MapViewExtended) this.mapView;
                if (MapProjectManager.projectNeedsSync(getApplicationContext(), AppProperties.getInstance().getCurrentProjectName())) {
                    mapViewExtended.showProjectNeedsSyncButton();
                } else {
                    mapViewExtended.hideProjectNeedsSyncButton();
                }
            }
        } catch (ClassCastException e) {
            // A map view that is not a MapViewExtended is reported as IllegalStateException
            // instead of the raw ClassCastException.
            throw new IllegalStateException("Extended core needs extended MapView");
        }
    }
    
    /**
     * Delegates to the map view; unlike setSyncButtonVisibility, a map view of the wrong type
     * surfaces here as ClassCastException.
     */
    @Override
    public boolean isMeasurementToolExecuting() {
    	return ((MapViewExtended)mapView).isMeasurementToolExecuting();
    }

    /**
     * This pair and the dialog callbacks below look the fragment up by layout id on every call and
     * need a MeasurementListFragment; any other BaseMeasurementListFragment makes them throw
     * IllegalStateException.
     */
    private void setCurrentMeasureMngTask(MeasureMngCommonTask currentTask) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.layer_list_editor_fragment);
        if (fragment instanceof MeasurementListFragment) {
            ((MeasurementListFragment) fragment).setCurrentTask(currentTask);
        } else {
            throw new IllegalStateException("Measurements list does not support layer management");
        }
    }

    private MeasureMngCommonTask getCurrentMeasureMngTask() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.layer_list_editor_fragment);
        if (fragment instanceof MeasurementListFragment) {
            return ((MeasurementListFragment) fragment).getCurrentTask();
        } else {
            throw new IllegalStateException("Measurements list does not support layer management");
        }
    }

    /**
     * Receives the path of a finished download; the static task is cleared first so
     * onRetainNonConfigurationInstance no longer hands it on, then the file goes to the list with
     * the flag true, whereas onFilePicked passes false.
     */
    @Override
    public void processFinish(String output) {
        GetFromDropboxDialog.setAsyncTaskNull();
        Fragment fragment = getFragmentManager().findFragmentById(R.id.layer_list_editor_fragment);
        if (fragment instanceof MeasurementListFragment) {
            ((MeasurementListFragment) fragment).onFilePicked(new File(output), true);
        } else {
            throw new IllegalStateException("Measurements list does not support layer management");
        }
    }

    @Override
    public void onFilePicked(File pickedFile) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.layer_list_editor_fragment);
        if (fragment instanceof MeasurementListFragment) {
            ((MeasurementListFragment) fragment).onFilePicked(pickedFile, false);
        } else {
            throw new IllegalStateException("Measurements list does not support layer management");
        }
    }

    /**
     * Forwards the layer names chosen in the clear dialog; export below forwards the selected
     * names plus the include-multimedia flag in the same way.
     */
    @Override
    public void onLayersToClearPicked(List<String> pickedLayers) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.layer_list_editor_fragment);
        if (fragment instanceof MeasurementListFragment) {
            ((MeasurementListFragment) fragment).clearMeasurement(pickedLayers);
        } else {
            throw new IllegalStateException("Measurements list does not support layer management");
        }
    }

    @Override
    public void onExportLayersPicked(String[] selectedLayers, boolean addMultimedia) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.layer_list_editor_fragment);
        if (fragment instanceof MeasurementListFragment) {
            ((MeasurementListFragment) fragment).exportMeasurement(selectedLayers, addMultimedia);
        } else {
            throw new IllegalStateException("Measurements list does not support layer management");
        }
    }

    /**
     * A renamed layer only needs the measurement list reloaded.
     */
    @Override
    public void onLayerNameChanged() {
        measurementList.loadLayers();
    }

    /**
	 * Listener reacting on project need sync
	 *
	 */
	private class ProjectNeedsSyncReceiver extends BroadcastReceiver {
		
		/**
		 * Only shows the sync button; hiding is left to setSyncButtonVisibility. A null mapView
		 * ignores the broadcast, and a non-extended one raises IllegalStateException.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("syncChecker:projectNeedsSync".equals(intent.getAction())) {
				if (mapView != null) {
					try {
						MapViewExtended mapViewExtended = (MapViewExtended) mapView;
						mapViewExtended.showProjectNeedsSyncButton();
					}
					catch (ClassCastException e) {
						throw new IllegalStateException("Extended core needs extended MapView");
					}
				}
			}
		}
	}

    /**
     * Holder for state carried across a configuration change; both fields may be null and onCreate
     * checks each separately.
     */
    class NonConfigurationObject {
        MeasureMngCommonTask currentMeasureMngTask;
        GetFromDropboxDialog.GetFromDropboxDownloadFile dropboxAsyncTask;

        public NonConfigurationObject(MeasureMngCommonTask currentMeasureMngTask, GetFromDropboxDialog.GetFromDropboxDownloadFile asyncTask) {
            this.currentMeasureMngTask = currentMeasureMngTask;
            this.dropboxAsyncTask = asyncTask;
        }

        public MeasureMngCommonTask getCurrentMeasureMngTask() {
            return currentMeasureMngTask;
        }

        public GetFromDropboxDialog.GetFromDropboxDownloadFile getDropboxAsyncTask() {
            return dropboxAsyncTask;
        }
    }
}
