package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.loopj.android.http.SyncHttpClient;

import java.util.Locale;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * Meta tiles of a WMS layer: GetMap requests to the layer's server for the extent of a meta tile.
 */
public class WMSProvider {

	private static final String VERSION_1_3 = "1.3.0";
	/**
	 * EPSG:2180 is defined with northing first; WMS 1.3.0 takes the bounding box in the axis order
	 * of the EPSG definition.
	 */
	private static final int PL_1992 = SpatialReferenceSystem.PUWG1992.srid;

	private WMSProvider() {
	}

	/**
	 * The GetMap url of the extent, sizePx x sizePx pixels in the layer's CRS. A retry (attempt 1
	 * or 2) adds a RETRY parameter, so that no proxy answers it with the failed reply.
	 */
	public static String prepareTileUrl(LayerWms layerWms, MapExtent extent, int sizePx, int attempt) {
		WmsServer server = layerWms.getWmsServer();
		String version = server.getVersion();
		String crsParam = server.getCrsToQuery() != null ? server.getCrsToQuery()
				: VERSION_1_3.equals(version) ? "CRS" : "SRS";
		int crs = layerWms.getCrs();
		boolean northingFirst = VERSION_1_3.equals(version) && (crs == PL_1992 || SRSTransformation.isGeographic(crs));
		String bbox = northingFirst
				? format(extent.getMinY()) + "," + format(extent.getMinX()) + "," + format(extent.getMaxY()) + ","
						+ format(extent.getMaxX())
				: format(extent.getMinX()) + "," + format(extent.getMinY()) + "," + format(extent.getMaxX()) + ","
						+ format(extent.getMaxY());
		String url = server.getUrl();
		StringBuilder request = new StringBuilder(url);
		request.append(url.contains("?") ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?");
		request.append("SERVICE=WMS&REQUEST=GetMap&VERSION=").append(Uri.encode(version));
		request.append("&LAYERS=").append(Uri.encode(layerWms.getLayerList(), ","));
		request.append("&STYLES=&").append(crsParam).append("=EPSG:").append(crs);
		request.append("&BBOX=").append(bbox);
		request.append("&WIDTH=").append(sizePx).append("&HEIGHT=").append(sizePx);
		request.append("&FORMAT=").append(Uri.encode(server.getImageFormat())).append("&TRANSPARENT=TRUE");
		if (attempt > 0) {
			request.append("&RETRY=").append(attempt);
		}
		return request.toString();
	}

	private static String format(double value) {
		return String.format(Locale.ENGLISH, "%.6f", value);
	}

	/**
	 * Downloads the meta tile into WMSDatabaseCache.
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
		WMSDatabaseCache.getInstance().putTile(metaTileUrl, crs, layerId, image);
		return TileDownloader.RESULT_OK;
	}
}
