package pl.com.norveno.android.libs.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pl.com.norveno.android.libs.TrackLogItem;

/**
 * Tamper check of logged points: the hash is the SHA-1 (40 hex digits) of the values an exported
 * track log keeps (time, position and track id), so a point changed after logging no longer
 * matches its hash.
 */
public class TrackLogSecurity {

	public static void setHash(TrackLogItem item) {
		item.hash = hashOf(item);
	}

	/**
	 * Throws IllegalArgumentException for a point that has no hash.
	 */
	public static boolean isHashValid(TrackLogItem item) {
		if (item.hash == null)
			throw new IllegalArgumentException("Track log point without a hash: " + item.dateTime);
		return item.hash.equalsIgnoreCase(hashOf(item));
	}

	private static String hashOf(TrackLogItem item) {
		String content = item.dateTime + ";" + item.longitude + ";" + item.latitude + ";" + item.altitude + ";"
				+ item.tracklogId;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(content.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
