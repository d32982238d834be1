package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import pl.com.norveno.android.gps.GpsPacketValidator;

/**
 * Tells a GPS alert by vibration (notice bit 1) and a beep (notice bit 2).
 */
public class HapticFeedback {
	private static final long VIBRATION_MILLIS = 300;
	private static final int BEEP_MILLIS = 200;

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
}
