/*
 * Runs MLasMainActivity on the seeded default project and checks several things: that the map view
 * starts, that the zoom controls and gestures change the scale index, and that the map picker
 * switches maps. It also covers the full-extent and 1 km actions and a zoom requested by the layer
 * configuration screen. Setup opens the project before building the activity, runs AsyncTasks
 * inline and drains the main looper, so the map is initialised when each test begins. The tests
 * read scale, centre and extent from the shared MapComponent instance rather than from the view.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.MapPickerFragment;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MLasMainActivityTest {
    private ActivityController<MLasMainActivity> controller;
    private MLasMainActivity activity;
    private MapView mapView;
    private MapComponent mapComponent;

    @Before
    public void startOnTheSeededProject() {
        Application app = RuntimeEnvironment.getApplication();
        // AsyncTask bodies run synchronously on the calling thread, so map loading finishes inside
        // setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapProjectManager.openProject("default", 4326, app, MapProjectManager.NO_LISTENER);
        controller = Robolectric.buildActivity(MLasMainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        mapView = (MapView) activity.findViewById(R.id.mapView);
        mapComponent = MapComponent.getInstance();
    }

    @Test
    public void startsAndShowsTheMapWithItsZoomButtons() {
        assertNotNull(mapView);
        assertTrue(mapView.isInitialized());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map_view_zoomInButton).getVisibility());
        assertTrue(activity.findViewById(R.id.map_view_zoomInButton).isEnabled());
        // The seeded map 1 is the selected one once the project is open.
        assertEquals(AppProperties.getInstance().getSelectedMapId(), 1);
    }

    @Test
    public void zoomButtonsDoubleTapAndPinchChangeTheScaleIndex() {
        int start = mapComponent.getScaleIndex();
        // Each zoom button moves the scale index by one, up and back down.
        activity.findViewById(R.id.map_view_zoomInButton).performClick();
        assertEquals(start + 1, mapComponent.getScaleIndex());
        activity.findViewById(R.id.map_view_zoomOutButton).performClick();
        assertEquals(start, mapComponent.getScaleIndex());

        // Taps and pinches are centred on the map view.
        float x = mapView.getWidth() / 2f;
        float y = mapView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs at the same point, each 50 ms long and starting 100 ms apart, make the
        // double tap that is expected to raise the index by one.
        for (int tap = 0; tap < 2; tap++) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            t += 100;
        }
        // Gesture handling may post work, so the looper is drained before the index is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start + 1, mapComponent.getScaleIndex());

        // Spreading the fingers from 50 to 200 px (four times) is expected to raise the index by
        // two. Closing from 200 to 100 px (half) then lowers it by one, leaving start + 2.
        pinch(x, y, 50, 200);
        assertEquals(start + 3, mapComponent.getScaleIndex());
        pinch(x, y, 200, 100);
        assertEquals(start + 2, mapComponent.getScaleIndex());
    }

    /** Two fingers around (x, y) moving from startGap to endGap pixels apart. */
    private void pinch(float x, float y, float startGap, float endGap) {
        // Replays a whole two-finger gesture: first finger down, second finger down, one move to
        // the final gap, second finger up, first finger up, then a looper drain.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 stay the same across the events, so the view can match each
            // finger from one event to the next.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - startGap / 2, y, 0));
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the action marks the second finger
        // going down. Its event carries both pointers at the starting gap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords(x, y, startGap), 0, 0, 1, 1, 0, 0, 0, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE,
                2, props, coords(x, y, endGap), 0, 0, 1, 1, 0, 0, 0, 0));
        // ACTION_POINTER_UP for index 1 lifts the second finger while both pointers sit at the
        // final gap, and the last ACTION_UP lifts the first finger.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords(x, y, endGap), 0, 0, 1, 1, 0, 0, 0, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - endGap / 2, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds two pointer positions on one horizontal line, gap pixels apart around x. For x = 100
     * and gap = 50, pointer 0 is at 75 and pointer 1 at 125.
     */
    private static MotionEvent.PointerCoords[] coords(float x, float y, float gap) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -gap / 2 : gap / 2);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return coords;
    }

    @Test
    public void theMapPickerSwitchesMaps() throws Exception {
        // A second map is inserted directly. create assigns its id, which is read back after the
        // pick.
        Map second = new Map();
        second.setName("Second");
        second.setCrs(3857);
        // With orderKey 2 the test expects it after the seeded map, at list position 1.
        second.setOrderKey(2);
        activity.getHelper().getDaoFor(Map.class).create(second);

        activity.showMapPickerDialog();
        shadowOf(Looper.getMainLooper()).idle();
        MapPickerFragment picker = (MapPickerFragment) activity.getFragmentManager().findFragmentByTag(MapPickerFragment.TAG);
        ListView list = ((AlertDialog) picker.getDialog()).getListView();
        // The seeded map plus the new one.
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        // Picking it makes it the selected map and reloads the map in its CRS, 3857.
        assertEquals((int) second.getId(), AppProperties.getInstance().getSelectedMapId());
        assertEquals(3857, mapComponent.getMapCrs());
        assertTrue(mapView.isInitialized());
    }

    @Test
    public void zoomsToTheFullExtentAndTo1Km() {
        // The full-extent scale index is recorded, so the last click can be checked to return to
        // it.
        clickActionButton(R.string.map_view_action_full_extent);
        int full = mapComponent.getScaleIndex();
        clickActionButton(R.string.map_view_action_1km);
        // The centre y is used as latitude in degrees. A degree of latitude is about 111320 m, and
        // a degree of longitude shrinks by cos(latitude), to about 68,540 m at 52°. The extent's
        // width and height in degrees are turned into metres this way.
        double metersPerDegree = 111320 * Math.cos(Math.toRadians(mapComponent.getMapCenter().y));
        double width = mapComponent.getMapViewSettings().getMapExtent().getMaxX()
                - mapComponent.getMapViewSettings().getMapExtent().getMinX();
        double height = mapComponent.getMapViewSettings().getMapExtent().getMaxY()
                - mapComponent.getMapViewSettings().getMapExtent().getMinY();
        // Both visible sides must reach 1000 m and the shorter must stay under 2100 m, so the 1 km
        // action leaves the narrower side between 1 and about 2 km.
        assertTrue("visible " + width * metersPerDegree + " m", width * metersPerDegree >= 1000 && height * 111320 >= 1000);
        assertTrue("visible " + width * metersPerDegree + " m", Math.min(width * metersPerDegree, height * 111320) < 2100);

        clickActionButton(R.string.map_view_action_full_extent);
        assertEquals(full, mapComponent.getScaleIndex());
    }

    @Test
    public void aZoomAskedByTheConfigurationAfterAChangeLandsOnceTheMapIsReloaded() {
        // Opening the layers menu starts the configuration screen. The pause puts the main screen
        // in the state it is in while that screen is shown.
        shadowOf(activity).clickMenuItem(R.id.map_menu_layers);
        controller.pause();
        // The result asks for a zoom to an extent with a refresh and arrives while the screen is
        // paused. resume then reloads the map, and the zoom must still land on the extent's
        // midpoint: (21.039 + 21.041) / 2 = 21.04 and (52.249 + 52.251) / 2 = 52.25.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT, new Intent().putExtra(MapLayerConfigActivity.ZOOM_EXTENT,
                        new MapExtent(21.039, 52.249, 21.041, 52.251)).putExtra(MapLayerConfigActivity.ZOOM_WITH_REFRESH, true));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(21.04, mapComponent.getMapCenter().x, 1e-4);
        assertEquals(52.25, mapComponent.getMapCenter().y, 1e-4);
    }

    /**
     * Finds the button in map_action_buttons whose text equals the label string, clicks it and
     * drains the looper, and throws AssertionError when no button has that label. Every child is
     * cast to Button, so the container must hold only buttons.
     */
    private void clickActionButton(int labelResId) {
        String label = activity.getString(labelResId);
        android.view.ViewGroup buttons = (android.view.ViewGroup) activity.findViewById(R.id.map_action_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            android.widget.Button button = (android.widget.Button) buttons.getChildAt(i);
            if (label.contentEquals(button.getText())) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }
}
