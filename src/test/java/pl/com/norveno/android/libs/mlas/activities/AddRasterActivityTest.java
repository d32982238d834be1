/*
 * Drives AddRasterActivity through Robolectric on a newly created map in EPSG:2180. Each test
 * writes GeoTIFFs with TestGeoTiff into the external cache and starts the activity with the file
 * path in its intent. It then clicks import, idles the main looper and checks the result code, the
 * error text or the raster layers stored in the meta database. setUp opens the seeded project,
 * adds and selects the map and makes AsyncTasks run inline. tearDown destroys any activity still
 * running, releases the ORMLite helper got in setUp and restores the AsyncTask executor.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.raster.RasterLayerDrawer;
import pl.com.norveno.android.libs.mapdata.raster.TestGeoTiff;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Robolectric run the real Android graphics code rather than its stubs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddRasterActivityTest {

	private Context context;
	private MetaDatabaseHelper helper;
	private File dir;
	/**
	 * The map the tests import into; its id is the one selected in AppProperties.
	 */
	private Map map;
	private ActivityController<AddRasterActivity> controller;

	@Before
	public void openProjectWithMapIn2180() throws Exception {
		context = MapConfigFixture.openSeededProject();
		helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		map = new Map();
		map.setName("Orthophoto");
		map.setCrs(2180);
		// The new map takes the next map order key given by QueryHelper.
		map.setOrderKey(QueryHelper.getNextMapOrderKey(helper));
		helper.getDaoFor(Map.class).create(map);
		AppProperties.getInstance().setSelectedMapId(map.getId());
		dir = new File(context.getExternalCacheDir(), "rasters");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		destroy();
		OpenHelperManager.releaseHelper();
		ShadowPausedAsyncTask.reset();
	}

	private void destroy() {
		if (controller != null) {
			// The activity goes through pause, stop and destroy in order. Clearing the field lets
			// tearDown and assertRefused call this again without a second teardown.
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	@Test
	public void aGeoTiffBecomesARasterLayerOnTopOfTheMapsRasters() throws Exception {
		File file = image(2180, true).write(new File(dir, "ortho.tif"));
		AddRasterActivity activity = start(file, false);
		// A single file's layer name starts as the file name without its extension: "ortho.tif"
		// gives "ortho".
		assertEquals("ortho", ((TextView) activity.findViewById(R.id.layer_name_input)).getText().toString());

		importRasters(activity);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		List<MapLayer> rasters = QueryHelper.getVisibleMapLayersByType(helper, map.getId(), Layer.LayerType.RASTER);
		assertEquals(1, rasters.size());
		assertEquals("ortho", rasters.get(0).getName());
		// As the only raster on this new map, the layer gets order key 1.
		assertEquals(1, rasters.get(0).getOrderKey());
		// getLayerData loads the layer's data object, which getData then returns as a LayerRaster.
		QueryHelper.getLayerData(helper, rasters.get(0).getLayer());
		LayerRaster layerRaster = (LayerRaster) rasters.get(0).getLayer().getData();
		assertEquals("ortho", layerRaster.getDataTableName());
		// The extent's left edge equals the minX of 500000 set in image.
		assertEquals(500000, RasterLayerDrawer.getExtent(layerRaster).getMinX(), 1e-6);
	}

	@Test
	public void aFolderOfGeoTiffsGivesALayerForEachFile() throws Exception {
		image(2180, true).write(new File(dir, "sheet 1.tif"));
		image(2180, true).write(new File(dir, "sheet 2.TIFF"));
		write(new File(dir, "readme.txt"), "two sheets");
		// The folder itself goes in the file name extra, and the group flag makes the activity
		// take each image in it.
		Intent intent = intent(dir, false).putExtra("import_group_of_files", true);
		controller = Robolectric.buildActivity(AddRasterActivity.class, intent).setup();
		AddRasterActivity activity = controller.get();
		// No single name field is shown, since each layer is named after its own file.
		assertEquals(View.GONE, activity.findViewById(R.id.layer_name_input).getVisibility());

		importRasters(activity);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		List<MapLayer> rasters = QueryHelper.getVisibleMapLayersByType(helper, map.getId(), Layer.LayerType.RASTER);
		// readme.txt is skipped and the upper-case .TIFF extension is accepted, leaving two
		// layers; the query lists "sheet 2" ahead of "sheet 1".
		assertEquals(2, rasters.size());
		assertEquals("sheet 2", rasters.get(0).getName());
		assertEquals("sheet 1", rasters.get(1).getName());
	}

	@Test
	public void anImageTheMapCannotShowIsRefusedWithItsReason() throws Exception {
		// Each call destroys the previous activity and starts a new one; a refusal keeps it open
		// with the matching message shown.
		assertRefused(image(4326, true).write(new File(dir, "wgs84.tif")), R.string.raster_wrong_crs);
		assertRefused(image(2180, false).write(new File(dir, "plain.tif")), R.string.raster_no_georeference);
		File text = new File(dir, "notes.tif");
		write(text, "not an image");
		assertRefused(text, R.string.raster_unreadable);
		// Error 0 tells assertRefused to expect success, so this first import of "ortho.tif" adds
		// a layer. The second attempt on the same file then hits the taken name.
		File ortho = image(0, true).write(new File(dir, "ortho.tif"));
		assertRefused(ortho, 0);
		assertRefused(ortho, R.string.layer_name_taken);

		// With the map itself switched to 4326, an image in the map's own CRS is refused with a
		// different message.
		map.setCrs(4326);
		helper.getDaoFor(Map.class).update(map);
		assertRefused(image(4326, true).write(new File(dir, "wgs.tif")), R.string.add_raster_in_3857_and_2180);
		// Only the one successful "ortho" import left a layer on the map.
		assertEquals(1, QueryHelper.getAllMapLayersWithLayers(helper, map.getId()).size());
	}

	@Test
	public void backWithoutALayerAsksForAnotherFile() throws Exception {
		File file = image(2180, true).write(new File(dir, "ortho.tif"));
		AddRasterActivity activity = start(file, true);
		activity.onBackPressed();
		// 320 is the code the vector import test names CHANGE_DROPBOX_FILE, expected here because
		// the file was marked isFileImportedFromDropbox.
		assertEquals(320, shadowOf(activity).getResultCode());
	}

	/**
	 * error is a string resource id, or 0 for an import that must succeed and finish the activity.
	 */
	private void assertRefused(File file, int error) {
		destroy();
		AddRasterActivity activity = start(file, false);
		importRasters(activity);
		if (error == 0) {
			assertTrue(activity.isFinishing());
			return;
		}
		assertFalse(activity.isFinishing());
		TextView errorText = (TextView) activity.findViewById(R.id.import_error_text);
		assertEquals(View.VISIBLE, errorText.getVisibility());
		assertEquals(context.getString(error), errorText.getText().toString());
	}

	/** 2 x 2 pixels of 10 m from (500000, 300000). */
	private static TestGeoTiff image(int epsg, boolean georeferenced) {
		// Tests vary only the CRS code and whether the file is georeferenced; size, colours and
		// placement stay fixed.
		TestGeoTiff tiff = TestGeoTiff.rgb(2, 2, Color.RED, Color.GREEN, Color.BLUE, Color.WHITE);
		tiff.epsg = epsg;
		tiff.georeferenced = georeferenced;
		tiff.minX = 500000;
		tiff.maxY = 300000;
		tiff.pixelSize = 10;
		return tiff;
	}

	private Intent intent(File file, boolean fromDropbox) {
		return new Intent(context, AddRasterActivity.class).putExtra("selected_File_Name", file.getPath())
				.putExtra("isFileImportedFromDropbox", fromDropbox);
	}

	private AddRasterActivity start(File file, boolean fromDropbox) {
		controller = Robolectric.buildActivity(AddRasterActivity.class, intent(file, fromDropbox)).setup();
		return controller.get();
	}

	private static void importRasters(Activity activity) {
		// The click starts the import, and idling runs what it posted to the main looper, so the
		// outcome is settled when this returns.
		activity.findViewById(R.id.import_raster).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void write(File file, String text) throws Exception {
		// Creates the folder as well, since this may be the first write into dir.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
