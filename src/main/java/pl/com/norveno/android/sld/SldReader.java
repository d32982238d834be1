/*
 * Parses the SLD with a namespace-aware DOM parser and finds every FeatureTypeStyle anywhere in
 * the document. Each Rule becomes a Rule object with its scale range, a SQL filter and its point,
 * line, polygon and text symbolizers. filterSql turns filters into SQL text recursively, with
 * double-quoted column names and single-quoted literals. ElseFilter rules receive the negation of
 * the other rules' conditions once their FeatureTypeStyle is read. Elements are matched by local
 * name, so the prefix in use does not matter. A filter that cannot be translated becomes "0",
 * while any other exception stops reading and returns the rules collected so far.
 */
package pl.com.norveno.android.sld;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * Reads the rules of an SLD 1.0 document (the sld of a Style row). Each ogc:Filter becomes a SQL
 * condition over the layer's columns, with literals quoted as SQL literals. Sizes and widths in
 * pixels are scaled by the screen density.
 */
public class SldReader {

	private static final String TAG = SldReader.class.getSimpleName();


	/**
	 * Without a helper, font marks end up drawn as squares.
	 */
	public static List<Rule> readRules(String sld) {
		return readRules(sld, null);
	}

	/**
	 * The rules of all feature type styles in document order; an empty list when the document
	 * cannot be read.
	 *
	 * @param helper finds the fonts of font marks ("ttf://font.ttf#0x41"); without it, or when
	 *        the font is missing, such marks are drawn as squares
	 */
	public static List<Rule> readRules(String sld, MetaDatabaseHelper helper) {
		List<Rule> rules = new ArrayList<Rule>();
		// A null document gives an empty list rather than a parse error.
		if (sld == null) {
			return rules;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Makes getLocalName available; localName still copes with a null by stripping the
			// prefix from the node name.
			factory.setNamespaceAware(true);
			Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(sld)))
					.getDocumentElement();
			// Searches the whole tree, so feature type styles under several NamedLayers or
			// UserStyles are all read in document order. Each style handles its own else rules.
			for (Element featureTypeStyle : descendants(root, "FeatureTypeStyle")) {
				readFeatureTypeStyle(featureTypeStyle, rules, helper);
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot read the style: " + e.getMessage());
		}
		return rules;
	}

	private static void readFeatureTypeStyle(Element featureTypeStyle, List<Rule> rules, MetaDatabaseHelper helper) {
		List<String> filters = new ArrayList<String>();
		List<Rule> elseRules = new ArrayList<Rule>();
		for (Element ruleElement : children(featureTypeStyle, "Rule")) {
			Rule rule = readRule(ruleElement, helper);
			Element filter = child(ruleElement, "Filter");
			if (filter != null) {
				try {
					rule.setRuleFilterExpression(filterSql(filter));
				} catch (RuntimeException e) {
					// a filter that cannot be read selects nothing
					Log.w(TAG, "Rule left out: " + e.getMessage());
					// "0" is a false SQL condition, so the rule matches no feature. It still joins
					// the filter list, where it adds nothing to the else condition.
					rule.setRuleFilterExpression("0");
				}
				filters.add(rule.getRuleFilterExpression());
			} else if (child(ruleElement, "ElseFilter") != null) {
				elseRules.add(rule);
			}
			rules.add(rule);
		}
		// The else rules take the features no other rule of the style takes.
		if (!filters.isEmpty()) {
			StringBuilder others = new StringBuilder();
			for (String filter : filters) {
				// Each condition is parenthesised before joining: "a" = 1 and "b" > 2 give ("a" =
				// 1) OR ("b" > 2).
				others.append(others.length() == 0 ? "" : " OR ").append('(').append(filter).append(')');
			}
			for (Rule rule : elseRules) {
				// COALESCE turns a NULL result, for example from a comparison with a NULL column,
				// into 0, so those features fall to the else rule. NOT NULL would stay NULL and
				// drop them. Example: NOT COALESCE(("a" = 1) OR ("b" > 2), 0).
				rule.setRuleFilterExpression("NOT COALESCE(" + others + ", 0)");
			}
		}
	}

	private static Rule readRule(Element ruleElement, MetaDatabaseHelper helper) {
		Element min = child(ruleElement, "MinScaleDenominator");
		Element max = child(ruleElement, "MaxScaleDenominator");
		// A missing MinScaleDenominator means no lower limit and a missing max means no upper
		// limit. A non-numeric value throws and ends reading.
		double minScaleDenominator = min == null ? 0 : Double.parseDouble(text(min));
		double maxScaleDenominator = max == null ? Double.POSITIVE_INFINITY : Double.parseDouble(text(max));
		Rule rule = new Rule(minScaleDenominator, maxScaleDenominator);
		float minScale = (float) minScaleDenominator;
		// Symbolizers take floats, so an infinite maximum is clamped to Float.MAX_VALUE.
		float maxScale = (float) Math.min(maxScaleDenominator, Float.MAX_VALUE);
		Element name = child(ruleElement, "Name");
		String sldName = name == null ? null : text(name);
		// Symbolizers are read in document order; other children such as Name, Filter or the scale
		// elements are passed over.
		for (Element symbolizer : children(ruleElement, null)) {
			String type = localName(symbolizer);
			if ("PointSymbolizer".equals(type)) {
				rule.getPointSymbolizers().add(readPointSymbolizer(symbolizer, sldName, minScale, maxScale, helper));
			} else if ("LineSymbolizer".equals(type)) {
				LineSymbolizer line = new LineSymbolizer(sldName, minScale, maxScale);
				line.setStroke(readStroke(child(symbolizer, "Stroke")));
				rule.getLineSymbolizers().add(line);
			} else if ("PolygonSymbolizer".equals(type)) {
				PolygonSymbolizer polygon = new PolygonSymbolizer(sldName, minScale, maxScale);
				polygon.setFill(readFill(child(symbolizer, "Fill")));
				polygon.setStroke(readStroke(child(symbolizer, "Stroke")));
				rule.getPolygonSymbolizers().add(polygon);
			} else if ("TextSymbolizer".equals(type)) {
				rule.getTextSymbolizers().add(readTextSymbolizer(symbolizer));
			}
		}
		return rule;
	}

	private static PointSymbolizer readPointSymbolizer(Element element, String sldName, float minScale, float maxScale,
			MetaDatabaseHelper helper) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		PointSymbolizer point = new PointSymbolizer(sldName, minScale, maxScale);
		Element graphic = child(element, "Graphic");
		Element mark = graphic == null ? null : child(graphic, "Mark");
		Element fill = mark == null ? null : child(mark, "Fill");
		Element stroke = mark == null ? null : child(mark, "Stroke");
		Element wellKnownName = mark == null ? null : child(mark, "WellKnownName");
		// A missing WellKnownName means square; the name is lower-cased before matching.
		String shape = wellKnownName == null ? "square" : text(wellKnownName).toLowerCase(Locale.ENGLISH);

		PointSymbolizer.Marks style = null;
		// An ExternalGraphic takes precedence over any Mark.
		if (graphic != null && child(graphic, "ExternalGraphic") != null) {
			style = PointSymbolizer.Marks.GRAPHICS;
		} else if (shape.startsWith(SldHelper.FONT_MARK_PREFIX) && helper != null) {
			// Passes the text before lower-casing, so the font file name keeps its case.
			style = readFontMark(point, text(wellKnownName).substring(SldHelper.FONT_MARK_PREFIX.length()), helper);
		} else if ("circle".equals(shape)) {
			// circle splits into filled or outline-only by whether the Mark has a Fill.
			style = fill != null ? PointSymbolizer.Marks.CIRCLE_WITH_FILL : PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL;
		} else {
			// Only marks flagged isShape are compared; if several share a name, the last one wins.
			// No match leaves style null, which gives SQUARE below.
			for (PointSymbolizer.Marks candidate : PointSymbolizer.Marks.values()) {
				if (candidate.isShape && PointSymbolizer.Marks.getNormalizedName(candidate).equals(shape)) {
					style = candidate;
				}
			}
		}
		point.setPointStyle(style != null ? style : PointSymbolizer.Marks.SQUARE);

		// The colour and its -opacity parameter come from the Fill if there is one, else from the
		// Stroke. With neither, the default colour is set and opacity is left untouched.
		Element colorSource = fill != null ? fill : stroke;
		String colorName = fill != null ? "fill" : "stroke";
		point.setPointColor(colorSource == null ? "#808080" : parameter(colorSource, colorName, "#808080"));
		if (colorSource != null) {
			point.setPointOpacity(opacity(parameter(colorSource, colorName + "-opacity", null)));
		}
		// The border width defaults to 1 and the Size to 6; both go to the symbolizer together
		// with the display metrics.
		point.setMarksBorderWidth(stroke == null ? 1f : Float.parseFloat(parameter(stroke, "stroke-width", "1")), metrics);
		Element size = graphic == null ? null : child(graphic, "Size");
		point.setPointSize(size == null ? 6f : Float.parseFloat(text(size)), metrics);
		return point;
	}

	/**
	 * Sets the font and character of a "font.ttf#0x41" mark; null when the font cannot be had.
	 */
	private static PointSymbolizer.Marks readFontMark(PointSymbolizer point, String fontMark, MetaDatabaseHelper helper) {
		// 'symbols.ttf#0x41' gives font 'symbols.ttf' and character 65. Without '#', the whole
		// string is the font name and no character is set.
		int hash = fontMark.indexOf('#');
		try {
			point.setPointFontName(helper, hash < 0 ? fontMark : fontMark.substring(0, hash));
			if (hash >= 0) {
				point.setPointFontNumber(Integer.decode(fontMark.substring(hash + 1)));
			}
			return PointSymbolizer.Marks.FONT;
		} catch (RuntimeException e) {
			Log.w(TAG, "Font mark left out: " + e.getMessage());
			point.clearFontProperties();
			return null;
		}
	}

	/**
	 * Null for a missing element, which means no stroke.
	 */
	private static Stroke readStroke(Element element) {
		if (element == null) {
			return null;
		}
		// Uses the system display density: a stroke-width of 2 at density 3 gives 6 px.
		float density = Resources.getSystem().getDisplayMetrics().density;
		Stroke stroke = new Stroke();
		// Color.parseColor throws on a colour it cannot read, which ends reading of the whole
		// document.
		stroke.setStrokeColor(Color.parseColor(parameter(element, "stroke", "#000000")));
		stroke.setStrokeWidth(Float.parseFloat(parameter(element, "stroke-width", "1")) * density);
		stroke.setStrokeOpacity(opacity(parameter(element, "stroke-opacity", null)));
		String dashes = parameter(element, "stroke-dasharray", null);
		if (dashes != null) {
			// Values may be separated by spaces, commas or both.
			String[] values = dashes.trim().split("[\\s,]+");
			// An odd count is repeated to reach an even length, because DashPathEffect needs
			// pairs: '4 2 1' becomes 4 2 1 4 2 1.
			float[] dashArray = new float[values.length % 2 == 0 ? values.length : 2 * values.length];
			for (int i = 0; i < dashArray.length; i++) {
				dashArray[i] = Float.parseFloat(values[i % values.length]) * density;
			}
			stroke.setStrokeDashArray(dashArray);
		}
		return stroke;
	}

	/**
	 * Null for a missing element, which means no fill. A GraphicFill with a shape:// mark gives a
	 * hatch pattern in the mark's stroke colour.
	 */
	private static Fill readFill(Element element) {
		if (element == null) {
			return null;
		}
		Fill fill = new Fill();
		Element graphicFill = child(element, "GraphicFill");
		if (graphicFill != null) {
			List<Element> marks = descendants(graphicFill, "Mark");
			// The first Mark at any depth inside the GraphicFill is used.
			Element mark = marks.isEmpty() ? null : marks.get(0);
			Element name = mark == null ? null : child(mark, "WellKnownName");
			Element markStroke = mark == null ? null : child(mark, "Stroke");
			// A GraphicFill without a WellKnownName gets the slash hatch.
			fill.setFillMark(name == null ? ShapeSymbols.SLASH.toString() : text(name));
			fill.setFillMarkStrokeColor(Color.parseColor(
					markStroke == null ? "#000000" : parameter(markStroke, "stroke", "#000000")));
		}
		// The colour has a default only for plain fills. A pattern fill without a fill parameter
		// keeps a null colour and a transparent tile background.
		String color = parameter(element, "fill", graphicFill == null ? "#808080" : null);
		if (color != null) {
			fill.setFillColor(Color.parseColor(color));
		}
		fill.setFillOpacity(opacity(parameter(element, "fill-opacity", null)));
		return fill;
	}

	private static TextSymbolizer readTextSymbolizer(Element element) {
		float density = Resources.getSystem().getDisplayMetrics().density;
		TextSymbolizer text = new TextSymbolizer();
		// The DOM element is kept so that SldHelper.buildSld can copy the label unchanged.
		text.source = element;
		Element label = child(element, "Label");
		if (label != null) {
			LabelContent content = new LabelContent();
			NodeList nodes = label.getChildNodes();
			// Label holds mixed content. PropertyName children become attribute parts, while other
			// elements, text and CDATA add their text as literals. Whitespace-only pieces are
			// dropped and inner runs collapse to one space: 'Name:\n  ' gives 'Name: '.
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Element && "PropertyName".equals(localName((Element) node))) {
					content.addAttribute(text((Element) node));
				} else if (node instanceof Element || node.getNodeType() == Node.TEXT_NODE
						|| node.getNodeType() == Node.CDATA_SECTION_NODE) {
					String literal = node.getTextContent();
					if (!literal.trim().isEmpty()) {
						content.addText(literal.replaceAll("\\s+", " "));
					}
				}
			}
			// A label with no usable parts is stored as null.
			text.setLabelContent(content.getParts().isEmpty() ? null : content);
		}
		Element font = child(element, "Font");
		if (font != null) {
			// Only 'bold' and 'italic' are recognised; other weights and styles stay normal.
			int style = "bold".equalsIgnoreCase(parameter(font, "font-weight", null)) ? Typeface.BOLD : Typeface.NORMAL;
			if ("italic".equalsIgnoreCase(parameter(font, "font-style", null))) {
				style |= Typeface.ITALIC;
			}
			text.setFont(parameter(font, "font-family", null), style,
					Float.parseFloat(parameter(font, "font-size", "10")) * density);
		}
		Element fill = child(element, "Fill");
		if (fill != null) {
			text.setFillColor(Color.parseColor(parameter(fill, "fill", "#000000")));
		}
		Element halo = child(element, "Halo");
		if (halo != null) {
			Element radius = child(halo, "Radius");
			Element haloFill = child(halo, "Fill");
			// The halo radius defaults to 1 before density scaling.
			text.setHalo((radius == null ? 1f : Float.parseFloat(text(radius))) * density,
					Color.parseColor(haloFill == null ? "#FFFFFF" : parameter(haloFill, "fill", "#FFFFFF")));
		}
		Element placement = child(element, "LabelPlacement");
		if (placement != null) {
			// With LinePlacement, Rule.getTextRotationType reports AUTO for the whole rule.
			text.setLinePlacement(child(placement, "LinePlacement") != null);
			Element pointPlacement = child(placement, "PointPlacement");
			Element rotation = pointPlacement == null ? null : child(pointPlacement, "Rotation");
			if (rotation != null) {
				Element property = child(rotation, "PropertyName");
				// A PropertyName inside Rotation reads the angle per feature; otherwise the
				// element's text is a fixed angle.
				text.setRotationType(property != null ? new LabelRotation.ValueFromAttribute(text(property))
						: new LabelRotation.FixedValue(Float.parseFloat(text(rotation))));
			}
		}
		// Only the 'group' option is read, as 'yes' or 'true' in any case.
		for (Element option : children(element, "VendorOption")) {
			if ("group".equals(option.getAttribute("name"))) {
				text.setLabelGrouping("yes".equalsIgnoreCase(text(option)) || "true".equalsIgnoreCase(text(option)));
			}
		}
		return text;
	}

	/**
	 * The SQL condition of an ogc:Filter element.
	 */
	static String filterSql(Element filter) {
		// Operands are all child elements in order; text between them is ignored.
		List<Element> operands = children(filter, null);
		String type = localName(filter);
		if ("Filter".equals(type)) {
			// An empty Filter matches everything, and only the first child is translated.
			return operands.isEmpty() ? "1" : filterSql(operands.get(0));
		} else if ("And".equals(type) || "Or".equals(type)) {
			StringBuilder sql = new StringBuilder();
			for (Element operand : operands) {
				// Every operand is parenthesised: an And of "a" = 1 and "b" < 2 gives ("a" = 1)
				// AND ("b" < 2). With no operands the result is an empty string.
				sql.append(sql.length() == 0 ? "" : " " + type.toUpperCase(Locale.ENGLISH) + " ")
						.append('(').append(filterSql(operand)).append(')');
			}
			return sql.toString();
		} else if ("Not".equals(type)) {
			// A missing operand here or below throws IndexOutOfBoundsException, which
			// readFeatureTypeStyle turns into the "0" filter.
			return "NOT (" + filterSql(operands.get(0)) + ")";
		} else if ("PropertyIsNull".equals(type)) {
			return expression(operands.get(0)) + " IS NULL";
		} else if ("PropertyIsBetween".equals(type)) {
			// The boundary elements wrap their expression, hence the extra children lookup; SQL
			// BETWEEN includes both ends.
			return expression(operands.get(0)) + " BETWEEN " + expression(children(operands.get(1), null).get(0))
					+ " AND " + expression(children(operands.get(2), null).get(0));
		} else if ("PropertyIsLike".equals(type)) {
			return expression(operands.get(0)) + " LIKE " + likePattern(filter, text(operands.get(1))) + " ESCAPE '\\'";
		}
		String operator = comparisonOperator(type);
		if (operator == null) {
			// Unknown operators fail the same way, and the rule selects nothing.
			throw new IllegalArgumentException("Unsupported filter: " + type);
		}
		// PropertyIsEqualTo of name and 'x' gives "name" = 'x'.
		return expression(operands.get(0)) + " " + operator + " " + expression(operands.get(1));
	}

	private static String comparisonOperator(String type) {
		if ("PropertyIsEqualTo".equals(type)) {
			return "=";
		} else if ("PropertyIsNotEqualTo".equals(type)) {
			return "<>";
		} else if ("PropertyIsLessThan".equals(type)) {
			return "<";
		} else if ("PropertyIsGreaterThan".equals(type)) {
			return ">";
		} else if ("PropertyIsLessThanOrEqualTo".equals(type)) {
			return "<=";
		} else if ("PropertyIsGreaterThanOrEqualTo".equals(type)) {
			return ">=";
		}
		return null;
	}

	/**
	 * A property name as a quoted column, a literal as a SQL number or quoted string.
	 */
	private static String expression(Element element) {
		String value = text(element);
		if ("PropertyName".equals(localName(element))) {
			// Embedded double quotes are doubled: a"b becomes "a""b".
			return '"' + value.replace("\"", "\"\"") + '"';
		}
		// Integers and plain decimals such as -3.5 pass unquoted; forms like 1e3 or .5 are quoted
		// as text.
		if (value.matches("-?\\d+(\\.\\d+)?")) {
			return value;
		}
		return quote(value);
	}

	/**
	 * The SLD wild cards (attributes wildCard, singleChar, escape or escapeChar) as SQL LIKE ones,
	 * with backslash as the SQL escape character.
	 */
	private static String likePattern(Element like, String pattern) {
		String wildCard = attribute(like, "wildCard", "*");
		String singleChar = attribute(like, "singleChar", ".");
		// escape takes precedence, and escapeChar is the fallback before '!'.
		String escape = attribute(like, "escape", attribute(like, "escapeChar", "!"));
		StringBuilder sql = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			String c = pattern.substring(i, i + 1);
			// An escaped character is taken literally, with SQL's %, _ and backslash escaped by a
			// backslash. An escape at the very end is handled like any other character.
			if (c.equals(escape) && i + 1 < pattern.length()) {
				i++;
				String escaped = pattern.substring(i, i + 1);
				sql.append("%_\\".contains(escaped) ? "\\" + escaped : escaped);
			} else if (c.equals(wildCard)) {
				sql.append('%');
			} else if (c.equals(singleChar)) {
				sql.append('_');
			} else {
				// With the defaults, 50%* becomes '50\%%'.
				sql.append("%_\\".contains(c) ? "\\" + c : c);
			}
		}
		return quote(sql.toString());
	}

	private static String quote(String value) {
		// Single quotes inside are doubled: it's becomes 'it''s'.
		return "'" + value.replace("'", "''") + "'";
	}

	private static String attribute(Element element, String name, String defaultValue) {
		return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
	}

	/**
	 * 0-1 as 0-255; null gives 255.
	 */
	private static int opacity(String value) {
		// 0.5 gives 128, since 127.5 rounds up.
		return value == null ? 255 : Math.round(Float.parseFloat(value) * 255);
	}

	/**
	 * The CssParameter (or SvgParameter) with this name.
	 */
	private static String parameter(Element parent, String name, String defaultValue) {
		for (Element parameter : children(parent, null)) {
			String type = localName(parameter);
			// SvgParameter is accepted alongside CssParameter, and the first match wins.
			if (("CssParameter".equals(type) || "SvgParameter".equals(type)) && name.equals(parameter.getAttribute("name"))) {
				return text(parameter);
			}
		}
		return defaultValue;
	}

	private static String localName(Element element) {
		// Falls back to the node name when no local name is set, and strips any prefix.
		String name = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	private static String text(Element element) {
		// Trimmed, so numbers and names may be surrounded by whitespace.
		return element.getTextContent().trim();
	}

	private static Element child(Element parent, String name) {
		List<Element> found = children(parent, name);
		// The first match only; later duplicates are ignored.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Child elements with the local name, or all of them for a null name.
	 */
	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && (name == null || name.equals(localName((Element) node)))) {
				result.add((Element) node);
			}
		}
		return result;
	}

	private static List<Element> descendants(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		// Matches at any depth and in any namespace, in document order; the parent itself is not
		// included.
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((Element) nodes.item(i));
		}
		return result;
	}
}
