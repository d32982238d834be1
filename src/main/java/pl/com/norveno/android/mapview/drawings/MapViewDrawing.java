package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Something drawn over the map, in screen coordinates.
 */
public interface MapViewDrawing {
	void drawOnMapView(Canvas canvas, MapComponent mapComponent);
}
