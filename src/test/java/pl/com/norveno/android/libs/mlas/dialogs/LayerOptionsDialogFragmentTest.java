/*
 * Tests the actions of LayerOptionsDialogFragment on MapLayerConfigActivity: moving a layer up and
 * down, renaming it, zooming to it and changing a raster's opacity. Setup adds the vector layers
 * first, second and third, with a raster between them, and then starts the activity. options()
 * shows the fragment for one map layer id under the tag "dialog", and follow-up dialogs are found
 * later under the same tag. key() reads the order key again from the database, because the
 * MapLayer objects kept in fields are never refreshed.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.SeekBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.addLayer;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.addPointLayer;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.idle;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.openDefaultProject;

@RunWith(RobolectricTestRunner.class)
public class LayerOptionsDialogFragmentTest {
    private MetaDatabaseHelper helper;
    /**
     * The MapLayer DAO is kept so order keys and names can be read again after each action.
     */
    private Dao<MapLayer, Integer> mapLayers;
    private ActivityController<MapLayerConfigActivity> controller;
    private MapLayerConfigActivity activity;
    private MapLayer first;
    private MapLayer raster;
    private MapLayer second;
    private MapLayer third;

    @Before
    public void open() throws Exception {
        Context context = openDefaultProject();
        helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
        mapLayers = helper.getDaoFor(MapLayer.class);
        first = addPointLayer(helper, "first", "a");
        raster = addLayer(helper, Layer.LayerType.RASTER, "ortho");
        second = addPointLayer(helper, "second", "b");
        // third is added with two points, "c" and "d".
        third = addPointLayer(helper, "third", "c", "d");
        controller = Robolectric.buildActivity(MapLayerConfigActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void destroy() {
        controller.destroy();
        OpenHelperManager.releaseHelper();
    }

    /**
     * Shows the options fragment for one map layer id and runs the looper so its dialog exists
     * before it is returned.
     */
    private AlertDialog options(MapLayer mapLayer) {
        LayerOptionsDialogFragment options = new LayerOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("mapLayerId", mapLayer.getId());
        options.setArguments(args);
        options.show(activity.getFragmentManager(), "dialog");
        idle();
        return (AlertDialog) options.getDialog();
    }

    private int key(MapLayer mapLayer) throws Exception {
        return mapLayers.queryForId(mapLayer.getId()).getOrderKey();
    }

    private AlertDialog shownDialog() {
        idle();
        // The rename and opacity dialogs replace the options dialog under the tag "dialog", so the
        // one shown is looked up by that tag.
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    @Test
    public void aLayerMovesUpAndDownIsRenamedAndZoomedTo() throws Exception {
        options(third).findViewById(R.id.move_layer_up_btn).performClick();
        // Moving third up swaps its key with the vector above it: third goes from 3 to 2 and
        // second from 2 to 3.
        assertEquals(2, key(third));
        assertEquals(3, key(second));

        // Moving third down swaps the same two keys back.
        options(third).findViewById(R.id.move_layer_down_btn).performClick();
        assertEquals(3, key(third));
        assertEquals(2, key(second));

        options(third).findViewById(R.id.edit_name_btn).performClick();
        AlertDialog rename = shownDialog();
        ((EditText) rename.findViewById(R.id.map_layer_name_input)).setText("Old oaks");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Old oaks", mapLayers.queryForId(third.getId()).getName());

        options(third).findViewById(R.id.zoom_to_layer_btn).performClick();
        // Zooming sets a dedicated result code and puts the layer's extent in the result intent.
        assertEquals(MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT, shadowOf(activity).getResultCode());
        MapExtent extent = shadowOf(activity).getResultIntent().getParcelableExtra(MapLayerConfigActivity.ZOOM_EXTENT);
        assertEquals(20.0, extent.getMinX(), 1e-9);
        assertEquals(51.0, extent.getMaxY(), 1e-9);
    }

    @Test
    public void aRasterGetsAnotherOpacity() throws Exception {
        // For a raster, the style button opens the opacity dialog.
        options(raster).findViewById(R.id.edit_style_btn).performClick();
        AlertDialog opacity = shownDialog();
        ((SeekBar) opacity.findViewById(R.id.layer_opacity_bar)).setProgress(40);
        opacity.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // A seek bar progress of 40 is stored as opacity 40.
        assertEquals(40, mapLayers.queryForId(raster.getId()).getOpacity());
        activity.onBackPressed();
        // The back button finishes the activity with RESULT_OK after the change.
        assertEquals(MapLayerConfigActivity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void orderKeysAreSwappedOnlyWithTheNeighbourOfTheSameTypeOnTheMap() throws Exception {
        // first already has key 1 among the vector layers, so moving it up changes nothing.
        options(first).findViewById(R.id.move_layer_up_btn).performClick();
        assertEquals(1, key(first));

        // second swaps with first, keys 1 and 2; the raster keeps its own key 1, because keys are
        // swapped only with a layer of the same type.
        options(second).findViewById(R.id.move_layer_up_btn).performClick();
        assertEquals(1, key(second));
        assertEquals(2, key(first));
        assertEquals(1, key(raster));

        // third is the last vector layer, so moving it down leaves its key at 3.
        options(third).findViewById(R.id.move_layer_down_btn).performClick();
        assertEquals(3, key(third));
        // The seeded project holds a map layer with no map, which has no neighbour to swap with.
        MapLayer survey = mapLayers.queryBuilder().where().isNull("map_id").queryForFirst(); // on no map
        options(survey).findViewById(R.id.move_layer_up_btn).performClick();
        assertEquals(survey.getOrderKey(), key(survey));
        // After that move, the dialog is either gone or no longer visible.
        assertTrue(activity.getFragmentManager().findFragmentByTag("dialog") == null
                || !((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).isVisible());
    }
}
