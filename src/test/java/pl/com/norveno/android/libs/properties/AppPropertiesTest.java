/*
 * Checks that values set through AppProperties are read back after the singleton is initialised
 * again on the same application. mapPropertiesInitialized starts false and is true once a last map
 * placement has been stored.
 */
package pl.com.norveno.android.libs.properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppPropertiesTest {

    @Test
    public void valuesSurviveARestart() {
        AppProperties.initInstance(RuntimeEnvironment.getApplication());
        AppProperties properties = AppProperties.getInstance();
        assertFalse(properties.mapPropertiesInitialized());
        properties.setUserName("Anna");
        properties.setCaliperUnit("i");
        properties.setSelectedMapId(3);
        properties.setLastMapPlacement(21.5, 52.25, 0.5, 4326);

        // Initialising again replaces the instance, so the getters below read what the setters
        // stored, not fields of the earlier object.
        AppProperties.initInstance(RuntimeEnvironment.getApplication());
        properties = AppProperties.getInstance();

        assertEquals("Anna", properties.getUserName());
        assertEquals("i", properties.getCaliperUnit());
        assertEquals(3, properties.getSelectedMapId());
        assertTrue(properties.mapPropertiesInitialized());
        // With a delta of zero, the stored y must come back exactly.
        assertEquals(52.25, properties.getLastMapCenterY(), 0);
        assertEquals(4326, properties.getLastMapSrid());
    }
}
