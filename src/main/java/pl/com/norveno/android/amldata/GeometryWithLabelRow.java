package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Geometry;

/**
 * One row to draw: a geometry in map coordinates, the index of its style rule and an optional
 * label.
 */
public class GeometryWithLabelRow {

	public final Geometry geometry;
	public final int ruleIndex;
	public final GeometryLabel label;

	public GeometryWithLabelRow(Geometry geometry, int ruleIndex, GeometryLabel label) {
		this.geometry = geometry;
		this.ruleIndex = ruleIndex;
		this.label = label;
	}
}
