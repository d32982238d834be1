package pl.com.norveno.android.drawing;

import com.vividsolutions.jts.geom.Coordinate;

/**
 * A label to draw: text, anchor in map coordinates, angle in degrees clockwise on the screen, the
 * index of its style rule and its kind (1 along a line, 2 at a point).
 */
public class AMLLabelData {

	public final String text;
	public final Coordinate anchor;
	public final float angle;
	public final int ruleIndex;
	public final int kind;

	public AMLLabelData(String text, Coordinate anchor, float angle, int ruleIndex, int kind) {
		this.text = text;
		this.anchor = anchor;
		this.angle = angle;
		this.ruleIndex = ruleIndex;
		this.kind = kind;
	}
}
