package pl.com.norveno.android.mapview.maptools;

/**
 * Kind of a navigation tool, as a bit flag so that kinds can be tested against a mask.
 */
public enum MapToolType {
	ZOOM_TOUCH(1),
	ZOOM_BUTTON(2),
	SCROLL(4);

	public final int flag;

	MapToolType(int flag) {
		this.flag = flag;
	}

	public boolean isFlagInMask(int mask) {
		return (mask & flag) != 0;
	}
}
