/*
 * Drives the goto-point flow through a MapRun on an EPSG:4326 map. The coordinate tool's toolbar
 * opens a coordinates dialog, and its positive button opens an edit dialog that names and adds the
 * point. The point is then selected, drawn as a circle labelled "1", and checked against GPS fixes
 * for the distance alert. A long press with the tool stopped adds a second point, and the goto
 * list renames and shares the first. Each dialog is read as ShadowAlertDialog's latest one, so the
 * looper is idled after every step that opens one.
 */
package pl.com.norveno.android.mapview.delegates;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GotoPointGUIManagerTest {
    private MapRun run;

    /**
     * Closes the MapRun started by the test so its map state does not carry into the next test.
     */
    @After
    public void finishTheMap() {
        run.finish();
    }

    @Test
    public void aGotoPointAddedByCoordinatesIsDrawnAndItsDistanceAlertFires() throws Exception {
        run = MapRun.start("default", 4326);
        // Stores a 5 m goto distance and notice mode 4 before the tool starts; the two fixes below
        // are placed on either side of that 5 m limit.
        run.app.getSharedPreferences(GpsQualityProperties.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putFloat("maxGotoDist", 5f).putInt("noticeMode", 4).commit();
        run.mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:startCoordinateTool"));
        MapRun.idle();
        run.toolbarButton(0).performClick();
        MapRun.idle();

        AlertDialog coordinates = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(coordinates).getView();
        // Field 0 is the EPSG code, prefilled with the map's 4326; fields 1 and 2 take x as
        // longitude and y as latitude.
        assertEquals("4326", ((EditText) fields.getChildAt(0)).getText().toString());
        ((EditText) fields.getChildAt(1)).setText("21.0122");
        ((EditText) fields.getChildAt(2)).setText("52.2297");
        coordinates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MapRun.idle();

        // Accepting the coordinates opens the edit dialog, whose field 0 is the point's name.
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup editFields = (ViewGroup) shadowOf(edit).getView();
        ((EditText) editFields.getChildAt(0)).setText("Oak");
        ((CheckBox) editFields.getChildAt(1)).setChecked(true);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MapRun.idle();

        assertNotNull(run.mapComponent.getGotoPointComponent().getSelection());
        MapRun.Drawn drawn = run.draw();
        assertTrue(drawn.hasCircleAt(run.screenOf(21.0122, 52.2297)));
        assertTrue(drawn.texts.toString(), drawn.texts.contains("1"));

        // A fix at longitude 21.0300 is about 0.018 degrees east of the point, roughly 1.2 km, so
        // no toast appears; a fix 0.00002 degrees off both ways is about 2.6 m away, inside 5 m,
        // so the reached toast names "Oak".
        run.click(R.id.map_view_gpsButton);
        run.fix(52.2297, 21.0300, 4f, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        run.fix(52.22972, 21.01222, 4f, null);
        assertEquals(run.app.getString(R.string.gps_alert_goto_reached, "Oak"), ShadowToast.getTextOfLatestToast());

        // with the coordinate tool stopped, a long press adds a goto point where it is
        run.toolbarButton(1).performClick();
        MapRun.idle();
        // The map point is taken from the same screen spot, 40 px right of centre and 200 px down,
        // so the drawn circle can be checked against it.
        MapPoint pressed = run.mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(run.mapView.getWidth() / 2f + 40, 200);
        run.longPress(run.mapView.getWidth() / 2f + 40, 200);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MapRun.idle();
        assertEquals(2, run.mapComponent.getGotoPointComponent().getGotoObjectsCount());
        assertTrue(run.draw().hasCircleAt(run.screenOf(pressed.x, pressed.y)));

        // the list renames the first point, then shares it
        listAction(0, 2);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(rename).getView()).getChildAt(0)).setText("Old oak");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        listAction(0, 3);
        Intent shared = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The shared text puts the name, with its space encoded as a plus, before latitude and
        // longitude, the reverse of the x, y order typed in.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("Old+oak@52.2297,21.0122"));
        assertEquals("", run.mapComponent.getGotoPointComponent().prepareShareUrl(-1)); // no such point
    }

    /** Picks the object in the goto list, then the action on it. */
    private void listAction(int object, int action) {
        // Reopens the list by broadcast on each call; the second clickOnItem hits the action
        // dialog that the first click opened, which by then is the latest dialog.
        run.mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("goto:showGotoListDialog"));
        MapRun.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(object);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        MapRun.idle();
    }
}
