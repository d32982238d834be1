/*
 * Seeds three point features into the "invent" layer, searches that layer by the text "T-1" and
 * checks which features the search activity lists. Picking a result finishes the activity with
 * RESULT_BLINK, and the result carries the table name and the feature key. Reopening the activity
 * shows the same text and results again. A long press on a result closes the activity, and
 * confirming the map's dialog then makes that feature the first goto object. The map is started
 * inside the test, and the @After method tears down the activity the test opened last.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.libs.mlasextension.MeasurementMap;
import pl.com.norveno.android.libs.mlasextension.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchVectorsActivityTest {
    /**
     * Holds the activity most recently built by start(); each call to start() replaces it, so the
     * test destroys the first activity itself before opening the second.
     */
    private ActivityController<SearchVectorsActivity> controller;
    private MeasurementMap map;

    @After
    public void destroy() {
        // Stays null if a test fails before start() is ever called.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        map.finish();
    }

    @Test
    public void aFeatureIsFoundByAnAttributeAndReturnedToBlinkAndTheSearchIsKept() throws Exception {
        map = MeasurementMap.start();
        // Only T-17 and T-18 begin with "T-1"; X-1 does not, so the search below expects 2
        // results, Oak first and Pine second.
        AMLDatabase.getInstance().exec("INSERT INTO invent (guid, species, identifier, Geometry) VALUES"
                + " ('g-1', 'Oak', 'T-17', MakePoint(21.02, 52.24, 4326)), ('g-2', 'Pine', 'T-18', MakePoint(21.03, 52.24, 4326)),"
                + " ('g-3', 'Oak', 'X-1', MakePoint(21.04, 52.24, 4326))", null);
        SearchVectorsActivity search = start();
        Spinner layers = (Spinner) search.findViewById(R.id.search_vectors_layer);
        // the map's layers (wood, block) come before its measurement layer
        layers.setSelection(((ArrayAdapter<String>) layers.getAdapter()).getPosition("invent"));

        ((EditText) search.findViewById(R.id.search_vectors_text)).setText("T-1");
        // The search runs only when the button is clicked; setting the text alone lists nothing.
        search.findViewById(R.id.search_vectors_button).performClick();
        ListView results = (ListView) search.findViewById(R.id.search_vectors_results);
        // The adapter count and the formatted label must both say 2.
        assertEquals(2, results.getAdapter().getCount());
        assertEquals(search.getString(R.string.search_vectors_found, 2),
                ((TextView) search.findViewById(R.id.search_vectors_count)).getText().toString());
        assertTrue(results.getAdapter().getItem(1).toString().contains("Pine"));

        // Position 1 is the Pine row, g-2, which the result intent must report with key 2.
        shadowOf(results).performItemClick(1);
        assertTrue(search.isFinishing());
        assertEquals(SearchVectorsActivity.RESULT_BLINK, shadowOf(search).getResultCode());
        assertEquals("invent", shadowOf(search).getResultIntent().getStringExtra("blinkTableName"));
        assertEquals(2L, shadowOf(search).getResultIntent().getLongExtra("blinkPkUid", -1));
        // Destroys the first activity here because start() overwrites controller, and destroy()
        // tears down only the one it holds.
        controller.pause().stop().destroy();

        // opened again, it shows the kept search
        search = start();
        // The reopened activity gets its text back without the test typing it again.
        assertEquals("T-1", ((EditText) search.findViewById(R.id.search_vectors_text)).getText().toString());
        assertEquals(2, ((ListView) search.findViewById(R.id.search_vectors_results)).getAdapter().getCount());

        // a long press makes the feature the goto target, named in the map's dialog
        results = (ListView) search.findViewById(R.id.search_vectors_results);
        // Calls the listener directly with position 0, the Oak row g-1, so the goto target below
        // must have key 1 and x 21.02.
        results.getOnItemLongClickListener().onItemLongClick(results, null, 0, 0);
        assertTrue(search.isFinishing());
        // Lets the map handle the finished activity's result and show its dialog before the dialog
        // is looked up.
        MeasurementMap.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MeasurementMap.idle();
        MLasGotoObject target = map.mapComponent.getGotoPointComponent().getAllObjects().get(0);
        // Joins table, key and x into one string so that a single assertion checks all three;
        // 21.02 is the x given to MakePoint for g-1.
        assertEquals("invent 1 21.02", target.tableName + " " + target.pkuid + " " + target.geometry.getX());
    }

    /**
     * setup() takes the activity through create, start and resume; LayerEditorScreen.idle() then
     * drains pending work so the views hold their data before they are read.
     */
    private SearchVectorsActivity start() {
        controller = Robolectric.buildActivity(SearchVectorsActivity.class).setup();
        LayerEditorScreen.idle();
        return controller.get();
    }
}
