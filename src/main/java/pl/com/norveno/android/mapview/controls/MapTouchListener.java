/*
 * Registered listeners are asked in turn, and the first that returns true ends handling of the
 * event. Otherwise, while the detector switch is on, handlePinch tracks the two-finger distance
 * and sets the TouchDelegator flag that stops the gesture listener from panning, and the event
 * also goes to the gesture detector. onTouch returns true in every case, so the view goes on
 * receiving the later events of each gesture.
 */
package pl.com.norveno.android.mapview.controls;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * The map view's touch listener. Registered listeners (e.g. running tools) see each event first
 * and may consume it; otherwise a two-finger pinch zooms by whole scale steps about the fingers'
 * midpoint when a finger is lifted, and the gesture detector handles the rest.
 */
public class MapTouchListener implements View.OnTouchListener {
	private final MapViewBase mapView;
	private final MapComponent mapComponent;
	private final TouchDelegator touchDelegator;
	private final GestureDetector gestureDetector;
	private final List<View.OnTouchListener> listeners = new ArrayList<View.OnTouchListener>();
	/**
	 * When false, pinch and gesture handling are both skipped, but registered listeners still get
	 * events.
	 */
	private boolean gestureDetectorOn = true;

	private float pinchStartDistance;
	private float pinchDistance;
	private float pinchFocusX;
	private float pinchFocusY;

	public MapTouchListener(MapViewBase mapView, MapComponent mapComponent, TouchDelegator touchDelegator,
			GestureDetector gestureDetector) {
		this.mapView = mapView;
		this.mapComponent = mapComponent;
		this.touchDelegator = touchDelegator;
		this.gestureDetector = gestureDetector;
	}

	public void gestureDetectorSwitch(boolean isOn) {
		gestureDetectorOn = isOn;
	}

	public void addListener(View.OnTouchListener listener) {
		// Duplicates are ignored, so no listener is called twice for one event.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public boolean removeListener(View.OnTouchListener listener) {
		return listeners.remove(listener);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Iterating over a copy lets a listener add or remove listeners while being called.
		for (View.OnTouchListener listener : new ArrayList<View.OnTouchListener>(listeners)) {
			if (listener.onTouch(v, event))
				return true;
		}
		if (gestureDetectorOn) {
			handlePinch(event);
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	private void handlePinch(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger starts a pinch, so a third finger does not reset the start
			// distance or focus.
			if (event.getPointerCount() == 2) {
				touchDelegator.setMultiTouch(true);
				pinchStartDistance = spacing(event);
				pinchDistance = pinchStartDistance;
				// The focus stays fixed at the midpoint where the pinch began; later moves change
				// only the distance.
				pinchFocusX = (event.getX(0) + event.getX(1)) / 2;
				pinchFocusY = (event.getY(0) + event.getY(1)) / 2;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchDelegator.isMultiTouch() && event.getPointerCount() >= 2)
				pinchDistance = spacing(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// A pointer count of 2 here means one finger leaves and one remains. Setting
			// pinchStartDistance to 0 afterwards allows one zoom per pinch.
			if (touchDelegator.isMultiTouch() && event.getPointerCount() == 2 && pinchStartDistance > 0
					&& mapComponent.isInitialized()) {
				// Rounded base-2 log of the spread ratio: 200 to 420 px gives log2(2.1) ≈ 1.07, so
				// one step in, and 200 to 120 px gives ≈ -0.74, so one step out. Ratios between
				// about 0.71 and 1.41 round to 0 and do not zoom.
				int scaleOffset = (int) Math.round(Math.log(pinchDistance / pinchStartDistance) / Math.log(2));
				if (scaleOffset != 0)
					mapView.zoomToAnimation((int) pinchFocusX, (int) pinchFocusY, scaleOffset);
				pinchStartDistance = 0;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The flag clears only when the last finger lifts, so the finger left after a pinch
			// does not pan the map.
			touchDelegator.setMultiTouch(false);
			break;
		default:
			break;
		}
	}

	private static float spacing(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
