package pl.com.norveno.android.libs.gps.dialogs;

/**
 * Told when the configuration dialog of a GPS reader is dismissed.
 */
public interface GpsComponentConfigDialogFeedback {
	void onDismissConfigDialog();
}
