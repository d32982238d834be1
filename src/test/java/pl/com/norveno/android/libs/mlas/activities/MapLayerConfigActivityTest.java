package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.android.controller.ActivityController;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.fragments.MapLayerConfigTmsWmtsFragment;
import pl.com.norveno.android.libs.properties.AppProperties;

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
        helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
    }

    @After
    public void destroy() {
        controller.destroy();
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void aNewMapIsCreatedAndSwitchedTo() throws Exception {
        controller = Robolectric.buildActivity(MapLayerConfigActivity.class,
                new Intent().putExtra(MapLayerConfigActivity.NEW_MAP_REQUEST_PARAM, true)).setup();
        MapLayerConfigActivity activity = controller.get();
        assertTrue(activity.getFragmentManager().findFragmentByTag("fragment") instanceof MapLayerConfigTmsWmtsFragment);

        ((EditText) activity.findViewById(R.id.new_map_name)).setText("Mercator");
        ((Spinner) activity.findViewById(R.id.new_map_crs)).setSelection(0);
        activity.findViewById(R.id.new_map_create).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertFalse(result.getBooleanExtra(MapLayerConfigActivity.ESCAPE_WITHOUT_MAP, true));
        Map map = helper.getDaoFor(Map.class).queryForId(result.getIntExtra(MapLayerConfigActivity.NEW_MAP_SWITCH_REQUEST, -1));
        assertEquals("Mercator", map.getName());
        assertEquals(3857, map.getCrs());
        assertEquals(2, map.getOrderKey());
    }

    @Test
    public void theLayerListShowsEachKindOnItsTabAndHidingALayerAsksForAMapReload() throws Exception {
        MapLayer trees = addPointLayer(helper, "trees", "oak");
        addLayer(helper, Layer.LayerType.RASTER, "ortho");
        addLayer(helper, Layer.LayerType.WMS, "osm");
        AppProperties.getInstance().setMapNeedsReload(false);
        controller = Robolectric.buildActivity(MapLayerConfigActivity.class).setup();
        idle();
        MapLayerConfigActivity activity = controller.get();

        assertEquals("ortho", onlyRow(activity, R.id.rastersList).getName());
        assertEquals("trees", onlyRow(activity, R.id.vectorsList).getName());
        assertEquals("osm", onlyRow(activity, R.id.onlineList).getName());

        ListView vectors = (ListView) activity.findViewById(R.id.vectorsList);
        vectors.getAdapter().getView(0, null, vectors).findViewById(R.id.map_layer_visible).performClick();
        assertFalse(helper.getDaoFor(MapLayer.class).queryForId(trees.getId()).isVisible());

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(AppProperties.getInstance().getMapNeedsReload());
    }

    private static MapLayer onlyRow(Activity activity, int listId) {
        ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
        assertEquals(1, adapter.getCount());
        return (MapLayer) adapter.getItem(0);
    }
}
