/*
 * Draws the last GPS position when localization is on and GpsPacketValidator accepts the packet
 * for drawing. The WGS84 position is reprojected into the map's reference system when the two
 * differ, then converted to screen pixels. It is drawn as a fixed-size dot inside a translucent
 * circle whose radius is the accuracy in metres, turned into pixels with MapViewScaleDrawing's
 * metres per pixel.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * The GPS position: a dot in a circle of its accuracy.
 */
public class MapViewGpsDrawing implements MapViewDrawing {
	private final float density;
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint accuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapViewGpsDrawing(MapView mapView) {
		density = mapView.getResources().getDisplayMetrics().density;
		dotPaint.setColor(Color.rgb(0, 90, 230));
		accuracyPaint.setColor(Color.argb(60, 0, 90, 230));
	}

	@Override
	public void drawOnMapView(Canvas canvas, MapComponent mapComponent) {
		GpsMapComponent gps = mapComponent.getGpsComponent();
		if (gps == null || !gps.isLocalizationEnabled())
			return;
		GpsPacketData packet = gps.getLastGpsPacket();
		if (!GpsPacketValidator.isEligibleForDrawing(packet))
			return;
		MapViewSettings settings = mapComponent.getMapViewSettings();
		int srid = settings.getMapReferenceSystem().getSRID();
		// MapPoint takes x and then y, so longitude is x and latitude is y.
		MapPoint position = new MapPoint(packet.longitude, packet.latitude);
		try {
			if (srid != SpatialReferenceSystem.WGS84.srid)
				position = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, srid).transform(position);
		} catch (IllegalStateException e) {
			// When the transformation fails, nothing is drawn for this frame.
			return;
		}
		PointF screen = settings.screenCoordsFromMapCoords(position.x, position.y);
		double metersPerPixel = MapViewScaleDrawing.getMetersPerPixel(settings);
		// With an accuracy of 15 m at 0.5 m per pixel the radius is 30 px. The guard skips the
		// circle when the scale is zero or not positive, which avoids dividing by it.
		if (metersPerPixel > 0)
			canvas.drawCircle(screen.x, screen.y, (float) (packet.accuracy / metersPerPixel), accuracyPaint);
		// The dot is drawn after the accuracy circle so that it stays on top.
		canvas.drawCircle(screen.x, screen.y, 6 * density, dotPaint);
	}
}
