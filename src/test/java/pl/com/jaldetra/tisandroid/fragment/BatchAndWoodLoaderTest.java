/*
 * Checks on the seeded project that finishing batch 1 through BatchAndWoodLoader takes it off the
 * loaded list but keeps it in the batch table, marked as cut, for the sync. After finishBatch(1),
 * the provider built from load() has one group left, batch 2. A direct query then finds batch 1 as
 * the only row whose cutted value is above zero.
 */
package pl.com.jaldetra.tisandroid.fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BatchAndWoodLoaderTest {

    @Before
    public void openProject() {
        MapConfigFixture.openSeededProject();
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
