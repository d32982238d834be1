/*
 * A switch starts or stops TrackLogService and stores the new state through
 * TrackLogSettingPersister. One button exports the track log into a folder under the app's root
 * directory, and another checks the exported file there. Both jobs run on AsyncTasks and write
 * their outcome to statusText on the main thread. A local broadcast with TrackLogService.FILTER
 * unchecks the switch when logging is stopped from outside this screen.
 */
package pl.com.jaldetra.tisandroid.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

import pl.com.jaldetra.tisandroid.R;
import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.db.TrackLogDatabase;
import pl.com.norveno.android.libs.db.TrackLogValidationResult;
import pl.com.norveno.android.libs.services.TrackLogService;

/**
 * FLEGT validation: switches the GPS track log on and off, exports the log to a shapefile and
 * checks that an exported log has not been changed since it was recorded.
 */
public class FlegtValidationActivity extends AppCompatActivity {
    /**
     * The export writes into this folder, and validation reads the file EXPORTED_LOG from it;
     * getExportedLog joins the two under the root directory.
     */
    private static final String EXPORT_DIR = "flegt";
    private static final String EXPORTED_LOG = "tracklog.shp";

    private Switch trackLogSwitch;
    private TextView statusText;

    /**
     * The stopped state is stored before the switch is unchecked, because unchecking runs the
     * change listener and so calls switchTrackLog(false).
     */
    private final BroadcastReceiver switchedOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Switched off from the notification.
            TrackLogSettingPersister.setTrackStatus(context, false);
            trackLogSwitch.setChecked(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flegt_validation);
        trackLogSwitch = (Switch) findViewById(R.id.tracklog_switch);
        statusText = (TextView) findViewById(R.id.flegt_status);

        // Set before the listener is attached, so showing the current state does not start or stop
        // the service.
        trackLogSwitch.setChecked(TrackLogSettingPersister.isTrackLogServiceRunning(this));
        trackLogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                switchTrackLog(isChecked);
            }
        });
        findViewById(R.id.export_tracklog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ExportTask().execute();
            }
        });
        findViewById(R.id.validate_tracklog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ValidationTask().execute();
            }
        });
        // Registered on the application context in onCreate and removed in onDestroy, so the
        // switch follows the service while the activity exists, even when it is stopped.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(switchedOffReceiver,
                new IntentFilter(TrackLogService.FILTER));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(switchedOffReceiver);
        super.onDestroy();
    }

    private void switchTrackLog(boolean on) {
        // Returns when nothing would change, e.g. when the receiver or the permission branch
        // unchecks the switch and the listener calls back in.
        if (TrackLogSettingPersister.isTrackLogServiceRunning(this) == on)
            return;
        Intent service = new Intent(this, TrackLogService.class);
        if (on) {
            // Logging needs the location permission, asked for once more if it was refused.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Nothing is started or stored, and the switch goes back off, so the user has to
                // switch it on again once the permission is granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 12);
                trackLogSwitch.setChecked(false);
                return;
            }
            startService(service);
        } else {
            stopService(service);
        }
        // Stored only after the service was started or stopped, never on the permission branch.
        TrackLogSettingPersister.setTrackStatus(this, on);
    }

    private File getExportedLog() {
        return new File(new File(ContextFileHelper.getRootDir(this, true), EXPORT_DIR), EXPORTED_LOG);
    }

    private class ExportTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // createTrackLogShapeFile is handed the folder, not the file; the folder is created
            // first when it does not exist yet.
            File exportDir = getExportedLog().getParentFile();
            exportDir.mkdirs();
            try {
                TrackLogDatabase database = new TrackLogDatabase(FlegtValidationActivity.this);
                return database.createTrackLogShapeFile(TrackLogDatabase.getDbPathDefault(FlegtValidationActivity.this),
                        exportDir);
            } catch (jsqlite.Exception e) {
                // A database error is shown as a failed export.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean exported) {
            // On success the full path of the exported file is shown, so the user can find it.
            statusText.setText(exported ? getString(R.string.tracklog_exported, getExportedLog().getAbsolutePath())
                    : getString(R.string.tracklog_export_failed));
        }
    }

    private class ValidationTask extends AsyncTask<Void, Void, TrackLogValidationResult> {
        @Override
        protected TrackLogValidationResult doInBackground(Void... params) {
            File log = getExportedLog();
            // A missing export gets the same result, and therefore the same message, as a file
            // that is not a track log.
            if (!log.exists())
                return TrackLogValidationResult.INVALID_TABLE_SCHEMA;
            try {
                return new TrackLogDatabase(FlegtValidationActivity.this)
                        .tracklogValidation(FlegtValidationActivity.this, log);
            } catch (jsqlite.Exception e) {
                return TrackLogValidationResult.INVALID_TABLE_SCHEMA;
            }
        }

        @Override
        protected void onPostExecute(TrackLogValidationResult result) {
            // SUCCESS and INVALID have their own texts; every other result, including the
            // INVALID_TABLE_SCHEMA returned for a missing file or a database error, shows the
            // not-a-log text.
            switch (result) {
                case SUCCESS:
                    statusText.setText(R.string.tracklog_valid);
                    break;
                case INVALID:
                    statusText.setText(R.string.tracklog_invalid);
                    break;
                default:
                    statusText.setText(R.string.tracklog_not_a_log);
            }
        }
    }
}
