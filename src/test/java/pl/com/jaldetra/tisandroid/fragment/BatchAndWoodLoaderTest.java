package pl.com.jaldetra.tisandroid.fragment;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BatchAndWoodLoaderTest {

    @Before
    public void openProject() {
        Context context = RuntimeEnvironment.getApplication();
        MapProjectManager.openProject("default", 4326, context, MapProjectManager.NO_LISTENER);
        AMLDatabase.initInstance(context);
        MetaDatabaseHelper.createFromAssets(context);
    }

    @Test
    public void theCuttingTabShowsTheSeededBatchesWithTheirWoods() throws Exception {
        BatchAndWoodExpandableDataProvider provider = new BatchAndWoodExpandableDataProvider(BatchAndWoodLoader.load());

        assertEquals(2, provider.getGroupCount());
        assertEquals("2024-03-01", provider.getGroupItem(0).getText());
        assertEquals(3, provider.getChildCount(0));
        assertEquals(3, provider.getChildCount(1));
        assertEquals(101, provider.getChildItem(0, 0).getChildId());
        assertEquals(203, provider.getChildItem(1, 2).getChildId());
        assertFalse(((BatchAndWoodExpandableDataProvider.WoodData) provider.getChildItem(0, 1)).isCuttedOut());
    }

    @Test
    public void aFelledWoodsNewMeasurementsAreStoredForTheSync() throws Exception {
        BatchAndWoodLoader.saveWoodMeasurements(102, 45.5, 21, 1700);

        BatchAndWoodExpandableDataProvider provider = new BatchAndWoodExpandableDataProvider(BatchAndWoodLoader.load());
        assertTrue(((BatchAndWoodExpandableDataProvider.WoodData) provider.getChildItem(0, 1)).isCuttedOut());
        assertFalse(((BatchAndWoodExpandableDataProvider.WoodData) provider.getChildItem(0, 0)).isCuttedOut());
        // What SynchronizationHelper.getCuttedToSent selects.
        Stmt cut = AMLDatabase.getInstance().prepare("SELECT wood_id, diameter, height, weight FROM wood"
                + " WHERE cutted IS NOT 1 AND (diameter > 0 OR height > 0 OR weight > 0)");
        assertTrue(cut.step());
        assertEquals(102, cut.column_int(0));
        assertEquals(45.5, cut.column_double(1), 0);
        assertEquals(21, cut.column_double(2), 0);
        assertEquals(1700, cut.column_double(3), 0);
        assertFalse(cut.step());
        cut.close();
    }

    @Test
    public void aFinishedBatchLeavesTheListForTheSync() throws Exception {
        BatchAndWoodLoader.finishBatch(1);

        BatchAndWoodExpandableDataProvider provider = new BatchAndWoodExpandableDataProvider(BatchAndWoodLoader.load());
        assertEquals(1, provider.getGroupCount());
        assertEquals(2, provider.getGroupItem(0).getGroupId());
        Stmt finished = AMLDatabase.getInstance().prepare("SELECT batch_id FROM batch WHERE cutted > 0");
        assertTrue(finished.step());
        assertEquals(1, finished.column_int(0));
        assertFalse(finished.step());
        finished.close();
    }
}
