/*
 * Copies receiver-specific precision values from the extras of an Android Location onto a
 * TrackLogItem. Each value is looked up under one or two alternative keys, and may arrive either
 * as text or as a typed number. A field is set only when its key is present and yields a value;
 * otherwise the item's existing value stays. If the extras are null, nothing is changed.
 */
package pl.com.norveno.android.libs.utils;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import pl.com.norveno.android.libs.TrackLogItem;

public class TrackLogAdvancedHelper {
	private static final String GPS_STATUS_EXTRA = "diffStatus";
	private static final String GPS_SATS_EXTRA = "satellites";
	private static final String GPS_PDOP_EXTRA = "pdop";
	private static final String GPS_HRMS_EXTRA = "hrms";
	private static final String GPS_VRMS_EXTRA = "vrms";
	private static final String GPS_ELL_ALT_EXTRA = "mslHeight";
	private static final String GPS_AGE_EXTRA = "diffAge";
	private static final String SPECTRA_STATUS_EXTRA = "status";
	private static final String SPECTRA_AGE_EXTRA = "age";

	/**
	 * Maps numeric fix-quality codes to the labels stored in gpsStatus; any code not listed here
	 * leaves gpsStatus untouched.
	 */
	private static final SparseArray<String> STATUS_MAP = new SparseArray<String>();
	static {
		STATUS_MAP.append(1, "GPS");
		STATUS_MAP.append(2, "DGPS");
		STATUS_MAP.append(4, "Fixed");
		STATUS_MAP.append(5, "Float");
	}

	public static void fillInAdvancedValues(TrackLogItem trackLogItem, Location location) {
		Bundle extra = location.getExtras();
		if (extra != null) {
			if (extra.containsKey(GPS_STATUS_EXTRA) || extra.containsKey(SPECTRA_STATUS_EXTRA)) {
			    // The diffStatus key wins when present and non-null; otherwise the status key is
			    // used.
			    Object gpsStatusIdObj = extra.get(GPS_STATUS_EXTRA);
			    if (gpsStatusIdObj == null) {
			        gpsStatusIdObj = extra.get(SPECTRA_STATUS_EXTRA);
			    }
			    if (gpsStatusIdObj != null) {
    				// Stays 0 for types other than String or Integer, and 0 is not in STATUS_MAP.
    				// A non-numeric string throws NumberFormatException out of the method.
    				int gpsStatusId = 0;
    				if (gpsStatusIdObj instanceof String) {
    					gpsStatusId = Integer.parseInt((String) gpsStatusIdObj);
    				} else if (gpsStatusIdObj instanceof Integer) {
    					gpsStatusId = (Integer) gpsStatusIdObj;
    				}
    				// For example, the text "2" parses to 2 and maps to "DGPS", while code 3 maps
    				// to null and gpsStatus is left as it was.
    				String gpsStatus = STATUS_MAP.get(gpsStatusId, null);
    				if (gpsStatus != null) {
    					trackLogItem.gpsStatus = gpsStatus;
    				}
			    }
			}

			if (extra.containsKey(GPS_SATS_EXTRA)) {
				Object gpsSatsObj = extra.get(GPS_SATS_EXTRA);
				if (gpsSatsObj != null && gpsSatsObj instanceof String) {
					trackLogItem.gpsSats = Integer.parseInt((String) gpsSatsObj);
				} else if (gpsSatsObj != null && gpsSatsObj instanceof Integer) {
					trackLogItem.gpsSats = (Integer) gpsSatsObj;
				}
			}

			if (extra.containsKey(GPS_PDOP_EXTRA)) {
				// Under the lowercase key, PDOP is expected as text, and getString yields null for
				// a non-String value, which is then skipped. The uppercase key, PDOP, is read as a
				// float instead.
				String gpsPdopStr = extra.getString(GPS_PDOP_EXTRA, null);
				if (!TextUtils.isEmpty(gpsPdopStr)) {
					trackLogItem.gpsPdop = Float.parseFloat(gpsPdopStr);
				}
			} else if (extra.containsKey(GPS_PDOP_EXTRA.toUpperCase())) {
				trackLogItem.gpsPdop = extra.getFloat(GPS_PDOP_EXTRA.toUpperCase());
			}

			if (extra.containsKey(GPS_HRMS_EXTRA)) {
				String gpsHrmsStr = extra.getString(GPS_HRMS_EXTRA, null);
				if (!TextUtils.isEmpty(gpsHrmsStr)) {
					trackLogItem.gpsHrms = Float.parseFloat(gpsHrmsStr);
				}
			}

			if (extra.containsKey(GPS_VRMS_EXTRA)) {
				String gpsVrmsStr = extra.getString(GPS_VRMS_EXTRA, null);
				if (!TextUtils.isEmpty(gpsVrmsStr)) {
					trackLogItem.gpsVrms = Float.parseFloat(gpsVrmsStr);
				}
			} else if (extra.containsKey(GPS_VRMS_EXTRA.toUpperCase())) {
				// VRMS follows the same two-key pattern as PDOP; hrms and mslHeight are read only
				// as text under their lowercase keys.
				trackLogItem.gpsVrms = extra.getFloat(GPS_VRMS_EXTRA.toUpperCase());
			}

			if (extra.containsKey(GPS_ELL_ALT_EXTRA)) {
				String gpsEllAltStr = extra.getString(GPS_ELL_ALT_EXTRA, null);
				if (!TextUtils.isEmpty(gpsEllAltStr)) {
					trackLogItem.gpsEllAlt = Float.parseFloat(gpsEllAltStr);
				}
			}

			if (extra.containsKey(GPS_AGE_EXTRA)) {
				String gpsAgeStr = extra.getString(GPS_AGE_EXTRA, null);
				if (!TextUtils.isEmpty(gpsAgeStr)) {
					trackLogItem.gpsAge = Float.parseFloat(gpsAgeStr);
				}
			} else if (extra.containsKey(SPECTRA_AGE_EXTRA)) { // spectra
				// When diffAge is missing, the age key is read as a float. Bundle.getFloat returns
				// 0 if that value has another type.
				trackLogItem.gpsAge = extra.getFloat(SPECTRA_AGE_EXTRA);
			}
		}
	}

}
