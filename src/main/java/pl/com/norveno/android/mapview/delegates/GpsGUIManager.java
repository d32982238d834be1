/*
 * Drives the map view's GPS controls through the GPS component. updateButtons shows the
 * centre-position button only while localization is on, and marks it activated while tracking is
 * on. gpsLocalizationToggle switches localization, but when turning it on without fine location
 * permission on API 23 or later it only asks for the permission. showGpsConfig opens the reader's
 * configuration either as a dialog fragment or as an activity started for a result, and
 * showGpsError shows the NMEA error message.
 */
package pl.com.norveno.android.mapview.delegates;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapView;

/**
 * The GPS controls of the map view: the GPS button switches localization (asking for the location
 * permission first), the centre-position button (shown while GPS is on) switches tracking, and the
 * reader's configuration and NMEA errors are shown here.
 */
public class GpsGUIManager {
	/**
	 * Request codes that come back to the activity's result and permission callbacks so these
	 * requests can be told apart.
	 */
	public static final int GPS_CONFIG_REQUEST = 4242;
	public static final int LOCATION_PERMISSION_REQUEST = 4243;

	private final MapView mapView;
	private final GpsMapComponent gpsComponent;
	private final Activity activity;
	private final View centerPosButton;

	public GpsGUIManager(MapView mapView, GpsMapComponent gpsComponent) {
		this.mapView = mapView;
		this.gpsComponent = gpsComponent;
		// The map view's context must be an Activity, or this cast throws.
		this.activity = (Activity) mapView.getContext();
		centerPosButton = mapView.findViewById(R.id.map_view_centerPosButton);
		updateButtons();
	}

	public void updateButtons() {
		// A null component counts as disabled, which hides the button.
		boolean enabled = gpsComponent != null && gpsComponent.isLocalizationEnabled();
		centerPosButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
		centerPosButton.setActivated(enabled && gpsComponent.isTrackingEnabled());
	}

	public void showGpsConfig(GpsReader.ConfigType configType) {
		if (configType == GpsReader.ConfigType.CONFIG_DIALOG) {
			DialogFragment dialog = gpsComponent.getConfigDialog(gpsComponent);
			if (dialog != null)
				dialog.show(mapView.getFragmentManager(), "gpsConfigDialog");
		} else if (configType == GpsReader.ConfigType.CONFIG_ACTIVITY) {
			Intent intent = gpsComponent.getConfigActivityIntent();
			if (intent != null)
				activity.startActivityForResult(intent, GPS_CONFIG_REQUEST);
		}
	}

	public void showGpsError() {
		new AlertDialog.Builder(activity)
				.setMessage(R.string.map_view_gps_nmea_error)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public void gpsLocalizationToggle() {
		if (gpsComponent == null)
			return;
		// The permission is checked only when turning localization on, because turning it off
		// needs no permission. Runtime permissions exist from Android M.
		if (!gpsComponent.isLocalizationEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					LOCATION_PERMISSION_REQUEST);
			// This call leaves localization off; the answer to the request arrives in the
			// activity's permission callback.
			return;
		}
		gpsComponent.setLocalizationEnabled(!gpsComponent.isLocalizationEnabled());
	}

	public void toggleGpsLocalizationCenterOnUser() {
		if (gpsComponent != null)
			gpsComponent.setTrackingEnabled(!gpsComponent.isTrackingEnabled());
	}

	public void recycle() {
	}
}
