package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Locale;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Shows the coordinates of a point of the map: the map's own and, for a projected map, WGS84
 * latitude and longitude. A tap moves the point.
 */
public class CoordinatesMapTool extends CustomMapToolBase implements View.OnTouchListener {
	private static final String POINT_PARAM = "coordinatesPoint";

	private MapPoint point;
	private final PointF touchDown = new PointF();
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textBackgroundPaint = new Paint();

	public CoordinatesMapTool() {
		super();
		initPaints();
	}

	public CoordinatesMapTool(Bundle inState) {
		super(inState);
		point = inState.getParcelable(POINT_PARAM);
		initPaints();
	}

	private void initPaints() {
		markerPaint.setColor(Color.RED);
		markerPaint.setStrokeWidth(3);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(32);
		textBackgroundPaint.setColor(Color.argb(200, 255, 255, 255));
	}

	@Override
	protected void executeTool() {
		super.executeTool();
		if (point == null)
			point = getMapComponent().getMapCenter();
	}

	/**
	 * Shows the coordinates of the point under the given screen position.
	 */
	public void setTouchPoint(float x, float y) {
		point = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
		invalidateMapView();
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		outBundle.putParcelable(POINT_PARAM, point);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getPointerCount() == 1) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				touchDown.set(event.getX(), event.getY());
			} else if (event.getAction() == MotionEvent.ACTION_UP
					&& Math.hypot(event.getX() - touchDown.x, event.getY() - touchDown.y)
							< ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
				setTouchPoint(event.getX(), event.getY());
			}
		}
		return false;
	}

	@Override
	public void drawOnMapView(Canvas canvas, Paint paint) {
		if (point == null)
			return;
		MapViewSettings settings = getMapComponent().getMapViewSettings();
		PointF screen = settings.screenCoordsFromMapCoords(point.x, point.y);
		canvas.drawLine(screen.x - 20, screen.y, screen.x + 20, screen.y, markerPaint);
		canvas.drawLine(screen.x, screen.y - 20, screen.x, screen.y + 20, markerPaint);

		int srid = settings.getMapReferenceSystem().getSRID();
		String text = String.format(Locale.US, "EPSG:%d  %.6f, %.6f", srid, point.x, point.y);
		if (srid != SpatialReferenceSystem.WGS84.srid) {
			try {
				MapPoint wgs84 = new SRSTransformation(srid, SpatialReferenceSystem.WGS84.srid).transform(point);
				text += String.format(Locale.US, "\n%.6f N  %.6f E", wgs84.y, wgs84.x);
			} catch (IllegalStateException e) {
				// outside the reference system: only the map coordinates are shown
			}
		}
		float y = screen.y + 50;
		for (String line : text.split("\n")) {
			float width = textPaint.measureText(line);
			canvas.drawRect(screen.x - width / 2 - 6, y - 34, screen.x + width / 2 + 6, y + 10, textBackgroundPaint);
			canvas.drawText(line, screen.x - width / 2, y, textPaint);
			y += 44;
		}
	}
}
