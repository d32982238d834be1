/*
 * Downloads and caches map tiles for the visible TMS, WMS and WMTS layers over a given extent,
 * from a starting scale index up to the maximum scale. onHandleIntent loads each layer's data,
 * then uses countTiles to get the total that progress is measured against. For each scale and then
 * each layer, it submits one worker per tile to a thread pool and waits on a CountDownLatch, so
 * only one layer's tiles at one scale run at a time. Workers skip tiles already in the cache,
 * download missing ones into pooled bitmaps and bump a shared counter that is broadcast as
 * progress. The static DOING_WORK flag is shared with stopCreatingMap and isCurrentlyRunning;
 * clearing it stops the loop and makes queued workers finish without downloading.
 */
package pl.com.norveno.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.loopj.android.http.SyncHttpClient;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.TMSProvider;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;
import pl.com.norveno.android.tileproviders.WMSProvider;
import pl.com.norveno.android.tileproviders.WMTSProvider;

public class OfflineMapCreatorService extends IntentService {
    private static final String TAG = OfflineMapCreatorService.class.getSimpleName();
    /**
     * WMS meta tiles are fetched only up to the maximum scale index minus this value; for example,
     * a maximum index of 20 limits WMS to index 16.
     */
    private static final int WMS_ZOOM_LEVEL_CUT_OFF = 4;

    /**
     * The progress broadcast carries the current tile number and the total, both as long values.
     */
    public static final String PROGRESS_ACTION = "map:offlineMapProgress";
    public static final String CURRENT_TILE_PARAM = "currentTile";
    public static final String TOTAL_TILES_PARAM = "totalTiles";

    /**
     * The finish broadcast carries one boolean that is true only if no tile failed and no wait was
     * interrupted.
     */
    public static final String OFFLINE_MAP_CREATED_ACTION = "map:offlineMapCreated";
    public static final String CREATED_SUCCESSFULLY_PARAM = "createdSuccessfully";

    /**
     * A request must use this action and carry a MAP_EXTENT_PARAM parcelable; INIT_SCALE_PARAM
     * defaults to 0.
     */
    public static final String CREATE_OFFLINE_MAP_ACTION = "map:createOfflineMap";
    public static final String INIT_SCALE_PARAM = "initScale";
    public static final String MAP_EXTENT_PARAM = "mapExtent";

    /**
     * Because this flag is static, it is shared by every instance and by the static stop and
     * status methods. Each request sets it true at the start and false at the end, and
     * stopCreatingMap clears it early; the loop and every worker check it.
     */
    private static AtomicBoolean DOING_WORK = new AtomicBoolean();

    /**
     * Acquired lazily by getHelper and released in onDestroy.
     */
    private MetaDatabaseHelper metaDatabaseHelper;

    /**
     * Set by countTiles before any worker starts, and sent with every progress broadcast.
     */
    private long totalTileCount = 0;
    /**
     * Set true at the start of each request. One failed tile makes the finish broadcast report
     * failure.
     */
    private AtomicBoolean allTilesDownloadedOk = new AtomicBoolean(true);
    /**
     * Reset to 0 for each request and incremented once per finished worker, whether its tile was
     * cached, downloaded or failed.
     */
    private AtomicLong currentTileNo = new AtomicLong(0);

    /**
     * Sets the thread pool size; for example, 4 cores give 4 download threads.
     */
    private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

    public OfflineMapCreatorService() {
        super(TAG);
    }

    /**
     * The helper is acquired at most once per service instance, so the single release in onDestroy
     * balances it.
     */
    private MetaDatabaseHelper getHelper(){
        if(metaDatabaseHelper == null){
            metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
        }
        return metaDatabaseHelper;
    }

    @Override
    public void onDestroy() {
        // The helper is released only if it was acquired, which keeps OpenHelperManager's acquire
        // and release counts matched.
        if(metaDatabaseHelper != null){
            OpenHelperManager.releaseHelper();
            metaDatabaseHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Makes up to three attempts and passes the attempt index (0, 1, 2) to prepareTileUrl, so each
     * attempt may build a different URL. It stops at the first result of 0, which counts as
     * success, and returns false if the third attempt is still nonzero.
     */
    private boolean downloadWMSTile(SyncHttpClient client, int layerId, LayerWms layerWms,
            TileUrl metaTileUrl, MapExtent metaTileExtent, Bitmap tempMetaTile,
            int metaTileSizePx) {
        int tries = 0;
        int result;
        do {
            String url = WMSProvider.prepareTileUrl(layerWms, metaTileExtent, metaTileSizePx, tries);
            result = WMSProvider.downloadSingleTile(this, client, url, layerId, layerWms.getCrs(),
                    metaTileUrl, tempMetaTile);
            tries++;
        } while (result != 0 && tries < 3);

        return (result == 0);
    }

    /**
     * Makes a single attempt with a tile-sized bitmap; a result of 0 counts as success.
     */
    private boolean downloadTMSTile(SyncHttpClient client, int layerId, LayerTms layerTms,
            TileUrl tileUrl, MapViewSettings mapViewSettings, Bitmap tempTile) {
        String url = TMSProvider.prepareUrl(layerTms, tileUrl, mapViewSettings);
        int result = TMSProvider.downloadSingleTile(this, client, url, tileUrl, layerId, layerTms,
                mapViewSettings.tileSize, tempTile);
        return (result == 0);
    }

    /**
     * Makes a single attempt with a meta-tile bitmap, passing the WMTS CRS as an int; a result of
     * 0 counts as success.
     */
    private boolean downloadWMTSTile(SyncHttpClient client, int layerId, LayerWmts layerWmts,
            TileUrl metaTileUrl, MapViewSettings mapViewSettings, Bitmap tempMetaTile) {
        String url = WMTSProvider.prepareWmtsUrl(layerWmts, metaTileUrl, mapViewSettings);
        int result = WMTSProvider.downloadSingleTile(this, client, url, layerId,
                layerWmts.getCrs().intValue(), metaTileUrl, tempMetaTile);
        return (result == 0);
    }

    private static int getMaxWmsZoomLevel(MapReferenceSystem mapReferenceSystem) {
        return mapReferenceSystem.getMaxScaleIndex() - WMS_ZOOM_LEVEL_CUT_OFF;
    }

    /**
     * The tiles the download goes through for the layers (with their data loaded) over the extent
     * from initScale on: TMS tiles and WMTS meta tiles (twice the tile size) up to each layer's
     * maximum zoom, WMS meta tiles up to getMaxWmsZoomLevel. The progress counts against it, so it
     * applies the download loop's limits.
     */
    public static long countTiles(List<MapLayer> layers, MapViewSettings settings, MapExtent extent, int initScale) {
        MapReferenceSystem mapReferenceSystem = settings.getMapReferenceSystem();
        // A meta tile is twice the tile size; for example, 256-pixel tiles give 512-pixel meta
        // tiles.
        int metaTileSizePx = settings.tileSize * 2;
        long total = 0;
        for (int scale = initScale; scale <= mapReferenceSystem.getMaxScaleIndex(); scale++) {
            for (MapLayer mapLayer : layers) {
                String type = mapLayer.getLayer().getType();
                // The casts below need layer data already loaded by QueryHelper.getLayerData.
                Object data = mapLayer.getLayer().getData();
                if (Layer.LayerType.TMS.toString().equals(type)) {
                    if (scale <= ((LayerTms) data).getZoomMax()) {
                        total += settings.calculateTileCountForExtentAndScale(extent, scale);
                    }
                } else if (Layer.LayerType.WMTS.toString().equals(type)) {
                    if (scale <= ((LayerWmts) data).getZoomMax()) {
                        total += settings.calculateMetaTileCountForExtentAndScale(extent, scale, metaTileSizePx);
                    }
                } else if (scale <= getMaxWmsZoomLevel(mapReferenceSystem)) {
                    total += settings.calculateMetaTileCountForExtentAndScale(extent, scale, metaTileSizePx);
                }
            }
        }
        return total;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A wrong action or a missing extent returns without any broadcast and without changing
        // DOING_WORK.
        if (!CREATE_OFFLINE_MAP_ACTION.equals(intent.getAction())) {
            Log.w(TAG, "Invalid intent action, ignoring");
            return;
        }
        if (!intent.hasExtra(MAP_EXTENT_PARAM)) {
            Log.w(TAG, "Requred params missing, ignoring");
            return;
        }

        // These values are reset before counting, so a previous request's failure state or tile
        // count does not carry over.
        DOING_WORK.set(true);
        currentTileNo.set(0);
        allTilesDownloadedOk.set(true);
        MapComponent mapComponent = MapComponent.getInstance();
        MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
        MapReferenceSystem mapRefSys = mapViewSettings.getMapReferenceSystem();
        int initScale = intent.getIntExtra(INIT_SCALE_PARAM, 0);
        MapExtent mapExtent = intent.getParcelableExtra(MAP_EXTENT_PARAM);

        // One synchronous HTTP client is shared by all workers of this request.
        SyncHttpClient client = new SyncHttpClient();

        try {
            List<MapLayer> visibleLayers = QueryHelper.getVisibleNonVectorNonRasterLayers(getHelper());

            // Data is loaded up front because countTiles casts getData() for each layer.
            for (MapLayer mapLayer : visibleLayers) {
                QueryHelper.getLayerData(getHelper(), mapLayer.getLayer());
            }
            totalTileCount = countTiles(visibleLayers, mapViewSettings, mapExtent, initScale);

            int metaTileSizePx = mapViewSettings.tileSize * 2;

            // The core and maximum pool sizes are both the core count, and the queue is unbounded,
            // so extra tasks wait in the queue instead of being rejected.
            ExecutorService executorService = new ThreadPoolExecutor(
                                                        NUMBER_OF_CORES,
                                                        NUMBER_OF_CORES,
                                                        1l, TimeUnit.SECONDS,
                                                        new LinkedBlockingQueue<Runnable>());

            CountDownLatch countDownLatch = null;
            // Each batch of tiles is awaited before the next layer or scale starts, so lower scale
            // indexes finish first.
            for (int currentScale = initScale; currentScale <= mapRefSys.getMaxScaleIndex(); currentScale++)
                for (MapLayer mapLayer : visibleLayers) {
                    // Check if we are still doing this work, drop out if we're not
                    if (!DOING_WORK.get()) {
                        Log.d(TAG, "Dropping work!");
                        // shutdownNow interrupts running workers and drops queued ones. The method
                        // then returns without a finish broadcast; DOING_WORK is already false at
                        // this point.
                        executorService.shutdownNow();
                        return;
                    }

                    try {
                        if (Layer.LayerType.TMS.toString().equals(mapLayer.getLayer().getType())) {
                            // Retrieve the data for the layer cause that is where
                            // all the cool stuff is
                            QueryHelper.getLayerData(getHelper(), mapLayer.getLayer());

                            LayerTms layerTms = (LayerTms) mapLayer.getLayer().getData();

                            // Scales above the layer's maximum zoom submit nothing, which matches
                            // countTiles.
                            if (currentScale <= layerTms.getZoomMax()) {
                                List<TileUrl> tileUrls = mapViewSettings.calculateTileUrlsForExtentAndScale(
                                        mapExtent, currentScale);

                                if (!tileUrls.isEmpty()) {
                                    // The latch count equals the number of tasks, and every worker
                                    // path counts down exactly once, so await returns when the
                                    // whole batch is done.
                                    countDownLatch = new CountDownLatch(tileUrls.size());
                                    for (TileUrl tileUrl : tileUrls) {
                                        executorService.execute(new DownloadTMSWorker(client,
                                                mapLayer.getLayer().getId(), layerTms, tileUrl,
                                                mapViewSettings, countDownLatch));
                                    }
                                    countDownLatch.await();
                                }
                            }

                        } else if (Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType())) {
                            // The WMS zoom limit is checked only here; DownloadWMSWorker does not
                            // check it again.
                            if (currentScale <= getMaxWmsZoomLevel(mapRefSys)) {
                                // Retrieve layer data for downloading, as above
                                QueryHelper.getLayerData(getHelper(), mapLayer.getLayer());

                                LayerWms layerWms = (LayerWms) mapLayer.getLayer().getData();

                                List<TileUrl> metaTileUrls = mapViewSettings.calculateMetaTileUrlsForExtentAndScale(
                                        mapExtent, currentScale, metaTileSizePx);

                                if (!metaTileUrls.isEmpty()) {
                                    countDownLatch = new CountDownLatch(metaTileUrls.size());
                                    for (TileUrl metaTileUrl : metaTileUrls) {
                                        executorService.execute(new DownloadWMSWorker(client,
                                                mapLayer.getLayer().getId(), layerWms, metaTileUrl,
                                                mapViewSettings, countDownLatch));
                                    }
                                    countDownLatch.await();
                                }
                            }
                        } else if (Layer.LayerType.WMTS.toString().equals(mapLayer.getLayer().getType())) {
                            // Retrieve layer data for downloading, as above
                            QueryHelper.getLayerData(getHelper(), mapLayer.getLayer());

                            LayerWmts layerWmts = (LayerWmts) mapLayer.getLayer().getData();

                            if (currentScale <= layerWmts.getZoomMax()) {
                                List<TileUrl> metaTileUrls = mapViewSettings.calculateMetaTileUrlsForExtentAndScale(
                                        mapExtent, currentScale, metaTileSizePx);

                                if (!metaTileUrls.isEmpty()) {
                                    countDownLatch = new CountDownLatch(metaTileUrls.size());
                                    for (TileUrl metaTileUrl : metaTileUrls) {
                                        executorService.execute(new DownloadWMTSWorker(client, mapLayer.getLayer().getId(),
                                                layerWmts, metaTileUrl, mapViewSettings, countDownLatch));
                                    }
                                    // Blocks until every WMTS meta tile in this batch has been
                                    // handled.
                                    countDownLatch.await();
                                }
                            }
                        }

                    } catch (InterruptedException ie) {
                        // interrupted while waiting for countDownLatch
                        Log.e(TAG, "Error while waiting for " + mapLayer.getName() + " to download");
                        // An interrupted wait marks the request as failed but does not stop it;
                        // the loop moves on to the next layer.
                        allTilesDownloadedOk.set(false);
                    }

                } // end for (MapLayer mapLayer : visibleLayers)

            // No more tasks! Tell executor service that we're done with it so no new work can be posted
            executorService.shutdownNow();

            // Only publish finish if the work has not been stopped
            if(DOING_WORK.get()) {
                // A stop that arrives after the last batch suppresses the finish broadcast.
                publishFinish(allTilesDownloadedOk.get());
            }

        } catch (SQLException e) {
            // A database error while reading layers is reported as a failed finish, without
            // checking whether a stop was requested.
            Log.e(TAG, "Error retrieving layers to download");
            publishFinish(false);
        }
        // Runs after a normal finish or an SQL error, so isCurrentlyRunning turns false.
        DOING_WORK.set(false);
    }

    /**
     * Sent only through LocalBroadcastManager, so only receivers inside this app get it.
     */
    private void publishFinish(boolean successful) {
        Intent notIntent = new Intent(OFFLINE_MAP_CREATED_ACTION);
        notIntent.putExtra(CREATED_SUCCESSFULLY_PARAM, successful);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notIntent);
    }

    /**
     * Called from worker threads; every call also includes the totalTileCount computed for this
     * request.
     */
    private void publishProgress(long currentTile) {
        Intent notIntent = new Intent(PROGRESS_ACTION);
        notIntent.putExtra(CURRENT_TILE_PARAM, currentTile);
        notIntent.putExtra(TOTAL_TILES_PARAM, totalTileCount);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notIntent);
    }

    /**
     * Only clears the flag. The loop notices it at its next layer step and each worker notices it
     * when it starts.
     */
    public static void stopCreatingMap() {
        DOING_WORK.set(false);
    }
    public static boolean isCurrentlyRunning() {
        return DOING_WORK.get();
    }

    /**
     * Handles one WMS meta tile: it skips the download if the tile is cached, otherwise downloads
     * it with retries, then reports progress and counts down the latch.
     */
    private class DownloadWMSWorker implements Runnable {

        private final SyncHttpClient client;
        private final int layerId;
        private final LayerWms layerWms;
        private final TileUrl metaTileUrl;
        private final MapViewSettings mapViewSettings;
        private final CountDownLatch countDownLatch;

        public DownloadWMSWorker(SyncHttpClient client,
                int layerId, LayerWms layerWms,
                TileUrl metaTileUrl, MapViewSettings mapViewSettings,
                CountDownLatch countDownLatch) {
            this.client = client;
            this.layerId = layerId;
            this.layerWms = layerWms;
            this.metaTileUrl = metaTileUrl;
            this.mapViewSettings = mapViewSettings;
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void run() {
            // Check if we are still doing this work, drop out if we're not
            if(!DOING_WORK.get()) {
                // Counting down on this early exit keeps the awaiting loop from blocking; no
                // progress is published.
                countDownLatch.countDown();
                return;
            }

            // Check if this tile exists in db
            if (!WMSDatabaseCache.getInstance().isTileInDB(metaTileUrl, layerWms.getCrs(), layerId)) {
                // The tile size and the extent factor are both 2, so the requested image matches a
                // 2×2 block of tiles.
                int metaTileSizePx = mapViewSettings.tileSize*2;
                MapExtent metaTileExtent = mapViewSettings.calculateExtentOfMetaTile(metaTileUrl,2);
                // The pooled bitmap is pushed back after the download whether it succeeded or
                // failed.
                Bitmap tempMetaTile = TemporaryBitmapPool.getInstance()
                                                         .pullOrCreateBitmap(metaTileSizePx, metaTileSizePx);

                if (!downloadWMSTile(client, layerId, layerWms, metaTileUrl,
                        metaTileExtent, tempMetaTile, metaTileSizePx)) {
                    allTilesDownloadedOk.set(false);
                }

                TemporaryBitmapPool.getInstance().pushBitmap(tempMetaTile);
            }

            // increment tile number and fire off notification
            long currentTile = currentTileNo.incrementAndGet();
            publishProgress(currentTile);

            countDownLatch.countDown();
        }
    }

    /**
     * Handles one WMTS meta tile, with the meta-tile size computed once in the constructor.
     */
    private class DownloadWMTSWorker implements Runnable {
        private final SyncHttpClient client;
        private final int layerId;
        private final LayerWmts layerWmts;
        private final TileUrl metaTileUrl;
        private final MapViewSettings mapViewSettings;
        private final int metaTileSizePx;
        private final CountDownLatch countDownLatch;

        public DownloadWMTSWorker(SyncHttpClient client,
                int layerId, LayerWmts layerWmts,
                TileUrl metaTileUrl, MapViewSettings mapViewSettings,
                CountDownLatch countDownLatch) {
            this.client = client;
            this.layerId = layerId;
            this.layerWmts = layerWmts;
            this.metaTileUrl = metaTileUrl;
            this.metaTileSizePx = mapViewSettings.tileSize*2;
            this.mapViewSettings = mapViewSettings;
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void run() {
            // Check if we are still doing this work, drop out if we're not
            if(!DOING_WORK.get()) {
                countDownLatch.countDown();
                return;
            }

            // Tiles above the layer's maximum zoom are not downloaded but are still counted as
            // progress.
            if (metaTileUrl.getZoom() <= layerWmts.getZoomMax()) {
                // Check if this tile exists in db
                if (!WMTSDatabaseCache.getInstance().isTileInDB(metaTileUrl, layerWmts.getCrs(), layerId)) {
                    Bitmap tempMetaTile = TemporaryBitmapPool.getInstance()
                            .pullOrCreateBitmap(metaTileSizePx, metaTileSizePx);
                    if (!downloadWMTSTile(client, layerId, layerWmts, metaTileUrl,
                            mapViewSettings, tempMetaTile)) {
                        allTilesDownloadedOk.set(false);
                    }

                    TemporaryBitmapPool.getInstance().pushBitmap(tempMetaTile);
                }
            }

            // increment tile number and fire off notification
            long currentTile = currentTileNo.incrementAndGet();
            publishProgress(currentTile);

            countDownLatch.countDown();
        }
    }

    /**
     * Handles one TMS tile at the plain tile size rather than meta-tile size.
     */
    private class DownloadTMSWorker implements Runnable {
        private final SyncHttpClient client;
        private final int layerId;
        private final LayerTms layerTms;
        private final TileUrl tileUrl;
        private final MapViewSettings mapViewSettings;
        private final CountDownLatch countDownLatch;

        public DownloadTMSWorker(SyncHttpClient client,
                int layerId, LayerTms layerTms,
                TileUrl tileUrl, MapViewSettings mapViewSettings,
                CountDownLatch countDownLatch) {
            this.client = client;
            this.layerId = layerId;
            this.layerTms = layerTms;
            this.tileUrl = tileUrl;
            this.mapViewSettings = mapViewSettings;
            this.countDownLatch = countDownLatch;
        }

        @Override
        public void run() {
            // Check if we are still doing this work, drop out if we're not
            if(!DOING_WORK.get()) {
                countDownLatch.countDown();
                return;
            }

            if (tileUrl.getZoom() <= layerTms.getZoomMax()) {
                // Check if this tile exists in db
                if (!TMSDatabaseCache.getInstance().isTileInDB(tileUrl, layerId)) {
                    Bitmap tempTile = TemporaryBitmapPool.getInstance()
                            .pullOrCreateBitmap(mapViewSettings.tileSize, mapViewSettings.tileSize);
                    if (!downloadTMSTile(client, layerId, layerTms, tileUrl,
                            mapViewSettings, tempTile)) {
                        allTilesDownloadedOk.set(false);
                    }

                    TemporaryBitmapPool.getInstance().pushBitmap(tempTile);
                }
            }

            // increment tile number and fire off notification
            long currentTile = currentTileNo.incrementAndGet();
            // Each finished tile sends its own broadcast, so one batch produces as many progress
            // events as it has tiles.
            publishProgress(currentTile);

            countDownLatch.countDown();
        }
    }
}
