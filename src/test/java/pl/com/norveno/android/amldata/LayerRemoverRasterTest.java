/*
 * Imports two one-pixel GeoTIFFs into a new map in EPSG:2180 and removes them with LayerRemover,
 * with data removal requested. After the first removal, that raster's extent is null, the other's
 * remains, and one layer is still in raster database 0. After the second, no layer is counted, the
 * raster database file is gone and no RASTER layer rows are left. setUp creates the map with the
 * next order key and makes it the selected map in AppProperties. importRaster writes each TIFF to
 * the external cache, imports it and closes the reader.
 */
package pl.com.norveno.android.amldata;

import android.content.Context;
import android.graphics.Color;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.RasterQueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.raster.GeoTiffReader;
import pl.com.norveno.android.libs.mapdata.raster.RasterImporter;
import pl.com.norveno.android.libs.mapdata.raster.RasterLayerDrawer;
import pl.com.norveno.android.libs.mapdata.raster.TestGeoTiff;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;
import pl.com.norveno.android.libs.properties.AppProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerRemoverRasterTest {

	private Context context;
	private MetaDatabaseHelper helper;

	@Before
	public void openProjectWithMapIn2180() throws Exception {
		context = MapConfigFixture.openSeededProject();
		helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		Map map = new Map();
		map.setName("Orthophoto");
		map.setCrs(2180);
		// The next order key places the new map after the maps the seeded project already has.
		map.setOrderKey(QueryHelper.getNextMapOrderKey(helper));
		helper.getDaoFor(Map.class).create(map);
		// The new map is made the selected one before any raster is imported.
		AppProperties.getInstance().setSelectedMapId(map.getId());
	}

	@After
	public void release() {
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void removingAnImportedRasterWithItsDataDropsItsTilesAndTheLastOneTheDatabase() throws Exception {
		MapLayer first = importRaster("first");
		MapLayer second = importRaster("second");
		// The layer data read in importRaster is cast to LayerRaster so that its extent can be
		// checked after removal.
		LayerRaster firstRaster = (LayerRaster) first.getLayer().getData();
		LayerRaster secondRaster = (LayerRaster) second.getLayer().getData();
		// Both imports land in raster database 0, whose file must exist until its last layer is
		// removed.
		File rasters = new File(AppProperties.getInstance().getRasterDbPath(0));
		assertTrue(rasters.isFile());

		new LayerRemover().removeRasterLayer(helper, first, true);
		assertNull(RasterLayerDrawer.getExtent(firstRaster));
		assertTrue(RasterLayerDrawer.getExtent(secondRaster) != null);
		assertEquals(1, RasterQueryHelper.getLayersInDb(helper, 0));
		// The file stays while the second raster still uses it.
		assertTrue(rasters.isFile());

		new LayerRemover().removeRasterLayer(helper, second, true);
		assertEquals(0, RasterQueryHelper.getLayersInDb(helper, 0));
		assertFalse(rasters.exists());
		assertEquals(0, helper.getDaoFor(Layer.class).queryForEq("type", "RASTER").size());
	}

	private MapLayer importRaster(String name) throws Exception {
		// A 1×1 red image in EPSG:2180, with its left edge at x 500000 and its top at y 300000.
		TestGeoTiff tiff = TestGeoTiff.rgb(1, 1, Color.RED);
		tiff.epsg = 2180;
		tiff.minX = 500000;
		tiff.maxY = 300000;
		GeoTiffReader reader = new GeoTiffReader(tiff.write(new File(context.getExternalCacheDir(), name + ".tif")));
		// The reader is closed in finally, so it is released even when the import throws.
		try {
			MapLayer mapLayer = RasterImporter.importRaster(helper, reader, name, name, 2180);
			// The result of getLayerData is not kept; the test reads the data later through
			// mapLayer.getLayer().getData().
			QueryHelper.getLayerData(helper, mapLayer.getLayer());
			return mapLayer;
		} finally {
			reader.close();
		}
	}
}
