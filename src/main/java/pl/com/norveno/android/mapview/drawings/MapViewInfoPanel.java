package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;

/**
 * A text panel in the upper right corner of the map.
 */
public interface MapViewInfoPanel {

	/**
	 * Draws the panel with its top right corner at (right, top).
	 *
	 * @return the height drawn, 0 when the panel is hidden
	 */
	float drawPanel(Canvas canvas, float right, float top);
}
