package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;

import java.io.ByteArrayOutputStream;

import pl.com.norveno.android.libs.properties.TCloudProperties;

/**
 * Fetches one tile image over HTTP for the online tile providers and fits it to the tile size.
 */
public final class TileDownloader {

	static final int RESULT_OK = 0;
	/** The server did not answer, or it answered with an error status. */
	static final int RESULT_HTTP_ERROR = 1;
	/** The answer was not an image (e.g. a WMS service exception). */
	static final int RESULT_NOT_AN_IMAGE = 2;

	private static final String TAG = TileDownloader.class.getSimpleName();

	private TileDownloader() {
	}

	/**
	 * The body of a successful GET of the url (under the TCloud server's set address when it names
	 * the default one), null on any failure. Runs on the calling thread.
	 */
	public static byte[] get(Context context, SyncHttpClient client, final String url) {
		final byte[][] body = new byte[1][];
		client.get(TCloudProperties.resolveUrl(context, url), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				body[0] = responseBody;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Log.w(TAG, "Request failed (" + statusCode + "): " + url);
			}
		});
		return body[0];
	}

	/**
	 * The image as it is to be stored: the bytes themselves when the image has the size of the
	 * scratch bitmap, else the image scaled into it as PNG. Null when the bytes are no image.
	 */
	static byte[] fitToTile(byte[] image, Bitmap scratch) {
		if (image == null) {
			return null;
		}
		Bitmap decoded = BitmapFactory.decodeByteArray(image, 0, image.length);
		if (decoded == null) {
			return null;
		}
		if (decoded.getWidth() == scratch.getWidth() && decoded.getHeight() == scratch.getHeight()) {
			decoded.recycle();
			return image;
		}
		scratch.eraseColor(Color.TRANSPARENT);
		new Canvas(scratch).drawBitmap(decoded, null, new Rect(0, 0, scratch.getWidth(), scratch.getHeight()),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		decoded.recycle();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		scratch.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
