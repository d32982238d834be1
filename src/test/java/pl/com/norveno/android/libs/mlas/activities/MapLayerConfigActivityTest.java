/*
 * Exercises MapLayerConfigActivity in three ways: creating a new map, listing layers by type and
 * toggling their visibility, and importing a shapefile fetched through the Dropbox dialog. Each
 * test opens the default project in setup and takes a MetaDatabaseHelper, used to seed layers and
 * to check what the screen stored. destroy releases that helper after destroying the controller,
 * so every test must build one. The Dropbox test chains into AddVectorFromFileActivity with the
 * intent the configuration screen started and runs the import to the end.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.PopupMenu;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.dataimport.TestShapefiles;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigTmsWmtsFragment;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.stubs.DropboxStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.addLayer;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.addPointLayer;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.idle;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.openDefaultProject;

@RunWith(RobolectricTestRunner.class)
public class MapLayerConfigActivityTest {
    private MetaDatabaseHelper helper;
    private ActivityController<MapLayerConfigActivity> controller;

    @Before
    public void open() {
        Context context = openDefaultProject();
        // Paired with releaseHelper in destroy, keeping the helper's reference count balanced.
        helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
    }

    @After
    public void destroy() {
        controller.destroy();
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void aNewMapIsCreatedAndSwitchedTo() throws Exception {
        // With NEW_MAP_REQUEST_PARAM set, the screen opens on the new-map form, hosted in the
        // fragment tagged "fragment".
        controller = Robolectric.buildActivity(MapLayerConfigActivity.class,
                new Intent().putExtra(MapLayerConfigActivity.NEW_MAP_REQUEST_PARAM, true)).setup();
        MapLayerConfigActivity activity = controller.get();
        assertTrue(activity.getFragmentManager().findFragmentByTag("fragment") instanceof MapLayerConfigTmsWmtsFragment);

        ((EditText) activity.findViewById(R.id.new_map_name)).setText("Mercator");
        ((Spinner) activity.findViewById(R.id.new_map_crs)).setSelection(0);
        // Spinner position 0 is expected to give CRS 3857, and the new map gets order key 2, after
        // the seeded map.
        activity.findViewById(R.id.new_map_create).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The default of true for ESCAPE_WITHOUT_MAP makes an absent extra fail.
        // NEW_MAP_SWITCH_REQUEST carries the new map's id, and -1 looks up nothing if it is
        // absent.
        assertFalse(result.getBooleanExtra(MapLayerConfigActivity.ESCAPE_WITHOUT_MAP, true));
        Map map = helper.getDaoFor(Map.class).queryForId(result.getIntExtra(MapLayerConfigActivity.NEW_MAP_SWITCH_REQUEST, -1));
        assertEquals("Mercator", map.getName());
        assertEquals(3857, map.getCrs());
        assertEquals(2, map.getOrderKey());
    }

    @Test
    public void theLayerListShowsEachKindOnItsTabAndHidingALayerAsksForAMapReload() throws Exception {
        // One layer of each kind (point vector, raster and WMS), each expected to be alone on its
        // own list.
        MapLayer trees = addPointLayer(helper, "trees", "oak");
        addLayer(helper, Layer.LayerType.RASTER, "ortho");
        addLayer(helper, Layer.LayerType.WMS, "osm");
        // The flag is cleared first, so the check at the end shows it was set by the visibility
        // toggle.
        AppProperties.getInstance().setMapNeedsReload(false);
        controller = Robolectric.buildActivity(MapLayerConfigActivity.class).setup();
        idle();
        MapLayerConfigActivity activity = controller.get();

        assertEquals("ortho", onlyRow(activity, R.id.rastersList).getName());
        assertEquals("trees", onlyRow(activity, R.id.vectorsList).getName());
        assertEquals("osm", onlyRow(activity, R.id.onlineList).getName());

        ListView vectors = (ListView) activity.findViewById(R.id.vectorsList);
        // getView with no recycled view builds a fresh row bound to position 0. Clicking its
        // visibility control has stored the change by the time the next line queries it, before
        // the screen closes.
        vectors.getAdapter().getView(0, null, vectors).findViewById(R.id.map_layer_visible).performClick();
        assertFalse(helper.getDaoFor(MapLayer.class).queryForId(trees.getId()).isVisible());

        // Leaving with back reports RESULT_OK and, after the change, marks the map for reload.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(AppProperties.getInstance().getMapNeedsReload());
    }

    @Test
    public void aShapefilePickedFromDropboxComesWithItsPartsToTheVectorImport() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The folder given to DropboxStandIn is what the dialog lists: plots/stands.shp holds one
        // point row, and roads.shp, written at the top, holds none.
        File account = new File(context.getCacheDir(), "dropbox-account");
        TestShapefiles.write(new File(account, "plots"), "stands", "UTF-8", "name TEXT", "POINT", 4326,
                "INSERT INTO t VALUES ('a', GeomFromText('POINT(21 52)', 4326))");
        TestShapefiles.write(account, "roads", "UTF-8", "name TEXT", "POINT", 4326);
        GetFromDropboxDialog.transport = new DropboxStandIn(account);
        // The dialog reads its access token from default shared preferences under
        // ACCESS_TOKEN_KEY, and one is stored before the screen starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(GetFromDropboxDialog.ACCESS_TOKEN_KEY, "token").commit();
        // AsyncTask work runs inline, and reset at the end undoes this override for later tests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(MapLayerConfigActivity.class).setup();
        MapLayerConfigActivity activity = controller.get();

        activity.findViewById(R.id.vectorsAdd).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the add-from-Dropbox item, as a tap on that
        // entry would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.vector_menu_add_from_dropbox));
        idle();
        ListView files = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Both shapefiles are listed. The test accepts either order, so it looks up the index of
        // stands.
        assertEquals(2, files.getAdapter().getCount());
        int stands = "/plots/stands.shp".equals(files.getAdapter().getItem(0)) ? 0 : 1;
        assertEquals("/plots/stands.shp", files.getAdapter().getItem(stands));
        shadowOf(files).performItemClick(stands);
        idle();

        // Picking stands.shp puts it in one folder with its .shx and .dbf parts, all non-empty,
        // and starts the vector import with its path. roads.shp, which was not picked, is not
        // there.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddVectorFromFileActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(AddVectorFromFileActivity.IS_FILE_IMPORTED_FROM_DROPBOX, false));
        File shp = new File(next.getStringExtra("selected_File_Name"));
        for (String part : new String[]{"stands.shp", "stands.shx", "stands.dbf"})
            assertTrue(part, new File(shp.getParentFile(), part).length() > 0);
        assertFalse(new File(shp.getParentFile(), "roads.shp").exists());
        // The import screen is built from the same intent, and its button runs the import, which
        // ends with RESULT_OK and one MapLayer named "stands".
        AddVectorFromFileActivity importer = Robolectric.buildActivity(AddVectorFromFileActivity.class, next).setup().get();
        importer.findViewById(R.id.import_vector).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(importer).getResultCode());
        assertEquals(1, helper.getDaoFor(MapLayer.class).queryForEq("name", "stands").size());
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Returns the single row of the given list as a MapLayer, failing if the list holds any other
     * number of rows.
     */
    private static MapLayer onlyRow(Activity activity, int listId) {
        ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
        assertEquals(1, adapter.getCount());
        return (MapLayer) adapter.getItem(0);
    }
}
