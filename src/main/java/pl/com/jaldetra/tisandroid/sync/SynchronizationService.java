/*
 * Runs one synchronization pass as a chain of asynchronous HTTP calls. First it uploads pending
 * invent, cutted and finish-batch records as JSON, then downloads blocks, species, the active
 * batch list and, one at a time, each batch's details, storing results through
 * SynchronizationHelper. Each step's response handler starts the next step, so one pass has only
 * one request in flight at a time. Progress messages and the final result go out as broadcast
 * intents. The last state is kept under stateSync for bound clients, and a partial wake lock is
 * held from onCreate to onDestroy.
 */
package pl.com.jaldetra.tisandroid.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCookieStore;

import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.sync.models.BatchDetailsResponse;
import pl.com.jaldetra.tisandroid.sync.models.BatchResponse;
import pl.com.jaldetra.tisandroid.sync.models.BlockResponse;
import pl.com.jaldetra.tisandroid.sync.models.Cutted;
import pl.com.jaldetra.tisandroid.sync.models.FinishBatch;
import pl.com.jaldetra.tisandroid.sync.models.Invent;
import pl.com.jaldetra.tisandroid.sync.models.SpeciesResponse;

public class SynchronizationService extends Service {
    private static final String TAG = SynchronizationService.class.getSimpleName();
    private static final boolean DEBUGGER = true;

    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * Milliseconds; the same value is used for the response, socket and connect timeouts below.
     */
    private static final int TIMEOUT = 10000;
    private static final int HTTP_PORT = 80;
    private static final int HTTPS_PORT = 443;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Guards state: startSynchronization and finishWithResult write it under this lock, and
     * getLastState reads it under the same lock.
     */
    private final Object stateSync = new Object();
    /**
     * Before the first pass the state is IDLE, with no success and no message.
     */
    private SynchronizationServiceState state = new SynchronizationServiceState(
            SynchronizationServiceState.Status.IDLE, false, null);
    private AsyncHttpClient httpClient;
    private CookieStore cookieStore;
    private PowerManager.WakeLock wakeLock;

    /**
     * Shared by batchesResponseHandler and batchResponseHandler: size is the number of active
     * batches, and count is how many detail responses have been handled; getBatches clears
     * activeBatches and count before each list request.
     */
    BatchResponse activeBatches;
    int count = 0;
    int size = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The same binder goes to every client, which casts it to LocalBinder to reach this
        // instance.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Cancels any request still in flight and interrupts ones already running.
        httpClient.cancelAllRequests(true);
        // Pairs with the single acquire in onCreate.
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // A partial wake lock keeps the CPU running so the request chain can continue with the
        // screen off; it has no timeout and is released only in onDestroy.
        acquireWakeLock();
        // One cookie store per service instance, so cookies set by the server carry across every
        // request of the chain.
        cookieStore = new BasicCookieStore();
        httpClient = new AsyncHttpClient(false, HTTP_PORT, HTTPS_PORT);
        // Follows redirects, relative ones too.
        httpClient.setEnableRedirects(true, true);
        httpClient.setResponseTimeout(TIMEOUT);
        httpClient.setTimeout(TIMEOUT);
        httpClient.setConnectTimeout(TIMEOUT);
        httpClient.setCookieStore(cookieStore);
    }

    private void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + " wakeLockTag");
        wakeLock.acquire();
        Log.d(TAG, "acquireWakeLock");
    }

    private void releaseWakeLock() {
        Log.d(TAG, "releaseWakeLock");
        wakeLock.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent must carry a SynchronizationStartParam under this key.
        SynchronizationStartParam startParam = (SynchronizationStartParam) intent.getSerializableExtra(SynchronizationTags.KEY_SERVICE_START_OPTION);
        // Only SYNCHRONIZE is handled; every other value reaches default and throws.
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        switch (startParam) {
            case SYNCHRONIZE:
                startSynchronization();
                return Service.START_NOT_STICKY;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Public so a bound client can start a pass directly; it returns at once because every request
     * is asynchronous.
     */
    public void startSynchronization() {
        synchronized (stateSync) {
            updateLastState(SynchronizationServiceState.Status.IN_PROGRESS,
                    false, null);
        }
        postInvent();
    }
    /**
     * First step of the chain; with nothing pending it skips straight to postCutted, and the two
     * later upload steps follow the same pattern.
     */
    private void postInvent() {
        // Passes -1 for both progress and max; only the message changes from step to step.
        broadcastProgress(-1, -1, getString(R.string.sending_invent));
        Collection<Invent> list = SynchronizationHelper.getInventToSent(this);
        if (list != null && list.size() > 0) {
            try {
                // The whole collection is sent as one JSON array encoded in UTF-8.
                ByteArrayEntity entity =
                        new ByteArrayEntity(new ObjectMapper().writeValueAsString(list).getBytes(DEFAULT_CHARSET));
                entity.setContentType(CONTENT_TYPE_JSON);
                httpClient.post(this, SynchronizationUrls.url(this, SynchronizationUrls.POST_BLOCK_WOODS), entity, CONTENT_TYPE_JSON,
                        sendInventResponseHandler);
            } catch (UnsupportedEncodingException | JsonProcessingException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
                // A serialization failure is rethrown unchecked, so it ends the pass with no
                // finish broadcast.
                throw new IllegalStateException(e);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            postCutted();
        }
    }

    /**
     * Second step, reached either from postInvent or from sendInventResponseHandler.
     */
    private void postCutted() {
        broadcastProgress(-1, -1, getString(R.string.sending_cutted));
        Collection<Cutted> list = SynchronizationHelper.getCuttedToSent(this);
        if (list != null && list.size() > 0) {
            try {
                ByteArrayEntity entity =
                        new ByteArrayEntity(new ObjectMapper().writeValueAsString(list).getBytes(DEFAULT_CHARSET));
                entity.setContentType(CONTENT_TYPE_JSON);
                httpClient.post(this, SynchronizationUrls.url(this, SynchronizationUrls.POST_CUTTED_WOODS), entity, CONTENT_TYPE_JSON,
                        sendCuttedResponseHandler);
            } catch (UnsupportedEncodingException | JsonProcessingException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
                throw new IllegalStateException(e);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            postFinishBatches();
        }
    }

    /**
     * Last upload step; after it the chain switches to downloads.
     */
    private void postFinishBatches() {
        broadcastProgress(-1, -1, getString(R.string.sending_batches));
        Collection<FinishBatch> list = SynchronizationHelper.getFinishBatchesToSent(this);
        if (list != null && list.size() > 0) {
            try {
                ByteArrayEntity entity =
                        new ByteArrayEntity(new ObjectMapper().writeValueAsString(list).getBytes(DEFAULT_CHARSET));
                entity.setContentType(CONTENT_TYPE_JSON);
                httpClient.post(this, SynchronizationUrls.url(this, SynchronizationUrls.POST_CUTTED_BATCHES), entity, CONTENT_TYPE_JSON,
                        sendBatchesResponseHandler);
            } catch (UnsupportedEncodingException | JsonProcessingException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
                throw new IllegalStateException(e);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            getBlocks();
        }
    }

    /**
     * First download; a GET with no body, handled by blockResponseHandler.
     */
    private void getBlocks() {
        broadcastProgress(-1, -1, getString(R.string.downloading_blocks));
        httpClient.get(this, SynchronizationUrls.url(this, SynchronizationUrls.GET_BLOCKS), blockResponseHandler);
    }

    private void getSpecies() {
        broadcastProgress(-1, -1, getString(R.string.downloading_species));
        httpClient.get(this, SynchronizationUrls.url(this, SynchronizationUrls.GET_SPECIES), speciesResponseHandler);
    }

    private void getBatches() {
        broadcastProgress(-1, -1, getString(R.string.downloading_batches));
        activeBatches = null;
        count = 0;
        httpClient.get(this, SynchronizationUrls.url(this, SynchronizationUrls.GET_ACTIVE_BATCH), batchesResponseHandler);
    }

    private void getBatchDetails(int batchId) {
        // The id is appended to the path, so batch 42 is requested at the server address plus
        // "/batch/42".
        httpClient.get(this, SynchronizationUrls.url(this, SynchronizationUrls.GET_BATCH_DETAILS + batchId), batchResponseHandler);
    }

    /**
     * After a non-empty reply the sent invent is removed locally before moving on. An empty body
     * ends the pass with an error. On an HTTP failure nothing is removed, so the records stay
     * pending for a later pass while the chain still moves on.
     */
    AsyncHttpResponseHandler sendInventResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The response is logged twice, first under "sync" and then under this handler's name.
            responseLogger("sync", statusCode, headers, responseBody);
            if (canParseResponseBody(responseBody)) {
                responseLogger("sendInventResponseHandler", statusCode, headers, responseBody);
                SynchronizationHelper.removeSendedInvent(this);
                postCutted();
            } else {
                finishWithNegativeResult(getString(R.string.sync_error));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            responseLogger("sendInventResponseHandler", statusCode, headers, responseBody);
            error.printStackTrace();
            postCutted();
        }
    };

    /**
     * Unlike the invent handler, nothing local is removed after a successful upload.
     */
    AsyncHttpResponseHandler sendCuttedResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            responseLogger("sync", statusCode, headers, responseBody);
            if (canParseResponseBody(responseBody)) {
                responseLogger("sendCuttedResponseHandler", statusCode, headers, responseBody);
                postFinishBatches();
            } else {
                finishWithNegativeResult(getString(R.string.sync_error));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            responseLogger("sendCuttedResponseHandler", statusCode, headers, responseBody);
            error.printStackTrace();
            postFinishBatches();
        }
    };

    /**
     * Its success or failure both lead into the download phase through getBlocks.
     */
    AsyncHttpResponseHandler sendBatchesResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            responseLogger("sync", statusCode, headers, responseBody);
            if (canParseResponseBody(responseBody)) {
                responseLogger("sendBatchesResponseHandler", statusCode, headers, responseBody);
                getBlocks();
            } else {
                finishWithNegativeResult(getString(R.string.sync_error));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            responseLogger("sendBatchesResponseHandler", statusCode, headers, responseBody);
            error.printStackTrace();
            getBlocks();
        }
    };

    /**
     * Unlike the upload handlers, an HTTP failure here ends the pass. An IOException or
     * SQLException also ends it, while a jsqlite.Exception is only printed and the chain still
     * moves on to species.
     */
    AsyncHttpResponseHandler blockResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            responseLogger("downloadResponseHandler", statusCode, headers, responseBody);
            if (canParseResponseBody(responseBody)) {
                try {
                    // new String(byte[]) decodes with the platform default charset.
                    BlockResponse[] response = new ObjectMapper().readValue(new String(responseBody), BlockResponse[].class);
                    SynchronizationHelper.insertOrUpdateBlock(response, getApplicationContext());
                } catch (IOException | SQLException e) {
                    e.printStackTrace();
                    finishWithNegativeResult(getString(R.string.get_block_error));
                    return;
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                }
                getSpecies();
            } else {
                finishWithNegativeResult(getString(R.string.sync_error));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            responseLogger("downloadResponseHandler", statusCode, headers, responseBody);
            error.printStackTrace();
            finishWithNegativeResult(getString(R.string.sync_error));
        }
    };

    /**
     * Same pattern as blockResponseHandler, leading to getBatches.
     */
    AsyncHttpResponseHandler speciesResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            responseLogger("downloadResponseHandler", statusCode, headers, responseBody);
            if (canParseResponseBody(responseBody)) {
                try {
                    SpeciesResponse[] response = new ObjectMapper().readValue(new String(responseBody), SpeciesResponse[].class);
                    SynchronizationHelper.insertOrUpdateSpecies(response, getApplicationContext());
                } catch (IOException | SQLException e) {
                    e.printStackTrace();
                    finishWithNegativeResult(getString(R.string.get_block_error));
                    return;
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                }
                getBatches();
            } else {
                finishWithNegativeResult(getString(R.string.sync_error));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            responseLogger("downloadResponseHandler", statusCode, headers, responseBody);
            error.printStackTrace();
            finishWithNegativeResult(getString(R.string.sync_error));
        }
    };

    /**
     * Parses and stores the batch list and records its size. An empty list finishes the pass
     * successfully. Otherwise only the first batch's details are requested here, and
     * batchResponseHandler walks the rest. All three exception types end the pass.
     */
    AsyncHttpResponseHandler batchesResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            responseLogger("downloadResponseHandler", statusCode, headers, responseBody);
            if (canParseResponseBody(responseBody)) {
                try {
                    activeBatches = new ObjectMapper().readValue(new String(responseBody), BatchResponse.class);
                    SynchronizationHelper.insertOrUpdateBatches(activeBatches, getApplicationContext());
                    size = activeBatches.getData().size();

                    if (size > 0) {
                        getBatchDetails(activeBatches.getData().get(0).getBatchId());
                    } else {
                        finishWithPositiveResult(getString(R.string.sync_ok_message));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    finishWithNegativeResult(getString(R.string.get_block_error));
                } catch (SQLException e) {
                    e.printStackTrace();
                    finishWithNegativeResult(getString(R.string.get_block_error));
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                    finishWithNegativeResult(getString(R.string.get_block_error));
                }
            } else {
                finishWithNegativeResult(getString(R.string.sync_error));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            responseLogger("downloadResponseHandler", statusCode, headers, responseBody);
            error.printStackTrace();
            finishWithNegativeResult(getString(R.string.sync_error));
        }
    };

    /**
     * Walks the batch list one request at a time, and count doubles as the index of the next batch
     * to fetch.
     */
    AsyncHttpResponseHandler batchResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            responseLogger("downloadResponseHandler", statusCode, headers, responseBody);
            if (canParseResponseBody(responseBody)) {
                try {
                    // Incremented before parsing; a parse or store failure below ends the pass
                    // anyway.
                    count++;

                    BatchDetailsResponse response = new ObjectMapper().readValue(new String(responseBody), BatchDetailsResponse.class);
                    SynchronizationHelper.insertOrUpdateBatchDetails(response, getApplicationContext());
                } catch (IOException e) {
                    e.printStackTrace();
                    finishWithNegativeResult(getString(R.string.get_block_error));
                    return;
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                    finishWithNegativeResult(getString(R.string.get_block_error));
                    return;
                }
                // With size 3: the first reply makes count 1, so index 1 is requested; then count
                // 2, so index 2; then count 3, which reaches size and finishes the pass.
                if (count >= size)
                    finishWithPositiveResult(String.format(Locale.ENGLISH, getString(R.string.sync_ok_message)));
                else
                    getBatchDetails(activeBatches.getData().get(count).getBatchId());
            } else {
                finishWithNegativeResult(getString(R.string.sync_error));
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            responseLogger("downloadResponseHandler", statusCode, headers, responseBody);
            error.printStackTrace();
            finishWithNegativeResult(getString(R.string.sync_error));
        }
    };

    /**
     * Replaces the state object instead of changing it; both callers hold stateSync.
     */
    private void updateLastState(SynchronizationServiceState.Status status, boolean success, String message) {
        state = new SynchronizationServiceState(status, success, message);

    }

    /**
     * The state is set to FINISHED before the broadcast, so a receiver that calls getLastState
     * sees the finished result.
     */
    private void finishWithResult(boolean result, String message) {
        synchronized (stateSync) {
            updateLastState(SynchronizationServiceState.Status.FINISHED,
                    result, message);

            Intent intent = new Intent();
            intent.setAction(SynchronizationTags.ACTION_FINISHED);
            intent.putExtra(SynchronizationTags.KEY_FINISH_RESULT, result);
            intent.putExtra(SynchronizationTags.KEY_FINISH_RESULT_MESSAGE, message);

            sendBroadcast(intent);
        }
    }

    private void finishWithPositiveResult(String message) {
        finishWithResult(true, message);
    }

    private void finishWithNegativeResult(String message) {
        finishWithResult(false, message);
    }

    /**
     * An in-process binder that hands clients the service instance itself.
     */
    public class LocalBinder extends Binder {
        public SynchronizationService getService() {
            return SynchronizationService.this;
        }
    }

    public SynchronizationServiceState getLastState() {
        synchronized (stateSync) {
            return state;
        }
    }

    /**
     * Logs at warning level; the body is printed only when it is non-empty.
     */
    private void responseLogger(String requestName, int statusCode, Header[] headers, byte[] responseBody) {
        Log.w(TAG, "------=================== BEGIN =======================----------");
        Log.w(TAG, "requestName: " + requestName);
        Log.w(TAG, "statusCode: " + statusCode);
        if (canParseResponseBody(responseBody)) {
            Log.w(TAG, "responseBody: " + new String(responseBody));
        }
        Log.w(TAG, "------=================== END =======================----------");
    }

    /**
     * The only success test the handlers apply: the status code is not checked, and an empty or
     * null body counts as an error.
     */
    private boolean canParseResponseBody(byte[] responseBody) {
        return responseBody != null && responseBody.length > 0;
    }

    /**
     * SyncProgress goes in as an intent extra, so it must be Serializable or Parcelable.
     */
    private void broadcastProgress(int progress, int max, String message) {
        SyncProgress syncProgress = new SyncProgress(progress, max, message);
        Intent intent = new Intent();
        intent.setAction(SynchronizationTags.ACTION_PROGRESS);
        intent.putExtra(SynchronizationTags.KEY_PROGRESS_STATE, syncProgress);
        sendBroadcast(intent);
    }

}
