package pl.com.norveno.android.libs.mlasextension.activities;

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

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlasextension.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchVectorsActivityTest {
    private ActivityController<SearchVectorsActivity> controller;

    @After
    public void destroy() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aFeatureIsFoundByAnAttributeAndReturnedToBlinkAndTheSearchIsKept() throws Exception {
        LayerEditorScreen.openDefaultProject();
        AMLDatabase.getInstance().exec("INSERT INTO invent (guid, species, identifier, Geometry) VALUES"
                + " ('g-1', 'Oak', 'T-17', MakePoint(21.02, 52.24, 4326)), ('g-2', 'Pine', 'T-18', MakePoint(21.03, 52.24, 4326)),"
                + " ('g-3', 'Oak', 'X-1', MakePoint(21.04, 52.24, 4326))", null);
        SearchVectorsActivity search = start();
        Spinner layers = (Spinner) search.findViewById(R.id.search_vectors_layer);
        assertEquals("invent", layers.getSelectedItem());

        ((EditText) search.findViewById(R.id.search_vectors_text)).setText("T-1");
        search.findViewById(R.id.search_vectors_button).performClick();
        ListView results = (ListView) search.findViewById(R.id.search_vectors_results);
        assertEquals(2, results.getAdapter().getCount());
        assertEquals(search.getString(R.string.search_vectors_found, 2),
                ((TextView) search.findViewById(R.id.search_vectors_count)).getText().toString());
        assertTrue(results.getAdapter().getItem(1).toString().contains("Pine"));

        shadowOf(results).performItemClick(1);
        assertTrue(search.isFinishing());
        assertEquals(SearchVectorsActivity.RESULT_BLINK, shadowOf(search).getResultCode());
        assertEquals("invent", shadowOf(search).getResultIntent().getStringExtra("blinkTableName"));
        assertEquals(2L, shadowOf(search).getResultIntent().getLongExtra("blinkPkUid", -1));
        controller.pause().stop().destroy();

        // opened again, it shows the kept search
        search = start();
        assertEquals("T-1", ((EditText) search.findViewById(R.id.search_vectors_text)).getText().toString());
        assertEquals(2, ((ListView) search.findViewById(R.id.search_vectors_results)).getAdapter().getCount());
    }

    private SearchVectorsActivity start() {
        controller = Robolectric.buildActivity(SearchVectorsActivity.class).setup();
        LayerEditorScreen.idle();
        return controller.get();
    }
}
