/*
 * Tests DeleteMapLayersDialog on MapLayerConfigActivity: a layer removed from the map only, a
 * layer deleted from the database, all visible vector layers removed when no layer is named, and
 * the layer type kept through a rotation. Setup opens the default project, takes the shared
 * ORMLite helper and adds the point layers "trees" and "roads" through MapConfigFixture before the
 * activity starts. delete() shows the dialog, picks a radio button and confirms. idle() runs the
 * main looper so that work posted by the dialog and the activity is done before the assertions.
 * Teardown destroys the activity and gives the helper back.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.MAP_ID;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.addPointLayer;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.idle;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.openDefaultProject;

@RunWith(RobolectricTestRunner.class)
public class DeleteMapLayersDialogTest {
    private MetaDatabaseHelper helper;
    private ActivityController<MapLayerConfigActivity> controller;
    private MapLayerConfigActivity activity;
    private MapLayer trees;
    private MapLayer roads;

    @Before
    public void open() throws Exception {
        Context context = openDefaultProject();
        // Each getHelper here is matched by the releaseHelper in destroy.
        helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
        trees = addPointLayer(helper, "trees", "oak");
        roads = addPointLayer(helper, "roads", "a1");
        controller = Robolectric.buildActivity(MapLayerConfigActivity.class).setup();
        activity = controller.get();
        // The looper is run so the activity's posted work, such as filling its lists, is finished
        // before a test starts.
        idle();
    }

    @After
    public void destroy() {
        controller.destroy();
        OpenHelperManager.releaseHelper();
    }

    /**
     * fromDatabase picks the radio button that chooses between removing the map link only and
     * deleting the layer itself.
     */
    private void delete(Bundle args, boolean fromDatabase) {
        DeleteMapLayersDialog dialog = new DeleteMapLayersDialog();
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), "dialog");
        idle();
        Dialog shown = dialog.getDialog();
        shown.findViewById(fromDatabase ? R.id.radio_from_db : R.id.radio_from_map).performClick();
        shown.findViewById(R.id.confirm_delete).performClick();
        idle();
    }

    /**
     * Names one map layer by its id and name, the arguments for deleting a single layer.
     */
    private static Bundle single(MapLayer mapLayer) {
        Bundle args = new Bundle();
        args.putInt(DeleteMapLayersDialog.MAP_LAYER_ID, mapLayer.getId());
        args.putString(DeleteMapLayersDialog.MAP_LAYER_NAME, mapLayer.getName());
        return args;
    }

    @Test
    public void aLayerDeletedFromTheMapIsAddedBackFromTheExistingLayers() throws Exception {
        delete(single(trees), false);

        // Only the link to the map is gone; the Layer row and its spatial table remain.
        assertNull(helper.getDaoFor(MapLayer.class).queryForId(trees.getId()));
        assertNotNull(helper.getDaoFor(Layer.class).queryForId(trees.getLayer().getId()));
        assertTrue(AMLDatabase.getInstance().table_exists("trees"));

        // The add dialog is asked for vector layers; its list holds the one entry "trees".
        AddExistingLayerToMapDialog add = new AddExistingLayerToMapDialog();
        Bundle args = new Bundle();
        args.putString("layerType", Layer.LayerType.VECTOR.toString());
        add.setArguments(args);
        add.show(activity.getFragmentManager(), "add");
        idle();
        AlertDialog dialog = (AlertDialog) add.getDialog();
        ListView list = dialog.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("trees", list.getAdapter().getItem(0));
        list.setItemChecked(0, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The layer is linked to MAP_ID again, at order key 3 and with an SLD style, and the
        // vector list shows two layers again.
        List<MapLayer> back = helper.getDaoFor(MapLayer.class).queryForEq(MapLayer.LAYER_ID, trees.getLayer().getId());
        assertEquals(1, back.size());
        assertEquals(MAP_ID, back.get(0).getMap().getId().intValue());
        assertEquals(3, back.get(0).getOrderKey());
        assertNotNull(back.get(0).getStyle().getSld());
        ListView vectors = (ListView) activity.findViewById(R.id.vectorsList);
        assertEquals(2, vectors.getAdapter().getCount());
    }

    @Test
    public void deletingFromTheDatabaseDropsTheLayerItsDataAndEveryMapLink() throws Exception {
        // The vector data is read before the delete, because the layer is gone afterwards.
        LayerVector data = (LayerVector) trees.getLayer().getData();
        delete(single(trees), true);

        assertNull(helper.getDaoFor(Layer.class).queryForId(trees.getLayer().getId()));
        assertNull(helper.getDaoFor(LayerVector.class).queryForId(data.getId()));
        assertTrue(helper.getDaoFor(MapLayer.class).queryForEq(MapLayer.LAYER_ID, trees.getLayer().getId()).isEmpty());
        // The spatial table of trees is dropped, while the table of roads is untouched.
        assertFalse(AMLDatabase.getInstance().table_exists("trees"));
        assertTrue(AMLDatabase.getInstance().table_exists("roads"));
    }

    @Test
    public void withoutALayerTheVisibleVectorLayersGoAndHiddenOnesStay() throws Exception {
        // roads is hidden through the DAO, so only trees is a visible vector layer.
        MapLayer hidden = helper.getDaoFor(MapLayer.class).queryForId(roads.getId());
        hidden.setVisible(false);
        helper.getDaoFor(MapLayer.class).update(hidden);

        // An empty Bundle names no layer and no type; the dialog then removes the visible vector
        // layers, so trees goes and the hidden roads stays.
        delete(new Bundle(), false);

        assertNull(helper.getDaoFor(MapLayer.class).queryForId(trees.getId()));
        assertNotNull(helper.getDaoFor(MapLayer.class).queryForId(roads.getId()));
        assertEquals(0, QueryHelper.getVisibleMapLayersByType(helper, MAP_ID, Layer.LayerType.VECTOR).size());
    }

    @Test
    public void aRotationKeepsTheTypeOfTheVisibleLayersToDelete() throws Exception {
        DeleteMapLayersDialog dialog = new DeleteMapLayersDialog();
        Bundle args = new Bundle();
        // RASTER is passed as the type of visible layers to delete.
        args.putString(DeleteMapLayersDialog.ALL_VISIBLE_TYPE, Layer.LayerType.RASTER.toString());
        dialog.setArguments(args);
        dialog.show(activity.getFragmentManager(), "dialog");
        idle();
        // After recreate, the fragment is found again by its tag in the new activity's fragment
        // manager.
        controller.recreate();
        idle();
        ((DialogFragment) controller.get().getFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(R.id.confirm_delete).performClick();
        idle();
        // trees, a vector layer, survives; with no type kept the dialog would act as with an empty
        // Bundle and delete it.
        assertNotNull(helper.getDaoFor(MapLayer.class).queryForId(trees.getId()));
    }
}
