package pl.com.norveno.android.mapview;

/**
 * Calls from MapComponent to the map view it draws on. Both may come from a background thread.
 */
public interface MapComponentCallbackEvent {

	/**
	 * The map buffer started (true) or finished (false) rendering.
	 */
	void onMapProgressUpdate(boolean inProgress);

	/**
	 * The map view should redraw.
	 */
	void onMapInvalidateNeeded();
}
