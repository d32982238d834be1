/*
 * Shows the progress of a synchronization run by SynchronizationService and hands its outcome back
 * to the calling activity as the activity result. onStart registers syncReceiver for progress,
 * finished and cancel broadcasts, then starts and binds the service. When the binding connects,
 * the service's last state decides whether to start a sync, keep waiting, or report a result the
 * service already holds. Finished or cancel broadcasts set the result, stop the service and finish
 * the activity. onStop undoes the receiver registration and the binding, so it must stay paired
 * with onStart.
 */
package pl.com.jaldetra.tisandroid.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.sync.SyncProgress;
import pl.com.jaldetra.tisandroid.sync.SynchronizationService;
import pl.com.jaldetra.tisandroid.sync.SynchronizationServiceState;
import pl.com.jaldetra.tisandroid.sync.SynchronizationStartParam;
import pl.com.jaldetra.tisandroid.sync.SynchronizationTags;

public class SyncActivity extends Activity {

    /**
     * An intent with this action makes the receiver finish the activity with RESULT_CANCELED and
     * the sync_cancel text as the result message.
     */
    public static final String ACTION_REQUEST_CANCELED = "requestCancelled";

    /**
     * Bundle key for a SyncProgress that onCreate reads to restore the progress view.
     */
    private static final String PROGRESS_STATE_KEY = "progressStateKey";

    /**
     * Bundle key for the boolean that onCreate passes to switchProgressViewVisibility.
     */
    private static final String PROGRESS_VISIBILITY_KEY = "progressVisibilityKey";

    private TextView statusMsg;

    private ProgressBar progressBar;

    /**
     * Reads the service state on every bind, so the screen can also recover a sync that was
     * already running or finished.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast only holds for a binder returned by the in-process SynchronizationService.
            SynchronizationService.LocalBinder binder = (SynchronizationService.LocalBinder) service;
            SynchronizationService synchronizationService = binder.getService();
            SynchronizationServiceState lastState = synchronizationService.getLastState();
            Log.d(SyncActivity.class.getSimpleName(), lastState.toString());
            // Only IDLE starts a new sync; IN_PROGRESS leaves the screen waiting for broadcasts,
            // and any other status is treated as finished, with the success flag choosing the
            // positive or negative result.
            if (lastState.status.equals(SynchronizationServiceState.Status.IDLE)) {
                synchronizationService.startSynchronization();
            } else if (lastState.status.equals(SynchronizationServiceState.Status.IN_PROGRESS)) {
                // nic nie rob
            } else if (lastState.success) {
                // operacja zakonczyla się sukcesem
                showPositiveResult(lastState.message, null);
            } else if (!lastState.success) {
                // operacja zakonczyla się blędem
                showNegativeResult(lastState.message);
            } else {
                throw new IllegalStateException("Unknown state: " + lastState.status);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Dispatches broadcasts from the service, or the cancel action, to the progress view or to one
     * of the finishing paths.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SynchronizationTags.ACTION_PROGRESS)) {
                // aktualizacja pogresu
                SyncProgress progress = intent
                        .getParcelableExtra(SynchronizationTags.KEY_PROGRESS_STATE);
                // A progress or max of -1 switches the bar to indeterminate; see
                // updateProgressView.
                updateProgressView(progress.progress, progress.max, progress.message);
            } else if (intent.getAction().equals(ACTION_REQUEST_CANCELED)) {
                // anulowanie synchronizacji
                // ustawienie kodu wyniku i wyjscie z ekranu synchronizacji
                Intent passIntent = new Intent();
                passIntent.putExtra(SynchronizationTags.KEY_FINISH_RESULT_MESSAGE,
                        getString(R.string.sync_cancel));
                // The result is set before finish() so the caller receives it.
                SyncActivity.this.setResult(Activity.RESULT_CANCELED, passIntent);
                stopService();
                finish();
            } else if (intent.getAction().equals(SynchronizationTags.ACTION_FINISHED)) {
                // A missing result extra defaults to false, which leads to the error path.
                if (intent.getBooleanExtra(SynchronizationTags.KEY_FINISH_RESULT,
                        false)) {
                    // Only the message is copied into a new intent, so the caller gets just that
                    // extra with RESULT_OK.
                    Intent additionalData = new Intent();
                    additionalData.putExtra(SynchronizationTags.KEY_FINISH_RESULT_MESSAGE,
                            intent.getExtras().getString(SynchronizationTags.KEY_FINISH_RESULT_MESSAGE));
                    showPositiveResult(
                            intent.getStringExtra(SynchronizationTags.KEY_FINISH_RESULT_MESSAGE),
                            additionalData);
                } else {
                    showNegativeResult(intent
                            .getStringExtra(SynchronizationTags.KEY_FINISH_RESULT_MESSAGE));
                }
            }
        }
    };


    /**
     * Starts with an indeterminate bar and the connecting message, then overwrites both from saved
     * state when it is present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sync_title);
        setContentView(R.layout.activity_sync);
        statusMsg = (TextView) findViewById(R.id.notes_sync_statusMsg);
        progressBar = (ProgressBar) findViewById(R.id.notes_sync_progressbar);
        // incjalizacja paska postepu
        updateProgressView(-1, -1, R.string.notes_sync_connecting);
        // jesli jest stan, aktualizuje pogress
        if (savedInstanceState != null
                && savedInstanceState.containsKey(PROGRESS_STATE_KEY)) {
            SyncProgress progress = savedInstanceState
                    .getParcelable(PROGRESS_STATE_KEY);
            updateProgressView(progress.progress, progress.max, progress.message);
            boolean visibility = savedInstanceState.getBoolean(PROGRESS_VISIBILITY_KEY);
            switchProgressViewVisibility(visibility);
        }
    }

    /**
     * Ustawia wartosc poziomu postepu
     *
     * @param progress
     */
    private void updateProgressView(int progress, int max, Integer messageId) {
        // Resolves the string resource and delegates; a null messageId would fail on unboxing
        // before the call.
        updateProgressView(progress, max, getString(messageId));
    }

    private void updateProgressView(int progress, int max, String message) {
        // A null message keeps the current status text.
        if (message != null) {
            statusMsg.setText(message);
        }
        // -1 in either value means the total is unknown, so the bar becomes indeterminate.
        if (progress != -1 && max != -1) {
            // Skips the update when both values already match, e.g. a bar showing 3/10 receiving
            // 3/10; 4/10 goes through.
            if (progress != progressBar.getProgress()
                    || max != progressBar.getMax()) {
                progressBar.setIndeterminate(false);
                // The max is set before the progress because ProgressBar clamps progress to the
                // current max: with an old max of 10, setting progress 50 first would store 10
                // before the max became 100.
                progressBar.setMax(max);
                progressBar.setProgress(progress);
            }
        } else {
            progressBar.setIndeterminate(true);
        }
    }

    /**
     * Ustawia widocznosc ekranu postepu, ukrywa pasek postepu i komunikat o
     * statusie
     */
    private void switchProgressViewVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden views take no layout space.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        statusMsg.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The receiver is registered before the service is started, so broadcasts sent right after
     * startup reach it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter syncServiceIntentFilter = new IntentFilter();
        syncServiceIntentFilter.addAction(SynchronizationTags.ACTION_PROGRESS);
        syncServiceIntentFilter.addAction(SynchronizationTags.ACTION_FINISHED);
        syncServiceIntentFilter.addAction(ACTION_REQUEST_CANCELED);
        registerReceiver(syncReceiver, syncServiceIntentFilter);
        startSyncService(SynchronizationStartParam.SYNCHRONIZE);
    }

    /**
     * Wysyła komende startu serwisu oraz wiąże z aktualną aktywnościa
     *
     * @param startOption
     */
    private void startSyncService(SynchronizationStartParam startOption) {
        // startService keeps the service running independently of the binding, so unbinding in
        // onStop does not end the sync; only stopService in the finishing paths does.
        Intent intent = new Intent(this, SynchronizationService.class);
        intent.putExtra(SynchronizationTags.KEY_SERVICE_START_OPTION, startOption);
        startService(intent);
        // A fresh intent without the start option is used just for binding.
        intent = new Intent(this, SynchronizationService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(syncReceiver);
        // Ends the binding made in startSyncService; the service itself keeps running.
        unbindService(mConnection);
    }

    /**
     * Zatrzymuj serwis, ustawia kod wyniku i zamyka aktywnosc
     */
    private void showPositiveResult(String message, Intent additionalData) {
        // A null additionalData, from the bound-state path, gives a plain RESULT_OK without a
        // message extra.
        Toast.makeText(SyncActivity.this, message, Toast.LENGTH_SHORT).show();
        if (additionalData != null) {
            setResult(Activity.RESULT_OK, additionalData);
        } else {
            setResult(Activity.RESULT_OK);
        }
        stopService();
        finish();
    }

    /**
     * Zatrzymuje serwis synchronizacji
     */
    private void stopService() {
        // Calls the Context overload that takes an Intent, not this no-argument method.
        stopService(new Intent(this, SynchronizationService.class));
    }

    /**
     * Pokazuje komunikat bledu, zatrzymuje serwis, ustawia kod wyniku i zamyka aktywnosc
     */
    private void showNegativeResult(String message) {
        // Errors use a long toast and successes a short one; errors also return RESULT_CANCELED
        // like a user cancel, and the caller can tell them apart only by the message extra.
        Toast.makeText(SyncActivity.this, message, Toast.LENGTH_LONG).show();
        Intent passIntent = new Intent();
        passIntent.putExtra(
                SynchronizationTags.KEY_FINISH_RESULT_MESSAGE, message);
        setResult(Activity.RESULT_CANCELED, passIntent);
        stopService();
        finish();
    }
}
