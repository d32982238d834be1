package pl.com.norveno.android.libs.gps.service;

/**
 * State of a GPS reader as shown on the map: not searching (off), searching for a fix, a fix, or
 * an NMEA error of an external receiver.
 */
public enum GpsComponentStateType {
	NOT_SEARCHING,
	SEARCHING,
	FIX,
	NMEA_ERROR
}
