/*
 * Runs OfflineMapCreatorService against a local tile server on a map with one TMS and one WMS
 * layer. It then checks that each cache holds exactly the expected tile count and that the server
 * received one request per tile. It also checks that the final progress and completion broadcasts
 * arrive last, and that the map still renders from the caches once the server is stopped. Setup
 * opens an EPSG:3857 project and the metadata database, starts the server and records the
 * service's broadcasts; teardown stops the server, closes both tile caches and releases the
 * helper.
 */
package pl.com.norveno.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.stubs.TileServerStandIn;
import pl.com.norveno.android.tileproviders.BaseVectorTileProvider;
import pl.com.norveno.android.tileproviders.OnlineTileProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes the Bitmap below hold real drawn pixels, which the final pixel check
 * relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapCreatorServiceTest {

	private final TileServerStandIn server = new TileServerStandIn();
	/**
	 * Filled on the main looper by the receiver registered in openProject, in delivery order.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Context context;
	private MetaDatabaseHelper helper;

	@Before
	public void openProject() throws Exception {
		context = RuntimeEnvironment.getApplication();
		MapProjectManager.openProject("default", 3857, context, MapProjectManager.NO_LISTENER);
		// The database is created from assets before OpenHelperManager hands out the helper used
		// to write the map rows.
		MetaDatabaseHelper.createFromAssets(context);
		helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		server.start();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		};
		// One receiver serves both actions, so progress and completion intents land in a single
		// ordered list.
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
				new IntentFilter(OfflineMapCreatorService.PROGRESS_ACTION));
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
				new IntentFilter(OfflineMapCreatorService.OFFLINE_MAP_CREATED_ACTION));
	}

	@After
	public void release() {
		server.stop();
		// Both caches are singletons, so they are closed here to keep their state out of later
		// tests.
		TMSDatabaseCache.getInstance().close();
		WMSDatabaseCache.getInstance().close();
		OpenHelperManager.releaseHelper();
	}

	/**
	 * Creates the Layer row for the given layer data id first, so its id exists for the MapLayer
	 * row that joins it to the map with its order key.
	 */
	private Layer addToMap(Map map, Layer.LayerType type, int dataId, int orderKey) throws Exception {
		Layer layer = new Layer();
		layer.setType(type.toString());
		layer.setLayerDataId(dataId);
		layer.setName(type.toString());
		helper.getDaoFor(Layer.class).create(layer);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setName(type.toString());
		mapLayer.setLayer(layer);
		mapLayer.setMap(map);
		mapLayer.setOrderKey(orderKey);
		helper.getDaoFor(MapLayer.class).create(mapLayer);
		return layer;
	}

	@Test
	public void downloadFillsTheCachesWithEveryTileOfTheExtentAndTheMapDrawsFromThemOffline() throws Exception {
		Map map = new Map();
		map.setName("Online");
		map.setCrs(3857);
		map.setOrderKey(2);
		helper.getDaoFor(Map.class).create(map);
		LayerTms tms = new LayerTms();
		tms.setCrs(3857);
		// Zoom max 16 caps the TMS levels, which the counting loop below mirrors.
		tms.setZoomMax(16);
		tms.setUrl(server.getTmsUrlTemplate());
		helper.getDaoFor(LayerTms.class).create(tms);
		Layer tmsLayer = addToMap(map, Layer.LayerType.TMS, tms.getId(), 2);
		WmsServer wmsServer = new WmsServer();
		wmsServer.setName("stand-in");
		wmsServer.setUrl(server.getWmsUrl());
		wmsServer.setVersion("1.1.1");
		helper.getDaoFor(WmsServer.class).create(wmsServer);
		LayerWms wms = new LayerWms();
		wms.setWmsServer(wmsServer);
		wms.setCrs(3857);
		wms.setLayerList("ROADS");
		helper.getDaoFor(LayerWms.class).create(wms);
		Layer wmsLayer = addToMap(map, Layer.LayerType.WMS, wms.getId(), 1);
		AppProperties.getInstance().setSelectedMapId(map.getId());

		MapExtent extent = new MapExtent(2337000, 6840000, 2337300, 6840300);
		// Starting the map on the extent gives MapViewSettings the reference system needed to
		// count tiles.
		MapComponent.getInstance().startMap(context, helper, extent, -1, 3857);
		MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
		long tmsTiles = 0;
		long wmsTiles = 0;
		// Scales run from 14 to 20, but only 14 to 16 add to the counts. TMS counts plain tiles,
		// while WMS counts meta tiles of size 512, so the two totals differ for the same extent.
		for (int scale = 14; scale <= 20; scale++) {
			if (scale <= 16) {
				tmsTiles += settings.calculateTileCountForExtentAndScale(extent, scale);
				wmsTiles += settings.calculateMetaTileCountForExtentAndScale(extent, scale, 512);
			}
		}

		Intent intent = new Intent(context, OfflineMapCreatorService.class);
		intent.setAction(OfflineMapCreatorService.CREATE_OFFLINE_MAP_ACTION);
		// The download starts at scale 14, the first scale counted above.
		intent.putExtra(OfflineMapCreatorService.INIT_SCALE_PARAM, 14);
		intent.putExtra(OfflineMapCreatorService.MAP_EXTENT_PARAM, extent);
		// Creates the intent service, handles the intent synchronously and destroys it; the idle
		// then delivers the queued local broadcasts to the receiver.
		Robolectric.buildIntentService(OfflineMapCreatorService.class, intent).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(tmsTiles, TMSDatabaseCache.getInstance().getTileCount(tmsLayer.getId()));
		assertEquals(wmsTiles, WMSDatabaseCache.getInstance().getTileCount(wmsLayer.getId()));
		assertEquals(tmsTiles + wmsTiles, server.getRequests().size());
		// The last broadcast is the completion with its success flag. The one before it is the
		// final progress, whose current and total both equal the full tile count.
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(OfflineMapCreatorService.OFFLINE_MAP_CREATED_ACTION, last.getAction());
		assertTrue(last.getBooleanExtra(OfflineMapCreatorService.CREATED_SUCCESSFULLY_PARAM, false));
		Intent progress = broadcasts.get(broadcasts.size() - 2);
		assertEquals(tmsTiles + wmsTiles, progress.getLongExtra(OfflineMapCreatorService.TOTAL_TILES_PARAM, 0));
		assertEquals(tmsTiles + wmsTiles, progress.getLongExtra(OfflineMapCreatorService.CURRENT_TILE_PARAM, 0));
		assertFalse(OfflineMapCreatorService.isCurrentlyRunning());

		// with the server stopped the map still draws both layers, from the caches
		server.stop();
		// A 64 by 64 view at scale 15, centred on the middle of the extent, needs only tiles the
		// download fetched.
		MapViewSettings view = new MapViewSettings(settings.getMapReferenceSystem(), 15, new MapPoint(2337150, 6840150),
				64, 64);
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		assertTrue(OnlineTileProvider.forMap(context, helper, map.getId()).drawLayers(new Canvas(bitmap), view,
				new BaseVectorTileProvider.VectorWorkerTask()));
		// The centre pixel must have the colour the server paints for ROADS, so the cached WMS
		// tile was drawn without the server.
		assertEquals(TileServerStandIn.wmsColour("ROADS"), bitmap.getPixel(32, 32));
	}
}
