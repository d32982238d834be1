package pl.com.norveno.android.exceptions;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

/**
 * Thrown when an extent cannot be shown on the map: missing, empty where a size is needed, or with
 * bounds that are not finite or are swapped.
 */
public class InvalidExtentException extends Exception {
	private static final long serialVersionUID = 3197250863504627541L;

	public InvalidExtentException(String message) {
		super(message);
	}

	/**
	 * @param invalidExtent the extent refused, or null
	 */
	public InvalidExtentException(MapExtent invalidExtent) {
		super(invalidExtent == null ? "No extent" : "Invalid extent: " + invalidExtent.getMinX() + " "
				+ invalidExtent.getMinY() + ", " + invalidExtent.getMaxX() + " " + invalidExtent.getMaxY());
	}
}
