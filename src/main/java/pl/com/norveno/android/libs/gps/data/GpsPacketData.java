package pl.com.norveno.android.libs.gps.data;

/**
 * One GPS fix in WGS84. accuracy and satellites (the number used in the fix) are null when the
 * reader gives none.
 */
public class GpsPacketData {
	public final long locationTime;
	public final double longitude;
	public final double latitude;
	public final double altitude;
	public final Float accuracy;
	public final GpsPacketState state;
	public final Integer satellites;

	public GpsPacketData(long locationTime, double longitude, double latitude, double altitude, Float accuracy,
			GpsPacketState state, Integer satellites) {
		this.locationTime = locationTime;
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
		this.state = state;
		this.satellites = satellites;
	}

	/**
	 * The same packet at another position (e.g. after a datum shift).
	 */
	public GpsPacketData movedTo(double latitude, double longitude, double altitude) {
		return new GpsPacketData(locationTime, longitude, latitude, altitude, accuracy, state, satellites);
	}
}
