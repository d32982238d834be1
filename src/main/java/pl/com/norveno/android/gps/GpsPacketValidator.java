/*
 * Holds the per-packet checks (isEligibleForDrawing, validate) and getPacketAlert, which compares
 * a new packet with the previous one and returns at most one alert. The lost-fix alert takes
 * precedence over the goto alert. Both fire only on the transition, not while the condition lasts,
 * so a caller that passes each packet together with its predecessor gets one alert per event. The
 * goto target is moved to WGS84 through SRSTransformation and measured against the packet's
 * longitude and latitude by haversine.
 */
package pl.com.norveno.android.gps;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

/**
 * Marks packets as valid (a current fix) and turns changes between two packets into alerts, as set
 * in GpsQualityProperties: a lost fix, and reaching the selected goto object.
 */
public class GpsPacketValidator {

	public static boolean isEligibleForDrawing(GpsPacketData packet) {
		// A valid fix without an accuracy value is still not drawn.
		return packet != null && packet.accuracy != null && packet.state.valid;
	}

	public static void validate(Context context, GpsPacketData packet) {
		// Only a FIX state counts, and any earlier value of the flag is overwritten.
		packet.state.valid = packet.state.stateType == GpsComponentStateType.FIX;
	}

	/**
	 * @return EMPTY_ALERT when nothing is to be told
	 */
	public static GpsPacketAlert getPacketAlert(Context context, GpsPacketData newPacket, GpsPacketData previousPacket,
			GotoObjectMapComponent gotoComponent) {
		int noticeMode = GpsQualityProperties.getNoticeMode(context);
		// A mode of 0 selects no notice channel, so nothing is checked. When the setting is unset,
		// the mode defaults to 3 (vibrate and beep).
		if (noticeMode == 0)
			return GpsPacketAlert.EMPTY_ALERT;

		// The alert fires only on a valid-to-invalid change; with no previous packet there is no
		// fix to lose.
		if (GpsQualityProperties.getGpsQuality(context) != GpsQualityProperties.NO_VALUE_INT
				&& previousPacket != null && previousPacket.state.valid && !newPacket.state.valid) {
			return new GpsPacketAlert(noticeMode, context.getString(R.string.gps_alert_fix_lost));
		}

		float maxGotoDist = GpsQualityProperties.getMaxGotoDist(context);
		if (maxGotoDist != GpsQualityProperties.NO_VALUE_FLOAT && gotoComponent != null && newPacket.state.valid) {
			MLasGotoObjectSelection selection = gotoComponent.getSelection();
			MLasGotoObject gotoObject = selection == null ? null : gotoComponent.findGotoObject(selection);
			if (gotoObject != null && gotoObject.geometry != null) {
				MapPoint target = toWgs84(gotoObject);
				double distance = distance(newPacket, target);
				// With no valid previous packet the previous distance counts as infinite, so the
				// first valid packet already inside the radius alerts. Example with maxGotoDist
				// 20: previous 25 and now 18 gives an alert; next 15 with previous 18 gives none.
				double previousDistance = previousPacket != null && previousPacket.state.valid
						? distance(previousPacket, target) : Double.MAX_VALUE;
				if (distance <= maxGotoDist && previousDistance > maxGotoDist) {
					return new GpsPacketAlert(noticeMode,
							context.getString(R.string.gps_alert_goto_reached, gotoObject.description));
				}
			}
		}
		return GpsPacketAlert.EMPTY_ALERT;
	}

	private static MapPoint toWgs84(MLasGotoObject gotoObject) {
		Coordinate c = gotoObject.geometry.getCoordinate();
		int srid = gotoObject.geometry.getSRID();
		MapPoint point = new MapPoint(c.x, c.y);
		// SRID 0 is taken as already WGS84. A failed transformation throws IllegalStateException
		// out of getPacketAlert.
		if (srid != 0 && srid != SpatialReferenceSystem.WGS84.srid)
			point = new SRSTransformation(srid, SpatialReferenceSystem.WGS84.srid).transform(point);
		return point;
	}

	/** Great-circle distance in metres. */
	private static double distance(GpsPacketData packet, MapPoint wgs84) {
		// The x of each coordinate is the longitude and y the latitude, matching the MapPoint
		// order.
		return MeasureHelper.haversine(new Coordinate(packet.longitude, packet.latitude), new Coordinate(wgs84.x, wgs84.y));
	}

	/**
	 * An alert for the map view: noticeType is a bit set (1 vibrate, 2 beep, 4 popup).
	 */
	public static class GpsPacketAlert implements Parcelable {
		/**
		 * The empty alert is compared by equals, so any (0, "") alert matches it.
		 */
		public static final GpsPacketAlert EMPTY_ALERT = new GpsPacketAlert(0, "");

		private final int noticeType;
		private final String message;

		public GpsPacketAlert(int noticeType, String message) {
			this.noticeType = noticeType;
			this.message = message;
		}

		public int getNoticeType() {
			return noticeType;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof GpsPacketAlert))
				return false;
			GpsPacketAlert other = (GpsPacketAlert) o;
			return noticeType == other.noticeType && message.equals(other.message);
		}

		@Override
		public int hashCode() {
			return 31 * noticeType + message.hashCode();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(noticeType);
			dest.writeString(message);
		}

		public static final Creator<GpsPacketAlert> CREATOR = new Creator<GpsPacketAlert>() {
			@Override
			public GpsPacketAlert createFromParcel(Parcel in) {
				// Fields are read in the order writeToParcel writes them: int first, then string.
				return new GpsPacketAlert(in.readInt(), in.readString());
			}

			@Override
			public GpsPacketAlert[] newArray(int size) {
				return new GpsPacketAlert[size];
			}
		};
	}
}
