package pl.com.norveno.android.mapview.maptools;

/**
 * Scrolls the map so that the point dx, dy pixels away from the screen centre comes to the centre.
 */
public class ScrollScreenTool extends NavigationMapTool {
	private final float dx;
	private final float dy;

	public ScrollScreenTool(float dx, float dy) {
		this.dx = dx;
		this.dy = dy;
	}

	@Override
	public MapToolType getToolType() {
		return MapToolType.SCROLL;
	}

	@Override
	protected void executeTool() {
		getMapComponent().moveByPixels(-dx, -dy);
		finish();
	}
}
