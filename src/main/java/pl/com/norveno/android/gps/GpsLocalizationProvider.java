/*
 * Wraps a GpsReader and tracks a three-state reading status. startReading and stopReading are
 * synchronized and act only on a change of state. readGpsData polls the reader and drops the
 * status back to STOPPED whenever the reader reports anything other than READING, which makes a
 * reader that quit visible through inStoppedStatus. The configuration calls go to whichever reader
 * is current. setGpsReader replaces that reader but leaves the status as it is.
 */
package pl.com.norveno.android.gps;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;

/**
 * Holds the current GPS reader and its reading state (stopped, starting, reading).
 */
public class GpsLocalizationProvider {

	private enum Status {
		STOPPED,
		START_READING,
		READING
	}

	private final Context context;
	private GpsReader gpsReader;
	/**
	 * The status is volatile because the in*Status checks and readGpsData read or write it outside
	 * the synchronized methods.
	 */
	private volatile Status status = Status.STOPPED;

	public GpsLocalizationProvider(Context context, GpsReader gpsReader) {
		this.context = context;
		this.gpsReader = gpsReader;
	}

	public boolean inStartReadingStatus() {
		return status == Status.START_READING;
	}

	public boolean inReadingStatus() {
		return status == Status.READING;
	}

	public boolean inStoppedStatus() {
		return status == Status.STOPPED;
	}

	public synchronized void startReading() {
		if (status == Status.STOPPED) {
			// START_READING holds while the reader starts, for other threads to see. If
			// startReading throws, the status stays there, and further startReading calls do
			// nothing until stopReading.
			status = Status.START_READING;
			gpsReader.startReading(context);
			status = Status.READING;
		}
	}

	public synchronized void stopReading() {
		if (status != Status.STOPPED) {
			gpsReader.stopReading();
			status = Status.STOPPED;
		}
	}

	public GpsReaderAdapter.GpsReadingStatus readGpsData() {
		GpsReaderAdapter.GpsReadingStatus readingStatus = gpsReader.readGpsData();
		// Any status other than READING counts as stopped here.
		if (readingStatus != GpsReaderAdapter.GpsReadingStatus.READING)
			status = Status.STOPPED;
		return readingStatus;
	}

	public GpsPacketData getLastGpsPacket() {
		return gpsReader.getLastGpsPacket();
	}

	public GpsReader getGpsReader() {
		return gpsReader;
	}

	public void setGpsReader(GpsReader gpsReader) {
		this.gpsReader = gpsReader;
	}

	public GpsReader.ConfigType getConfigType() {
		return gpsReader.getConfigType();
	}

	public boolean isConfigured() {
		return gpsReader.isConfigured();
	}

	public DialogFragment getConfigDialog(GpsComponentConfigDialogFeedback dismissFeedback) {
		return gpsReader.getConfigDialog(dismissFeedback);
	}

	public Intent getConfigActivityIntent() {
		return gpsReader.getConfigActivityIntent(context);
	}
}
