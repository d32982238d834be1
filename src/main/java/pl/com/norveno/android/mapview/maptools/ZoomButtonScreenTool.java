package pl.com.norveno.android.mapview.maptools;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Zooms about the map centre by a number of scale steps (+1 in, -1 out), within the scale ladder.
 */
public class ZoomButtonScreenTool extends NavigationMapTool {
	private final int scaleIndexOffset;

	public ZoomButtonScreenTool(int scaleIndexOffset) {
		this.scaleIndexOffset = scaleIndexOffset;
	}

	@Override
	public MapToolType getToolType() {
		return MapToolType.ZOOM_BUTTON;
	}

	@Override
	protected void executeTool() {
		MapComponent mapComponent = getMapComponent();
		int maxScaleIndex = mapComponent.getMapViewSettings().getMapReferenceSystem().getMaxScaleIndex();
		int scaleIndex = Math.max(0, Math.min(maxScaleIndex, mapComponent.getScaleIndex() + scaleIndexOffset));
		if (scaleIndex != mapComponent.getScaleIndex())
			mapComponent.setScaleIndex(scaleIndex);
		finish();
	}
}
