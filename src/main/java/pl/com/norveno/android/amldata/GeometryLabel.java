package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Coordinate;

/**
 * A label read with a geometry row: its text, anchor point in map coordinates and rotation in
 * degrees.
 */
public class GeometryLabel {

	private final String text;
	private final Coordinate anchor;
	private final int rotation;

	public GeometryLabel(String text, Coordinate anchor, int rotation) {
		this.text = text;
		this.anchor = anchor;
		this.rotation = rotation;
	}

	public String getText() {
		return text;
	}

	public Coordinate getAnchor() {
		return anchor;
	}

	public float getRotation() {
		return rotation;
	}
}
