/*
 * Draws a stroked circle on the map for each coordinate in the array last passed to updatePoints,
 * with the circle at the selected index drawn larger. Each setter stores its value and asks the
 * map view to redraw, and every draw converts the map coordinates to screen pixels again, so the
 * handles follow panning and zooming. The constructor adds the drawing to the toolbar's drawings
 * when the view has a toolbar. recycle removes it there and drops the points, so later draws
 * return at once.
 */
package pl.com.norveno.android.mapview.delegates;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.drawings.MapViewDrawing;

/**
 * Draws the mid-edge handles of the free-shape extent picker (the selected one larger).
 */
public class FreeshapeExtentPickerViewDelegate implements MapViewDrawing {
	private final MapViewBase mapView;
	private final float density;
	private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Coordinate[] points;
	/**
	 * -1 matches no array index, so no handle is enlarged until setSelectedPoint is called.
	 */
	private int selectedPoint = -1;

	public FreeshapeExtentPickerViewDelegate(MapViewBase mapView) {
		this.mapView = mapView;
		density = mapView.getResources().getDisplayMetrics().density;
		handlePaint.setColor(Color.rgb(0, 120, 200));
		handlePaint.setStyle(Paint.Style.STROKE);
		// The stroke width and radii are in density-independent units: at density 2 the stroke is
		// 4 px and the radii are 14 px and 24 px.
		handlePaint.setStrokeWidth(2 * density);
		if (mapView instanceof MapViewBaseWithToolbar)
			((MapViewBaseWithToolbar) mapView).addToolDrawing(this);
	}

	public void updatePoints(Coordinate[] points) {
		this.points = points;
		mapView.invalidateView();
	}

	public void setSelectedPoint(int index) {
		selectedPoint = index;
		mapView.invalidateView();
	}

	@Override
	public void drawOnMapView(Canvas canvas, MapComponent mapComponent) {
		if (points == null)
			return;
		for (int i = 0; i < points.length; i++) {
			PointF p = mapComponent.getMapViewSettings().screenCoordsFromMapCoords(points[i].x, points[i].y);
			// Radius 12 for the selected index, 7 for the rest, scaled by density.
			canvas.drawCircle(p.x, p.y, (i == selectedPoint ? 12 : 7) * density, handlePaint);
		}
	}

	public void recycle() {
		if (mapView instanceof MapViewBaseWithToolbar)
			((MapViewBaseWithToolbar) mapView).removeToolDrawing(this);
		points = null;
	}
}
