package pl.com.norveno.android.gps;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The GPS notice settings written by NotificationConfigActivity: noticeMode (bits 1 vibrate,
 * 2 beep, 4 popup), gpsQuality (1 = notify when the fix is lost), maxGotoDist (metres to the
 * selected goto object that count as reached) and newSurveyPoint (1 = notify on a new survey
 * point). NO_VALUE_* means "off".
 */
public class GpsQualityProperties {
	public static final String PREFS_NAME = "pl.com.norveno.android.gps_validator";
	public static final int NO_VALUE_INT = -1;
	public static final float NO_VALUE_FLOAT = -1f;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static int getNoticeMode(Context context) {
		return prefs(context).getInt("noticeMode", 3);
	}

	public static int getGpsQuality(Context context) {
		return prefs(context).getInt("gpsQuality", NO_VALUE_INT);
	}

	public static float getMaxGotoDist(Context context) {
		return prefs(context).getFloat("maxGotoDist", NO_VALUE_FLOAT);
	}

	public static int getNewSurveyPoint(Context context) {
		return prefs(context).getInt("newSurveyPoint", 1);
	}
}
