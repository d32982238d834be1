/*
 * Tests SaveSurveyActivity, the form that writes one row of "invent". The cases are a new survey
 * filled from a GPS fix, a date, a choice, a photo and a caliper reading; an edit of an existing
 * row; a refused save when a required field is empty; and a cancelled wait for a fix. openProject
 * adds two attributes to the metadata and the table, makes species required, grants location,
 * enables GPS, gives media playback a duration and registers a media provider. release tears down
 * the activity and the Bluetooth link and gives back the ORMLite helper. Saved values are read
 * back with SpatiaLite SQL through jsqlite statements, each closed in a finally block.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.vividsolutions.jts.geom.Coordinate;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Callable;

import jsqlite.Stmt;
import pl.com.jaldetra.caliper.bluetooth.BluetoothManager;
import pl.com.jaldetra.caliper.stubs.CaliperStandIn;
import pl.com.jaldetra.tisandroid.activity.utils.Project;
import pl.com.jaldetra.tisandroid.activity.utils.Survey;
import pl.com.jaldetra.tisandroid.fragment.SurveysLoader;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;
import pl.com.norveno.android.libs.mlasextension.MeasurementMap;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A survey of the seeded table "invent", to which a date and a photo column are added, started as
 * the Invent tab starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveSurveyActivityTest {
    private Application app;
    /**
     * The metadata helper, taken in openProject and given back in release.
     */
    private MetaDatabaseHelper helper;
    /**
     * Null until a test starts the activity, and set back to null by a test that tears the
     * activity down itself, so release does not destroy it twice.
     */
    private ActivityController<SaveSurveyActivity> controller;
    /**
     * Set only by the test that connects a caliper; release stops it when it is present.
     */
    private CaliperStandIn caliper;

    @Before
    public void openProject() throws Exception {
        app = MapConfigFixture.openSeededProject();
        MultimediaStorage.registerInstance(app);
        helper = OpenHelperManager.getHelper(app, MetaDatabaseHelper.class);
        // Layer 1 gets a date and a photo attribute, with order keys 11 and 12, so the form shows
        // a view for each of them.
        helper.getWritableDatabase().execSQL("INSERT INTO layer_vector_attribute (layer_vector_id, column_name, name,"
                + " type, length, order_key, visible, editable) VALUES (1, 'survey_date', 'Date', 'DATE', 12, 11, 1, 1),"
                + " (1, 'photo', 'Photo', 'PHOTO', 254, 12, 1, 1)");
        // species becomes required; the empty-required test relies on this, and the other tests
        // fill it.
        helper.getWritableDatabase().execSQL("UPDATE layer_vector_attribute SET required = 1 WHERE column_name = 'species'");
        // The table gets columns with the same names as the new attributes, so their values have
        // somewhere to go.
        AMLDatabase.getInstance().exec("ALTER TABLE invent ADD COLUMN survey_date DATE", null);
        AMLDatabase.getInstance().exec("ALTER TABLE invent ADD COLUMN photo TEXT", null);

        // Fine location permission and an enabled GPS provider let the activity request the
        // updates that gpsFix feeds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the success and error sounds play as a device plays them
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // MediaScanner is registered under the MediaStore authority, so calls made there on the
        // camera path reach it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    @After
    public void release() throws Exception {
        if (controller != null) {
            // Pause, stop and destroy run in lifecycle order, so the activity goes through its
            // teardown.
            controller.pause().stop().destroy();
        }
        BluetoothManager.cancel();
        if (caliper != null) {
            caliper.stop();
        }
        // Balances getHelper in openProject; OpenHelperManager counts references, so an unbalanced
        // get would keep the helper open into the next test.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void aNewSurveyTakesGpsCaliperDateDictionaryAndPhotoAndIsSaved() throws Exception {
        // A fixed uuid, so the saved row can be found by its guid afterwards.
        SaveSurveyActivity activity = start(newSurvey("6a1f0c3e-5b7d-4e2a-9c41-0d2f7e8a9b10"));

        // The fix supplies the point that is saved, in SRID 4326.
        MeasurementMap.gpsFix(21.0122, 52.2297);
        choice(activity, "species").setText("Oak");
        // The date view opens a DatePickerDialog; pressing OK writes the chosen date to the
        // attribute, and it is stored as year-month-day text.
        activity.attributeViews.get("survey_date").findViewById(R.id.survey_attribute_date_value).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, Calendar.MAY, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Adding multimedia shows a chooser, and its item 0 leads to a camera intent started for a
        // result.
        activity.attributeViews.get("photo").findViewById(R.id.survey_multimedia_add).performClick();
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // EXTRA_OUTPUT names the file the camera should write; the test writes a few bytes there
        // itself before returning RESULT_OK.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileUtils.writeByteArrayToFile(photo, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());

        // the table's only caliper column: its reading saves the survey
        BluetoothManager.initialize(app);
        // Bluetooth is initialized before the CaliperStandIn is created and before connecting to
        // its ADDRESS.
        caliper = new CaliperStandIn(app);
        BluetoothManager.connectToDevice(CaliperStandIn.ADDRESS);
        // The 34.5 reading is saved as the diameter, which the query below checks.
        caliper.sendReading(34.5, 1);
        // The save follows the reading asynchronously, so a single idle is not enough; waitUntil
        // keeps idling and polling instead.
        waitUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(SaveSurveyActivity.SurveyLayerSaveResult.SAVED,
                shadowOf(activity).getResultIntent().getIntExtra(SaveSurveyActivity.SAVE_SURVEY_RESULT_KEY, -1));
        // One query reads every saved value; its last column is 1 only when both add_date and
        // mod_date were set.
        Stmt row = AMLDatabase.getInstance().prepare("SELECT species, diameter, survey_date, photo, X(Geometry),"
                + " Y(Geometry), SRID(Geometry), add_date IS NOT NULL AND mod_date IS NOT NULL FROM invent WHERE guid = ?");
        try {
            row.bind(1, "6a1f0c3e-5b7d-4e2a-9c41-0d2f7e8a9b10");
            assertTrue(row.step());
            assertEquals("Oak", row.column_string(0));
            assertEquals(34.5, row.column_double(1), 0);
            assertEquals("2024-05-17", row.column_string(2));
            // Only the photo's file name is stored, not its path.
            assertEquals(photo.getName(), row.column_string(3));
            assertEquals(21.0122, row.column_double(4), 1e-9);
            assertEquals(52.2297, row.column_double(5), 1e-9);
            // SRID 4326 matches surveyObjectTargetSridKey in the intent.
            assertEquals(4326, row.column_int(6));
            assertEquals(1, row.column_int(7));
        } finally {
            row.close();
        }
        // The photo file still exists after the save.
        assertTrue(photo.isFile());
    }

    @Test
    public void editingASurveyChangesItsRow() throws Exception {
        // An existing row, loaded back through SurveysLoader so that the edit intent carries its
        // current values, its pk uid and its coordinates.
        AMLDatabase.getInstance().exec("INSERT INTO invent (guid, add_date, species, diameter, height, Geometry)"
                + " VALUES ('g-1', '2024-01-02 10:00:00', 'Pine', 28, 19.5, MakePoint(21.02, 52.24, 4326))", null);
        Project invent = SurveysLoader.loadProjects(helper).get(0);
        Survey survey = SurveysLoader.loadSurveys(invent).get(0);
        // With edit mode, a pk uid and a guid, the save updates this row instead of inserting a
        // new one.
        SaveSurveyActivity activity = start(new Intent(app, SaveSurveyActivity.class)
                .putExtra("surveyTableNameKey", "invent")
                .putExtra("surveyOperationModeKey", OperationMode.MEASURE_POINT)
                .putParcelableArrayListExtra("surveyLayerAttributesKey", SurveysLoader.getLayerAttributeValues(invent, survey))
                .putExtra("surveyObjectTargetSridKey", 4326)
                .putExtra("surveyPkUidKey", survey.getPkUid())
                .putExtra("surveyObjectUuidKey", survey.getGuid())
                .putExtra("surveyCoordinatesKey", SurveysLoader.loadCoordinates(invent, survey.getPkUid()))
                .putExtra("surveyCoordinatesSridKey", 4326)
                .putExtra("surveyEditModeKey", true));

        ((EditText) activity.attributeViews.get("height").findViewById(R.id.survey_attribute_edit_double_value)).setText("21.5");
        choice(activity, "species").setText("Oak");
        // The edit already has coordinates, so saving from the menu finishes at once without
        // waiting for a fix.
        shadowOf(activity).clickMenuItem(R.id.action_save_survey);

        assertTrue(activity.isFinishing());
        Stmt row = AMLDatabase.getInstance().prepare("SELECT species, diameter, height, add_date, X(Geometry),"
                + " mod_date IS NOT NULL, (SELECT COUNT(*) FROM invent) FROM invent WHERE guid = 'g-1'");
        try {
            assertTrue(row.step());
            assertEquals("Oak", row.column_string(0));
            // The untouched diameter keeps its value and add_date keeps its original time, while
            // mod_date gets set. COUNT stays 1, so no second row appeared.
            assertEquals(28, row.column_double(1), 0);
            assertEquals(21.5, row.column_double(2), 0);
            assertEquals("2024-01-02 10:00:00", row.column_string(3));
            assertEquals(21.02, row.column_double(4), 1e-9);
            assertEquals(1, row.column_int(5));
            assertEquals(1, row.column_int(6));
        } finally {
            row.close();
        }
    }

    @Test
    public void aRequiredAttributeLeftEmptyIsRefusedWithItsMessage() throws Exception {
        SaveSurveyActivity activity = start(newSurvey("0b7e2d54-8f3a-4c1e-a6d9-3e5f7a9c1b20"));
        MeasurementMap.gpsFix(21.0122, 52.2297);
        ((EditText) activity.attributeViews.get("height").findViewById(R.id.survey_attribute_edit_double_value)).setText("20");

        // Height is filled but species is empty, so the save is refused before any row is written.
        shadowOf(activity).clickMenuItem(R.id.action_save_survey);

        assertFalse(activity.isFinishing());
        TextView error = (TextView) activity.attributeViews.get("species").findViewById(R.id.survey_attribute_required_error);
        assertTrue(error.isShown());
        assertEquals(activity.getString(R.string.attribute_item_required), error.getText().toString());
        Stmt count = AMLDatabase.getInstance().prepare("SELECT COUNT(*) FROM invent");
        try {
            assertTrue(count.step());
            assertEquals(0, count.column_int(0));
        } finally {
            count.close();
        }
    }

    @Test
    public void aCancelledWaitForTheFixSavesNothingAndLeavingStopsTheGps() throws Exception {
        SaveSurveyActivity activity = start(newSurvey("5d2c8e41-7a3b-4f6e-9b1d-2c4e6a8f0b31"));
        choice(activity, "species").setText("Oak");
        // Without a fix, saving opens a waiting dialog, and its negative button cancels the wait;
        // a fix arriving afterwards saves nothing.
        shadowOf(activity).clickMenuItem(R.id.action_save_survey);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MeasurementMap.gpsFix(21.0122, 52.2297);
        assertFalse(activity.isFinishing());

        // The activity is torn down here and the controller nulled, so release skips it. After
        // this, no location listener may remain registered.
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Builds the intent for a new point survey of "invent": attribute values taken with no survey,
     * no coordinates yet, SRIDs of 4326, and edit mode off. The cast on null selects the putExtra
     * overload that takes a Serializable.
     */
    private Intent newSurvey(String uuid) throws Exception {
        // The first project loaded is "invent".
        Project invent = SurveysLoader.loadProjects(helper).get(0);
        return new Intent(app, SaveSurveyActivity.class)
                .putExtra("surveyTableNameKey", "invent")
                .putExtra("surveyOperationModeKey", OperationMode.MEASURE_POINT)
                .putParcelableArrayListExtra("surveyLayerAttributesKey", SurveysLoader.getLayerAttributeValues(invent, null))
                .putExtra("surveyObjectTargetSridKey", 4326)
                .putExtra("surveyObjectUuidKey", uuid)
                .putExtra("surveyCoordinatesKey", (ArrayList<Coordinate>) null)
                .putExtra("surveyCoordinatesSridKey", 4326)
                .putExtra("surveyEditModeKey", false);
    }

    private SaveSurveyActivity start(Intent intent) {
        // Stored in the field, so release and the tests can drive the lifecycle later.
        controller = Robolectric.buildActivity(SaveSurveyActivity.class, intent);
        return controller.setup().get();
    }

    private static EditText choice(SaveSurveyActivity activity, String column) {
        // Returns the text field of a choice attribute, such as species.
        return (EditText) activity.attributeViews.get(column).findViewById(R.id.survey_attribute_choice_value);
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The device's media provider as far as a camera intent with a file URI needs it (the platform
     * has the file scanned): the file keeps its URI.
     */
    public static class MediaScanner extends ContentProvider {

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returns true so that the provider counts as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // No rows are served here, and getType, insert, delete and update likewise do nothing.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Waits up to 5 s, delivering the main thread's messages meanwhile. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 10 ms sleep bound the wait to about 5 s plus idle time. The condition
        // is checked after each idle, so a condition that is already true returns after one idle.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // Throwing AssertionError fails the calling test with this message.
        throw new AssertionError("not within 5 s");
    }
}
