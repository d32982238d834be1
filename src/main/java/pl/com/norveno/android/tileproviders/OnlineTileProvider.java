/*
 * Draws online raster layers onto a canvas in the map's CRS, tile by tile. Each tile comes from
 * its cache, or from a download into that cache first. forMap loads the visible layers and their
 * data. drawLayers walks them bottom first, picks a tile grid per layer type, and hands each image
 * to drawTile, which maps the tile's extent to screen coordinates. Downloads borrow a scratch
 * bitmap from TemporaryBitmapPool and hand it back in finally. One SyncHttpClient is shared by all
 * downloads of an instance.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;

import com.loopj.android.http.SyncHttpClient;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Draws the online (TMS, WMS and WMTS) layers of a map below its vector layers: each tile of the
 * view from the tile caches, or downloaded into them first. A tile that cannot be had is left
 * out. TMS tiles follow the map's tile grid; WMS and WMTS are fetched per meta tile (twice the
 * tile size each way), as OfflineMapCreatorService stores them. Layers whose CRS is not the map's
 * are not drawn.
 */
public class OnlineTileProvider {

	private static final String TAG = OnlineTileProvider.class.getSimpleName();
	/**
	 * With a tileSize of 256, WMS and WMTS requests cover 512 by 512 pixels, and their extents
	 * come from calculateExtentOfMetaTile with this factor.
	 */
	private static final int META_TILE_FACTOR = 2;
	/**
	 * Each WMS try passes its attempt index, 0 to 2, to prepareTileUrl.
	 */
	private static final int WMS_ATTEMPTS = 3;

	private final Context context;
	/** Bottom layer first. */
	private final List<MapLayer> mapLayers;
	private final SyncHttpClient client = new SyncHttpClient();

	/**
	 * @param onlineMapLayers online map layers with their layer data loaded, by order key (the top one
	 *        first, as QueryHelper gives them)
	 */
	public OnlineTileProvider(Context context, List<MapLayer> onlineMapLayers) {
		// The application context outlives the caller's context, which may be an activity, and it
		// is passed on to every download.
		this.context = context.getApplicationContext();
		mapLayers = new ArrayList<MapLayer>(onlineMapLayers);
		// Reversed on a copy, so the caller's list keeps its order. The bottom layer is drawn
		// first and later layers paint over it.
		Collections.reverse(mapLayers);
		// a missing tile costs one quick try, not the client's retries
		client.setMaxRetriesAndTimeout(0, 0);
		// In milliseconds, so 15 seconds per request.
		client.setTimeout(15000);
	}

	/**
	 * The provider of the visible online layers of the map.
	 */
	public static OnlineTileProvider forMap(Context context, MetaDatabaseHelper helper, int mapId) throws SQLException {
		List<MapLayer> layers = QueryHelper.getVisibleOnlineMapLayers(helper, mapId);
		for (MapLayer mapLayer : layers) {
			// Loads each layer's data, which drawLayers casts to LayerTms, LayerWms or LayerWmts
			// by the layer's type.
			QueryHelper.getLayerData(helper, mapLayer.getLayer());
		}
		return new OnlineTileProvider(context, layers);
	}

	/**
	 * Draws the layers on a canvas that shows the settings' view.
	 *
	 * @return false when the task was cancelled
	 */
	public boolean drawLayers(Canvas canvas, MapViewSettings settings, BaseVectorTileProvider.VectorWorkerTask task) {
		int mapCrs = settings.getMapReferenceSystem().getSRID();
		MapExtent extent = settings.getMapExtent();
		int scale = settings.getScaleIndex();
		for (MapLayer mapLayer : mapLayers) {
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			// Multiplies before dividing so integer division keeps precision. An opacity of half
			// of an even OPACITY_OPAQUE gives an alpha of 127.
			paint.setAlpha(mapLayer.getOpacity() * 255 / MapLayer.OPACITY_OPAQUE);
			Object data = mapLayer.getLayer().getData();
			String type = mapLayer.getLayer().getType();
			int layerId = mapLayer.getLayer().getId();
			// Layers of any other type match none of the three branches and are not drawn.
			if (Layer.LayerType.TMS.toString().equals(type)) {
				LayerTms layerTms = (LayerTms) data;
				// A scale index beyond the layer's zoomMax is skipped. WMS below has no such
				// limit.
				if (layerTms.getCrs() != mapCrs || scale > layerTms.getZoomMax()) {
					continue;
				}
				for (TileUrl tile : settings.calculateTileUrlsForExtentAndScale(extent, scale)) {
					// Cancellation is checked before each tile, so a cancelled call leaves the
					// tiles drawn so far on the canvas.
					if (task.isCancelled()) {
						return false;
					}
					byte[] image = TMSDatabaseCache.getInstance().getTile(tile, layerId);
					if (image == null && downloadTms(layerId, layerTms, tile, settings)) {
						// A successful download is read back from the cache, not from the scratch
						// bitmap. A failed one leaves image null and the tile blank.
						image = TMSDatabaseCache.getInstance().getTile(tile, layerId);
					}
					// Factor 1 gives the extent of a single TMS tile.
					drawTile(canvas, settings, image, settings.calculateExtentOfMetaTile(tile, 1), paint);
				}
			} else if (Layer.LayerType.WMS.toString().equals(type)) {
				LayerWms layerWms = (LayerWms) data;
				if (layerWms.getCrs() != mapCrs) {
					continue;
				}
				for (TileUrl metaTile : metaTiles(settings, extent, scale)) {
					if (task.isCancelled()) {
						return false;
					}
					byte[] image = WMSDatabaseCache.getInstance().getTile(metaTile, mapCrs, layerId);
					// Computed before the cache check because downloadWms builds its request from
					// this extent, and drawTile places the image with it.
					MapExtent tileExtent = settings.calculateExtentOfMetaTile(metaTile, META_TILE_FACTOR);
					if (image == null && downloadWms(layerId, layerWms, metaTile, tileExtent, settings)) {
						image = WMSDatabaseCache.getInstance().getTile(metaTile, mapCrs, layerId);
					}
					drawTile(canvas, settings, image, tileExtent, paint);
				}
			} else if (Layer.LayerType.WMTS.toString().equals(type)) {
				LayerWmts layerWmts = (LayerWmts) data;
				if (layerWmts.getCrs() != mapCrs || scale > layerWmts.getZoomMax()) {
					continue;
				}
				for (TileUrl metaTile : metaTiles(settings, extent, scale)) {
					if (task.isCancelled()) {
						return false;
					}
					byte[] image = WMTSDatabaseCache.getInstance().getTile(metaTile, mapCrs, layerId);
					if (image == null && downloadWmts(layerId, layerWmts, metaTile, settings)) {
						image = WMTSDatabaseCache.getInstance().getTile(metaTile, mapCrs, layerId);
					}
					drawTile(canvas, settings, image, settings.calculateExtentOfMetaTile(metaTile, META_TILE_FACTOR),
							paint);
				}
			}
		}
		return true;
	}

	private static List<TileUrl> metaTiles(MapViewSettings settings, MapExtent extent, int scale) {
		// The side of each meta tile in pixels is tileSize times META_TILE_FACTOR. Both WMS and
		// WMTS use this grid.
		return settings.calculateMetaTileUrlsForExtentAndScale(extent, scale, settings.tileSize * META_TILE_FACTOR);
	}

	private boolean downloadTms(int layerId, LayerTms layerTms, TileUrl tile, MapViewSettings settings) {
		// The scratch bitmap goes back to the pool in finally, even when the download throws.
		Bitmap scratch = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(settings.tileSize, settings.tileSize);
		try {
			return TMSProvider.downloadSingleTile(context, client, TMSProvider.prepareUrl(layerTms, tile, settings), tile, layerId,
					layerTms, settings.tileSize, scratch) == TileDownloader.RESULT_OK;
		} finally {
			TemporaryBitmapPool.getInstance().pushBitmap(scratch);
		}
	}

	private boolean downloadWms(int layerId, LayerWms layerWms, TileUrl metaTile, MapExtent tileExtent,
			MapViewSettings settings) {
		int sizePx = settings.tileSize * META_TILE_FACTOR;
		Bitmap scratch = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(sizePx, sizePx);
		try {
			int result = TileDownloader.RESULT_HTTP_ERROR;
			// Result starts as an error so the loop runs at least once. It stops at the first
			// RESULT_OK or after three tries, and the last result decides the return value.
			for (int attempt = 0; attempt < WMS_ATTEMPTS && result != TileDownloader.RESULT_OK; attempt++) {
				result = WMSProvider.downloadSingleTile(context, client,
						WMSProvider.prepareTileUrl(layerWms, tileExtent, sizePx, attempt), layerId, layerWms.getCrs(),
						metaTile, scratch);
			}
			return result == TileDownloader.RESULT_OK;
		} finally {
			TemporaryBitmapPool.getInstance().pushBitmap(scratch);
		}
	}

	private boolean downloadWmts(int layerId, LayerWmts layerWmts, TileUrl metaTile, MapViewSettings settings) {
		int sizePx = settings.tileSize * META_TILE_FACTOR;
		Bitmap scratch = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(sizePx, sizePx);
		try {
			return WMTSProvider.downloadSingleTile(context, client, WMTSProvider.prepareWmtsUrl(layerWmts, metaTile,
					settings), layerId, layerWmts.getCrs(), metaTile, scratch) == TileDownloader.RESULT_OK;
		} finally {
			TemporaryBitmapPool.getInstance().pushBitmap(scratch);
		}
	}

	private static void drawTile(Canvas canvas, MapViewSettings settings, byte[] image, MapExtent tileExtent,
			Paint paint) {
		if (image == null) {
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
		// Bytes that do not decode are skipped with a warning instead of failing the whole draw.
		if (bitmap == null) {
			Log.w(TAG, "A cached tile is no image");
			return;
		}
		// The top-left corner uses maxY because map y grows upward while screen y grows downward.
		PointF topLeft = settings.screenCoordsFromMapCoords(tileExtent.getMinX(), tileExtent.getMaxY());
		PointF bottomRight = settings.screenCoordsFromMapCoords(tileExtent.getMaxX(), tileExtent.getMinY());
		// A null source rect draws the whole bitmap, scaled to fill the tile's screen rectangle.
		canvas.drawBitmap(bitmap, null, new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y), paint);
		// Recycled at once because each draw decodes its own bitmap from the cached bytes.
		bitmap.recycle();
	}
}
