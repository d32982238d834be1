package pl.com.norveno.android.libs.gps.service;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;

/**
 * A source of GPS packets. Readers are named by a string resource id, which is stored as the
 * chosen GPS source.
 */
public interface GpsReader {

	/**
	 * How a reader is configured before it can read: not at all, in a dialog or in an activity.
	 */
	enum ConfigType {
		NO_CONFIG,
		CONFIG_DIALOG,
		CONFIG_ACTIVITY
	}

	int getNameResId();

	ConfigType getConfigType();

	boolean isConfigured();

	/** True for receivers that report base and rover satellites. */
	boolean isAdvancedGps();

	DialogFragment getConfigDialog(GpsComponentConfigDialogFeedback dismissFeedback);

	Intent getConfigActivityIntent(Context context);

	void startReading(Context context);

	void stopReading();

	GpsReaderAdapter.GpsReadingStatus readGpsData();

	/** The newest packet, or null before the first fix. */
	GpsPacketData getLastGpsPacket();
}
