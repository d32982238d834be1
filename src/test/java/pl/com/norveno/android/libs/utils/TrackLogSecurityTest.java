/*
 * Checks the hash that TrackLogSecurity keeps on a track log point. setHash stores a 40-character
 * hash on the item, and an item built again with the same values and that hash passes isHashValid.
 * Changing the time by one second, the second coordinate by 0.0001 or the last argument from 3 to
 * 4 makes it fail. An item with no hash makes isHashValid throw IllegalArgumentException.
 */
package pl.com.norveno.android.libs.utils;

import org.junit.Test;

import pl.com.norveno.android.libs.TrackLogItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TrackLogSecurityTest {

    @Test
    public void aHashedPointStaysValidUntilAnyKeptValueChanges() {
        TrackLogItem item = new TrackLogItem("2026-12-16 10:00:00", (String) null, 21.0122, 52.2297, 100.5, 3);
        TrackLogSecurity.setHash(item);
        assertEquals(40, item.hash.length());
        // A new item carrying the copied hash is checked, so validity depends only on the values,
        // not on the object that was hashed.
        assertTrue(TrackLogSecurity.isHashValid(
                new TrackLogItem("2026-12-16 10:00:00", item.hash, 21.0122, 52.2297, 100.5, 3)));

        assertFalse(TrackLogSecurity.isHashValid(
                new TrackLogItem("2026-12-16 10:00:01", item.hash, 21.0122, 52.2297, 100.5, 3)));
        assertFalse(TrackLogSecurity.isHashValid(
                new TrackLogItem("2026-12-16 10:00:00", item.hash, 21.0122, 52.2298, 100.5, 3)));
        assertFalse(TrackLogSecurity.isHashValid(
                new TrackLogItem("2026-12-16 10:00:00", item.hash, 21.0122, 52.2297, 100.5, 4)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aPointWithoutHashIsRejected() {
        // With a null hash there is nothing to compare, and the validator throws instead of
        // returning false.
        TrackLogSecurity.isHashValid(new TrackLogItem("2026-12-16 10:00:00", (String) null, 21.0, 52.0, 0, 1));
    }
}
