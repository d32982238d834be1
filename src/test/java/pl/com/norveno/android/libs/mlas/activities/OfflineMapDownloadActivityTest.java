package pl.com.norveno.android.libs.mlas.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.ProgressBar;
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

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.ExtentPickerTool;
import pl.com.norveno.android.services.OfflineMapCreatorService;
import pl.com.norveno.android.stubs.TileServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapDownloadActivityTest {

	/** About 200 m square near Warsaw. */
	private static final String EXTENT = "POLYGON((20.994 52.205, 20.997 52.205, 20.997 52.207, 20.994 52.207, 20.994 52.205))";

	private final TileServerStandIn server = new TileServerStandIn();
	/**
	 * Collects each finish-preview action seen by the receiver registered in start(). Its size
	 * catches a broadcast sent twice as well as one never sent.
	 */
	private final List<String> finishPreview = new ArrayList<String>();
	private MetaDatabaseHelper helper;
	/**
	 * Id of the Layer row, not of the LayerTms row; the TMS cache counts tiles under this id.
	 */
	private int tmsLayerId;

	@Before
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MapProjectManager.openProject("default", 3857, context, MapProjectManager.NO_LISTENER);
		MetaDatabaseHelper.createFromAssets(context);
		helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		server.start();
		Map map = new Map();
		map.setName("Base");
		map.setCrs(3857);
		map.setOrderKey(2);
		helper.getDaoFor(Map.class).create(map);
		LayerTms tms = new LayerTms();
		tms.setCrs(3857);
		// zoomMax 17 is the upper end of the scale loop in the download test.
		tms.setZoomMax(17);
		tms.setUrl(server.getTmsUrlTemplate());
		helper.getDaoFor(LayerTms.class).create(tms);
		Layer layer = new Layer();
		layer.setType(Layer.LayerType.TMS.toString());
		layer.setLayerDataId(tms.getId());
		layer.setName("base");
		helper.getDaoFor(Layer.class).create(layer);
		tmsLayerId = layer.getId();
		MapLayer mapLayer = new MapLayer();
		mapLayer.setName("base");
		mapLayer.setMap(map);
		mapLayer.setLayer(layer);
		mapLayer.setOrderKey(1);
		helper.getDaoFor(MapLayer.class).create(mapLayer);
		AppProperties.getInstance().setSelectedMapId(map.getId());
		// Extent in EPSG:3857 metres. With scale index 15 set on the next line, 15 is the lowest
		// scale the download covers.
		MapComponent.getInstance().startMap(context, helper, new MapExtent(2337000, 6840000, 2337300, 6840300), -1, 3857);
		MapComponent.getInstance().setScaleIndex(15);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				finishPreview.add(intent.getAction());
			}
		}, new IntentFilter(ExtentPickerTool.ACTION_FINISH_PREVIEW));
	}

	@After
	public void stop() {
		server.stop();
		TMSDatabaseCache.getInstance().close();
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void downloadOfThePickedExtentFillsTheCacheWithTheTilesItAnnounced() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfflineMapDownloadActivity.class);
		intent.putExtra("geometryWkt", EXTENT);
		intent.putExtra("srid", 4326);
		ActivityController<OfflineMapDownloadActivity> controller = Robolectric
				.buildActivity(OfflineMapDownloadActivity.class, intent).setup();
		OfflineMapDownloadActivity activity = controller.get();

		MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
		// The expected count uses the activity's own reprojection and the map view's tile
		// arithmetic rather than a fixed number, so it follows any change to either.
		MapExtent extent = OfflineMapDownloadActivity.extentInMapCrs(EXTENT, 4326, 3857);
		long expected = 0;
		// Scales 15 to 17 inclusive, from the current scale index up to the layer's zoomMax: three
		// counts are summed.
		for (int scale = 15; scale <= 17; scale++) {
			expected += settings.calculateTileCountForExtentAndScale(extent, scale);
		}
		TextView text = (TextView) activity.findViewById(R.id.offline_download_text);
		// The question is the expected total formatted together with the starting scale 15.
		assertEquals(activity.getString(R.string.offline_download_question, expected, 15), text.getText().toString());

		Button button = (Button) activity.findViewById(R.id.offline_download_button);
		button.performClick();
		// Robolectric records started services instead of running them; this takes the one the
		// download button started.
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(OfflineMapCreatorService.CREATE_OFFLINE_MAP_ACTION, service.getAction());
		// Runs the intent service's work on the test thread with that intent, so every tile is
		// fetched and cached before the next line.
		Robolectric.buildIntentService(OfflineMapCreatorService.class, service).create().handleIntent().destroy();
		// Runs what was posted to the main thread during the download, so the progress bar and
		// text are updated before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		// Equality, not "at least", shows that every announced tile was stored and nothing beyond
		// them.
		assertEquals(expected, TMSDatabaseCache.getInstance().getTileCount(tmsLayerId));
		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.offline_download_progress);
		assertEquals(expected, progress.getMax());
		assertEquals(expected, progress.getProgress());
		assertEquals(activity.getString(R.string.offline_download_done), text.getText().toString());
		// a preview the extent was picked on, paused under the download screen
		ActivityController<OfflineMapPreviewActivity> preview = Robolectric.buildActivity(OfflineMapPreviewActivity.class)
				.setup().pause();
		// A second click on the same button, now that the download has finished. It must finish
		// the screen and send exactly one finish-preview broadcast, which the paused preview
		// obeys.
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(1, finishPreview.size());
		assertTrue(preview.get().isFinishing());
		controller.destroy();
		preview.stop().destroy();
	}

	@Test
	public void extentIsTheEnvelopeOfThePickedPolygonInTheMapCrs() {
		// Same SRID in and out, so only the envelope is taken. The pentagon's apex at (0.5, 2)
		// sets maxY to 2, and its left edge sets minX to 0.
		MapExtent extent = OfflineMapDownloadActivity.extentInMapCrs(
				"POLYGON((0 0, 1 0, 1 1, 0.5 2, 0 1, 0 0))", 4326, 4326);
		assertEquals(0, extent.getMinX(), 0);
		assertEquals(2, extent.getMaxY(), 0);
		MapExtent mercator = OfflineMapDownloadActivity.extentInMapCrs("POLYGON((0 0, 1 0, 1 1, 0 1, 0 0))", 4326, 3857);
		// One degree of longitude at the equator in Web Mercator is 6378137 × π / 180 ≈ 111319.49
		// m, which becomes the envelope's maxX.
		assertEquals(111319.49, mercator.getMaxX(), 0.1);
		// A truncated WKT string gives null rather than an exception.
		assertEquals(null, OfflineMapDownloadActivity.extentInMapCrs("POLYGON((0 0", 4326, 3857));
	}
}
