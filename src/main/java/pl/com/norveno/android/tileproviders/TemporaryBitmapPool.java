package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Reuses scratch bitmaps (ARGB_8888) between tile operations.
 */
public class TemporaryBitmapPool {

	private static final int MAX_POOLED = 8;
	private static TemporaryBitmapPool instance;

	private final List<Bitmap> pool = new ArrayList<Bitmap>();

	public static synchronized TemporaryBitmapPool getInstance() {
		if (instance == null) {
			instance = new TemporaryBitmapPool();
		}
		return instance;
	}

	/**
	 * A transparent bitmap of the size, pooled or new.
	 */
	public synchronized Bitmap pullOrCreateBitmap(int width, int height) {
		for (int i = 0; i < pool.size(); i++) {
			Bitmap bitmap = pool.get(i);
			if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
				pool.remove(i);
				bitmap.eraseColor(Color.TRANSPARENT);
				return bitmap;
			}
		}
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Gives a bitmap back; the caller must not use it any more.
	 */
	public synchronized void pushBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled() && pool.size() < MAX_POOLED) {
			pool.add(bitmap);
		}
	}
}
