package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.loopj.android.http.SyncHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;
import pl.com.norveno.android.libs.properties.TCloudProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.stubs.TileServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileProviderTest {

	/**
	 * JUnit builds a new test instance for each test method, so every test gets its own server.
	 */
	private final TileServerStandIn server = new TileServerStandIn();
	private Context context;
	private MetaDatabaseHelper helper;

	@Before
	public void openProject() throws Exception {
		context = RuntimeEnvironment.getApplication();
		MapProjectManager.openProject("default", 3857, context, MapProjectManager.NO_LISTENER);
		MetaDatabaseHelper.createFromAssets(context);
		helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		server.start();
	}

	@After
	public void release() {
		server.stop();
		// The caches are reached through getInstance and outlive the test instance, so they are
		// closed here for the next test to start over.
		TMSDatabaseCache.getInstance().close();
		WMSDatabaseCache.getInstance().close();
		OpenHelperManager.releaseHelper();
	}

	/**
	 * Every view the tests use is 512 by 512 pixels in EPSG:3857, varying only in scale index and
	 * centre.
	 */
	private static MapViewSettings webMercator(int scaleIndex, MapPoint center) {
		return new MapViewSettings(MapReferenceSystem.forSrid(3857), scaleIndex, center, 512, 512);
	}

	/** The share of the bitmap's pixels in the colour (the stand-in's tiles, less frames and text). */
	private static double share(Bitmap bitmap, int colour) {
		int count = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				count += bitmap.getPixel(x, y) == colour ? 1 : 0;
			}
		}
		// The cast avoids integer division, which would give 0. For a 512 by 512 view the total is
		// 262144 pixels, so the 0.8 threshold used below needs about 209716 pixels in the colour.
		return (double) count / (bitmap.getWidth() * bitmap.getHeight());
	}

	private LayerTms tms(String url) {
		LayerTms layer = new LayerTms();
		layer.setCrs(3857);
		layer.setZoomMax(19);
		layer.setUrl(url);
		return layer;
	}

	/**
	 * The WmsServer is only attached in memory, not stored; URL building needs just its URL and
	 * version.
	 */
	private LayerWms wms(String version, int crs, String layers, String url) {
		WmsServer server = new WmsServer();
		server.setUrl(url);
		server.setVersion(version);
		LayerWms layer = new LayerWms();
		layer.setWmsServer(server);
		layer.setCrs(crs);
		layer.setLayerList(layers);
		return layer;
	}

	@Test
	public void tmsUrlFillsZoomColumnAndRowFromTheTopOrTheBottom() {
		MapViewSettings settings = webMercator(3, new MapPoint(0, 0));
		// The TileUrl arguments are column, row and zoom, as the expected URL 3/5/1 shows.
		TileUrl tile = new TileUrl(5, 1, 3);
		assertEquals("http://h/3/5/1.png", TMSProvider.prepareUrl(tms("http://h/{z}/{x}/{y}.png"), tile, settings));
		// 8 rows at zoom 3: row 1 from the top is row 6 from the bottom
		assertEquals("http://h/3/5/6.png", TMSProvider.prepareUrl(tms("http://h/{z}/{x}/{-y}.png"), tile, settings));
	}

	@Test
	public void wmsUrlAsksForTheExtentInTheAxisOrderOfTheVersion() {
		// The extent reads as minX, minY, maxX, maxY, since 1.1.1 writes the BBOX in that order
		// with six decimals. The last two arguments are the pixel size, used for both WIDTH and
		// HEIGHT, and the retry count; a count of 0 adds no RETRY parameter.
		MapExtent extent = new MapExtent(10, 20, 30, 40);
		String v111 = WMSProvider.prepareTileUrl(wms("1.1.1", 3857, "OSM,ROADS", "http://h/wms"), extent, 512, 0);
		assertEquals("http://h/wms?SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=OSM,ROADS&STYLES=&SRS=EPSG:3857"
				+ "&BBOX=10.000000,20.000000,30.000000,40.000000&WIDTH=512&HEIGHT=512&FORMAT=image%2Fpng"
				+ "&TRANSPARENT=TRUE", v111);
		// 1.3.0 in a geographic CRS: CRS parameter, latitude first; a retry is told apart
		String v130 = WMSProvider.prepareTileUrl(wms("1.3.0", 4326, "OSM", "http://h/wms?map=a"), extent, 256, 2);
		// The server URL already has a query, so the parameters are appended with & and no second
		// ? is added.
		assertTrue(v130, v130.startsWith("http://h/wms?map=a&SERVICE=WMS"));
		assertTrue(v130, v130.contains("&CRS=EPSG:4326&BBOX=20.000000,10.000000,40.000000,30.000000&WIDTH=256"));
		assertTrue(v130, v130.endsWith("&RETRY=2"));
		// 1.3.0 in Web Mercator keeps easting first
		assertTrue(WMSProvider.prepareTileUrl(wms("1.3.0", 3857, "OSM", "http://h/wms"), extent, 256, 0)
				.contains("&BBOX=10.000000,20.000000,30.000000,40.000000&"));
	}

	@Test
	public void wmtsUrlFillsMatrixColumnAndRow() {
		LayerWmts layer = new LayerWmts();
		layer.setUrl("http://h/wmts/{TileMatrix}/{TileRow}/{TileCol}.png");
		// Zoom 7 fills TileMatrix, TileUrl's row 12 fills TileRow and its column 34 fills TileCol.
		assertEquals("http://h/wmts/7/12/34.png",
				WMTSProvider.prepareWmtsUrl(layer, new TileUrl(34, 12, 7), webMercator(7, new MapPoint(0, 0))));
	}

	@Test
	public void downloadedTilesAreKeptPerLayerAndCrsAndAFailureKeepsNothing() {
		SyncHttpClient client = new SyncHttpClient();
		Bitmap scratch = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		TileUrl tile = new TileUrl(1, 2, 3);
		LayerTms layerTms = tms(server.getTmsUrlTemplate());
		String url = TMSProvider.prepareUrl(layerTms, tile, webMercator(3, new MapPoint(0, 0)));
		// A return of 0 means success. The tile is cached under the layer key 7, so the same tile
		// under key 8 is not found.
		assertEquals(0, TMSProvider.downloadSingleTile(context, client, url, tile, 7, layerTms, 256, scratch));
		assertTrue(TMSDatabaseCache.getInstance().isTileInDB(tile, 7));
		assertFalse(TMSDatabaseCache.getInstance().isTileInDB(tile, 8));
		// The request path follows the template as zoom/column/row, so tile (1, 2) at zoom 3 was
		// fetched exactly once.
		assertEquals(1, server.countRequests("/tms/3/1/2.png"));

		// a WMS answer that is no image (an unknown layer) is refused
		LayerWms unknown = wms("1.1.1", 3857, "NOPE", server.getWmsUrl());
		Bitmap meta = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		String wmsUrl = WMSProvider.prepareTileUrl(unknown, new MapExtent(0, 0, 10, 10), 512, 0);
		// A nonzero result means failure, and the following check shows nothing was cached for
		// layer 9 in CRS 3857.
		assertNotEquals(0, WMSProvider.downloadSingleTile(context, client, wmsUrl, 9, 3857, tile, meta));
		assertFalse(WMSDatabaseCache.getInstance().isTileInDB(tile, 3857, 9));

		LayerWms osm = wms("1.1.1", 3857, "OSM", server.getWmsUrl());
		wmsUrl = WMSProvider.prepareTileUrl(osm, new MapExtent(0, 0, 10, 10), 512, 0);
		assertEquals(0, WMSProvider.downloadSingleTile(context, client, wmsUrl, 9, 3857, tile, meta));
		// The same tile is stored twice, under CRS 3857 and under 2180, so clearing layer 9 in
		// 2180 must leave the 3857 entry alone.
		assertEquals(0, WMSProvider.downloadSingleTile(context, client, wmsUrl, 9, 2180, tile, meta));
		WMSDatabaseCache.getInstance().clearCacheForLayer(9, 2180);
		assertTrue(WMSDatabaseCache.getInstance().isTileInDB(tile, 3857, 9));
		assertFalse(WMSDatabaseCache.getInstance().isTileInDB(tile, 2180, 9));

		server.stop();
		SyncHttpClient quick = new SyncHttpClient();
		// With no retries, the refused connection to the stopped server fails on the first attempt
		// instead of being tried again.
		quick.setMaxRetriesAndTimeout(0, 0);
		// Row 3 was never downloaded, so this call has to reach the stopped server and must report
		// failure.
		assertNotEquals(0, TMSProvider.downloadSingleTile(context, quick, url.replace("3/1/2", "3/1/3"), new TileUrl(1, 3, 3), 7,
				layerTms, 256, scratch));
	}

	@Test
	public void onlineLayerIsDrawnFromTheServerAndThenFromTheCacheWithTheServerStopped() throws Exception {
		// the seeded TMS base, under the WMS layer added after it
		TCloudProperties.setServerUrl(context, server.getBaseUrl() + "/tcloud");
		MapConfigFixture.putOnMap(helper, helper.getDaoFor(Layer.class).queryForEq(Layer.TYPE, "TMS").get(0));
		WmsServer wmsServer = new WmsServer();
		wmsServer.setName("stand-in");
		wmsServer.setUrl(server.getWmsUrl());
		wmsServer.setVersion("1.1.1");
		helper.getDaoFor(WmsServer.class).create(wmsServer);
		LayerWms layerWms = new LayerWms();
		layerWms.setWmsServer(wmsServer);
		layerWms.setCrs(3857);
		layerWms.setLayerList("FOREST");
		// ORMLite assigns the generated id on create, so the record must be stored before its id
		// is copied into the Layer.
		helper.getDaoFor(LayerWms.class).create(layerWms);
		Layer layer = new Layer();
		layer.setType(Layer.LayerType.WMS.toString());
		layer.setLayerDataId(layerWms.getId());
		layer.setName("forest");
		helper.getDaoFor(Layer.class).create(layer);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setName("forest");
		mapLayer.setLayer(layer);
		mapLayer.setMap(helper.getDaoFor(Map.class).queryForId(1));
		mapLayer.setOrderKey(1);
		helper.getDaoFor(MapLayer.class).create(mapLayer);

		OnlineTileProvider provider = OnlineTileProvider.forMap(context, helper, 1);
		MapViewSettings settings = webMercator(10, new MapPoint(2337000, 6840000));
		Bitmap view = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		assertTrue(provider.drawLayers(new Canvas(view), settings, new BaseVectorTileProvider.VectorWorkerTask()));
		// The WMS layer is fetched as one request per 512-pixel meta-tile covering the view at
		// scale 10. A larger request count would mean duplicate downloads.
		int metaTiles = settings.calculateMetaTileCountForExtentAndScale(settings.getMapExtent(), 10, 512);
		assertEquals(metaTiles, server.countRequests("/wms"));
		int forest = TileServerStandIn.wmsColour("FOREST");
		// The WMS layer has the higher order key, so it is drawn over the TMS base and its colour
		// covers most of the view.
		assertTrue(share(view, forest) > 0.8);

		server.stop();
		Bitmap offline = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		// The server is now stopped, so a fresh provider can draw the forest colour only from the
		// WMS cache filled by the first draw.
		assertTrue(OnlineTileProvider.forMap(context, helper, 1).drawLayers(new Canvas(offline), settings,
				new BaseVectorTileProvider.VectorWorkerTask()));
		assertTrue(share(offline, forest) > 0.8);
		mapLayer.setVisible(false);
		helper.getDaoFor(MapLayer.class).update(mapLayer);
		// Hiding the WMS layer leaves the seeded TMS base as the one visible online layer of map
		// 1.
		assertEquals(1, QueryHelper.getVisibleOnlineMapLayers(helper, 1).size());
		assertTrue(OnlineTileProvider.forMap(context, helper, 1).drawLayers(new Canvas(offline), settings,
				new BaseVectorTileProvider.VectorWorkerTask()));
		// The TMS tiles also come from the cache, since they were downloaded during the first
		// draw.
		assertTrue(share(offline, TileServerStandIn.TMS_COLOUR) > 0.8);
	}

	@Test
	public void aNewMapOnTheSeededTmsOrWmtsBaseDrawsItsTiles() throws Exception {
		TCloudProperties.setServerUrl(context, server.getBaseUrl() + "/tcloud");
		MapViewSettings settings = webMercator(12, new MapPoint(2337000, 6840000));
		String[] bases = {"TMS", "WMTS"};
		int[] colours = {TileServerStandIn.TMS_COLOUR, TileServerStandIn.WMTS_COLOUR};
		for (int i = 0; i < bases.length; i++) {
			Layer base = helper.getDaoFor(Layer.class).queryForEq(Layer.TYPE, bases[i]).get(0);
			Map map = new Map();
			map.setName("On " + bases[i]);
			map.setCrs(3857);
			// Order keys 2 and 3 keep the two new maps apart from each other and from the seeded
			// map.
			map.setOrderKey(2 + i);
			helper.getDaoFor(Map.class).create(map);
			MapLayer mapLayer = new MapLayer();
			mapLayer.setName(base.getName());
			mapLayer.setLayer(base);
			mapLayer.setMap(map);
			mapLayer.setOrderKey(1);
			helper.getDaoFor(MapLayer.class).create(mapLayer);

			Bitmap view = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
			assertTrue(OnlineTileProvider.forMap(context, helper, map.getId()).drawLayers(new Canvas(view), settings,
					new BaseVectorTileProvider.VectorWorkerTask()));
			assertTrue(bases[i], share(view, colours[i]) > 0.8);
		}
		// Both maps are drawn once each. TMS is requested per tile at zoom 12, while WMTS is
		// requested per 512-pixel meta-tile, so the two request counts are checked against
		// different formulas.
		assertEquals(settings.calculateTileCountForExtentAndScale(settings.getMapExtent(), 12),
				server.countRequests("/tcloud/tms/12/"));
		assertEquals(settings.calculateMetaTileCountForExtentAndScale(settings.getMapExtent(), 12, 512),
				server.countRequests("/tcloud/wmts/12/"));
	}
}
