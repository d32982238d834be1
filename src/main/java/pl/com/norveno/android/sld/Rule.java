package pl.com.norveno.android.sld;

import java.util.ArrayList;
import java.util.List;

/**
 * An SLD rule: the features it applies to (a SQL condition), the scale range it is drawn in and
 * its symbolizers.
 */
public class Rule {

	/**
	 * AUTO: labels of lines follow the line; VALUE: labels take the rotation read with the row.
	 */
	public enum TextRotationType {
		AUTO, VALUE
	}

	private final double minScaleDenominator;
	private final double maxScaleDenominator;
	private String filterExpression = "1";
	private final List<PointSymbolizer> pointSymbolizers = new ArrayList<PointSymbolizer>();
	private final List<LineSymbolizer> lineSymbolizers = new ArrayList<LineSymbolizer>();
	private final List<PolygonSymbolizer> polygonSymbolizers = new ArrayList<PolygonSymbolizer>();
	private final List<TextSymbolizer> textSymbolizers = new ArrayList<TextSymbolizer>();

	/**
	 * @param minScaleDenominator 0 for no lower limit
	 * @param maxScaleDenominator Double.POSITIVE_INFINITY for no upper limit
	 */
	public Rule(double minScaleDenominator, double maxScaleDenominator) {
		this.minScaleDenominator = minScaleDenominator;
		this.maxScaleDenominator = maxScaleDenominator;
	}

	/**
	 * As in SLD, the minimum is inclusive and the maximum exclusive.
	 */
	public boolean checkIfScaleFits(int scaleDenominator) {
		return scaleDenominator >= minScaleDenominator && scaleDenominator < maxScaleDenominator;
	}

	/**
	 * A SQL boolean expression over the layer's attributes; "1" when the rule has no filter.
	 */
	public String getRuleFilterExpression() {
		return filterExpression;
	}

	void setRuleFilterExpression(String filterExpression) {
		this.filterExpression = filterExpression;
	}

	public TextRotationType getTextRotationType() {
		for (TextSymbolizer textSymbolizer : textSymbolizers) {
			if (textSymbolizer.isLinePlacement()) {
				return TextRotationType.AUTO;
			}
		}
		return TextRotationType.VALUE;
	}

	public List<PointSymbolizer> getPointSymbolizers() {
		return pointSymbolizers;
	}

	public List<LineSymbolizer> getLineSymbolizers() {
		return lineSymbolizers;
	}

	public List<PolygonSymbolizer> getPolygonSymbolizers() {
		return polygonSymbolizers;
	}

	public List<TextSymbolizer> getTextSymbolizers() {
		return textSymbolizers;
	}
}
