/*
 * Runs an OSM data import for the chosen extent and layers in ImportOSMDataService and shows its
 * progress. startImportService copies the request parameters into the service intent. The service
 * reports back through local broadcasts, and while the activity is resumed the receiver turns
 * these into progress text or a final success or error message. On success the importSuccessful
 * flag is set, and the close button then tells MapLayerConfigActivity that its data changed.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.osm.ImportOSMDataService;
import pl.com.norveno.android.libs.mlas.R;

public class TCloudImportActivity extends BaseLayerGroupImportActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.tcloud_activity_title);
    }

    @Override
    protected void startImportService(Bundle startImportParams) {
        String geometryWkt = startImportParams.getString(ImportOSMDataService.OSM_GEOMETRY_EXTENT_WKT);
        // -1 is used when the bundle holds no SRID.
        int epsg = startImportParams.getInt(ImportOSMDataService.OSM_GEOMETRY_SRID, -1);

        Intent startImportIntent = new Intent(this, ImportOSMDataService.class);
        startImportIntent.setAction(ImportOSMDataService.IMPORT_OSM_PACKAGE_ACTION);
        startImportIntent.putExtra(ImportOSMDataService.OSM_DATA_DOWNLOAD_URL,
                startImportParams.getString(ImportOSMDataService.OSM_DATA_DOWNLOAD_URL));
        startImportIntent.putExtra(ImportOSMDataService.OSM_GEOMETRY_EXTENT_WKT, geometryWkt);
        startImportIntent.putExtra(ImportOSMDataService.OSM_GEOMETRY_SRID, epsg);
        startImportIntent.putExtra(ImportOSMDataService.OSM_LAYERS_LIST,
                startImportParams.getStringArray(ImportOSMDataService.OSM_LAYERS_LIST));
        startService(startImportIntent);
    }

    /**
     * Handles both importFinished and importInfo, because it is registered for each action in
     * onResume.
     */
    private BroadcastReceiver importReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("importFinished".equals(intent.getAction())){
                boolean importSuccessful = intent.getBooleanExtra("importSuccessful", false);
                if (importSuccessful) {
                    TCloudImportActivity.this.importSuccessful = true;
                    // After a successful import the vector cache is cleared in the background
                    // before the result message is shown.
                    new CacheManager.ClearVectorCacheTask().execute();
                    onImportFinished(getString(R.string.tcloud_import_successful));
                } else {
                    String errorCode = intent.getStringExtra("errorCode");
                    // A missing error code is treated as GENERAL_ERROR, which, like any code not
                    // listed below, keeps the generic import error message.
                    if (StringUtils.isNullOrEmpty(errorCode)){
                        errorCode = ImportOSMDataService.OSMErrorCode.GENERAL_ERROR;
                    }
                    String errorString = getString(R.string.tcloud_import_error);

                    if (ImportOSMDataService.OSMErrorCode.ENCODING_ERROR.equals(errorCode)) {
                        errorString = getString(R.string.add_vector_file_encoding_error);
                    } else if (ImportOSMDataService.OSMErrorCode.INVALID_SHAPE_ERROR.equals(errorCode)) {
                        errorString = getString(R.string.add_vector_file_shape_error);
                    } else if (ImportOSMDataService.OSMErrorCode.STYLE_NOT_FOUND.equals(errorCode)) {
                        errorString = getString(R.string.style_load_error);
                    }
                    onImportFinished(errorString);

                }
            } else if ("importInfo".equals(intent.getAction())){
                if (intent.hasExtra("importMessage")){
                    final String message = intent.getStringExtra("importMessage");
                    // The progress text is changed from a runnable posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressText.setText(message);
                        }
                    });
                }
            }
        }
    };

    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(importReceiver,
                new IntentFilter("importFinished"));
        LocalBroadcastManager.getInstance(this).registerReceiver(importReceiver,
                new IntentFilter("importInfo"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        // This one call removes the receiver from both filters registered in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(importReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    public void onClick(View v) {
        if (R.id.close == v.getId()){
            // FLAG_ACTIVITY_CLEAR_TOP returns to an existing MapLayerConfigActivity in the task
            // and drops the activities above it. The dirty extra is set only after a successful
            // import.
            Intent backToMapConfig = new Intent(this, MapLayerConfigActivity.class);
            if (importSuccessful){
                backToMapConfig.putExtra(MapLayerConfigActivity.IS_DIRTY_PARAM, true);
            }
            backToMapConfig.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(backToMapConfig);
        }
    }
}
