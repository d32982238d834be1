/*
 * Runs as part of the map's drawing. While the view's magnifier is showing and has a preview
 * point, it rings that screen point in red and invalidates the magnifier so that its enlarged view
 * redraws along with the map.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * While the magnifier shows, rings the magnified point on the map and redraws the magnifier with
 * the map.
 */
public class MapViewMagnifierDrawing implements MapViewDrawing {
	private final MapView mapView;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapViewMagnifierDrawing(MapView mapView) {
		this.mapView = mapView;
		ringPaint.setColor(Color.RED);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2 * mapView.getResources().getDisplayMetrics().density);
	}

	@Override
	public void drawOnMapView(Canvas canvas, MapComponent mapComponent) {
		MapViewMagnifier magnifier = mapView.getMagnifier();
		// The point is in the map view's screen coordinates and is drawn directly without
		// conversion.
		PointF point = magnifier.getPreviewPoint();
		if (point != null && magnifier.isShowing()) {
			canvas.drawCircle(point.x, point.y, 12 * mapView.getResources().getDisplayMetrics().density, ringPaint);
			// The magnifier is invalidated on each map draw while it shows, so its content stays
			// in step with the map.
			magnifier.invalidate();
		}
	}
}
