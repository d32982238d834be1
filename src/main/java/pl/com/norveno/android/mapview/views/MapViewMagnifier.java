/*
 * Draws a round, twice-magnified copy of the map around a preview point, with a border and a
 * cross-hair on top. A touch listener added to the map view records where the finger is. Each
 * touch, tool change, enable change or state restore calls updateVisibility. The view is shown
 * only while it is enabled, not recycled, in AUTO mode and getPreviewPoint gives a point.
 * setMapView must be called before anything is drawn, recycle removes the listener, and the
 * visibility mode and preview source survive through onSaveInstanceState and
 * onRestoreInstanceState.
 */
package pl.com.norveno.android.mapview.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;

/**
 * A round view showing the map magnified around a point: the point under the finger (while
 * touching) or the screen centre. Tools choose the preview source; NONE hides it.
 */
public class MapViewMagnifier extends View implements Recyclable {
	/**
	 * Scale applied around the preview point: a map distance of 10 px covers 20 px of the
	 * magnifier.
	 */
	private static final float ZOOM = 2f;
	/**
	 * Enum names are stored under these keys, so renaming a constant makes valueOf throw when an
	 * older saved state is restored.
	 */
	private static final String VISIBILITY_KEY = "magnifierVisibilityMode";
	private static final String SOURCE_KEY = "magnifierPreviewSource";

	/**
	 * HIDDEN keeps the magnifier invisible whatever the preview source; AUTO leaves the decision
	 * to isShowing.
	 */
	public enum VisibilityMode {
		AUTO,
		HIDDEN
	}

	public enum PreviewSource {
		NONE,
		TOUCH_POINT,
		SCREEN_CENTER
	}

	private MapView mapView;
	private VisibilityMode visibilityMode = VisibilityMode.AUTO;
	private PreviewSource previewSource = PreviewSource.NONE;
	/**
	 * Holds one level of history for restorePreviewSource and is reset to NONE after a restore, so
	 * a second restore in a row selects NONE.
	 */
	private PreviewSource previousPreviewSource = PreviewSource.NONE;
	/**
	 * Map-view coordinates of the finger, or null while no touch is in progress.
	 */
	private PointF touchPoint;
	/**
	 * Once set, isShowing stays false, since nothing clears the flag.
	 */
	private boolean recycled = false;
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clip = new Path();

	/**
	 * Returns false so the map view still handles every event itself. Any action other than up or
	 * cancel, including down, move and extra pointers, stores the position of the first pointer.
	 */
	private final View.OnTouchListener touchTracker = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				touchPoint = null;
			} else {
				touchPoint = new PointF(event.getX(), event.getY());
			}
			updateVisibility();
			return false;
		}
	};

	public MapViewMagnifier(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderPaint.setColor(Color.DKGRAY);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(3);
		// Starts hidden until updateVisibility decides; INVISIBLE keeps the view's layout space,
		// unlike GONE.
		setVisibility(INVISIBLE);
	}

	public void setMapView(MapView mapView) {
		// Keeps the listener from being added twice to the same map view.
		if (this.mapView != mapView) {
			this.mapView = mapView;
			mapView.addOnTouchListener(touchTracker);
		}
	}

	public void setVisibilityMode(VisibilityMode visibilityMode) {
		this.visibilityMode = visibilityMode;
		updateVisibility();
	}

	public void setPreviewSource(PreviewSource previewSource) {
		previousPreviewSource = this.previewSource;
		this.previewSource = previewSource;
		updateVisibility();
	}

	/**
	 * Goes back to the preview source used before the last setPreviewSource.
	 */
	public void restorePreviewSource() {
		previewSource = previousPreviewSource;
		previousPreviewSource = PreviewSource.NONE;
		updateVisibility();
	}

	/**
	 * The map view point being magnified, or null when there is none.
	 */
	public PointF getPreviewPoint() {
		// TOUCH_POINT gives null between touches, which hides the magnifier. SCREEN_CENTER builds
		// a new point on each call: a 1080x1920 map view gives (540, 960).
		if (previewSource == PreviewSource.TOUCH_POINT)
			return touchPoint;
		if (previewSource == PreviewSource.SCREEN_CENTER && mapView != null)
			return new PointF(mapView.getWidth() / 2f, mapView.getHeight() / 2f);
		return null;
	}

	public boolean isShowing() {
		return isEnabled() && !recycled && visibilityMode == VisibilityMode.AUTO && getPreviewPoint() != null;
	}

	private void updateVisibility() {
		setVisibility(isShowing() ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		updateVisibility();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		PointF point = getPreviewPoint();
		// The view stays blank until the map view is set and initialized.
		if (mapView == null || point == null || !mapView.isInitialized())
			return;
		MapComponent mapComponent = mapView.getMapComponent();
		float w = getWidth();
		float h = getHeight();
		clip.reset();
		clip.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		canvas.drawColor(Color.WHITE);
		// These three transforms place a map point p at centre + ZOOM * (p - point), so the
		// preview point lands in the middle. With a 200x200 view and point (540, 960), map point
		// (550, 960) is drawn at (120, 100).
		canvas.translate(w / 2, h / 2);
		canvas.scale(ZOOM, ZOOM);
		canvas.translate(-point.x, -point.y);
		mapComponent.drawMapOnMapView(canvas, null, mapView.getTemporalLayers(), true, false);
		// Restored first so the border and the 20 px cross-hair are drawn unscaled and outside the
		// clip.
		canvas.restore();
		canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2 - 2, borderPaint);
		canvas.drawLine(w / 2 - 10, h / 2, w / 2 + 10, h / 2, borderPaint);
		canvas.drawLine(w / 2, h / 2 - 10, w / 2, h / 2 + 10, borderPaint);
	}

	public void onSaveInstanceState(Bundle outBundle) {
		outBundle.putString(VISIBILITY_KEY, visibilityMode.name());
		outBundle.putString(SOURCE_KEY, previewSource.name());
	}

	/**
	 * Keys that are missing leave the current values, and updateVisibility applies the result at
	 * once.
	 */
	public void onRestoreInstanceState(Bundle inBundle) {
		if (inBundle.containsKey(VISIBILITY_KEY))
			visibilityMode = VisibilityMode.valueOf(inBundle.getString(VISIBILITY_KEY));
		if (inBundle.containsKey(SOURCE_KEY))
			previewSource = PreviewSource.valueOf(inBundle.getString(SOURCE_KEY));
		updateVisibility();
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		// Only the first call removes the touch listener; later calls do nothing.
		if (!recycled) {
			recycled = true;
			if (mapView != null)
				mapView.removeOnTouchListener(touchTracker);
		}
	}
}
