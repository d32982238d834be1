/*
 * Checks QueryHelper's metadata queries against the default project opened with SRID 4326, whose
 * metadata holds one measurement layer and a private map named tcloudOSMpreview. The helper is
 * taken from OpenHelperManager before each test and released after it. The order-key test depends
 * on call order: prepareFirstOrderKey changes what the next getNextOrderKey call returns for that
 * type.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.utils.PrivateMapHelper;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class QueryHelperTest {
    private MetaDatabaseHelper helper;

    @Before
    public void openProject() {
        Context context = RuntimeEnvironment.getApplication();
        MapProjectManager.openProject("default", 4326, context, MapProjectManager.NO_LISTENER);
        helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
    }

    @After
    public void release() {
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void measurementLayersComeWithTheirVectorData() throws Exception {
        // The layers come back with their LayerVector data already loaded, so getData can be cast
        // without a further query.
        List<Layer> layers = QueryHelper.getMeasurementLayersWithData(helper);

        assertEquals(1, layers.size());
        LayerVector invent = (LayerVector) layers.get(0).getData();
        assertEquals("invent", invent.getDataTableName());
        List<String> columns = new ArrayList<String>();
        for (LayerVectorAttribute attribute : invent.getAttributes())
            columns.add(attribute.getColumnName());
        // The attributes come back in a fixed order in which area is sixth and species seventh.
        assertEquals("area", columns.get(5));
        assertEquals("species", columns.get(6));
    }

    @Test
    public void orderKeysAreCountedPerLayerTypeOnAMap() throws Exception {
        // The preview map's id is looked up by name and used for every query below.
        int previewMapId = PrivateMapHelper.getPrivateMapWithName(helper, "tcloudOSMpreview").getId();

        // The next key for each type on this map: 1 for VECTOR, and 0 for WMS while no WMS key
        // exists.
        assertEquals(1, QueryHelper.getNextOrderKey(helper, previewMapId, Layer.LayerType.VECTOR.toString()));
        assertEquals(0, QueryHelper.getNextOrderKey(helper, previewMapId, Layer.LayerType.WMS.toString()));
        // After prepareFirstOrderKey for WMS, the next WMS key moves from 0 to 1, and the next map
        // order key is 2.
        QueryHelper.prepareFirstOrderKey(helper, previewMapId, Layer.LayerType.WMS.toString());
        assertEquals(1, QueryHelper.getNextOrderKey(helper, previewMapId, Layer.LayerType.WMS.toString()));
        assertEquals(2, QueryHelper.getNextMapOrderKey(helper));

        List<MapLayer> wms = QueryHelper.getVisibleMapLayersByType(helper, previewMapId, Layer.LayerType.WMS);
        assertEquals(1, wms.size());
        // The layer data is loaded with getLayerData before getData is read, and the WMS layer
        // then reports CRS 3857.
        QueryHelper.getLayerData(helper, wms.get(0).getLayer());
        assertEquals(3857, ((LayerWms) wms.get(0).getLayer().getData()).getCrs());
        // No TMS layer is visible on this map.
        assertEquals(0, QueryHelper.getVisibleMapLayersByType(helper, previewMapId, Layer.LayerType.TMS).size());
    }
}
