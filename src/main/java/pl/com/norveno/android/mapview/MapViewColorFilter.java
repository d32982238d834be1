package pl.com.norveno.android.mapview;

/**
 * Colour filters a map view can draw the map through.
 */
public enum MapViewColorFilter {
	NO_FILTER, GRAY_SCALE, HIGH_CONTRAST
}
