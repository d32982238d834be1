/*
 * Draws the scale bar over the map on each redraw. The ground metres per pixel at the map centre
 * are turned into the longest round length that fits in a quarter of the canvas width. That length
 * is drawn as a wide white stroke under a black bar with end ticks and a label. Nothing is drawn
 * while the bar is disabled, before the map component is initialized, or when the metres per pixel
 * are not positive.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Locale;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * The scale bar in the lower left corner: a bar of 1, 2 or 5 times a power of ten metres, at most
 * a quarter of the view wide.
 */
public class MapViewScaleDrawing implements MapViewDrawing {
	/**
	 * Metres in one degree along the equator. getMetersPerPixel scales it by the cosine of the
	 * centre latitude.
	 */
	private static final double METERS_PER_DEGREE = 111320;

	/**
	 * Screen density, used to turn dp sizes into pixels so the bar, halo and text keep their
	 * physical size on any screen.
	 */
	private final float density;
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean enabled = true;

	public MapViewScaleDrawing(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		barPaint.setColor(Color.BLACK);
		barPaint.setStrokeWidth(2 * density);
		haloPaint.setColor(Color.WHITE);
		haloPaint.setStrokeWidth(5 * density);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(12 * density);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Ground metres per screen pixel at the map centre (degrees are converted at its latitude).
	 */
	public static double getMetersPerPixel(MapViewSettings settings) {
		double resolution = settings.getScaleResolution();
		if (SRSTransformation.isGeographic(settings.getMapReferenceSystem().getSRID()))
			resolution *= METERS_PER_DEGREE * Math.cos(Math.toRadians(settings.getMapCenter().y));
		return resolution;
	}

	@Override
	public void drawOnMapView(Canvas canvas, MapComponent mapComponent) {
		if (!enabled || !mapComponent.isInitialized())
			return;
		double metersPerPixel = getMetersPerPixel(mapComponent.getMapViewSettings());
		// The negated test also rejects NaN, and a zero would make the division below infinite.
		if (!(metersPerPixel > 0))
			return;
		double maxMeters = metersPerPixel * canvas.getWidth() / 4;
		// Example: for maxMeters 730 the power of ten is 100 and 500 <= 730, so the bar is 500 m.
		// For maxMeters 180, both 500 and 200 are too long, so it stays 100 m.
		double meters = Math.pow(10, Math.floor(Math.log10(maxMeters)));
		if (meters * 5 <= maxMeters)
			meters *= 5;
		else if (meters * 2 <= maxMeters)
			meters *= 2;
		float length = (float) (meters / metersPerPixel);
		float left = 12 * density;
		float bottom = canvas.getHeight() - 40 * density;
		// Lengths of 1000 m or more are always 1, 2 or 5 times a power of ten, so they give whole
		// kilometres, such as "2 km".
		String text = meters >= 1000 ? String.format(Locale.US, "%.0f km", meters / 1000)
				: String.format(Locale.US, "%.0f m", meters);

		// The wider white line goes first, so the black bar drawn on it stays visible on dark map
		// areas.
		canvas.drawLine(left, bottom, left + length, bottom, haloPaint);
		canvas.drawLine(left, bottom, left + length, bottom, barPaint);
		canvas.drawLine(left, bottom - 6 * density, left, bottom, barPaint);
		canvas.drawLine(left + length, bottom - 6 * density, left + length, bottom, barPaint);
		canvas.drawText(text, left + 4 * density, bottom - 6 * density, textPaint);
	}
}
