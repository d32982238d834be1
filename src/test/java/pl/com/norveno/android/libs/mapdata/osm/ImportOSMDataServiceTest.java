/*
 * Runs ImportOSMDataService end to end against a local HTTP server started for each test, which
 * serves a data package at /osm/package. runImport builds the import intent, runs the intent
 * service on the test thread and idles the main looper, so the importFinished local broadcast
 * reaches the receiver registered in setup. That receiver collects every such intent in finished.
 * The tests then query the vector database through count and the metadata through the ORMLite
 * helper; the server is stopped and the helper released after each test.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jsqlite.Stmt;
import jsqlite.VectorDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.stubs.TCloudServerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImportOSMDataServiceTest {

	/** Around the stand-in's features near Warsaw, in WGS84 as the extent pickers give it. */
	private static final String EXTENT = "POLYGON((20.98 52.18, 21.02 52.18, 21.02 52.23, 20.98 52.23, 20.98 52.18))";

	/**
	 * Started in openProject and stopped in release; the failure test stops it before importing,
	 * so the download cannot succeed.
	 */
	private final TCloudServerStandIn server = new TCloudServerStandIn();
	/**
	 * Every importFinished broadcast in order of arrival, so an index tells which import it
	 * answers.
	 */
	private final List<Intent> finished = new ArrayList<Intent>();
	private Context context;
	private MetaDatabaseHelper helper;
	private String packageUrl;

	@Before
	public void openProject() throws Exception {
		context = RuntimeEnvironment.getApplication();
		MapProjectManager.openProject("default", 4326, context, MapProjectManager.NO_LISTENER);
		// The metadata database is created from the assets before the helper is taken.
		MetaDatabaseHelper.createFromAssets(context);
		helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		server.start();
		packageUrl = server.getServerUrl() + "/osm/package";
		// Map 1 is selected because the import puts its layers on the selected map, as the first
		// test checks.
		AppProperties.getInstance().setSelectedMapId(1);
		// Registered before any import runs, so no importFinished broadcast is missed.
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				finished.add(intent);
			}
		}, new IntentFilter("importFinished"));
	}

	@After
	public void release() {
		server.stop();
		OpenHelperManager.releaseHelper();
	}

	private void runImport(String... layers) {
		Intent intent = new Intent(context, ImportOSMDataService.class);
		intent.setAction(ImportOSMDataService.IMPORT_OSM_PACKAGE_ACTION);
		intent.putExtra("dataDownloadUrl", packageUrl);
		intent.putExtra("geometryWkt", EXTENT);
		intent.putExtra("srid", 4326);
		// layersList names the layers of the package to take; others, such as pois in the first
		// test, are skipped.
		intent.putExtra("layersList", layers);
		// The service is created, handles the intent on the calling thread and is destroyed, so
		// the import has finished when this returns.
		Robolectric.buildIntentService(ImportOSMDataService.class, intent).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the project's vector database for each query and closes it again, returning the first
	 * column of the first row as a long.
	 */
	private static long count(String sql) throws Exception {
		VectorDatabase db = new VectorDatabase();
		db.open(AppProperties.getInstance().getVectorDbPath(), 1);
		try {
			Stmt stmt = db.prepare(sql);
			stmt.step();
			long value = stmt.column_long(0);
			stmt.close();
			return value;
		} finally {
			db.close();
		}
	}

	@Test
	public void importBringsTheChosenLayersOfTheExtentWithTheirStyleAndFontIntoTheMap() throws Exception {
		// Only roads and forest are requested.
		runImport("roads", "forest");

		assertEquals(1, finished.size());
		assertTrue(finished.get(0).getBooleanExtra("importSuccessful", false));
		// The package yields two road features and one forest feature named Oak stand with area_ha
		// 64, and no pois table is created.
		assertEquals(2, count("SELECT COUNT(*) FROM roads"));
		assertEquals(1, count("SELECT COUNT(*) FROM forest WHERE name = 'Oak stand' AND area_ha = 64"));
		assertEquals(0, count("SELECT COUNT(*) FROM sqlite_master WHERE name = 'pois'"));
		LayerVector roads = helper.getDaoFor(LayerVector.class).queryForEq(LayerVector.DATA_TABLE_NAME, "roads").get(0);
		// The layer keeps CRS 3857 rather than the project's 4326, and it is not editable.
		assertEquals(3857, roads.getCrs());
		assertFalse(roads.isEditable());
		Layer roadsLayer = helper.getDaoFor(Layer.class).queryBuilder().where().eq(Layer.LAYER_DATA_ID, roads.getId())
				.and().eq(Layer.TYPE, "VECTOR").queryForFirst();
		assertEquals("Roads", roadsLayer.getName());
		MapLayer onMap = helper.getDaoFor(MapLayer.class).queryForEq(MapLayer.LAYER_ID, roadsLayer.getId()).get(0);
		// The layer is placed on the selected map, and its style's SLD contains the colour
		// #8B4513.
		assertEquals(AppProperties.getInstance().getSelectedMapId(), (int) onMap.getMap().getId());
		assertTrue(onMap.getStyle().getSld().contains("#8B4513"));
		Dao<StyleResource, String> fonts = helper.getDao(StyleResource.class);
		// The font is stored as a StyleResource with id osm.ttf, type FONT and group osm, byte for
		// byte as the server sends it.
		StyleResource font = fonts.queryForId("osm.ttf");
		assertEquals("FONT", font.getType());
		assertEquals("osm", font.getGroup());
		assertArrayEquals(TCloudServerStandIn.font(), font.getData());

		// a second import of the layer replaces its data and keeps one layer on the map
		runImport("roads");
		// After the second import roads still has two features, one LayerVector and one MapLayer,
		// so the data is replaced and nothing is duplicated.
		assertTrue(finished.get(1).getBooleanExtra("importSuccessful", false));
		assertEquals(2, count("SELECT COUNT(*) FROM roads"));
		assertEquals(1, helper.getDaoFor(LayerVector.class).queryForEq(LayerVector.DATA_TABLE_NAME, "roads").size());
		assertEquals(1, helper.getDaoFor(MapLayer.class).queryForEq(MapLayer.LAYER_ID, roadsLayer.getId()).size());
	}

	@Test
	public void aStoppedServerEndsTheImportWithTheGeneralError() throws Exception {
		// With the server down before the import, one importFinished broadcast reports failure
		// with errorCode generalError, and no roads layer is registered.
		server.stop();
		runImport("roads");

		assertEquals(1, finished.size());
		assertFalse(finished.get(0).getBooleanExtra("importSuccessful", true));
		assertEquals("generalError", finished.get(0).getStringExtra("errorCode"));
		assertTrue(helper.getDaoFor(LayerVector.class).queryForEq(LayerVector.DATA_TABLE_NAME, "roads").isEmpty());
	}
}
