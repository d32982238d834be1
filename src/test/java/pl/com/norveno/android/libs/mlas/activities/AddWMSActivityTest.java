/*
 * Drives AddWMSActivity against a test tile server and also checks the static capabilities parser
 * directly. Setup opens the default project, seeds the meta database, selects map 1 and points
 * TCloudProperties at the server before the activity is built, so the screen has that
 * configuration from its first onCreate. The end-to-end test connects, picks a layer and adds it.
 * It then reads the stored layer back through QueryHelper and renders it with OnlineTileProvider,
 * so the checked pixel comes from the server. The other tests cover an address that yields no
 * layers and the parser on its own.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.libs.properties.TCloudProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.stubs.TileServerStandIn;
import pl.com.norveno.android.tileproviders.BaseVectorTileProvider;
import pl.com.norveno.android.tileproviders.OnlineTileProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddWMSActivityTest {

	private final TileServerStandIn server = new TileServerStandIn();
	private ActivityController<AddWMSActivity> controller;
	private AddWMSActivity activity;

	@Before
	public void start() throws Exception {
		// Runs every AsyncTask body inline on the calling thread, so network and database work
		// finishes within performClick and the idle that follows it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context context = RuntimeEnvironment.getApplication();
		MapProjectManager.openProject("default", 4326, context, MapProjectManager.NO_LISTENER);
		MetaDatabaseHelper.createFromAssets(context);
		AppProperties.getInstance().setSelectedMapId(1);
		// The server is started before its base URL is read for TCloudProperties.
		server.start();
		TCloudProperties.setServerUrl(context, server.getBaseUrl() + "/tcloud");
		controller = Robolectric.buildActivity(AddWMSActivity.class).setup();
		activity = controller.get();
		// Drains main-looper messages posted during setup, so the screen has settled before each
		// test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Stops the server and destroys the activity after each test.
	 */
	@After
	public void stop() {
		server.stop();
		controller.destroy();
	}

	/**
	 * Types an address into the URL field, taps connect and drains the main looper, so the outcome
	 * of the connection is on screen when the helper returns.
	 */
	private void connect(String url) {
		((EditText) activity.findViewById(R.id.add_wms_url)).setText(url);
		activity.findViewById(R.id.add_wms_connect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aLayerOfTheServerIsAddedToTheMapAndDrawn() throws Exception {
		// the offered server, the seeded TCloud WMS
		assertEquals(TCloudProperties.DEFAULT_SERVER_URL + "/wms", ((EditText) activity.findViewById(R.id.add_wms_url)).getText().toString());
		// The field is left as it was, so the connection uses the prefilled address.
		activity.findViewById(R.id.add_wms_connect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView layers = (ListView) activity.findViewById(R.id.add_wms_layers);
		// One list row per layer the server advertises. Row 1 reads "Forest divisions" while the
		// stored layer list below is "FOREST", so the rows show titles and the saved data holds
		// names.
		assertEquals(TileServerStandIn.WMS_LAYERS.length, layers.getCount());
		assertEquals("Forest divisions", layers.getItemAtPosition(1));
		layers.setItemChecked(1, true);
		activity.findViewById(R.id.add_wms_add).performClick();

		// Adding finishes the screen with RESULT_OK, and the new layer then appears among the
		// visible online layers of map 1.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		MetaDatabaseHelper helper = activity.getHelper();
		List<MapLayer> online = QueryHelper.getVisibleOnlineMapLayers(helper, 1);
		assertEquals(1, online.size());
		// getLayerData fills the layer's data object, which can only then be cast to LayerWms. The
		// CRS is the project's 4326.
		QueryHelper.getLayerData(helper, online.get(0).getLayer());
		LayerWms layerWms = (LayerWms) online.get(0).getLayer().getData();
		assertEquals("FOREST", layerWms.getLayerList());
		assertEquals(4326, layerWms.getCrs());
		assertEquals(TCloudProperties.DEFAULT_SERVER_URL + "/wms", layerWms.getWmsServer().getUrl());

		// Renders a 64 by 64 view centred on (21, 52) and compares the centre pixel (32, 32) with
		// the colour the server paints for FOREST, so a pass shows the request reached the server
		// with that layer.
		MapViewSettings view = new MapViewSettings(MapReferenceSystem.forSrid(4326), 12, new MapPoint(21, 52), 64, 64);
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		assertTrue(OnlineTileProvider.forMap(activity, helper, 1).drawLayers(new Canvas(bitmap), view,
				new BaseVectorTileProvider.VectorWorkerTask()));
		assertEquals(TileServerStandIn.wmsColour("FOREST"), bitmap.getPixel(32, 32));
	}

	@Test
	public void anAddressWithoutWmsLayersIsReported() {
		// An address whose response holds no WMS layers, here a tile path, leaves the status line
		// showing the connection error string.
		connect(server.getBaseUrl() + "/tms/1/1/1.png");
		assertEquals(activity.getString(R.string.add_wms_connection_error),
				((TextView) activity.findViewById(R.id.add_wms_status)).getText().toString());
	}

	@Test
	public void capabilitiesGiveNamedLayersAndEpsgCodesOfBothVersions() {
		// Only layers with a Name enter the map, keyed by name. The root has a Title but no Name,
		// so it is skipped, and "b", which has no Title, maps to its own name. EPSG codes from the
		// root and the child layer are collected in order and CRS:84 is left out, giving [2180,
		// 3857].
		AddWMSActivity.Capabilities v130 = AddWMSActivity.parseCapabilities(("<WMS_Capabilities version=\"1.3.0\""
				+ " xmlns=\"http://www.opengis.net/wms\"><Service><Title>T</Title></Service><Capability><Layer>"
				+ "<Title>root</Title><CRS>EPSG:2180</CRS><CRS>CRS:84</CRS><Layer><Name>a</Name><Title>A</Title>"
				+ "<CRS>EPSG:3857</CRS></Layer><Layer><Name>b</Name></Layer></Layer></Capability>"
				+ "</WMS_Capabilities>").getBytes());
		assertEquals("1.3.0", v130.version);
		assertEquals("T", v130.title);
		assertEquals("[a, b]", v130.layers.keySet().toString());
		assertEquals("b", v130.layers.get("b"));
		assertEquals("[2180, 3857]", v130.epsgCodes.toString());
		// A service exception report is not a capabilities document, so parsing yields null.
		assertEquals(null, AddWMSActivity.parseCapabilities("<ServiceExceptionReport/>".getBytes()));
	}
}
