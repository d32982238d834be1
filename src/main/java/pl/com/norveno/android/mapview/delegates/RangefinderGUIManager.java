package pl.com.norveno.android.mapview.delegates;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

/**
 * The map's link to an external laser rangefinder. No rangefinder device is supported: it shows
 * nothing.
 */
public class RangefinderGUIManager {

	public RangefinderGUIManager(MapView mapView, MapComponent mapComponent) {
	}

	public void recycle() {
	}
}
