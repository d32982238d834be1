/*
 * Keeps an ordered list of drawings and draws each one in insertion order whenever the container
 * itself is drawn, so later additions paint over earlier ones. The list is a CopyOnWriteArrayList,
 * so drawings can be added or removed while a draw is iterating; that loop works on the snapshot
 * taken when it began.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Drawings shown over the map, drawn in the order they were added.
 */
public class MapViewDrawingContainer implements MapViewDrawing {
	private final List<MapViewDrawing> drawings = new CopyOnWriteArrayList<MapViewDrawing>();

	public void clearAllDrawings() {
		drawings.clear();
	}

	public void addOnTopDrawing(MapViewDrawing drawing) {
		// Duplicates are not checked, so a drawing added twice is drawn twice.
		drawings.add(drawing);
	}

	public void removeOnTopDrawing(MapViewDrawing drawing) {
		drawings.remove(drawing);
	}

	public void drawOnTop(Canvas canvas, MapComponent mapComponent) {
		for (MapViewDrawing drawing : drawings)
			drawing.drawOnMapView(canvas, mapComponent);
	}

	@Override
	public void drawOnMapView(Canvas canvas, MapComponent mapComponent) {
		drawOnTop(canvas, mapComponent);
	}
}
