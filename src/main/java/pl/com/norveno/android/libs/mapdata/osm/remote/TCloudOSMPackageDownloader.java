package pl.com.norveno.android.libs.mapdata.osm.remote;

import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a TCloud OSM package: a POST of the extent ("geometry", WKT, and "srid") and the layer
 * names ("layers", comma-separated) to the package address, answered with the package zip.
 * Runs on the calling thread.
 */
public class TCloudOSMPackageDownloader {

	private static final String TAG = TCloudOSMPackageDownloader.class.getSimpleName();
	private static final int TIMEOUT_MS = 60000;

	public interface PackageDownloaderListener {
		void downloadProgressCallback(long progressIndex, long countTotal);
	}

	/**
	 * @return the zip, in targetDir
	 * @throws IOException when the server cannot be reached or refuses the request
	 */
	public File downloadPackage(String dataDownloadUrl, String geometryWkt, int srid, String[] layers, File targetDir,
			final PackageDownloaderListener listener) throws IOException {
		if (dataDownloadUrl == null || geometryWkt == null || layers == null || layers.length == 0) {
			throw new IOException("Incomplete package request");
		}
		StringBuilder layerList = new StringBuilder();
		for (String layer : layers) {
			layerList.append(layerList.length() == 0 ? "" : ",").append(layer);
		}
		RequestParams params = new RequestParams();
		params.put("geometry", geometryWkt);
		params.put("srid", String.valueOf(srid));
		params.put("layers", layerList.toString());
		targetDir.mkdirs();
		final File zip = new File(targetDir, "tcloud_package.zip");
		final boolean[] ok = new boolean[1];
		final String[] failure = new String[1];
		SyncHttpClient client = new SyncHttpClient();
		client.setMaxRetriesAndTimeout(0, 0);
		client.setTimeout(TIMEOUT_MS);
		client.post(dataDownloadUrl, params, new FileAsyncHttpResponseHandler(zip) {
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				if (listener != null) {
					listener.downloadProgressCallback(bytesWritten, totalSize);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				ok[0] = true;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
				failure[0] = statusCode + (throwable != null ? " " + throwable.getMessage() : "");
			}
		});
		if (!ok[0]) {
			zip.delete();
			Log.e(TAG, "Package download failed: " + failure[0]);
			throw new IOException("Cannot download the package: " + failure[0]);
		}
		return zip;
	}
}
