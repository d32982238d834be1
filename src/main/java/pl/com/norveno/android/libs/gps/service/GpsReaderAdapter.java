package pl.com.norveno.android.libs.gps.service;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;

/**
 * Base of the readers: a reader that needs no configuration and is not advanced.
 */
public abstract class GpsReaderAdapter implements GpsReader {

	/**
	 * Result of one read: still reading, stopped, or interrupted (connection lost).
	 */
	public enum GpsReadingStatus {
		READING,
		STOPPED,
		INTERRUPTED
	}

	@Override
	public ConfigType getConfigType() {
		return ConfigType.NO_CONFIG;
	}

	@Override
	public boolean isConfigured() {
		return true;
	}

	@Override
	public boolean isAdvancedGps() {
		return false;
	}

	@Override
	public DialogFragment getConfigDialog(GpsComponentConfigDialogFeedback dismissFeedback) {
		return null;
	}

	@Override
	public Intent getConfigActivityIntent(Context context) {
		return null;
	}
}
