package pl.com.norveno.android.mapview.maptools;

/**
 * What the map view draws under a running navigation tool: only the background, the map from the
 * memory cache, or the map as usual.
 */
public enum DrawMapInBackgroundMode {
	DO_NOT_DRAW,
	DRAW_FROM_MEM_CACHE,
	DRAW
}
