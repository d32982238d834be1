/*
 * Marks one map point and labels it with its coordinates. The point is restored from a bundle or,
 * on start, taken from the map centre, and each tap replaces it with the map point under the
 * finger. On each redraw the point is converted to screen coordinates, drawn as a red cross, and
 * labelled in the map's EPSG system and, when that transformation succeeds, in WGS84. The
 * toolbar's dialog parses an EPSG code and two numbers and checks that the code can be transformed
 * to WGS84 before handing them to the goto point component.
 */
package pl.com.norveno.android.mapview.maptools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Locale;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Shows the coordinates of a point of the map: the map's own and, for a projected map, WGS84
 * latitude and longitude. A tap moves the point. The toolbar's goto button adds a goto point by
 * coordinates, offering those of the shown point.
 */
public class CoordinatesMapTool extends CustomMapToolBase implements View.OnTouchListener {
	/**
	 * Bundle key under which onSaveInstanceState writes the point and the Bundle constructor reads
	 * it back.
	 */
	private static final String POINT_PARAM = "coordinatesPoint";

	/**
	 * Held in map coordinates. It is null until a restore or executeTool sets it, and
	 * drawOnMapView draws nothing while it is null.
	 */
	private MapPoint point;
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textBackgroundPaint = new Paint();

	public CoordinatesMapTool() {
		super();
		initPaints();
	}

	public CoordinatesMapTool(Bundle inState) {
		super(inState);
		// May be null if the bundle holds no point; executeTool then falls back to the map centre.
		point = inState.getParcelable(POINT_PARAM);
		initPaints();
	}

	private void initPaints() {
		markerPaint.setColor(Color.RED);
		// Sizes here are raw pixels, not scaled by the screen density.
		markerPaint.setStrokeWidth(3);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(32);
		textBackgroundPaint.setColor(Color.argb(200, 255, 255, 255));
	}

	@Override
	protected void executeTool() {
		super.executeTool();
		showMapMagnifier();
		// Only fills in a missing point, so a point restored from the bundle is kept.
		if (point == null)
			point = getMapComponent().getMapCenter();
	}

	@Override
	public boolean addMapToolbarItems(MapViewBase mapView) {
		addImageButtonToMapToolbar((MapViewBaseWithToolbar) mapView, null, R.drawable.map_view_goto_add, true,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAddGotoPointDialog();
					}
				}, null);
		return super.addMapToolbarItems(mapView);
	}

	/**
	 * Asks for an EPSG code and coordinates (the shown point's at first) and adds a goto point there.
	 */
	public void showAddGotoPointDialog() {
		Context context = getMapView().getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Signed decimal input, so negative coordinates and fractions can be typed.
		int decimal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
		// Prefilled with the map's CRS because the prefilled x and y are the point's map
		// coordinates.
		final EditText epsg = field(layout, R.string.goto_coordinates_epsg, String.valueOf(getMapComponent().getMapCrs()),
				InputType.TYPE_CLASS_NUMBER);
		final EditText x = field(layout, R.string.goto_coordinates_x,
				point == null ? "" : String.format(Locale.US, "%.6f", point.x), decimal);
		final EditText y = field(layout, R.string.goto_coordinates_y,
				point == null ? "" : String.format(Locale.US, "%.6f", point.y), decimal);
		new AlertDialog.Builder(context)
				.setTitle(R.string.goto_coordinates_title)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addGotoPoint(epsg.getText().toString(), x.getText().toString(), y.getText().toString());
					}
				})
				.setNeutralButton(R.string.goto_list_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Adds no point. It only broadcasts an action asking whatever listens for
						// it to show the goto list.
						getMapComponent().getLocalBroadcastManager().sendBroadcast(new Intent("goto:showGotoListDialog"));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private static EditText field(LinearLayout layout, int hintResId, String text, int inputType) {
		EditText field = new EditText(layout.getContext());
		field.setHint(hintResId);
		field.setInputType(inputType);
		field.setText(text);
		layout.addView(field);
		return field;
	}

	/**
	 * The goto component asks for the description of the point; unknown codes and unreadable
	 * numbers are refused with a message.
	 */
	private void addGotoPoint(String epsgText, String xText, String yText) {
		int epsg;
		double x;
		double y;
		try {
			// Trimmed because the parsers reject surrounding spaces. An empty or non-numeric field
			// throws NumberFormatException and leads to the toast.
			epsg = Integer.parseInt(epsgText.trim());
			// A comma is turned into a dot, so "52,5" parses as 52.5.
			x = Double.parseDouble(xText.trim().replace(',', '.'));
			y = Double.parseDouble(yText.trim().replace(',', '.'));
			// throws for a code that proj4j does not know
			new SRSTransformation(epsg, SpatialReferenceSystem.WGS84.srid);
		} catch (NumberFormatException | IllegalStateException e) {
			// Returning here means nothing is added after the message.
			Toast.makeText(getMapView().getContext(), R.string.goto_coordinates_invalid, Toast.LENGTH_LONG).show();
			return;
		}
		// The coordinates are passed in the entered system together with its code, not converted
		// to map coordinates.
		getMapComponent().getGotoPointComponent().addRealCoords(epsg, x, y);
	}

	/**
	 * Shows the coordinates of the point under the given screen position.
	 */
	public void setTouchPoint(float x, float y) {
		// Converted once, at tap time, so later pans and zooms move the marker with the map.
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
		if (isTap(v, event)) {
			setTouchPoint(event.getX(), event.getY());
		}
		// Returning false leaves the event unconsumed.
		return false;
	}

	@Override
	public void drawOnMapView(Canvas canvas, Paint paint) {
		if (point == null)
			return;
		MapViewSettings settings = getMapComponent().getMapViewSettings();
		// Recomputed on every redraw so the cross follows the current pan and zoom.
		PointF screen = settings.screenCoordsFromMapCoords(point.x, point.y);
		canvas.drawLine(screen.x - 20, screen.y, screen.x + 20, screen.y, markerPaint);
		canvas.drawLine(screen.x, screen.y - 20, screen.x, screen.y + 20, markerPaint);

		int srid = settings.getMapReferenceSystem().getSRID();
		String text = String.format(Locale.US, "EPSG:%d  %.6f, %.6f", srid, point.x, point.y);
		// For a WGS84 map the first line already holds longitude and latitude, so no second line
		// is added.
		if (srid != SpatialReferenceSystem.WGS84.srid) {
			try {
				MapPoint wgs84 = new SRSTransformation(srid, SpatialReferenceSystem.WGS84.srid).transform(point);
				// y is latitude and x is longitude. The N and E letters are fixed, so a southern
				// point shows a negative N value.
				text += String.format(Locale.US, "\n%.6f N  %.6f E", wgs84.y, wgs84.x);
			} catch (IllegalStateException e) {
				// outside the reference system: only the map coordinates are shown
			}
		}
		// The first baseline is 50 px below the point, and each further line is 44 px lower.
		float y = screen.y + 50;
		for (String line : text.split("\n")) {
			float width = textPaint.measureText(line);
			// The white box reaches 34 px above the baseline and 10 px below it, with 6 px
			// padding, centred on the point like the text.
			canvas.drawRect(screen.x - width / 2 - 6, y - 34, screen.x + width / 2 + 6, y + 10, textBackgroundPaint);
			canvas.drawText(line, screen.x - width / 2, y, textPaint);
			y += 44;
		}
	}
}
