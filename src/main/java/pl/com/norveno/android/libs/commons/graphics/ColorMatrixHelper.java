package pl.com.norveno.android.libs.commons.graphics;

import android.graphics.ColorMatrix;

/**
 * Fills colour matrices for the map's colour filters.
 */
public final class ColorMatrixHelper {

	private ColorMatrixHelper() {
	}

	/**
	 * Grey scale with the CCIR 601 luma weights (0.299 R + 0.587 G + 0.114 B).
	 */
	public static void setGrayscaleCCIR601Filter(ColorMatrix colorMatrix) {
		colorMatrix.set(new float[] {
				0.299f, 0.587f, 0.114f, 0, 0,
				0.299f, 0.587f, 0.114f, 0, 0,
				0.299f, 0.587f, 0.114f, 0, 0,
				0, 0, 0, 1, 0 });
	}

	/**
	 * Scales each colour channel by contrast and shifts it by brightness (a fraction of the full
	 * range, e.g. -0.2 darkens by a fifth).
	 */
	public static void setContrastFilter(ColorMatrix colorMatrix, float contrast, float brightness) {
		float shift = brightness * 255f;
		colorMatrix.set(new float[] {
				contrast, 0, 0, 0, shift,
				0, contrast, 0, 0, shift,
				0, 0, contrast, 0, shift,
				0, 0, 0, 1, 0 });
	}
}
