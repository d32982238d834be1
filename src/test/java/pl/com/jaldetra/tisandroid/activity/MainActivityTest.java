/*
 * Exercises the app's main screen under Robolectric on a seeded project. It covers the start
 * screen leading to it, the Invent tab's survey list with delete and CSV export, the Cutting tab's
 * batches and wood measurement dialog, caliper setup through the settings, and adding a table and
 * a survey to it. Activities are driven through controllers; each one opened by start() or
 * launch() is kept so tearDown can destroy it. AsyncTask work runs inline, so idle() on the main
 * looper settles a click's effects, and database checks read AMLDatabase directly through
 * column().
 */
package pl.com.jaldetra.tisandroid.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jsqlite.Stmt;
import pl.com.jaldetra.caliper.bluetooth.BluetoothManager;
import pl.com.jaldetra.caliper.messaging.MessageFactory;
import pl.com.jaldetra.caliper.stubs.CaliperStandIn;
import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.view.CustomViewPager;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;
import pl.com.norveno.android.libs.mlasextension.MeasurementMap;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the app starts it, with its Invent and Cutting tabs on the seeded project.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    /**
     * Every controller opened by start(); tearDown destroys these as well as the main one.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private CaliperStandIn caliper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work runs on the calling thread, so background jobs finish before idle()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Grants fine location and enables the GPS provider, so screens that look for a location
        // source find one.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the survey screen's sounds play as on a device
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** The activities give their meta database helper back, so the next test opens its own project. */
    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> activity : started) {
            activity.pause().stop().destroy();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        BluetoothManager.cancel();
        if (caliper != null) {
            caliper.stop();
        }
    }

    @Test
    public void startLeadsToMainWithBothTabsAndTheSeededProject() {
        // setup() takes StartActivity through create and resume; once the looper idles, it must
        // have started the next screen and be finishing.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        idle();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertTrue(start.isFinishing());

        MainActivity main = launch(next);

        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(main.getString(R.string.invent), tabs.getTabAt(0).getText().toString());
        assertEquals(main.getString(R.string.cutting), tabs.getTabAt(1).getText().toString());
        // The project list is on the first tab's page; position 0 is the seeded project, shown as
        // selected.
        RecyclerView projects = page(main).findViewById(R.id.projects_list);
        View invent = projects.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("invent", ((TextView) invent.findViewById(R.id.project_name)).getText().toString());
        assertTrue(((RadioButton) invent.findViewById(R.id.project_radio)).isChecked());
    }

    @Test
    public void theInventTabListsTheSurveysAndRemovesOneFromTheContextMenu() throws Exception {
        openProject();
        // Surveys are inserted before launch, so the list reads them when the screen is created.
        insertSurveys();
        MainActivity main = launch(new Intent(app, MainActivity.class));
        RecyclerView surveys = page(main).findViewById(R.id.surveys_list);
        // Values inserted as the integers 21 and 28 are expected as 21.0 and 28.0 in the rows.
        assertEquals(Arrays.asList("area: B-01, species: Oak, diameter: 34.5, height: 21.0, identifier: T-1",
                "area: B-02, species: Pine, diameter: 28.0, height: 19.5, identifier: T-2"), rows(surveys));

        // Long-pressing the first row opens a dialog whose item at index 1 deletes that survey;
        // afterwards both the list and the invent table hold only T-2.
        surveys.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();

        assertEquals(Arrays.asList("area: B-02, species: Pine, diameter: 28.0, height: 19.5, identifier: T-2"),
                rows(surveys));
        assertEquals("T-2", column("SELECT identifier FROM invent"));
    }

    @Test
    public void aProjectExportedFromItsMenuGivesACsvOfItsSurveys() throws Exception {
        openProject();
        insertSurveys();
        MainActivity main = launch(new Intent(app, MainActivity.class));
        RecyclerView projects = page(main).findViewById(R.id.projects_list);

        // Item 0 of the project's popup menu exports it; the dialog that follows shows the saved
        // file's path as its message.
        projects.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.project_menu).performClick();
        idle();
        ListView menu = popupList();
        menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
        idle();

        TextView saved = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        File file = new File(saved.getText().toString());
        assertEquals("invent.csv", file.getName());
        // Expected content: a separator hint, the group name, the header, one line per survey with
        // every value quoted, and a closing empty quoted field.
        assertEquals(Arrays.asList("\"sep=,\"", "\"Group:\",\"invent\"",
                "\"Area\",\"Species\",\"Diameter\",\"Height\",\"Identifier\"",
                "\"B-01\",\"Oak\",\"34.5\",\"21.0\",\"T-1\"", "\"B-02\",\"Pine\",\"28.0\",\"19.5\",\"T-2\"", "\"\""),
                FileUtils.readLines(file, StandardCharsets.UTF_8));
    }

    @Test
    public void theCuttingTabListsABatchWithItsWoodsAndStoresAWoodsNewMeasurements() throws Exception {
        openProject();
        MainActivity main = launch(new Intent(app, MainActivity.class));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        ExpandableListView batches = page(main).findViewById(R.id.batches_list);
        // Two batches, the first holding three woods.
        assertEquals(2, batches.getExpandableListAdapter().getGroupCount());
        assertEquals(3, batches.getExpandableListAdapter().getChildrenCount(0));

        batches.expandGroup(0);
        idle();
        // With group 0 expanded, view 0 is the group's own row and views 1 to 3 are its woods, so
        // view 2 is the second wood.
        assertEquals("Wood 102", ((TextView) batches.getChildAt(2).findViewById(R.id.wood_text)).getText().toString());
        touch(batches.getChildAt(2)); // through the caliper's waiting overlay: no caliper is set
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.wood_diameter)).setText("45.5");
        ((EditText) dialog.findViewById(R.id.wood_height)).setText("21");
        ((EditText) dialog.findViewById(R.id.wood_weight)).setText("1700");
        // Saving marks the wood as cut in the list and writes the typed diameter, height and
        // weight to its row.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(main.getString(R.string.cutting_wood_cut),
                ((TextView) batches.getChildAt(2).findViewById(R.id.wood_state)).getText().toString());
        // What SynchronizationHelper.getCuttedToSent selects.
        assertEquals("102 45.5 21.0 1700.0", column("SELECT wood_id || ' ' || diameter || ' ' || height || ' ' || weight"
                + " FROM wood WHERE cutted IS NOT 1 AND (diameter > 0 OR height > 0 OR weight > 0)"));

        // The recreated activity is read through controller.get(), since main still refers to the
        // destroyed instance.
        controller.recreate(); // a rotation keeps the tab
        idle();
        assertEquals(1, ((CustomViewPager) controller.get().findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void theCaliperChosenInTheSettingsIsConfiguredWithTheUnitAndEndsTheWait() throws Exception {
        openProject();
        caliper = new CaliperStandIn(app);
        MainActivity main = launch(new Intent(app, MainActivity.class));
        View waiting = main.findViewById(R.id.progress);
        // Before any caliper is set, the waiting overlay is visible.
        assertEquals(View.VISIBLE, waiting.getVisibility());

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent = nextStarted(main);
        SettingsActivity settings = start(SettingsActivity.class, intent);
        // Picks the unit entry at index 1; the configuration frame checked at the end carries 'i'
        // as its unit.
        tap(settings, R.string.unit_key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        tap(settings, R.string.device_key);
        assertTrue(caliper.announce());
        idle();
        RecyclerView devices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.devices_list);
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        settings.finish();
        // Robolectric does not route activity results, so the settings screen's result is handed
        // to the main activity by hand.
        shadowOf(main).receiveResult(intent, shadowOf(settings).getResultCode(), null);

        // Polls for up to 500 × 10 ms = 5 s while the link is made and configured, idling the
        // looper each round so their broadcasts reach the screen.
        for (int i = 0; i < 500 && waiting.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(View.INVISIBLE, waiting.getVisibility());
        assertEquals("C;i;b\n", MessageFactory.encode(caliper.getConfiguration()));
    }

    @Test
    public void aTableAddedFromAddGroupIsListedAndTakesASurvey() throws Exception {
        openProject();
        MainActivity main = launch(new Intent(app, MainActivity.class));
        RecyclerView projects = page(main).findViewById(R.id.projects_list);
        // Position 1 of the project list is the entry that opens the table editor for a new table.
        touch(projects.findViewHolderForAdapterPosition(1).itemView); // through the overlay: no caliper is set
        Intent add = nextStarted(main);
        TableEditorActivity editor = start(TableEditorActivity.class, add);
        ((EditText) editor.findViewById(R.id.layer_editor_layer_name)).setText("Plot 1");
        ((EditText) editor.findViewById(R.id.layer_editor_layer_group)).setText("Oak");
        // Layer type 0 with one integer attribute named Count; the editor's result is then
        // delivered to main by hand.
        LayerEditorScreen.pickLayerType(editor, 0);
        LayerEditorScreen.addAttribute(editor, "Count", LayerEditorScreen.INTEGER, null);
        LayerEditorScreen.saveForm(editor);
        shadowOf(main).receiveResult(add, shadowOf(editor).getResultCode(), null);
        idle();

        // The new table takes position 1, and selecting its radio makes it the table that add_btn
        // adds a survey to.
        View plot = projects.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Plot 1", ((TextView) plot.findViewById(R.id.project_name)).getText().toString());
        plot.findViewById(R.id.project_radio).performClick();
        idle();
        main.findViewById(R.id.add_btn).performClick();
        Intent save = nextStarted(main);
        SaveSurveyActivity survey = start(SaveSurveyActivity.class, save);
        // A GPS fix is set on the measurement map before the count field is checked, and the field
        // must be enabled to take a value.
        MeasurementMap.gpsFix(21.0122, 52.2297);
        EditText count = ((ViewGroup) survey.findViewById(R.id.attributes_list_view)).getChildAt(1)
                .findViewById(R.id.survey_attribute_edit_int_value);
        assertTrue(count.isEnabled());
        count.setText("7");
        // Saving must finish the survey screen; its result code and data are then passed to main.
        shadowOf(survey).clickMenuItem(R.id.action_save_survey);
        assertTrue(survey.isFinishing());
        shadowOf(main).receiveResult(save, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
        idle();

        // The table's survey id numbers its surveys.
        assertEquals(Arrays.asList("survey_id: 1, count: 7"), rows(page(main).findViewById(R.id.surveys_list)));
    }

    @Test
    public void aProjectsMenuOpensItsTableInTheTableEditor() {
        openProject();
        MainActivity main = launch(new Intent(app, MainActivity.class));
        RecyclerView projects = page(main).findViewById(R.id.projects_list);

        projects.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.project_menu).performClick();
        idle();
        ListView menu = popupList();
        // Item 2 of the project's popup menu opens that project's table in the editor.
        menu.performItemClick(menu.getChildAt(2), 2, menu.getItemIdAtPosition(2));
        TableEditorActivity editor = start(TableEditorActivity.class, nextStarted(main));

        assertEquals("invent", ((EditText) editor.findViewById(R.id.layer_editor_layer_name)).getText().toString());
    }

    /**
     * Builds and sets up the activity, recording its controller so that tearDown destroys it.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        started.add(activity);
        return activity.get();
    }

    /** The next activity started, past the requests to the system (e.g. to switch Bluetooth on). */
    private static Intent nextStarted(Activity activity) {
        // Requests with no component, such as system action intents, are skipped; if the queue
        // runs out first, getNextStartedActivity returns null and the loop throws
        // NullPointerException.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent.getComponent() == null);
        return intent;
    }

    /** Taps the preference with the given key in the settings list, as a user does. */
    private static void tap(SettingsActivity activity, int keyId) {
        // Searches the root adapter by key and clicks that position with a null view; throws
        // AssertionError when no preference has the key.
        ListAdapter items = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(keyId).equals(((Preference) items.getItem(i)).getKey())) {
                activity.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + activity.getString(keyId));
    }

    /** A finger's tap on the view, given to the window as the screen gives it. */
    private static void touch(View view) {
        // Idles a second before and after the tap, and draws the whole window into a bitmap of its
        // own size before the view's position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = view.getRootView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The tap point is the view's centre in window coordinates; a 400 × 100 px view at (0,
        // 300) is tapped at (200, 350).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 50 ms apart, dispatched to the root view as one tap.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the seeded project and what the app needs, as StartActivity does. */
    private void openProject() {
        MapConfigFixture.openSeededProject();
        MultimediaStorage.registerInstance(app);
        BluetoothManager.initialize(app);
    }

    private MainActivity launch(Intent intent) {
        // Keeps the controller in the field for tearDown and recreate(); a later launch replaces
        // it without destroying the earlier one.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** The view of the tab's page that is showing. */
    private static View page(MainActivity main) {
        return ((CustomViewPager) main.findViewById(R.id.viewpager)).getCurrentFragment().getView();
    }

    private static List<String> rows(RecyclerView list) {
        // One entry per adapter item; every row needs a bound view holder whose item view is a
        // TextView, otherwise the lookup or the cast fails.
        String[] texts = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString();
        }
        return Arrays.asList(texts);
    }

    /** The list of the popup menu that is showing. */
    private ListView popupList() {
        // Windows are scanned from the last one added, so the most recent popup's list is found
        // first.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            ListView list = find(windows.get(i), ListView.class);
            if (list != null) {
                return list;
            }
        }
        throw new AssertionError("no popup menu");
    }

    /**
     * Depth-first, each parent before its children; returns the first view of the type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void insertSurveys() throws Exception {
        // Two invent surveys with points in SRID 4326; the heights are 21 and 19.5 and the
        // diameters 34.5 and 28.
        AMLDatabase.getInstance().exec("INSERT INTO invent (guid, area, species, diameter, height, identifier, Geometry)"
                + " VALUES ('g1', 'B-01', 'Oak', 34.5, 21, 'T-1', MakePoint(21.01, 52.23, 4326)),"
                + " ('g2', 'B-02', 'Pine', 28, 19.5, 'T-2', MakePoint(21.02, 52.24, 4326))", null);
    }

    /** The first column of every row of the query, as text joined with commas. */
    public static String column(String sql) throws Exception {
        // Rows holding a and b give "a,b"; a query with no rows gives the empty string.
        Stmt stmt = AMLDatabase.getInstance().prepare(sql);
        StringBuilder values = new StringBuilder();
        while (stmt.step()) {
            values.append(values.length() > 0 ? "," : "").append(stmt.column_string(0));
        }
        stmt.close();
        return values.toString();
    }
}
