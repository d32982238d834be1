package pl.com.norveno.android.libs.commons.zip;

/**
 * How packing files into a zip ended.
 */
public enum ZipPackerResult {
	SUCCESS,
	FAILED
}
