package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;

import com.loopj.android.http.SyncHttpClient;

import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Tiles of a WMTS layer, requested per meta tile of the map (twice the tile size each way): the
 * layer's url (a GetTile request or a ResourceURL template) with {TileMatrix} (the scale index),
 * {TileCol} and {TileRow} (column and row from the top left). The layer's tile matrix set must
 * have, at each scale index, tiles of twice the map tile size at the map's resolution.
 */
public class WMTSProvider {

	private WMTSProvider() {
	}

	public static String prepareWmtsUrl(LayerWmts layerWmts, TileUrl metaTileUrl, MapViewSettings mapViewSettings) {
		return layerWmts.getUrl().replace("{TileMatrix}", String.valueOf(metaTileUrl.getZoom()))
				.replace("{TileCol}", String.valueOf(metaTileUrl.getX()))
				.replace("{TileRow}", String.valueOf(metaTileUrl.getY()));
	}

	/**
	 * Downloads the meta tile into WMTSDatabaseCache.
	 *
	 * @param context the caller's (not needed to fetch the tile)
	 * @param tmp a scratch bitmap of the meta tile size
	 * @return 0 when the tile was stored
	 */
	public static int downloadSingleTile(Context context, SyncHttpClient client, String url, int layerId, int crs,
			TileUrl metaTileUrl, Bitmap tmp) {
		byte[] body = TileDownloader.get(context, client, url);
		if (body == null) {
			return TileDownloader.RESULT_HTTP_ERROR;
		}
		byte[] image = TileDownloader.fitToTile(body, tmp);
		if (image == null) {
			return TileDownloader.RESULT_NOT_AN_IMAGE;
		}
		WMTSDatabaseCache.getInstance().putTile(metaTileUrl, crs, layerId, image);
		return TileDownloader.RESULT_OK;
	}
}
