/*
 * Feeds GPS fixes from the device's own receiver. startReading registers this object with
 * LocationManager, and onLocationChanged stores the newest Location together with the moment it
 * arrived. getLastGpsPacket converts that Location into a GpsPacketData, marking it FIX or
 * SEARCHING by its age. The volatile fields are shared between the main-looper callback and the
 * threads that poll.
 */
package pl.com.norveno.android.libs.gps.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketState;
import pl.com.norveno.android.libs.gps.R;

/**
 * The device's own GPS through Android's LocationManager. A fix older than FIX_TIMEOUT_MILLIS is
 * reported as searching.
 */
public class GpsReaderInternal extends GpsReaderAdapter implements LocationListener {
	private static final String TAG = GpsReaderInternal.class.getSimpleName();
	private static final long FIX_TIMEOUT_MILLIS = 10 * 1000;

	private LocationManager locationManager;
	private volatile boolean reading = false;
	private volatile Location lastLocation;
	/**
	 * Uses elapsedRealtime, so a change of the wall clock does not alter a fix's age.
	 */
	private volatile long lastLocationElapsed;

	@Override
	public int getNameResId() {
		return R.string.internalGPSapi;
	}

	/**
	 * The internal receiver needs no configuration, so it is always usable (called when falling
	 * back to it).
	 */
	public void setConfiguredState() {
	}

	@Override
	public synchronized void startReading(Context context) {
		if (reading)
			return;
		locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			// Updates are requested every 1000 ms with no minimum distance, and delivered on the
			// main looper so the calling thread needs no looper.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
			// Set only after registration succeeds, so a refused permission or a missing provider
			// leaves readGpsData at STOPPED.
			reading = true;
		} catch (SecurityException | IllegalArgumentException e) {
			Log.e(TAG, "Cannot read the internal GPS: " + e.getMessage());
		}
	}

	@Override
	public synchronized void stopReading() {
		if (reading) {
			locationManager.removeUpdates(this);
			reading = false;
		}
		// Cleared even when not reading, so getLastGpsPacket returns null until a fresh fix
		// arrives.
		lastLocation = null;
	}

	@Override
	public GpsReadingStatus readGpsData() {
		return reading ? GpsReadingStatus.READING : GpsReadingStatus.STOPPED;
	}

	@Override
	public GpsPacketData getLastGpsPacket() {
		// Read once into a local, so a callback during this method cannot mix two fixes.
		Location location = lastLocation;
		if (location == null)
			return null;
		// For example, a fix 12000 ms old fails the 10000 ms test and gives SEARCHING, while one
		// 4000 ms old gives FIX.
		boolean fresh = SystemClock.elapsedRealtime() - lastLocationElapsed < FIX_TIMEOUT_MILLIS;
		return new GpsPacketData(location.getTime(), location.getLongitude(), location.getLatitude(),
				location.getAltitude(), location.hasAccuracy() ? location.getAccuracy() : null,
				new GpsPacketState(fresh ? GpsComponentStateType.FIX : GpsComponentStateType.SEARCHING),
				location.getExtras() != null && location.getExtras().containsKey("satellites")
						? location.getExtras().getInt("satellites") : null);
	}

	@Override
	public void onLocationChanged(Location location) {
		// The stamp is written before the location, so a reader that sees the new location also
		// sees its stamp.
		lastLocationElapsed = SystemClock.elapsedRealtime();
		lastLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
