/*
 * Opens the attribute table for the seeded block layer and checks the header, the row strings and
 * what tapping a row returns. The tap finishes the screen with RESULT_ZOOM_TO_EXTENT, the row's
 * extent under "zoomExtent" and its ROWID under "blinkPkUid".
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.idle;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.openDefaultProject;

@RunWith(RobolectricTestRunner.class)
public class AttributeTableActivityTest {
    private ActivityController<AttributeTableActivity> controller;

    @Before
    public void open() {
        openDefaultProject();
    }

    @After
    public void destroy() {
        // Runs after each test, so every test must have built the controller.
        controller.destroy();
    }

    @Test
    public void listsTheRowsAndZoomsToTheOneTapped() {
        // the seeded block layer, whose key is block_id: no PK_UID
        controller = Robolectric.buildActivity(AttributeTableActivity.class, new Intent()
                .putExtra("attr_table_title", "Blocks").putExtra("attr_table_name", "block")).setup();
        // Lets the table finish loading before the list is read.
        idle();
        AttributeTableActivity activity = controller.get();
        ListView rows = (ListView) activity.findViewById(R.id.attribute_table_rows);

        // Column names and cell values are joined with " | ", with ROWID first. Empty columns
        // leave nothing between separators, as in "1 |  |  |  | B-01 | 12.5".
        assertEquals("ROWID | total_volume_by_woods | total_volume_by_sat | total_volume_by_sat_date | block_identify"
                + " | size", ((TextView) activity.findViewById(R.id.attribute_table_header)).getText().toString());
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("1 |  |  |  | B-01 | 12.5", rows.getAdapter().getItem(0).toString());
        assertEquals("2 |  |  |  | B-02 | 8.0", rows.getAdapter().getItem(1).toString());

        // Position 1 is the B-02 row, whose ROWID 2 comes back as blinkPkUid. The default of -1
        // makes a missing extra fail.
        shadowOf(rows).performItemClick(1);

        assertTrue(activity.isFinishing());
        assertEquals(MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        MapExtent extent = result.getParcelableExtra("zoomExtent");
        assertEquals(21.02, extent.getMinX(), 1e-9);
        assertEquals(52.235, extent.getMaxY(), 1e-9);
        assertEquals(2L, result.getLongExtra("blinkPkUid", -1));
    }
}
