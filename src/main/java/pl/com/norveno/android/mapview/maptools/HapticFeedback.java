package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import pl.com.norveno.android.gps.GpsPacketValidator;

/**
 * Tells a GPS alert by vibration (notice bit 1) and a beep (notice bit 2), and a map tool's events
 * by a vibration of their own length.
 */
public class HapticFeedback {
	private static final long VIBRATION_MILLIS = 300;
	private static final int BEEP_MILLIS = 200;

	/**
	 * Events of a map tool that the user feels, with the vibration length of each.
	 */
	public enum NotificationEvents {
		POINT_ADDED(40),
		POINT_REMOVED(80),
		INVALID_ACTION(300);

		public final long vibrationMillis;

		NotificationEvents(long vibrationMillis) {
			this.vibrationMillis = vibrationMillis;
		}
	}

	private final Context context;

	public HapticFeedback(Context context) {
		this.context = context;
	}

	public void notify(GpsPacketValidator.GpsPacketAlert alert) {
		if ((alert.getNoticeType() & 1) != 0) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null)
				vibrator.vibrate(VIBRATION_MILLIS);
		}
		if ((alert.getNoticeType() & 2) != 0) {
			ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MILLIS);
			toneGenerator.release();
		}
	}

	public void notify(NotificationEvents event) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.vibrate(event.vibrationMillis);
	}
}
