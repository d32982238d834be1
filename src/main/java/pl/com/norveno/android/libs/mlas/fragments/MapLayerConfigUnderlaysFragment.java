/*
 * Shows the current map's layers in up to three tabs (raster, vector and online) and lets the user
 * add, import, hide or delete them. Each resume starts a LoadMapLayersTask that reads the map's
 * layers from the database and sorts them by type into three lists, which back the adapters and
 * DynamicListViews built in onCreateView. The add buttons and menu items open popups, pickers,
 * dialogs or activities, and each is gated by an AppFeatures state. The pending data type is
 * stored on the activity and the last tab index is persisted, and onActivityResult reads both to
 * reopen the right picker. The host must be a MapLayerConfigActivity, whose database helper every
 * query uses.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.mlas.activities.AttributeTableActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.OfflineMapPreviewActivity;
import pl.com.norveno.android.libs.mlas.activities.TCloudMapPreviewActivity;
import pl.com.norveno.android.libs.mlas.dialogs.AddExistingLayerToMapDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DeleteMapLayersDialog;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlas.dialogs.LayerOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.fragments.utils.LastLayerTabPersister;
import pl.com.norveno.android.libs.mlas.fragments.utils.MapLayerListAdapter;
import pl.com.norveno.android.libs.mlas.fragments.utils.OnlineLayerListAdapter;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Holds the three tabs' layer lists and adapters and handles their list callbacks. It also
 * receives the clicks for the add, add-existing and save buttons, and tab changes so that the
 * options menu can be rebuilt.
 */
public class MapLayerConfigUnderlaysFragment extends Fragment implements View.OnClickListener,
        MapLayerListAdapter.MapLayerListEventListener, TabHost.OnTabChangeListener {

    /**
     * Request code used when starting AddWMSActivity from the online tab. onActivityResult only
     * logs a successful result for it.
     */
    public static final int ADD_LAYER_REQUEST = 1337;

    private static final String TAG = MapLayerConfigUnderlaysFragment.class.getSimpleName();
    private static final String DIALOG_TAG = "dialog";
    private static final String VECTOR_TAB_ID = "vectorsTab";
    private static final String ONLINE_TAB_ID = "onlineTab";
    private static final String RASTER_TAB_ID = "rastersTab";
    private static final String KEY_CURRENT_TAB = "currentTab";

    private static final String SHP_FILE_EXT = "shp";
    private static final String DXF_FILE_EXT = "dxf";
    private final static String TIFF_FILE_EXT = "tiff";
    private final static String TIF_FILE_EXT = "tif";

    /**
     * Typed reference to the host, set in onAttach and cleared in onDetach. Code that can run
     * after detach, such as the background load, must allow for it being null.
     */
    private MapLayerConfigActivity activity;
    /**
     * Set in onDestroy. onPostExecute checks it so that a load finishing late does not touch the
     * adapters and views of a destroyed fragment.
     */
    private boolean isDestroyed = false;
    DynamicListView vectorListView;
    DynamicListView onlineListView;
    DynamicListView rasterListView;
    /**
     * Backing lists for the three tabs. The same instances are handed to the adapters and list
     * views in onCreateView, so LoadMapLayersTask refills them in place instead of replacing them.
     */
    ArrayList<MapLayer> mapRasterLayers = new ArrayList<>();
    ArrayList<MapLayer> mapVectorLayers = new ArrayList<>();
    ArrayList<MapLayer> mapOsmLayers = new ArrayList<>();

    private MapLayerListAdapter rasterAdapter;

    private MapLayerListAdapter vectorAdapter;

    private MapLayerListAdapter onlineAdapter;
    /**
     * The running load, or null when none is running. onPostExecute resets it, and onDestroy and
     * reloadLayers cancel it.
     */
    private LoadMapLayersTask loadLayersTask = null;

    private TabHost tabHost;
    private TextView epsgInfoView;

    /**
     * Request code for the cloud vector import activity started from the vector popup.
     */
    public static final int ADD_VECTOR_LAYER_REQUEST = 1339;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A wrong host type is turned into an IllegalStateException, so the fragment fails as soon
        // as it attaches rather than later at a cast.
        try {
            this.activity = (MapLayerConfigActivity) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(TAG + " may only be attached to MapLayerConfigActivity");
        }
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each tab's add buttons are wired only when their feature state is ENABLED; otherwise
        // they are hidden. The tab itself is dropped further down only for DISABLED, so any other
        // state shows the tab without its add buttons.
        View view = inflater.inflate(R.layout.fragment_map_layer_config_underlays, container, false);
        view.findViewById(R.id.save).setOnClickListener(this);


        // The boolean argument is false here, true for vectors, and the online tab uses the
        // OnlineLayerListAdapter subclass.
        rasterAdapter = new MapLayerListAdapter(getActivity(), this, false ,mapRasterLayers);

        rasterListView = (DynamicListView)view.findViewById(R.id.rastersList);
        rasterListView.setMapLayerList(mapRasterLayers);
        rasterListView.setAdapter(rasterAdapter);
        rasterListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            if (AppFeatures.getInstance().stateOfRasterLayers().equals(AppFeatureState.ENABLED)) {
                view.findViewById(R.id.rastersAdd).setOnClickListener(this);
                view.findViewById(R.id.rastersAddExisting).setOnClickListener(this);
            }else{
                view.findViewById(R.id.rastersAdd).setVisibility(View.GONE);
                view.findViewById(R.id.rastersAddExisting).setVisibility(View.GONE);
            }


        vectorAdapter = new MapLayerListAdapter(getActivity(), this,  true, mapVectorLayers);

        vectorListView = (DynamicListView)view.findViewById(R.id.vectorsList);
        vectorListView.setMapLayerList(mapVectorLayers);
        vectorListView.setAdapter(vectorAdapter);
        vectorListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            if(AppFeatures.getInstance().stateOfVectorLayers().equals(AppFeatureState.ENABLED)) {
                view.findViewById(R.id.vectorsAdd).setOnClickListener(this);
                view.findViewById(R.id.vectorsAddExisting).setOnClickListener(this);
            }else{
                view.findViewById(R.id.vectorsAdd).setVisibility(View.GONE);
                view.findViewById(R.id.vectorsAddExisting).setVisibility(View.GONE);
            }


        onlineAdapter = new OnlineLayerListAdapter(getActivity(), this, mapOsmLayers);

        onlineListView = (DynamicListView)view.findViewById(R.id.onlineList);
        onlineListView.setMapLayerList(mapOsmLayers);
        onlineListView.setAdapter(onlineAdapter);
        onlineListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            if(AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.ENABLED)) {
                view.findViewById(R.id.onlineAdd).setOnClickListener(this);
                view.findViewById(R.id.onlineAddExisting).setOnClickListener(this);
            }else{
                view.findViewById(R.id.onlineAdd).setVisibility(View.GONE);
                view.findViewById(R.id.onlineAddExisting).setVisibility(View.GONE);
            }


        // setup() must run before any addTab call below. Tab indexes are positions among the tabs
        // actually added, so with rasters disabled the vector tab is index 0.
        tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        tabHost.setOnTabChangedListener(this);
        tabHost.setup();

        AppFeatureState state = AppFeatures.getInstance().stateOfRasterLayers();
        if (state.equals(AppFeatureState.DISABLED)) {
            view.findViewById(R.id.rastersTab).setVisibility(View.GONE);
        } else {
            TabHost.TabSpec tab1 = tabHost.newTabSpec(RASTER_TAB_ID);
            tab1.setIndicator(getString(R.string.map_menu_rasters));
            tab1.setContent(R.id.rastersTab);
            tabHost.addTab(tab1);
        }
        // The vector tab is added unconditionally. Only its add buttons depend on the vector
        // feature state.
        TabHost.TabSpec tab2 = tabHost.newTabSpec(VECTOR_TAB_ID);
        tab2.setIndicator(getString(R.string.map_menu_vectors));
        tab2.setContent(R.id.vectorsTab);
        tabHost.addTab(tab2);
        state = AppFeatures.getInstance().stateOfOnlineLayers();
        if (state.equals(AppFeatureState.DISABLED)) {
            view.findViewById(R.id.onlineTab).setVisibility(View.GONE);
        } else {
            TabHost.TabSpec tab3 = tabHost.newTabSpec(ONLINE_TAB_ID);
            tab3.setIndicator(getString(R.string.map_menu_online));
            tab3.setContent(R.id.onlineTab);
            tabHost.addTab(tab3);
        }

        // A saved instance state restores the exact tab. Otherwise the index persisted by onStop
        // is used, which may point at a different tab if the set of enabled tabs has changed
        // since.
        if (savedInstanceState != null) {
            tabHost.setCurrentTab(savedInstanceState.getInt(KEY_CURRENT_TAB));
        } else {
            tabHost.setCurrentTab(LastLayerTabPersister.getLastTab(getActivity()));
        }
        epsgInfoView = (TextView)view.findViewById(R.id.map_tms_layer);
        // Hides the soft keyboard when the layer lists are shown.
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        return view;
    }

    @Override
    public void onDestroy() {
        // With cancel(true), AsyncTask skips onPostExecute for the cancelled task. The isDestroyed
        // flag covers a task that has already passed that point.
        if (loadLayersTask != null) {
            loadLayersTask.cancel(true);
        }
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The tab host exists only after onCreateView, so the index is saved only when a view was
        // built.
        if (tabHost != null) {
            outState.putInt(KEY_CURRENT_TAB, tabHost.getCurrentTab());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the raster add menu, with the Dropbox item shown only when Dropbox support is
     * ENABLED. Each item opens its own picker: the local file picker for .tif and .tiff, or the
     * Dropbox dialog for the same extensions.
     */
    private void showRasterPopup(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.getMenuInflater().inflate(R.menu.add_raster, popup.getMenu());
        popup.getMenu().findItem(R.id.raster_menu_add_from_dropbox).setVisible(
                AppFeatures.getInstance().stateOfDropboxSupport().equals(AppFeatureState.ENABLED)
        );
        // Looks up PopupMenu's declared field named mPopup by reflection and calls
        // setForceShowIcon(true) on it so that menu icons are drawn. If the field or method is
        // absent, the exception is printed and the menu is shown without icons.
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setup the listener for the menu
        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        NewFilePickerDialog filePicker;
                        // The bundle is shared by both branches. Only the extensions and, for the
                        // local picker, the picker type are put into it.
                        Bundle bundle = new Bundle(2);
                        String[] fileExtensions = {TIF_FILE_EXT, TIFF_FILE_EXT};

                        if (item.getItemId() == R.id.raster_menu_add_from_file) {
                            filePicker = new NewFilePickerDialog();
                            // Records the pending data type on the activity before the picker
                            // opens. The CHANGE_FILE result branch reads it back to rebuild the same
                            // picker.
                            activity.setWaitingForDataType(MapLayerConfigActivity.WaitingForDataType.RASTER);

                            bundle.putStringArray(NewFilePickerDialog.FILTER_EXTENSIONS_KEY, fileExtensions);
                            // Raster pickers get PICKER_TYPE_FOLDERS_ALLOWED only when group raster
                            // import is enabled. Vector pickers always get it.
                            if(isImportGroupOfRastersAviable())
                            bundle.putInt(NewFilePickerDialog.PICKER_TYPE_KEY, NewFilePickerDialog.PICKER_TYPE_FOLDERS_ALLOWED);
                            filePicker.setArguments(bundle);

                            // The picker is added through this fragment's manager under a fixed
                            // tag. onActivityResult's CHANGE_FILE branch adds a new one under the
                            // same tag.
                            MapLayerConfigUnderlaysFragment.this.getFragmentManager().beginTransaction()
                                    .add(filePicker, "filePickerDialogFragment")
                                    .commit();

                            popup.dismiss();

                        } else if (item.getItemId() == R.id.raster_menu_add_from_dropbox) {
                            bundle.putStringArray(GetFromDropboxDialog.FILE_EXTENSIONS_KEY, fileExtensions);
                            GetFromDropboxDialog filePickerDialog = new GetFromDropboxDialog();
                            filePickerDialog.setArguments(bundle);

                            // The dialog is added only when getFragment finds nothing under the
                            // class-name key in this bundle. commitAllowingStateLoss lets the
                            // commit go through even after the activity has saved its state.
                            FragmentManager fm = getActivity().getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            if (fm.getFragment(bundle, GetFromDropboxDialog.class.getSimpleName()) == null) {
                                ft.add(filePickerDialog, GetFromDropboxDialog.class.getSimpleName());
                                ft.commitAllowingStateLoss();
                            }
                            popup.dismiss();

                        } else {
                            // Any item other than the two handled here shows the not-available
                            // toast and leaves the popup open.
                            Toast.makeText(getActivity(), getString(R.string.import_option_not_available), Toast.LENGTH_LONG).show();
                        }
                        return false;
                    }
                });

        popup.show(); // Showing the popup menu
    }

    /**
     * True only when group raster import is ENABLED. In that case raster pickers may pick folders
     * as well as files.
     */
    protected boolean isImportGroupOfRastersAviable() {
        return AppFeatures.getInstance().stateOfGroupRasterImport().equals(AppFeatureState.ENABLED);
    }

    /**
     * True only when DXF import is ENABLED. Every vector picker adds "dxf" next to "shp" in that
     * case, giving {shp, dxf} instead of {shp}.
     */
    protected boolean isImportDXFAvailable() {
        return AppFeatures.getInstance().stateOfDXFImport().equals(AppFeatureState.ENABLED);
    }

    /**
     * Vector counterpart of showRasterPopup. It also has a cloud item, shown only when cloud
     * access is ENABLED, which starts TCloudMapPreviewActivity instead of a picker.
     */
    void showVectorImportPopup(View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenuInflater().inflate(R.menu.add_vector, popup.getMenu());
        popup.getMenu().findItem(R.id.vector_menu_add_from_cloud).setVisible(
                AppFeatures.getInstance().stateOfTCloudAccess().equals(AppFeatureState.ENABLED)
        );
        popup.getMenu().findItem(R.id.vector_menu_add_from_dropbox).setVisible(
                AppFeatures.getInstance().stateOfDropboxSupport().equals(AppFeatureState.ENABLED)
        );
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Setup the listener for the menu
        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        NewFilePickerDialog filePicker;
                        Bundle bundle;
                        String[] fileExtensions;

                        if (item.getItemId() == R.id.vector_menu_add_from_file) {
                            bundle = new Bundle(2);
                            if(isImportDXFAvailable())
                           fileExtensions = new String[] {SHP_FILE_EXT, DXF_FILE_EXT};
                            else
                            fileExtensions = new String[] {SHP_FILE_EXT};


                            // Marks the pending import as vector so that a later CHANGE_FILE
                            // result rebuilds a vector picker.
                            activity.setWaitingForDataType(MapLayerConfigActivity.WaitingForDataType.VECTOR);

                            filePicker = new NewFilePickerDialog();
                            bundle.putStringArray(NewFilePickerDialog.FILTER_EXTENSIONS_KEY, fileExtensions);
                            bundle.putInt(NewFilePickerDialog.PICKER_TYPE_KEY, NewFilePickerDialog.PICKER_TYPE_FOLDERS_ALLOWED);
                            filePicker.setArguments(bundle);

                            MapLayerConfigUnderlaysFragment.this.getFragmentManager().beginTransaction()
                                    .add(filePicker, "filePickerDialogFragment")
                                    .commit();

                            popup.dismiss();
                        } else if (item.getItemId() == R.id.vector_menu_add_from_dropbox) {
                            // The Dropbox dialog gets only the extensions. Unlike the local
                            // picker, it is given no picker type.
                            bundle = new Bundle(1);
                            fileExtensions = isImportDXFAvailable() ? new String[]{SHP_FILE_EXT, DXF_FILE_EXT} : new String[]{SHP_FILE_EXT};
                            bundle.putStringArray(GetFromDropboxDialog.FILE_EXTENSIONS_KEY, fileExtensions);
                            GetFromDropboxDialog filePickerDialog = new GetFromDropboxDialog();
                            filePickerDialog.setArguments(bundle);

                            FragmentManager fm = getActivity().getFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            if (fm.getFragment(bundle, GetFromDropboxDialog.class.getSimpleName()) == null) {
                                ft.add(filePickerDialog, GetFromDropboxDialog.class.getSimpleName());
                                ft.commitAllowingStateLoss();
                            }
                            popup.dismiss();
                        } else if (item.getItemId() == R.id.vector_menu_add_from_cloud) {
                            Intent importFromTCloudIntent = new Intent(getActivity(), TCloudMapPreviewActivity.class);
                            // Started through the host activity with ADD_VECTOR_LAYER_REQUEST,
                            // which this fragment's onActivityResult does not test.
                            getActivity().startActivityForResult(importFromTCloudIntent, ADD_VECTOR_LAYER_REQUEST);

                            popup.dismiss();
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.import_option_not_available), Toast.LENGTH_LONG).show();
                        }
                        return false;
                    }
                });

        popup.show(); // Showing the popup menu
    }

    /**
     * Dispatches on view id across the six add and add-existing buttons and the save button. The
     * add-existing buttons open AddExistingLayerToMapDialog with the layer type as a string
     * (RASTER, VECTOR or WMS).
     */
    @Override
    public void onClick(View v) {
        // A raster add in any other map CRS is refused with a toast and no popup. For example, a
        // map in 4326 gets the toast.
        if (v.getId() == R.id.rastersAdd) {
            // rasters can only be added in EPSG:3857 and EPSG:2180
            if (AppProperties.getInstance().getSelectedMapCrs() == 3857
                    || AppProperties.getInstance().getSelectedMapCrs() == 2180) {
                showRasterPopup(v);
            } else {
                Toast.makeText(getActivity(), getString(R.string.add_raster_in_3857_and_2180), Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.rastersAddExisting) {
            AddExistingLayerToMapDialog addExistingLayerToMapDialog = new AddExistingLayerToMapDialog();

            Bundle args = new Bundle();
            args.putString(AddExistingLayerToMapDialog.LAYER_TYPE_PARAM, Layer.LayerType.RASTER.toString());
            addExistingLayerToMapDialog.setArguments(args);

            addExistingLayerToMapDialog.show(getFragmentManager(), DIALOG_TAG);
        } else if (v.getId() == R.id.vectorsAdd) {
            showVectorImportPopup(v);
        } else if (v.getId() == R.id.vectorsAddExisting) {
            AddExistingLayerToMapDialog addExistingLayerToMapDialog = new AddExistingLayerToMapDialog();

            Bundle args = new Bundle();
            args.putString(AddExistingLayerToMapDialog.LAYER_TYPE_PARAM, Layer.LayerType.VECTOR.toString());
            addExistingLayerToMapDialog.setArguments(args);

            addExistingLayerToMapDialog.show(getFragmentManager(), DIALOG_TAG);
        } else if (v.getId() == R.id.onlineAdd) {
            Intent addWmsIntent = new Intent(getActivity(), AddWMSActivity.class);
            getActivity().startActivityForResult(addWmsIntent, ADD_LAYER_REQUEST);
        } else if (v.getId() == R.id.onlineAddExisting) {
            AddExistingLayerToMapDialog addExistingLayerToMapDialog = new AddExistingLayerToMapDialog();

            Bundle args = new Bundle();
            args.putString(AddExistingLayerToMapDialog.LAYER_TYPE_PARAM, Layer.LayerType.WMS.toString());
            addExistingLayerToMapDialog.setArguments(args);

            addExistingLayerToMapDialog.show(getFragmentManager(), DIALOG_TAG);
        } else if (v.getId() == R.id.save) {
            // Save does nothing of its own; it routes through the activity's back handling.
            getActivity().onBackPressed();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading again on every resume picks up layers changed by the dialogs and activities
        // opened from here. Unlike reloadLayers, this does not cancel an earlier task first.
        loadLayersTask = new LoadMapLayersTask();
        loadLayersTask.execute();
    }

    @Override
    public void onStop() {
        if (tabHost != null && getActivity() != null) {
            // Persisted on every stop. This is the value onCreateView falls back to and the
            // CHANGE_DROPBOX_FILE result branch reads.
            LastLayerTabPersister.saveLastTab(getActivity(), tabHost.getCurrentTab());
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on the request code first, then on the result code alone. A CHANGE_DROPBOX_FILE
        // or CHANGE_FILE result is handled whatever request produced it, except ADD_LAYER_REQUEST
        // or 10258.
        if (requestCode == ADD_LAYER_REQUEST && resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "Added layer");
        } else if (requestCode == 10258) {
            if (resultCode == MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT) {
                MapExtent extent = data.getParcelableExtra(MapLayerConfigActivity.ZOOM_EXTENT);
                if (extent != null) {
                    activity.onZoomToLayer(extent);
                }
            }
        }
        else if(resultCode == MapLayerConfigActivity.CHANGE_DROPBOX_FILE){

            Bundle bundle = new Bundle(1);
            String[] fileExtensions;

           // The index comes from the preferences that onStop writes, not from the live tab host.
           int currentTab = LastLayerTabPersister.getLastTab(getActivity());

            // Tab index 0 comes from the value onStop persisted and selects the raster extensions,
            // unless rasters are disabled and index 0 is the vector tab. Any other index selects
            // the vector extensions.
            if(currentTab == 0 && !AppFeatureState.DISABLED.equals(AppFeatures.getInstance().stateOfRasterLayers())){
                fileExtensions = new String[] {TIF_FILE_EXT, TIFF_FILE_EXT};
            }else{
                fileExtensions = isImportDXFAvailable() ? new String[]{SHP_FILE_EXT, DXF_FILE_EXT} : new String[]{SHP_FILE_EXT};
            }

            bundle.putStringArray(GetFromDropboxDialog.FILE_EXTENSIONS_KEY, fileExtensions);
            GetFromDropboxDialog filePickerDialog = new GetFromDropboxDialog();
            filePickerDialog.setArguments(bundle);

            FragmentManager fm = getActivity().getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (fm.getFragment(bundle, GetFromDropboxDialog.class.getSimpleName()) == null) {
                ft.add(filePickerDialog, GetFromDropboxDialog.class.getSimpleName());
                ft.commitAllowingStateLoss();
            }
        }else if(resultCode == MapLayerConfigActivity.CHANGE_FILE){
            String[] fileExtensions;
            NewFilePickerDialog filePicker = new NewFilePickerDialog();
            Bundle bundle = new Bundle(2);

            if (MapLayerConfigActivity.WaitingForDataType.RASTER.equals(activity.getWaitingForDataType())) {
                fileExtensions = new String[]{TIF_FILE_EXT, TIFF_FILE_EXT};
                // Mirrors showRasterPopup: folders are allowed for rasters only with group raster
                // import enabled, while vectors always allow them.
                if (isImportGroupOfRastersAviable()) {
                    bundle.putInt(NewFilePickerDialog.PICKER_TYPE_KEY, NewFilePickerDialog.PICKER_TYPE_FOLDERS_ALLOWED);
                }
            } else {
                fileExtensions = isImportDXFAvailable() ? new String[]{SHP_FILE_EXT, DXF_FILE_EXT} : new String[]{SHP_FILE_EXT};
                bundle.putInt(NewFilePickerDialog.PICKER_TYPE_KEY, NewFilePickerDialog.PICKER_TYPE_FOLDERS_ALLOWED);
            }

            bundle.putStringArray(NewFilePickerDialog.FILTER_EXTENSIONS_KEY, fileExtensions);

            filePicker.setArguments(bundle);

            MapLayerConfigUnderlaysFragment.this.getFragmentManager().beginTransaction()
                    .add(filePicker, "filePickerDialogFragment")
                    .commit();
        } else {
            // Results that match none of the branches, including ADD_VECTOR_LAYER_REQUEST, go to
            // the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the menu follows the newly
        // selected tab.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Picks at most one menu by the current tab tag, each needing its feature: online needs cache
     * download, raster needs group raster import and vector needs vector layers. A tab whose
     * feature is not ENABLED gets no extra items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (ONLINE_TAB_ID.equals(tabHost.getCurrentTabTag()) && AppFeatures.getInstance().stateOfCacheDownload().equals(AppFeatureState.ENABLED)) {
            menuInflater.inflate(R.menu.online_config_menu, menu);
        } else if (RASTER_TAB_ID.equals(tabHost.getCurrentTabTag()) && AppFeatures.getInstance().stateOfGroupRasterImport().equals(AppFeatureState.ENABLED)) {
            menuInflater.inflate(R.menu.raster_config_menu, menu);
        } else if (VECTOR_TAB_ID.equals(tabHost.getCurrentTabTag()) && AppFeatures.getInstance().stateOfVectorLayers().equals(AppFeatureState.ENABLED)) {
            menuInflater.inflate(R.menu.vector_config_menu, menu);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled. Only an unknown item defers to the superclass result.
        boolean result = true;

        if (R.id.download_online == item.getItemId()) {
            Intent downloadOfflineIntent = new Intent(getActivity(), OfflineMapPreviewActivity.class);
            activity.startActivity(downloadOfflineIntent);
        } else if (R.id.remove_rasters == item.getItemId()) {
            removeAllSelectedRasters();
        } else if (R.id.delete_visible == item.getItemId()) {
            // Shown without arguments, unlike removeAllSelectedRasters, which passes the RASTER
            // type under ALL_VISIBLE_TYPE.
            DeleteMapLayersDialog deleteDialog = new DeleteMapLayersDialog();
            deleteDialog.show(getFragmentManager(), DIALOG_TAG);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * "Selected" here means visible. The delete dialog is opened only if at least one raster item
     * in the adapter is visible. For example, rasters with visibility {false, true} open the
     * dialog, while {false, false} or an empty list show the toast.
     */
    private void removeAllSelectedRasters() {
        //check if any of raster layers is visible
        boolean anyVisibleLayerPresent = false;
        for (int i = 0; i < rasterAdapter.getCount(); i++) {
            if (rasterAdapter.getItem(i).isVisible()) {
                anyVisibleLayerPresent = true;
                break;
            }
        }
        if (anyVisibleLayerPresent) {
            //show delete dialog for all visible raster layers
            Bundle args = new Bundle(1);
            args.putString(DeleteMapLayersDialog.ALL_VISIBLE_TYPE, Layer.LayerType.RASTER.toString());
            DeleteMapLayersDialog deleteDialog = new DeleteMapLayersDialog();
            deleteDialog.setArguments(args);

            deleteDialog.show(getActivity().getFragmentManager(), DIALOG_TAG);
        } else {
            //notify user that he should make a layer visible to be able to remove it
            Toast.makeText(getActivity(), R.string.delete_all_selected_raster_layers_no_selected_layers, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Cancels any running load before starting a fresh one, so at most one result from this call
     * path reaches the lists.
     */
    public void reloadLayers() {
        if (loadLayersTask != null) {
            loadLayersTask.cancel(true);
        }
        loadLayersTask = new LoadMapLayersTask();
        loadLayersTask.execute();
    }

    /**
     * Reads all map layers for the selected map off the main thread, then sorts them into the
     * three tab lists on the main thread in onPostExecute.
     */
    private class LoadMapLayersTask extends AsyncTask<Void, Void, List<MapLayer>> {

        @Override
        protected List<MapLayer> doInBackground(Void... params) {
            List<MapLayer> mapLayers;
            try {
                int currentMapId = AppProperties.getInstance().getSelectedMapId();
                // The host reference may already be cleared by onDetach, so the task falls back to
                // getActivity() and casts it again.
                if (activity != null) {
                    mapLayers = QueryHelper.getAllMapLayersWithLayers(
                            activity.getHelper(),
                            currentMapId);
                } else {
                    mapLayers = QueryHelper.getAllMapLayersWithLayers(
                            ((MapLayerConfigActivity) getActivity()).getHelper(),
                            currentMapId);
                }

            } catch (SQLException e) {
                // A query failure yields null. onPostExecute then leaves all three lists as they
                // were.
                mapLayers = null;
                Log.e(TAG, "Cannot retrieve map layer list for current map");
            }

            return mapLayers;
        }

        @Override
        protected void onPostExecute(List<MapLayer> mapLayers) {
            if (!isDestroyed && mapLayers != null) {
                // Adapters and backing lists are both emptied before refilling, so a layer that no
                // longer exists leaves every tab.
                rasterAdapter.clear();
                vectorAdapter.clear();
                onlineAdapter.clear();

                mapRasterLayers.clear();
                mapVectorLayers.clear();
                mapOsmLayers.clear();

                for (MapLayer mapLayer : mapLayers) {
                    try {
                        // load layer data before sorting the layer into its list
                        QueryHelper.getLayerData(activity.getHelper(), mapLayer.getLayer());
                        if (Layer.LayerType.RASTER.toString().equals(mapLayer.getLayer().getType())) {
                            mapRasterLayers.add(mapLayer);

                        } else if (Layer.LayerType.VECTOR.toString().equals(mapLayer.getLayer().getType())) {
                            LayerVector layerVector = (LayerVector)mapLayer.getLayer().getData();
                            // Only non-editable vector layers are listed. Editable ones are left
                            // out of every tab.
                            if(!layerVector.isEditable())
                            mapVectorLayers.add(mapLayer);
                        } else if (Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType())) {
                            mapOsmLayers.add(mapLayer);
                        } else if (Layer.LayerType.TMS.toString().equals(mapLayer.getLayer().getType())) {
                            mapOsmLayers.add(mapLayer);
                        } else if (Layer.LayerType.WMTS.toString().equals(mapLayer.getLayer().getType())) {
                            mapOsmLayers.add(mapLayer);
                        }
                    } catch (SQLException e) {
                        Log.w(TAG, "Cannot retrieve layer data for " + mapLayer.getName() + ": " + e.getMessage() + ", skipping");
                    }
                }
                // Adapters are notified only after every list is complete, so each list view
                // redraws once per load.
                rasterAdapter.notifyDataSetChanged();
                vectorAdapter.notifyDataSetChanged();
                onlineAdapter.notifyDataSetChanged();

                rasterListView.updateMovingState();
                vectorListView.updateMovingState();
                onlineListView.updateMovingState();


                // The CRS label is refreshed on every successful load, since the selected map may
                // have changed.
                int currentEpsg = AppProperties.getInstance().getSelectedMapCrs();
                epsgInfoView.setText(getString(R.string.current_epsg_prefix) + " " + currentEpsg);
            }
            // Cleared on every path through onPostExecute, so a later onDestroy or reloadLayers
            // finds nothing to cancel.
            loadLayersTask = null;
        }

        /**
         * The raster flag comes from a boolean string resource. Add buttons are disabled and the
         * list is swapped for the unsupported view when rasters are off, or when they are on but
         * the map CRS is the WGS84 srid. The message text is changed only in the first case.
         */
        private void showUnsupportedRastersInfo(int currentMapEpsg) {

            boolean rastersEnabled = Boolean.valueOf(getString(R.string.raster_tab_enabled));
            if (!rastersEnabled || rastersEnabled && currentMapEpsg == SpatialReferenceSystem.WGS84.srid) {
                getView().findViewById(R.id.rastersAdd).setEnabled(false);
                getView().findViewById(R.id.rastersAddExisting).setEnabled(false);
                getView().findViewById(R.id.rastersList).setVisibility(View.GONE);
                getView().findViewById(R.id.rastersUnsupported).setVisibility(View.VISIBLE);
            }
            if (!rastersEnabled) {
                TextView rastersUnsupportedMsg = (TextView) getView().findViewById(R.id.rastersUnsupported_msg_textView);
                rastersUnsupportedMsg.setText(R.string.rasters_unsupported_in_this_app_version);
            }
        }
    }

    @Override
    public void onMapLayerVisibilityChanged(MapLayer mapLayer, Layer.LayerType layerType) {
        // The in-memory flag is toggled before the write. If the DAO update fails, the error is
        // only logged and the list keeps showing the toggled state.
        mapLayer.setVisible(!mapLayer.isVisible());
        try {
            Dao<MapLayer, Integer> mapLayerDao = activity.getHelper()
                    .getDaoFor(MapLayer.class);
            mapLayerDao.update(mapLayer);
        } catch (SQLException e) {
            Log.e(TAG, "Cannot update layer " + mapLayer.getName() + ": " + e.getMessage());
        }
        // Only vector toggles clear the vector cache, on a background task.
        if (Layer.LayerType.VECTOR.equals(layerType)) {
            new CacheManager.ClearVectorCacheTask().execute();
        }

        ((MapLayerConfigActivity)getActivity()).setDirty();
    }

    @Override
    public void onMapLayerOptionsClicked(MapLayer mapLayer) {
        Bundle argBundle = new Bundle();
        // Only the map layer id is passed. The dialog works from that id alone.
        argBundle.putInt(LayerOptionsDialogFragment.MAP_LAYER_ID_PARAM, mapLayer.getId());

        DialogFragment layerOptionsFragment = new LayerOptionsDialogFragment();
        layerOptionsFragment.setArguments(argBundle);
        layerOptionsFragment.show(getFragmentManager(), DIALOG_TAG);
    }

    @Override
    public void onMapLayerEditClicked(MapLayer mapLayer) {
        // Opens the attribute table for a vector layer. The cast needs layer data loaded and of
        // vector type, which the load task ensures for the vector list. The result comes back as
        // request 10258, and a zoom result there moves the map to the returned extent.
        Intent intent = new Intent(getActivity(), AttributeTableActivity.class);
        intent.putExtra(AttributeTableActivity.TABLE_TITLE_PARAM, mapLayer.getLayer().getName());
        intent.putExtra(AttributeTableActivity.TABLE_NAME_PARAM,
                ((LayerVector) mapLayer.getLayer().getData()).getDataTableName());
        getActivity().startActivityForResult(intent, 10258);
    }
}
