/*
 * While GPS localization is on, draws a right-aligned block of text lines in the map's panel
 * stack. Before any packet arrives the block shows a searching message. After that it shows
 * latitude and longitude, the accuracy when known, and the name of the fix state. The constructor
 * adds the panel to the map's panel container, which calls drawPanel with a corner and places the
 * next panel below the returned height; recycle removes the panel.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapView;

/**
 * While GPS localization is on, shows the fix state, the position and its accuracy.
 */
public class GpsFixInfoPanel implements MapViewInfoPanel {
	private final MapView mapView;
	private final GpsMapComponent gpsComponent;
	private final float density;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint backgroundPaint = new Paint();

	public GpsFixInfoPanel(MapView mapView, GpsMapComponent gpsComponent) {
		this.mapView = mapView;
		this.gpsComponent = gpsComponent;
		density = mapView.getResources().getDisplayMetrics().density;
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(12 * density);
		backgroundPaint.setColor(Color.argb(200, 255, 255, 255));
		mapView.getPanelsContainer().addPanel(this);
	}

	@Override
	public float drawPanel(Canvas canvas, float right, float top) {
		if (gpsComponent == null || !gpsComponent.isLocalizationEnabled())
			return 0;
		List<String> lines = new ArrayList<String>();
		GpsPacketData packet = gpsComponent.getLastGpsPacket();
		if (packet == null) {
			lines.add(mapView.getContext().getString(R.string.map_view_gps_searching));
		} else {
			// Locale.US keeps a dot as the decimal separator whatever the device locale is.
			lines.add(String.format(Locale.US, "%.6f N  %.6f E", packet.latitude, packet.longitude));
			if (packet.accuracy != null)
				lines.add(String.format(Locale.US, "\u00b1 %.1f m", packet.accuracy));
			lines.add(packet.state.stateType.name());
		}
		float width = 0;
		for (String line : lines)
			width = Math.max(width, textPaint.measureText(line));
		// At density 2 with three lines: the line height is 32 px, the padding is 8 px and the
		// height is 3 × 32 + 16 = 112 px.
		float lineHeight = 16 * density;
		float padding = 4 * density;
		float height = lines.size() * lineHeight + 2 * padding;
		// The box is as wide as the widest line plus padding on both sides, and its right edge is
		// at right.
		canvas.drawRect(right - width - 2 * padding, top, right, top + height, backgroundPaint);
		// The first baseline sits one text size (12dp) below the top padding, so the first line's
		// glyphs fall inside the box.
		float y = top + padding + 12 * density;
		for (String line : lines) {
			canvas.drawText(line, right - width - padding, y, textPaint);
			y += lineHeight;
		}
		return height;
	}

	public void recycle() {
		mapView.getPanelsContainer().removePanel(this);
	}
}
