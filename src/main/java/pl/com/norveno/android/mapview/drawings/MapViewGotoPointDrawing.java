/*
 * Draws the markers last published by GotoPointGUIManager.refreshView. For each marker it converts
 * the map position to screen pixels, fills a circle in one of two colours depending on whether the
 * marker is selected, and centres the label in it. It keeps no state besides its paints, so what
 * it shows changes only after the manager refreshes.
 */
package pl.com.norveno.android.mapview.drawings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.delegates.GotoPointGUIManager;

/**
 * The goto objects: a numbered marker each, the selected one in another colour.
 */
public class MapViewGotoPointDrawing implements MapViewDrawing {
	private final GotoPointGUIManager manager;
	private final float density;
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapViewGotoPointDrawing(GotoPointGUIManager manager, Context context) {
		this.manager = manager;
		density = context.getResources().getDisplayMetrics().density;
		markerPaint.setColor(Color.rgb(120, 0, 160));
		selectedPaint.setColor(Color.rgb(220, 0, 120));
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void drawOnMapView(Canvas canvas, MapComponent mapComponent) {
		// The manager's list is read once for each draw.
		for (GotoPointGUIManager.GotoMarker marker : manager.getMarkers()) {
			PointF p = mapComponent.getMapViewSettings().screenCoordsFromMapCoords(marker.mapPoint.x, marker.mapPoint.y);
			canvas.drawCircle(p.x, p.y, 10 * density, marker.selected ? selectedPaint : markerPaint);
			// CENTER alignment centres the text horizontally. A baseline 4dp below the centre
			// places the 12dp text roughly in the middle of the 10dp circle.
			canvas.drawText(marker.label, p.x, p.y + 4 * density, textPaint);
		}
	}
}
