package pl.com.norveno.android.geo;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The temporary layers a map view shows over the map (none yet); it lives as long as the view.
 */
public class TemporalMapLayerCollection implements Recyclable {

	private boolean recycled = false;

	public TemporalMapLayerCollection(MapComponent mapComponent) {
	}

	@Override
	public void recycle() {
		recycled = true;
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}
}
