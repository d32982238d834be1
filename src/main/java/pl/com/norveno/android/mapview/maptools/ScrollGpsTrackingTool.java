package pl.com.norveno.android.mapview.maptools;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

/**
 * Centres the map on a GPS position given in map coordinates.
 */
public class ScrollGpsTrackingTool extends NavigationMapTool {
	private final float mapX;
	private final float mapY;

	public ScrollGpsTrackingTool(float mapX, float mapY) {
		this.mapX = mapX;
		this.mapY = mapY;
	}

	/**
	 * The map is moved at once, so the duration is not used.
	 */
	public void setDurationMillis(int durationMillis) {
	}

	@Override
	public MapToolType getToolType() {
		return MapToolType.SCROLL;
	}

	@Override
	protected void executeTool() {
		getMapComponent().setMapCenter(new MapPoint(mapX, mapY));
		finish();
	}
}
