package pl.com.norveno.android.mapview.maptools;

/**
 * Life of a map tool: created, executing, finished.
 */
public enum MapToolStatus {
	NEW,
	EXECUTING,
	FINISHED
}
