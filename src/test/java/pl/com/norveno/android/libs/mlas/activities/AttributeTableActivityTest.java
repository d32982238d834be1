package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.addPointLayer;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.idle;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.openDefaultProject;

@RunWith(RobolectricTestRunner.class)
public class AttributeTableActivityTest {
    private ActivityController<AttributeTableActivity> controller;

    @Before
    public void open() throws Exception {
        Context context = openDefaultProject();
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
        try {
            addPointLayer(helper, "trees", "oak", "ash");
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    @Test
    public void listsTheRowsAndZoomsToTheOneTapped() {
        controller = Robolectric.buildActivity(AttributeTableActivity.class, new Intent()
                .putExtra("attr_table_title", "Trees").putExtra("attr_table_name", "trees")).setup();
        idle();
        AttributeTableActivity activity = controller.get();
        ListView rows = (ListView) activity.findViewById(R.id.attribute_table_rows);

        assertEquals("PK_UID | label", ((TextView) activity.findViewById(R.id.attribute_table_header)).getText().toString());
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("2 | ash", rows.getAdapter().getItem(1).toString());

        shadowOf(rows).performItemClick(1);

        assertTrue(activity.isFinishing());
        assertEquals(MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        MapExtent extent = result.getParcelableExtra("zoomExtent");
        assertEquals(20.999, extent.getMinX(), 1e-9);
        assertEquals(51.001, extent.getMaxY(), 1e-9);
        assertEquals(2L, result.getLongExtra("blinkPkUid", -1));
    }
}
