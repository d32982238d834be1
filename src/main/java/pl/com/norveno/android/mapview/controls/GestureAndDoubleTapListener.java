package pl.com.norveno.android.mapview.controls;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * One-finger gestures on the map: dragging pans it, a double tap zooms in one step about the tapped
 * point, and a long press is passed to the map view's long press listener.
 */
public class GestureAndDoubleTapListener extends GestureDetector.SimpleOnGestureListener {
	private final MapViewBase mapView;
	private final MapComponent mapComponent;
	private final TouchDelegator touchDelegator;

	public GestureAndDoubleTapListener(Context context, MapViewBase mapView, MapComponent mapComponent,
			TouchDelegator touchDelegator) {
		this.mapView = mapView;
		this.mapComponent = mapComponent;
		this.touchDelegator = touchDelegator;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (touchDelegator.isMultiTouch() || !mapComponent.isInitialized())
			return false;
		mapComponent.moveByPixels(-distanceX, -distanceY);
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (!mapComponent.isInitialized())
			return false;
		mapView.zoomToAnimation((int) e.getX(), (int) e.getY(), 1);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (!touchDelegator.isMultiTouch())
			mapView.raiseOnLongPressPointEvent(e);
	}
}
