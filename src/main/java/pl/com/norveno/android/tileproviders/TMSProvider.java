package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;

import com.loopj.android.http.SyncHttpClient;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Tiles of a TMS layer: the layer's url with {z} (the scale index), {x} (the column from the
 * left) and {y} (the row from the top) or {-y} (the row from the bottom, as in OSGeo TMS).
 */
public class TMSProvider {

	private TMSProvider() {
	}

	public static String prepareUrl(LayerTms layerTms, TileUrl tileUrl, MapViewSettings mapViewSettings) {
		MapReferenceSystem mapReferenceSystem = mapViewSettings.getMapReferenceSystem();
		double fullHeight = mapReferenceSystem.getFullExtent().getMaxY() - mapReferenceSystem.getFullExtent().getMinY();
		int rows = (int) Math.ceil(fullHeight
				/ (mapViewSettings.tileSize * mapReferenceSystem.getScaleResolution(tileUrl.getZoom())) - 1e-9);
		return layerTms.getUrl().replace("{z}", String.valueOf(tileUrl.getZoom()))
				.replace("{x}", String.valueOf(tileUrl.getX()))
				.replace("{-y}", String.valueOf(rows - 1 - tileUrl.getY()))
				.replace("{y}", String.valueOf(tileUrl.getY()));
	}

	/**
	 * Downloads the tile into TMSDatabaseCache.
	 *
	 * @param tmp a scratch bitmap of tileSizePx x tileSizePx
	 * @return 0 when the tile was stored
	 */
	public static int downloadSingleTile(Context context, SyncHttpClient client, String url, TileUrl tileUrl, int layerId,
			LayerTms layerTms, int tileSizePx, Bitmap tmp) {
		byte[] body = TileDownloader.get(context, client, url);
		if (body == null) {
			return TileDownloader.RESULT_HTTP_ERROR;
		}
		byte[] image = TileDownloader.fitToTile(body, tmp);
		if (image == null) {
			return TileDownloader.RESULT_NOT_AN_IMAGE;
		}
		TMSDatabaseCache.getInstance().putTile(tileUrl, layerId, image);
		return TileDownloader.RESULT_OK;
	}
}
