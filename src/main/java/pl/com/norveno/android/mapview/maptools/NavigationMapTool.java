package pl.com.norveno.android.mapview.maptools;

/**
 * A short map movement (zoom, scroll). Navigation tools run one after another.
 */
public abstract class NavigationMapTool extends MapToolBase {

	public abstract MapToolType getToolType();

	public DrawMapInBackgroundMode getDrawMapInBackgroundMode() {
		return DrawMapInBackgroundMode.DRAW_FROM_MEM_CACHE;
	}
}
