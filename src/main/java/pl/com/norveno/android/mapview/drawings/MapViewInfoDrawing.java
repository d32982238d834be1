/*
 * Writes the map scale as a ratio near the lower left corner. It takes metres per screen pixel
 * from MapViewScaleDrawing and the screen's horizontal dpi. One pixel spans 0.0254 / dpi metres of
 * physical screen, so the denominator is metres per pixel × dpi / 0.0254.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * The map scale as a ratio ("1 : 25 000") under the scale bar.
 */
public class MapViewInfoDrawing implements MapViewDrawing {
	/**
	 * One inch in metres.
	 */
	private static final double METERS_PER_INCH = 0.0254;

	private final MapViewBase mapView;
	private final float density;
	private final float dpi;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final DecimalFormat format;

	public MapViewInfoDrawing(Context context, MapViewBase mapView) {
		this.mapView = mapView;
		density = context.getResources().getDisplayMetrics().density;
		dpi = context.getResources().getDisplayMetrics().xdpi;
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(11 * density);
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		symbols.setGroupingSeparator(' ');
		// Groups digits in threes with a space, so 25000 is written "25 000".
		format = new DecimalFormat("#,##0", symbols);
	}

	@Override
	public void drawOnMapView(Canvas canvas, MapComponent mapComponent) {
		if (!mapView.isInitialized())
			return;
		double metersPerPixel = MapViewScaleDrawing.getMetersPerPixel(mapComponent.getMapViewSettings());
		// The negated comparisons also reject NaN, not only zero and negative values.
		if (!(metersPerPixel > 0) || !(dpi > 0))
			return;
		// At 2.5 m per pixel and 254 dpi: 2.5 × 254 / 0.0254 = 25 000, drawn as "1 : 25 000".
		long denominator = Math.round(metersPerPixel * dpi / METERS_PER_INCH);
		canvas.drawText("1 : " + format.format(denominator), 12 * density, canvas.getHeight() - 26 * density, textPaint);
	}
}
