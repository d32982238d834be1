package pl.com.norveno.android.mapview.commons;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

/**
 * A view of the map at one scale: what is visible and where map points land on the canvas drawn.
 */
public interface MapPerspective {

	/**
	 * The map extent covered by the canvas.
	 */
	MapExtent getMapExtent();

	/**
	 * Map units per pixel.
	 */
	double getScaleResolution();

	/**
	 * Canvas pixel of a map point; y grows downwards on the canvas and upwards on the map.
	 */
	PointF screenCoordsFromMapCoords(double x, double y);
}
