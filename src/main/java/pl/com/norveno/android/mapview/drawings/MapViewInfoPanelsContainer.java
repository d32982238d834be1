/*
 * Draws the registered info panels one under another at the right edge, starting below the action
 * bar. Each panel is given the current top and returns the height it used. A hidden panel returns
 * 0 and takes neither space nor a gap.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.view.ActionBarHelper;

/**
 * The info panels of the map, stacked in the upper right corner below the action bar.
 */
public class MapViewInfoPanelsContainer implements MapViewDrawing {
	private final MapViewBase mapView;
	private final List<MapViewInfoPanel> panels = new CopyOnWriteArrayList<MapViewInfoPanel>();

	public MapViewInfoPanelsContainer(MapViewBase mapView) {
		this.mapView = mapView;
	}

	public void addPanel(MapViewInfoPanel panel) {
		// A panel already in the list is not added again, so it is drawn once per frame.
		if (!panels.contains(panel))
			panels.add(panel);
	}

	public void removePanel(MapViewInfoPanel panel) {
		panels.remove(panel);
	}

	@Override
	public void drawOnMapView(Canvas canvas, MapComponent mapComponent) {
		float density = mapView.getResources().getDisplayMetrics().density;
		// The stack starts 8dp below the action bar and ends 8dp from the right edge.
		float top = ActionBarHelper.getActionBarHeight(mapView.getContext()) + 8 * density;
		float right = canvas.getWidth() - 8 * density;
		for (MapViewInfoPanel panel : panels) {
			float height = panel.drawPanel(canvas, right, top);
			if (height > 0)
				top += height + 4 * density;
		}
	}
}
