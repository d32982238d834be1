package pl.com.norveno.android.mapview.controls;

/**
 * Touch state shared by the touch listener and the gesture listener: while two fingers pinch, the
 * gesture listener does not pan the map.
 */
public class TouchDelegator {
	private volatile boolean multiTouch = false;

	public boolean isMultiTouch() {
		return multiTouch;
	}

	public void setMultiTouch(boolean multiTouch) {
		this.multiTouch = multiTouch;
	}
}
