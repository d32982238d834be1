/*
 * Tests drawing of imported raster layers. Before each test a seeded project gets a new map in
 * EPSG 2180, which is made the selected map. importRaster writes a TestGeoTiff into the external
 * cache directory, imports it with RasterImporter, and reloads the layer together with its raster
 * data. draw renders the layer with RasterLayerDrawer onto a bitmap through a north-up
 * MapPerspective with a fixed resolution. NATIVE graphics mode lets the tests read back real pixel
 * colours.
 */
package pl.com.norveno.android.libs.mapdata.raster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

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
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.commons.MapPerspective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RasterLayerDrawerTest {

	private MetaDatabaseHelper helper;
	private File dir;

	@Before
	public void openProjectWithMapIn2180() throws Exception {
		Context context = MapConfigFixture.openSeededProject();
		// The helper obtained here is released in release, which pairs each getHelper with one
		// releaseHelper.
		helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		Map map = new Map();
		map.setName("Orthophoto");
		map.setCrs(2180);
		map.setOrderKey(QueryHelper.getNextMapOrderKey(helper));
		helper.getDaoFor(Map.class).create(map);
		AppProperties.getInstance().setSelectedMapId(map.getId());
		dir = context.getExternalCacheDir();
	}

	@After
	public void release() {
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void aGeoTiffIsDrawnWhereItsGeoreferencePutsIt() throws Exception {
		// 4 x 2 pixels of 100 m from (500000, 300000) down to (500400, 299800)
		TestGeoTiff tiff = TestGeoTiff.rgb(4, 2, Color.RED, Color.GREEN, Color.BLUE, Color.WHITE,
				Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK);
		tiff.epsg = 2180;
		tiff.minX = 500000;
		tiff.maxY = 300000;
		tiff.pixelSize = 100;
		MapLayer mapLayer = importRaster(tiff, "ortho");

		// 100 x 100 px at 10 m/px showing (499800, 299500)-(500800, 300500): the image is at 20-60, 50-70
		Bitmap canvas = draw(mapLayer, new MapExtent(499800, 299500, 500800, 300500), 10);

		// The image's left edge is at (500000 - 499800) / 10 = 20 px and its top at (300500 -
		// 300000) / 10 = 50 px. Each 100 m pixel covers 10 screen px, so red spans x 20-30, green
		// 30-40, blue 40-50 and white 50-60 on row 50-60, and black fills row 60-70.
		assertEquals(Color.RED, canvas.getPixel(25, 55));
		assertEquals(Color.GREEN, canvas.getPixel(35, 55));
		assertEquals(Color.BLUE, canvas.getPixel(45, 55));
		assertEquals(Color.WHITE, canvas.getPixel(55, 55));
		assertEquals(Color.BLACK, canvas.getPixel(25, 65));
		// Screen pixels outside the image, left of it or below it, stay transparent.
		assertEquals(Color.TRANSPARENT, canvas.getPixel(15, 55));
		assertEquals(Color.TRANSPARENT, canvas.getPixel(25, 75));
		// The extent stored with the imported layer must match the georeference: 4 x 100 m wide
		// and 2 x 100 m tall.
		assertExtent(new MapExtent(500000, 299800, 500400, 300000),
				RasterLayerDrawer.getExtent((LayerRaster) mapLayer.getLayer().getData()));
	}

	@Test
	public void aCoarseViewDrawsTheHalvedLevelAtTheLayersOpacity() throws Exception {
		// 600 x 20 pixels of 1 m: the left half red, the right half blue; level 1 is 300 x 10
		int[] colors = new int[600 * 20];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = i % 600 < 300 ? Color.RED : Color.BLUE;
		}
		TestGeoTiff tiff = TestGeoTiff.rgb(600, 20, colors);
		tiff.epsg = 2180;
		tiff.minX = 0;
		tiff.maxY = 20;
		MapLayer mapLayer = importRaster(tiff, "halves");
		// The asserts below expect alpha 127 from opacity 50.
		mapLayer.setOpacity(50);

		// 2 m/px: the whole image in 300 x 10 px
		Bitmap canvas = draw(mapLayer, new MapExtent(0, -180, 600, 20), 2);

		// x 100 falls in the left half (below 150 px) and x 200 in the right half; row 15 lies
		// below the image.
		assertEquals(Color.argb(127, 255, 0, 0), canvas.getPixel(100, 5));
		assertEquals(Color.argb(127, 0, 0, 255), canvas.getPixel(200, 5));
		assertEquals(Color.TRANSPARENT, canvas.getPixel(100, 15));
	}

	private MapLayer importRaster(TestGeoTiff tiff, String name) throws Exception {
		GeoTiffReader reader = new GeoTiffReader(tiff.write(new File(dir, name + ".tif")));
		MapLayer mapLayer;
		try {
			// The importer gets 2180, the same CRS as the map created in the setup.
			mapLayer = RasterImporter.importRaster(helper, reader, name, name, 2180);
		} finally {
			reader.close();
		}
		// Reloading through the DAO and then filling the layer data gives the stored state, which
		// the LayerRaster cast in the first test depends on.
		mapLayer = helper.getDaoFor(MapLayer.class).queryForId(mapLayer.getId());
		QueryHelper.getLayerData(helper, mapLayer.getLayer());
		return mapLayer;
	}

	private static Bitmap draw(MapLayer mapLayer, final MapExtent extent, final double resolution) {
		// Bitmap size is extent divided by resolution; for example 1000 m at 10 m/px gives 100 px.
		int width = (int) Math.round((extent.getMaxX() - extent.getMinX()) / resolution);
		int height = (int) Math.round((extent.getMaxY() - extent.getMinY()) / resolution);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		assertTrue(RasterLayerDrawer.draw(new Canvas(bitmap), new MapPerspective() {
			@Override
			public MapExtent getMapExtent() {
				return extent;
			}

			@Override
			public double getScaleResolution() {
				return resolution;
			}

			@Override
			public PointF screenCoordsFromMapCoords(double x, double y) {
				// Map y grows upward and screen y grows downward, so y is measured down from maxY.
				return new PointF((float) ((x - extent.getMinX()) / resolution),
						(float) ((extent.getMaxY() - y) / resolution));
			}
		}, mapLayer));
		return bitmap;
	}

	private static void assertExtent(MapExtent expected, MapExtent actual) {
		assertEquals(expected.getMinX(), actual.getMinX(), 1e-6);
		assertEquals(expected.getMinY(), actual.getMinY(), 1e-6);
		assertEquals(expected.getMaxX(), actual.getMaxX(), 1e-6);
		assertEquals(expected.getMaxY(), actual.getMaxY(), 1e-6);
	}
}
