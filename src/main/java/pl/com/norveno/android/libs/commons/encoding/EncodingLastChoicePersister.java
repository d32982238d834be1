package pl.com.norveno.android.libs.commons.encoding;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Remembers the character encoding picked last for imported files, in the default shared
 * preferences.
 */
public final class EncodingLastChoicePersister {

	private static final String LAST_ENCODING_KEY = "lastPickedEncoding";

	private EncodingLastChoicePersister() {
	}

	/**
	 * @return the encoding's name, or null when none was stored
	 */
	public static String getLastPickedEncodingCode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(LAST_ENCODING_KEY, null);
	}

	public static void setLastPickedCode(Context context, String code) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LAST_ENCODING_KEY, code).apply();
	}
}
