/*
 * Exercises GotoObjectMapComponent on the default project: adding a selected goto point, building
 * its share URL, the point where addRealCoords is refused, and removing the selection. A local
 * broadcast receiver records the action of each broadcast the component sends, so the test can
 * check for the refresh, edit dialog and list dialog actions. The shared goto store is emptied
 * first so that the counts start from zero.
 */
package pl.com.norveno.android.mapview.components;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectsService;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.mapview.MapComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GotoObjectMapComponentTest {

    @Test
    public void storesSelectsSharesAndLimitsGotoPoints() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MapProjectManager.openProject("default", 4326, app, MapProjectManager.NO_LISTENER);
        AMLDatabase.initInstance(app);
        MapComponent.getInstance().setAppContext(app);
        // Deletes points left in the shared service by earlier tests, so the counts below start
        // from zero.
        MLasGotoObjectsService.getInstance().deleteAllObjects();
        final List<String> actions = new ArrayList<String>();
        // Collects only the action names. The same receiver is registered once for each of the
        // three actions.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(receiver, new IntentFilter("mapView:refreshGoto"));
        broadcasts.registerReceiver(receiver, new IntentFilter("goto:showEditDialog"));
        broadcasts.registerReceiver(receiver, new IntentFilter("goto:showGotoListDialog"));

        GotoObjectMapComponent gotos = new GotoObjectMapComponent(MapComponent.getInstance());
        Point oak = new GeometryFactory().createPoint(new Coordinate(21.0122, 52.2297));
        oak.setSRID(4326);
        gotos.addGotoPoint(oak, "Oak", null, true);
        // LocalBroadcastManager delivers on the main looper, so the looper is drained before the
        // recorded actions are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(gotos.getSelection());
        assertEquals(1, gotos.getVisibleObjectCount());
        assertTrue(actions.contains("mapView:refreshGoto"));
        String url = gotos.prepareShareUrl(gotos.getSelection().id);
        // The URL ends with name@latitude,longitude: y 52.2297 comes before x 21.0122.
        assertTrue(url, url.endsWith("Oak@52.2297,21.0122"));

        // Accepted while only the Oak point is stored.
        assertTrue(gotos.addRealCoords(4326, 21.0, 52.0));
        // clone gives each added point its own geometry object with the same coordinates and SRID.
        gotos.addGotoPoint((Point) oak.clone(), "Birch", null, false);
        gotos.addGotoPoint((Point) oak.clone(), "Pine", null, false);
        // The same call is refused after Birch and Pine have been added without being selected.
        assertFalse(gotos.addRealCoords(4326, 21.0, 52.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(actions.contains("goto:showEditDialog"));
        assertTrue(actions.contains("goto:showGotoListDialog"));

        // Removing the selected point clears the selection and leaves two stored objects.
        gotos.removeObject(gotos.getSelection());
        assertEquals(2, gotos.getAllObjects().size());
        assertEquals(null, gotos.getSelection());
    }
}
