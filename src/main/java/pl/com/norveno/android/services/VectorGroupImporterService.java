/*
 * Imports a batch of shapefiles into the vector database on the IntentService worker thread, and
 * records metadata for each layer through an ORMLite helper. onHandleIntent unpacks the pairs,
 * EPSG code and encoding from the intent. It opens a vector-database transaction and, inside an
 * ORMLite transaction, imports the layers in order, posting a progress event before each one. The
 * whole batch commits together; on the first failure the vector transaction is rolled back and a
 * failure event is posted. The helper is acquired lazily by getHelper and released by cleanup at
 * the end of each intent.
 */
package pl.com.norveno.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.Callable;

import jsqlite.VectorDatabase;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;

public class VectorGroupImporterService extends IntentService
{
    public static final String FILE_AND_NAME_PAIRS = "fileAndNamePairs";
    public static final String EPSG_KEY = "epsg";
    public static final String ENCODING_KEY = "encoding";

    private static final String TAG = VectorGroupImporterService.class.getSimpleName();
    private MetaDatabaseHelper metaDatabaseHelper;

    public VectorGroupImporterService() {
        super(TAG);
    }

    /**
     * Acquires the ORMLite helper only once per intent; each OpenHelperManager acquisition must be
     * matched by the single releaseHelper call in cleanup.
     */
    public MetaDatabaseHelper getHelper() {
        if (metaDatabaseHelper == null) {
            metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
        }
        return metaDatabaseHelper;
    }

    /**
     * Releases only when a helper was actually acquired, then clears the field so the next intent
     * acquires a fresh one.
     */
    private void cleanup() {
        if (metaDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            metaDatabaseHelper = null;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Parcelable[] fileAndNameParcelable = intent.getParcelableArrayExtra(FILE_AND_NAME_PAIRS);
        // getParcelableArrayExtra yields a Parcelable[] that cannot be cast to the subtype array,
        // so the elements are copied into a typed array instead.
        final VectorFileAndNamePair[] fileAndNamePairs = new VectorFileAndNamePair[fileAndNameParcelable.length];
        System.arraycopy(fileAndNameParcelable, 0, fileAndNamePairs, 0, fileAndNameParcelable.length);
        // Falls back to -1 when no EPSG extra was sent; the value is passed on to the import
        // unchanged.
        final int sourceEpsg = intent.getIntExtra(EPSG_KEY, -1);
        final String encoding = intent.getStringExtra(ENCODING_KEY);

        final VectorDatabase db = AMLDatabase.getInstance();
        try {
            try {
                // The vector transaction is opened before the ORMLite one and committed inside the
                // callable, so the vector data commits before ORMLite commits the metadata.
                db.beginTransaction();
                TransactionManager.callInTransaction(getHelper().getConnectionSource(),
                        new Callable<Void>() {
                            @Override
                            public Void call() throws SQLException {
                                try {
                                    // Layers import one after another; the first one that throws
                                    // skips all the rest.
                                    for (VectorFileAndNamePair fileAndNamePair : fileAndNamePairs) {
                                        onImportingLayer(fileAndNamePair.getLayerName());
                                        importVector(db,
                                                fileAndNamePair.getLayerName(),
                                                VectorDatabase.getNormalizedTableName(fileAndNamePair.getLayerName()),
                                                sourceEpsg,
                                                encoding,
                                                new File(fileAndNamePair.getFileAbsolutePath())
                                        );

                                    }
                                    db.commitTransaction();
                                } catch (jsqlite.Exception e) {
                                    // Wrapping as SQLException makes TransactionManager roll back
                                    // the metadata transaction and rethrow, so the catch below can
                                    // roll back the vector database too.
                                    throw new SQLException(e);
                                }
                                return null;
                            }
                        }
                );
                onImportFinished(true);
            } catch (SQLException e) {
                Log.e(TAG, "Error while creating vector layer: " + e.getMessage());
                // If the rollback itself throws jsqlite.Exception, control reaches the outer
                // catch, which still reports failure.
                db.rollbackTransaction();
                onImportFinished(false);
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Error handling savepoints in vector db");
            onImportFinished(false);
        }
        // Runs after both success and the handled failures, releasing the helper acquired during
        // the import.
        cleanup();
    }

    private void onImportingLayer(String layerName) {
        String importingLayerTemplate = getString(R.string.vector_layer_importing_template);
        String message = String.format(Locale.getDefault(), importingLayerTemplate, layerName);

        EventBus.getDefault().post(new ImportStatusEvent(message));
    }

    private void onImportFinished(boolean successfully) {
        EventBus.getDefault().post(new ImportStatusEvent(successfully));
    }

    /**
     * A false result from importShapefile becomes an exception, which aborts the whole batch. The
     * metadata entries use the same helper, so they belong to the surrounding ORMLite transaction.
     */
    private void importVector(VectorDatabase db, String layerName, String normalizedTableName, int sourceEpsg,
                              String encoding, File file) throws jsqlite.Exception, SQLException {

        boolean result = db.importShapefile(
                file,
                normalizedTableName,
                sourceEpsg,
                encoding);

        if (!result) {
            throw new jsqlite.Exception("Cannot import layer " + layerName);
        }
        ImporterServiceHelper.createVectorMetabaseEntries(db, normalizedTableName, layerName, false, sourceEpsg,
                getHelper());
    }

    /**
     * The constructor that is called sets the kind of event. CHANGE_STATUS carries only a message
     * and leaves importSuccessful false. FINISHED carries only the flag and leaves statusMessage
     * null.
     */
    public static class ImportStatusEvent
    {
        private final StatusType statusType;
        private String statusMessage;
        private boolean importSuccessful;

        public ImportStatusEvent(String statusMessage) {
            this.statusType = StatusType.CHANGE_STATUS;
            this.statusMessage = statusMessage;
        }

        public ImportStatusEvent(boolean importSuccessful) {
            this.statusType = StatusType.FINISHED;
            this.importSuccessful = importSuccessful;
        }

        public boolean isImportSuccessful()
        {
            return importSuccessful;
        }

        public StatusType getStatusType()
        {
            return statusType;
        }

        public String getStatusMessage()
        {
            return statusMessage;
        }

        public enum StatusType {FINISHED, CHANGE_STATUS}
    }
}
