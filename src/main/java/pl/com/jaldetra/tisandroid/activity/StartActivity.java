/*
 * Splash screen that runs one-time setup off the main thread and then hands over to MainActivity.
 * The background task opens the default map project and initialises the databases, multimedia
 * storage and BluetoothManager, then waits 3.5 s. onPostExecute runs on the main thread, starts
 * MainActivity and finishes this screen.
 */
package pl.com.jaldetra.tisandroid.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import pl.com.jaldetra.caliper.bluetooth.BluetoothManager;
import pl.com.jaldetra.tisandroid.R;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

public class StartActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {

                // open map project
                MapProjectManager.openProject("default", 4326, getApplicationContext(), MapProjectManager.NO_LISTENER);

                // init and create database with tables
                AMLDatabase.initInstance(getApplicationContext());
                MetaDatabaseHelper.createFromAssets(getApplicationContext());

                MultimediaStorage.registerInstance(getApplicationContext());
                // Must run before MainActivity starts, because its onCreate calls BluetoothManager
                // statics.
                BluetoothManager.initialize(getApplicationContext());

                try{
                    // Keeps the splash visible for 3.5 s on top of the setup time.
                    Thread.sleep(3500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // Finishing removes the splash, so Back from MainActivity does not return to it.
                finish();
                super.onPostExecute(aVoid);
            }
        }.execute();


    }
}
