/*
 * Builds plain buttons in the given container, in the order they are added. The command buttons
 * only broadcast an intent with their action string through the app's LocalBroadcastManager, and
 * whichever receiver listens for that action does the work. The share button builds a text from
 * the GPS fix, or from the map centre converted to WGS84, and broadcasts it as "mapView:send". The
 * GPS info button starts hidden, and callers switch it with showGpsInfoButton and
 * hideGpsInfoButton.
 */
package pl.com.norveno.android.mapview.views;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.GpsSatelliteStatusActivity;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The column of map action buttons. Each sends its "mapView:" command to the map view by local
 * broadcast: zoom to the full extent, zoom to 1 km, measure a line or an area, show coordinates,
 * share the position; the GPS info button (shown while GPS is on) opens the GPS status screen.
 */
public class MapActionButtons {
	private final Activity activity;
	private final ViewGroup container;
	/**
	 * Kept so that show and hide can switch its visibility later.
	 */
	private final Button gpsInfoButton;

	public MapActionButtons(Activity activity, ViewGroup container) {
		this.activity = activity;
		this.container = container;
		addCommandButton(R.string.map_view_action_full_extent, "mapView:zoomToFullExtent");
		addCommandButton(R.string.map_view_action_1km, "mapView:zoomTo1KmExtent");
		addCommandButton(R.string.map_view_action_measure_line, "mapView:startMeasureLine");
		addCommandButton(R.string.map_view_action_measure_area, "mapView:startMeasureArea");
		addCommandButton(R.string.map_view_action_coordinates, "mapView:startCoordinateTool");
		addButton(R.string.map_view_action_share, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharePosition();
			}
		});
		gpsInfoButton = addButton(R.string.map_view_action_gps_info, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapActionButtons.this.activity.startActivity(
						new Intent(MapActionButtons.this.activity, GpsSatelliteStatusActivity.class));
			}
		});
		// Hidden until a caller shows it, for example when GPS is switched on.
		hideGpsInfoButton();
	}

	private void addCommandButton(int labelResId, final String action) {
		addButton(labelResId, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBroadcast(new Intent(action));
			}
		});
	}

	private Button addButton(int labelResId, View.OnClickListener listener) {
		Button button = new Button(activity);
		button.setText(labelResId);
		// In sp, so the label follows the user's font scale.
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		button.setAllCaps(false);
		// setMinWidth belongs to TextView and setMinimumWidth to View. Both are zeroed so each
		// button is only as wide as its text.
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setOnClickListener(listener);
		container.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return button;
	}

	private void sendBroadcast(Intent intent) {
		// Uses the application context to get the app-wide local broadcast manager.
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * Shares the GPS position when there is one, otherwise the map centre, as a link to the place.
	 */
	private void sharePosition() {
		MapComponent mapComponent = MapComponent.getInstance();
		// Before the map is initialized, the click shares nothing.
		if (!mapComponent.isInitialized())
			return;
		double lat;
		double lon;
		GpsMapComponent gps = mapComponent.getGpsComponent();
		// The fix is used only when localization is enabled and a packet exists. Otherwise the map
		// centre is shared.
		GpsPacketData packet = gps != null && gps.isLocalizationEnabled() ? gps.getLastGpsPacket() : null;
		if (packet != null) {
			lat = packet.latitude;
			lon = packet.longitude;
		} else {
			MapPoint center = mapComponent.getMapCenter();
			int srid = mapComponent.getMapViewSettings().getMapReferenceSystem().getSRID();
			try {
				// A map already in WGS84 needs no transformation.
				if (srid != SpatialReferenceSystem.WGS84.srid)
					center = new SRSTransformation(srid, SpatialReferenceSystem.WGS84.srid).transform(center);
			} catch (IllegalStateException e) {
				// If the centre cannot be transformed, nothing is shared.
				return;
			}
			lat = center.y;
			lon = center.x;
		}
		String label;
		try {
			// URL-encoded so spaces and other special characters in the label survive inside the
			// link.
			label = URLEncoder.encode(activity.getString(R.string.map_view_share_label), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			label = "";
		}
		// The resource string is a format with one %s. For latitude 52.1 and longitude 21, it
		// receives the label followed by "@52.100000,21.000000". Locale.US keeps dots as decimal
		// separators.
		String text = String.format(Locale.US, activity.getString(R.string.goto_share_url),
				String.format(Locale.US, "%s@%.6f,%.6f", label, lat, lon));
		Intent intent = new Intent("mapView:send");
		// The text travels as EXTRA_TEXT for the receiver of "mapView:send".
		intent.putExtra(Intent.EXTRA_TEXT, text);
		sendBroadcast(intent);
	}

	public void showGpsInfoButton() {
		gpsInfoButton.setVisibility(View.VISIBLE);
	}

	public void hideGpsInfoButton() {
		gpsInfoButton.setVisibility(View.GONE);
	}
}
