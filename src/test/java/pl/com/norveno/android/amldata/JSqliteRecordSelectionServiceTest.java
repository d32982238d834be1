/*
 * Exercises JSqliteRecordSelectionService on the vector database of a freshly opened default
 * project. The project is opened and AMLDatabase initialized before the service is built. The test
 * starts from no selection, adds a selection of records 3 and 5 of invent, and reads it back field
 * by field. It lists selections with arguments 5 and 7, then removes one selection, adds two, and
 * clears them all.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class JSqliteRecordSelectionServiceTest {

    @Test
    public void selectionsOfRecordsAreStoredListedAndRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        MapProjectManager.openProject("default", 4326, context, MapProjectManager.NO_LISTENER);
        AMLDatabase.initInstance(context);
        RecordSelectionService service = new JSqliteRecordSelectionService();
        assertNull(service.getSelection());

        // The id is passed as null, and the service fills in the id and timestamp, as the next
        // asserts show.
        RecordSelectionInfo added = service.addSelection(new RecordSelectionInfo((Long) null, "invent", "PK_UID", 4326,
                null, "oaks", null, null, null), Arrays.asList(3L, 5L));
        assertNotNull(added.getSelectionId());
        assertNotNull(added.selectionTimestamp);
        RecordSelectionInfo stored = service.getSelection();
        // getSelection gathers the ids of the stored selections into one array. Here it holds the
        // single added id, and two ids after the two adds further down.
        assertArrayEquals(new Long[] {added.getSelectionId()}, stored.selectionIds);
        assertEquals("invent", stored.referencedTable);
        assertEquals("PK_UID", stored.referencedColumn);
        assertEquals(4326, stored.referencedCrs);
        assertEquals("oaks", stored.description);
        // The count 2 comes from the two record ids 3 and 5.
        assertEquals(Integer.valueOf(2), stored.itemsCount);
        assertEquals(added.selectionTimestamp, stored.selectionTimestamp);

        // With argument 5 one selection is listed, and with 7 none.
        assertEquals(1, service.getSelectionList(5).size());
        assertEquals(0, service.getSelectionList(7).size());
        // the service writes the search type that the last selection leaves out
        assertNull(service.getLastSelectionId());

        // Removing the only selection brings getSelection back to null.
        service.removeSelection(added.getSelectionId());
        assertNull(service.getSelection());
        service.addSelection(new RecordSelectionInfo((Long) null, "invent", "PK_UID", 4326, null, "a", null, null, null),
                Arrays.asList(1L));
        service.addSelection(new RecordSelectionInfo((Long) null, "invent", "PK_UID", 4326, null, "b", null, null, null),
                Arrays.asList(2L));
        assertEquals(2, service.getSelection().selectionIds.length);
        // clearSelection drops both remaining selections at once.
        service.clearSelection();
        assertNull(service.getSelection());
    }
}
