/*
 * Runs an import of a group of vector files in VectorGroupImporterService and shows its progress.
 * startImportService passes the source EPSG, the encoding and the file and name pairs to the
 * service. Status events then arrive over EventBus while the activity is resumed and are applied
 * on the UI thread, either as progress text or as a final message. A successful import sets
 * importSuccessful, which the close button passes on as the dirty flag.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.services.VectorFileAndNamePair;
import pl.com.norveno.android.services.VectorGroupImporterService;

public class VectorGroupImportProgressActivity extends BaseLayerGroupImportActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.vector_group_import_title);
    }

    @Override
    protected void startImportService(Bundle startImportParams) {
        Parcelable[] fileAndNameParcelable = startImportParams.getParcelableArray(VectorGroupImporterService.FILE_AND_NAME_PAIRS);
        // -1 is used when the bundle holds no EPSG code.
        int sourceEpsg = startImportParams.getInt(VectorGroupImporterService.EPSG_KEY, -1);
        String encoding = startImportParams.getString(VectorGroupImporterService.ENCODING_KEY);
        Intent importIntent = new Intent(VectorGroupImportProgressActivity.this, VectorGroupImporterService.class);
        importIntent.putExtra(VectorGroupImporterService.EPSG_KEY, sourceEpsg);
        importIntent.putExtra(VectorGroupImporterService.ENCODING_KEY, encoding);
        if (fileAndNameParcelable != null){
            // The bundle gives back a Parcelable[], so its elements are copied into a
            // VectorFileAndNamePair[] for the extra. arraycopy throws ArrayStoreException if any
            // element is not a VectorFileAndNamePair. With no pairs, the extra is left out.
            VectorFileAndNamePair[] fileAndNamePairs = new VectorFileAndNamePair[fileAndNameParcelable.length];
            System.arraycopy(fileAndNameParcelable, 0, fileAndNamePairs, 0, fileAndNameParcelable.length);
            importIntent.putExtra(VectorGroupImporterService.FILE_AND_NAME_PAIRS, fileAndNamePairs);
        }
        startService(importIntent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close){
            Intent backToMapConfig = new Intent(this, MapLayerConfigActivity.class);
            // The configuration screen is marked dirty only after a successful import.
            if (importSuccessful){
                backToMapConfig.putExtra(MapLayerConfigActivity.IS_DIRTY_PARAM, true);
            }
            backToMapConfig.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(backToMapConfig);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribed only while resumed, so status events posted while paused are not applied
        // here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onImportStatusEvent(final VectorGroupImporterService.ImportStatusEvent importStatusEvent){
        // A subscriber with default settings runs on the thread that posted the event, so the view
        // changes are moved to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VectorGroupImporterService.ImportStatusEvent.StatusType.FINISHED.equals(importStatusEvent.getStatusType())){
                    if (importStatusEvent.isImportSuccessful()) {
                        // The vector cache is cleared in the background and the flag is set before
                        // the success message is shown.
                        new CacheManager.ClearVectorCacheTask().execute();
                        importSuccessful = true;
                        onImportFinished(getString(R.string.tcloud_import_successful));
                    } else {
                        onImportFinished(getString(R.string.tcloud_import_error));
                    }
                } else if (VectorGroupImporterService.ImportStatusEvent.StatusType.CHANGE_STATUS.equals(importStatusEvent.getStatusType())){
                    progressText.setText(importStatusEvent.getStatusMessage());
                }
            }
        });

    }
}
