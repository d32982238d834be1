/*
 * Plain holder for one track log row, filled through public fields. The constructors set only
 * time, hash, position and track id; every receiver value stays null until assigned.
 */
package pl.com.norveno.android.libs;

import com.vividsolutions.jts.geom.Point;

/**
 * One logged GPS fix. The optional receiver values stay null when the receiver does not give them.
 */
public class TrackLogItem {
	public String dateTime;
	public String hash;
	public int tracklogId;
	public String gpsStatus;
	public Integer gpsSats;
	public Float gpsPdop;
	public Float gpsHrms;
	public Float gpsVrms;
	public Float gpsEllAlt;
	public Float gpsAge;
	public Float speed;
	public Float bearing;
	public double longitude;
	public double latitude;
	public double altitude;

	public TrackLogItem(String dateTime, Point geom, double lon, double lat, double alt, int trackId) {
		// The cast picks the String overload, since a bare null would be ambiguous with this
		// constructor; the hash is left null.
		this(dateTime, (String) null, lon, lat, alt, trackId);
	}

	public TrackLogItem(String dateTime, String hash, double x, double y, double z, int trackId) {
		this.dateTime = dateTime;
		this.hash = hash;
		// x is longitude, y latitude, z altitude.
		this.longitude = x;
		this.latitude = y;
		this.altitude = z;
		this.tracklogId = trackId;
	}
}
