package pl.com.norveno.android.mapview.delegates;

import android.graphics.Rect;
import android.view.View;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * The zoom in and out buttons of the map view. A click zooms one scale step; a long press zooms in
 * to 1 km or out to the full extent. In the "zoom centre picker" state the buttons are shown
 * activated.
 */
public class ZoomButtonGUIManager {
	private final MapViewBase mapView;
	private final View zoomInButton;
	private final View zoomOutButton;
	private boolean zoomCenterPicker = false;

	public ZoomButtonGUIManager(final MapViewBase mapView) {
		this.mapView = mapView;
		zoomInButton = mapView.findViewById(R.id.map_view_zoomInButton);
		zoomOutButton = mapView.findViewById(R.id.map_view_zoomOutButton);

		zoomInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.zoomInOnce();
			}
		});
		zoomOutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.zoomOutOnce();
			}
		});
		zoomInButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mapView.zoomInToOneKilometer();
				return true;
			}
		});
		zoomOutButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mapView.zoomOutToFullExtent();
				return true;
			}
		});
		setButtonsEnabled(false);
	}

	public Rect getPositionOfZoomInButton() {
		return positionOf(zoomInButton);
	}

	public Rect getPositionOfZoomOutButton() {
		return positionOf(zoomOutButton);
	}

	/** The button's bounds in the map view's coordinates. */
	private Rect positionOf(View button) {
		Rect rect = new Rect();
		button.getDrawingRect(rect);
		mapView.offsetDescendantRectToMyCoords(button, rect);
		return rect;
	}

	public void setButtonsEnabled(boolean enabled) {
		zoomInButton.setEnabled(enabled);
		zoomOutButton.setEnabled(enabled);
	}

	public void setZoomButtonsState(boolean isZoomCenterPicker) {
		zoomCenterPicker = isZoomCenterPicker;
		zoomInButton.setActivated(isZoomCenterPicker);
		zoomOutButton.setActivated(isZoomCenterPicker);
	}

	public boolean isZoomButtonsDefaultState() {
		return !zoomCenterPicker;
	}
}
