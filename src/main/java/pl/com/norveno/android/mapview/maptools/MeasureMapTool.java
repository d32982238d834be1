/*
 * Collects measurement vertices in map coordinates. A tap converts its screen position through the
 * map view settings and appends it, and the undo button removes the last vertex. Each redraw
 * converts the list back to screen positions and draws the vertices and the path, closed and
 * filled in area mode once three vertices exist. It then shows getMeasuredValue, which hands JTS
 * coordinates and the map's SRID to MeasureHelper. The mode and vertices go into a bundle so the
 * executor can recreate the tool through the Bundle constructor.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Measures a line's length or an area: each tap adds a vertex; the toolbar has undo and stop.
 */
public class MeasureMapTool extends CustomMapToolBase implements View.OnTouchListener {

	public enum OperationMode {
		MEASURE_LINE,
		MEASURE_AREA
	}

	private static final String MODE_PARAM = "measureMode";
	/**
	 * Bundle keys shared by onSaveInstanceState and the Bundle constructor.
	 */
	private static final String POINTS_PARAM = "measurePoints";

	private final OperationMode mode;
	/**
	 * Vertices in tap order. Repeated taps on one spot are kept as separate vertices.
	 */
	private final List<MapPoint> points = new ArrayList<MapPoint>();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textBackgroundPaint = new Paint();

	public MeasureMapTool(OperationMode mode) {
		super();
		this.mode = mode;
		initPaints();
	}

	public MeasureMapTool(Bundle inState) {
		super(inState);
		// A bundle without the mode makes valueOf throw. The executor's restore catches that and
		// restores no tool.
		mode = OperationMode.valueOf(inState.getString(MODE_PARAM));
		// Null when no array was saved, and the tool then starts empty.
		Parcelable[] saved = inState.getParcelableArray(POINTS_PARAM);
		if (saved != null) {
			for (Parcelable p : saved)
				points.add((MapPoint) p);
		}
		initPaints();
	}

	private void initPaints() {
		linePaint.setColor(Color.rgb(230, 80, 0));
		linePaint.setStrokeWidth(5);
		linePaint.setStyle(Paint.Style.STROKE);
		fillPaint.setColor(Color.argb(70, 230, 80, 0));
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(36);
		textBackgroundPaint.setColor(Color.argb(200, 255, 255, 255));
	}

	public OperationMode getOperationMode() {
		return mode;
	}

	@Override
	protected void executeTool() {
		super.executeTool();
		// the point under the finger shows magnified while the tool runs
		showMapMagnifier();
	}

	@Override
	public boolean addMapToolbarItems(MapViewBase mapView) {
		addImageButtonToMapToolbar((MapViewBaseWithToolbar) mapView, null, R.drawable.map_view_undo, true,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!points.isEmpty()) {
							// Removes the most recently tapped vertex. On an empty list the click
							// does nothing.
							points.remove(points.size() - 1);
							invalidateMapView();
						}
					}
				}, null);
		return super.addMapToolbarItems(mapView);
	}

	public void addMeasureScreenCoord(float x, float y) {
		// Stored in map coordinates, so panning or zooming later does not shift the vertex.
		points.add(getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y));
		invalidateMapView();
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		outBundle.putString(MODE_PARAM, mode.name());
		// Written as a typed array. The Bundle constructor casts each element back to MapPoint.
		outBundle.putParcelableArray(POINTS_PARAM, points.toArray(new MapPoint[points.size()]));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isTap(v, event)) {
			addMeasureScreenCoord(event.getX(), event.getY());
		}
		return false;
	}

	/**
	 * Length of the line in metres, or area of the polygon in square metres.
	 */
	public double getMeasuredValue() {
		int srid = getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID();
		if (mode == OperationMode.MEASURE_LINE) {
			// With fewer than two vertices the length is 0, and MeasureHelper is not called.
			return points.size() < 2 ? 0 : MeasureHelper.measureLineLength(coordinates(false), srid);
		}
		// An area needs at least three vertices. With fewer, the result is 0.
		return points.size() < 3 ? 0 : MeasureHelper.measurePolygonArea(coordinates(true), srid);
	}

	private Coordinate[] coordinates(boolean closed) {
		Coordinate[] coords = new Coordinate[points.size() + (closed ? 1 : 0)];
		for (int i = 0; i < points.size(); i++)
			coords[i] = new Coordinate(points.get(i).x, points.get(i).y);
		if (closed)
			coords[points.size()] = coords[0];
		return coords;
	}

	@Override
	public void drawOnMapView(Canvas canvas, Paint paint) {
		MapViewSettings settings = getMapComponent().getMapViewSettings();
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			PointF p = settings.screenCoordsFromMapCoords(points.get(i).x, points.get(i).y);
			if (i == 0)
				path.moveTo(p.x, p.y);
			else
				path.lineTo(p.x, p.y);
			// Drawn with the stroke paint, so each vertex shows as an outlined circle of radius 8.
			canvas.drawCircle(p.x, p.y, 8, linePaint);
		}
		// Only area mode closes the path. A line stays open at both ends.
		if (mode == OperationMode.MEASURE_AREA && points.size() > 2) {
			path.close();
			// The fill comes before the outline so the stroke is drawn on top.
			canvas.drawPath(path, fillPaint);
		}
		canvas.drawPath(path, linePaint);

		double value = getMeasuredValue();
		String text;
		if (mode == OperationMode.MEASURE_LINE) {
			// Example: 950 gives "950.0 m" and 12345 gives "12.345 km".
			text = value < 1000 ? String.format(Locale.US, "%.1f m", value)
					: String.format(Locale.US, "%.3f km", value / 1000);
		} else {
			// 10000 m² is one hectare. So 8500 gives "8500 m²" and 25000 gives "2.50 ha".
			text = value < 10000 ? String.format(Locale.US, "%.0f m\u00b2", value)
					: String.format(Locale.US, "%.2f ha", value / 10000);
		}
		// Centred horizontally, with the baseline at a quarter of the canvas height.
		float x = canvas.getWidth() / 2f - textPaint.measureText(text) / 2;
		float y = canvas.getHeight() * 0.25f;
		// The white box pads the text by 8 px at the sides and spans from 38 px above the baseline
		// to 12 px below.
		canvas.drawRect(x - 8, y - 38, x + textPaint.measureText(text) + 8, y + 12, textBackgroundPaint);
		canvas.drawText(text, x, y, textPaint);
	}
}
