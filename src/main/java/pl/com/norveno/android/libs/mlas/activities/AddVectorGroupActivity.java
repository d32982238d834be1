/*
 * Lists the .shp files of a chosen folder as layers, lets the user rename or remove them and pick
 * an EPSG code and an encoding, then hands the group to VectorGroupImportProgressActivity. The
 * adapter holds the files, the exclude set and the file-to-layer-name map, and all of these are
 * saved and restored across recreation. Each listing, rename or removal starts
 * CheckNameAvailabilityTask on a background thread. That task normalizes each layer name and
 * checks whether a table with that name already exists in AMLDatabase. It stores the overall
 * result in allLayersOk, which validate reads before startImport packs the file and name pairs
 * into an intent.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import jsqlite.VectorDatabase;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.encoding.EncodingLastChoicePersister;
import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.AllSupportedEPSGPickerDialog;
import pl.com.norveno.android.libs.mlas.dialogs.ChangeStringLayerNameDialog;
import pl.com.norveno.android.libs.mlas.dialogs.EncodingPickerDialog;
import pl.com.norveno.android.libs.mlas.dialogs.utils.VectorFileGroupAdapter;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.VectorFileAndNamePair;
import pl.com.norveno.android.services.VectorGroupImporterService;

public class AddVectorGroupActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements ChangeStringLayerNameDialog.OnLayerNameChangeListener,
        View.OnClickListener, EncodingPickerDialog.OnEncodingPickedHandler, BaseEPSGPickerDialog.OnEPSGPickedHandler,
        VectorFileGroupAdapter.OnVectorFileRemovedListener {

    /**
     * Extension of allowed vector files (with lowercase)
     */
    private static final String ALLOWED_EXTENSION = ".shp";

    /**
     * Public because the starting intent must carry the folder path under this key; onCreate reads
     * it from the extras or from the saved state.
     */
    public static final String SELECTED_FOLDER_PATH = "selectedFolder";

    /**
     * This key and the ones below are written by onSaveInstanceState, and onCreate reads them from
     * whichever bundle it uses.
     */
    private static final String EXCLUDE_SET_PARAM = "excludeSet";

    private static final String FILE_LAYER_MAP_PARAM = "fileLayerMap";

    private static final String SELECTED_EPSG_PARAM = "selectedEpsg";

    private static final String SELECTED_ENCODING = "selectedEncoding";

    private static final String TAG = AddVectorGroupActivity.class.getSimpleName();

    private static final String DIALOG_TAG = "dialog";

    private Button importButton;

    private File vectorDirectory;

    private VectorFileGroupAdapter adapter;

    /**
     * Null means no EPSG code has been picked yet, and validate then refuses the import.
     */
    private Integer selectedEpsg;

    private String selectedEncoding;

    private DropDownInstantAutoComplete selectEpsg;

    private DropDownInstantAutoComplete selectEncoding;

    /**
     * Written from the background thread of CheckNameAvailabilityTask and read by validate. It
     * stays false until a check completes, so an import started before the first check finishes is
     * refused.
     */
    private boolean allLayersOk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_vector_group);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new VectorFileGroupAdapter(this, getFragmentManager());

        importButton = (Button) findViewById(R.id.import_vector);
        selectEpsg = (DropDownInstantAutoComplete) findViewById(R.id.selectEpsg);
        selectEpsg.setOnClickListener(this);
        selectEncoding = (DropDownInstantAutoComplete) findViewById(R.id.selectEncoding);
        selectEncoding.setOnClickListener(this);

        Bundle args;
        // On a first start the values come from the intent extras; after recreation the saved
        // state takes their place.
        if (savedInstanceState == null) {
            args = getIntent().getExtras();
        } else {
            args = savedInstanceState;
        }

        if (args.containsKey(SELECTED_FOLDER_PATH)) {
            vectorDirectory = new File(args.getString(SELECTED_FOLDER_PATH));
        }

        if (args.containsKey(EXCLUDE_SET_PARAM))
            adapter.recreateExcludeSetFromArray(args.getStringArray(EXCLUDE_SET_PARAM));

        if (args.containsKey(FILE_LAYER_MAP_PARAM))
            adapter.recreateNameMapFromArray(args.getStringArray(FILE_LAYER_MAP_PARAM));

        // A Bundle cannot hold a null int, so -1 marks "not picked" and is turned back into null.
        // Calling onEPSGPicked also refills the visible field.
        selectedEpsg = args.getInt(SELECTED_EPSG_PARAM, -1);
        if (-1 != selectedEpsg)
            onEPSGPicked(selectedEpsg);
        else
            selectedEpsg = null;

        // Passing a stored encoding through onEncodingPicked restores both the field and the text
        // shown in it.
        selectedEncoding = args.getString(SELECTED_ENCODING);
        if (selectedEncoding != null)
            onEncodingPicked(selectedEncoding);

        importButton.setOnClickListener(this);

        // Defaults are applied only on a first start, so choices restored from saved state are not
        // overwritten.
        if (savedInstanceState == null)
            setDefaultFormInputs();

        ListView vectorsList = (ListView) findViewById(R.id.vector_files_list);
        vectorsList.setAdapter(adapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (vectorDirectory != null) {
            outState.putString(SELECTED_FOLDER_PATH, vectorDirectory.getAbsolutePath());
        }

        outState.putStringArray(EXCLUDE_SET_PARAM, adapter.getExcludeArray());

        outState.putStringArray(FILE_LAYER_MAP_PARAM, adapter.getNameMapAsArray());

        if (selectedEncoding != null)
            outState.putString(SELECTED_ENCODING, selectedEncoding);

        if (selectedEpsg != null)
            outState.putInt(SELECTED_EPSG_PARAM, selectedEpsg);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The folder is listed again on every resume, so files that appeared while the screen was
        // paused show up, and every listing triggers a fresh name check.
        if (vectorDirectory != null) {
            new ListFilesTask().execute(vectorDirectory);
        }
    }

    @Override
    protected void onPause() {
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // CHANGE_FILE is also returned for the home button, which routes here.
        setResult(MapLayerConfigActivity.CHANGE_FILE);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class ListFilesTask extends AsyncTask<File, Void, File[]> {

        @Override
        protected File[] doInBackground(File... params) {
            // Runs off the main thread and keeps only names ending in the extension, compared
            // after lowercasing with the default locale.
            return params[0].listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase(Locale.getDefault()).endsWith(ALLOWED_EXTENSION);
                }
            });
        }

        @Override
        protected void onPostExecute(File[] files) {
            // Clearing first keeps repeated resumes from adding the same files twice.
            adapter.clear();
            adapter.addAll(files);
            adapter.notifyDataSetChanged();

            // IF_APPLICABLE makes the check show a toast whenever any layer name clashes with an
            // existing table.
            new CheckNameAvailabilityTask (ShowMessageOption.IF_APPLICABLE).execute();
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView != null)
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    @Override
    public void onLayerNameChanged(String identifier, String newName) {
        adapter.changeLayerName(identifier, newName);
        // The identifier is passed so the toast appears only when the renamed layer itself
        // clashes, while the flags of every row are still refreshed.
        new CheckNameAvailabilityTask(ShowMessageOption.ONLY_FOR_INPUT_LAYER).execute(identifier);
    }

    @Override
    public void onEPSGPicked(int epsg) {
        // For example, picking 4326 sets the field to the current_epsg_prefix string, a space,
        // then 4326.
        String epsgString = this.getString(R.string.current_epsg_prefix) + " " + epsg;
        selectEpsg.setText(epsgString);
        selectedEpsg = epsg;
    }

    @Override
    public void onEncodingPicked(String encoding) {
        selectEncoding.setText(encoding);
        selectedEncoding = encoding;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.import_vector) {
            // Import starts only when validate passes; otherwise validate has already shown errors
            // on the fields or a toast.
            if (validate()) {
                startImport();
            }
        } else if (v.getId() == R.id.selectEpsg ) {
            // This activity implements the picker handler interfaces, and the picked value arrives
            // in onEPSGPicked or onEncodingPicked.
            AllSupportedEPSGPickerDialog epsgPickerDialog = new AllSupportedEPSGPickerDialog();
            epsgPickerDialog.show(getFragmentManager(), DIALOG_TAG);

        } else if (v.getId() == R.id.selectEncoding) {

            EncodingPickerDialog encodingPickerDialog = new EncodingPickerDialog();
            encodingPickerDialog.show(getFragmentManager(), DIALOG_TAG);
        }
    }

    /**
     * Builds one VectorFileAndNamePair per adapter row from the file's absolute path and the row's
     * current layer name. It then finishes, so going back from the progress screen does not return
     * here.
     */
    private void startImport() {
        Intent gotoImportIntent = new Intent(this, VectorGroupImportProgressActivity.class);

        int vectorFilesCount = adapter.getCount();
        VectorFileAndNamePair[] vectorPairs = new VectorFileAndNamePair[vectorFilesCount];

        for (int i = 0; i < vectorFilesCount; i++) {
            Pair<String, String> fileWithName = adapter.getLayerWithName(i);
            File file = adapter.getItem(i);
            vectorPairs[i] = new VectorFileAndNamePair(file.getAbsolutePath(), fileWithName.second);
        }

        gotoImportIntent.putExtra(VectorGroupImporterService.FILE_AND_NAME_PAIRS, vectorPairs);
        // Not null at this point, because startImport runs only after validate has checked
        // selectedEpsg.
        gotoImportIntent.putExtra(VectorGroupImporterService.EPSG_KEY, selectedEpsg);
        gotoImportIntent.putExtra(VectorGroupImporterService.ENCODING_KEY, selectedEncoding);

        startActivity(gotoImportIntent);
        finish();
    }

    /**
     * All three checks always run instead of stopping at the first failure, so every problem is
     * flagged at once.
     */
    private boolean validate() {
        boolean isOk = true;

        if (selectedEpsg == null) {
            selectEpsg.setError(getString(R.string.dialog_pick_epsg));
            isOk = false;

        } else {
            selectEpsg.setError(null);
        }

        // An encoding is required only while its field is visible; a hidden field has its error
        // cleared.
        if (selectEncoding.getVisibility() == View.VISIBLE && selectedEncoding == null) {
            selectEncoding.setError(getString(R.string.dialog_pick_encoding));
            isOk = false;

        } else {
            selectEncoding.setError(null);
        }

        // Uses the result of the last completed name check rather than checking again here.
        if (!allLayersOk) {
            Toast.makeText(this, R.string.vector_group_invalid_name, Toast.LENGTH_SHORT).show();
            isOk = false;
        }

        return isOk;
    }

    /**
     * The encoding falls back from the last persisted choice to the application's measurement
     * charset. The EPSG code falls back from the last picked code to the default_epsg resource.
     * Each non-empty default is persisted again as the last choice and shown in its field.
     */
    private void setDefaultFormInputs() {
        String defaultEncoding = EncodingLastChoicePersister.getLastPickedEncodingCode(this);
        if (defaultEncoding == null) {
            defaultEncoding = AppProperties.getInstance().getMeasurementCharset();
        }

        if (!StringUtils.isNullOrEmpty(defaultEncoding)) {
            EncodingLastChoicePersister.setLastPickedCode(this, defaultEncoding);
            onEncodingPicked(defaultEncoding);
        }

        String defaultCrsStr = getLastPickedEPSGCode();
        if (defaultCrsStr == null) {
            defaultCrsStr = getString(R.string.default_epsg);
        }

        if (!StringUtils.isNullOrEmpty(defaultCrsStr)) {
            try {
                // A non-numeric default only logs a warning and leaves the EPSG code unset, so
                // validate will ask the user to pick one.
                int defaultCrs = Integer.valueOf(defaultCrsStr);
                EPSGLastChoicePersister.setLastPickedCodeForAll(this, defaultCrsStr);
                onEPSGPicked(defaultCrs);
            } catch (NumberFormatException e) {
                Log.w(TAG, "Default crs is wrong!");
            }
        }
    }

    /**
     * Protected so that a subclass can take the last EPSG code from another source.
     */
    protected String getLastPickedEPSGCode() {
        return EPSGLastChoicePersister.getLastPickedEPSGCodeForAll(this);
    }

    @Override
    public void onLayerRemoved() {
        // Rechecks without any toast, but it still updates allLayersOk, so removing the only
        // clashing layer makes the import possible again.
        new CheckNameAvailabilityTask(ShowMessageOption.NEVER).execute();
    }

    protected enum ShowMessageOption {
        /** Show message only if there is any incorrect name */
        IF_APPLICABLE,
        /** Don't show message */
        NEVER,
        /** Show message if the inserted layer has incorrect name */
        ONLY_FOR_INPUT_LAYER
    }

    /**
     * Marks each adapter row as valid when no table exists under the layer's normalized name, and
     * reports whether a toast should be shown for the chosen ShowMessageOption.
     */
    private class CheckNameAvailabilityTask extends AsyncTask<String, Void, Boolean> {

        private final ShowMessageOption showMessageOption;

        public CheckNameAvailabilityTask(ShowMessageOption showMessageOption) {
            this.showMessageOption = showMessageOption;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // This local shadows the activity field and is copied into it only after every row has
            // been checked.
            boolean allLayersOk = true;
            boolean showMessage = false;
            AMLDatabase db = AMLDatabase.getInstance();
            try {
                for (int i = 0; i < adapter.getCount(); i++) {
                    Pair<String, String> layerWithName = adapter.getLayerWithName(i);
                    String layerName = layerWithName.second;
                    layerName = VectorDatabase.getNormalizedTableName(layerName);

                    boolean layerOk = ! db.table_exists(layerName);

                    // params[0] is the identifier of the renamed layer, and it is compared with
                    // the first element of each row's pair.
                    if (params.length > 0 && params[0].equals(layerWithName.first)
                            && ShowMessageOption.ONLY_FOR_INPUT_LAYER.equals(showMessageOption) && !layerOk) {
                        showMessage = true;
                    }

                    allLayersOk = allLayersOk && layerOk;

                    adapter.setNameIsOk(i, layerOk);
                }
            } catch (jsqlite.Exception e) {
                Log.e(TAG, "Cannot check for existing tables: " + e.getMessage());
                allLayersOk = false;
            }

            // For IF_APPLICABLE, any clash shows the toast, whatever was decided for the input
            // layer.
            if (ShowMessageOption.IF_APPLICABLE.equals(showMessageOption)) {
                showMessage = !allLayersOk;
            }

            AddVectorGroupActivity.this.allLayersOk = allLayersOk;
            return showMessage;
        }

        @Override
        protected void onPreExecute(){
            // Inputs and the import button stay disabled during the check, so names cannot change
            // while they are being checked; onPostExecute enables them again.
            importButton.setEnabled(false);
            adapter.disableInputs();
        }

        @Override
        protected void onPostExecute(Boolean showMessage) {
            adapter.enableInputs();
            importButton.setEnabled(true);
            adapter.notifyDataSetChanged();
            if (showMessage) {
                Toast.makeText(AddVectorGroupActivity.this, R.string.vector_group_invalid_name, Toast.LENGTH_LONG).show();
            }
        }

    }
}
