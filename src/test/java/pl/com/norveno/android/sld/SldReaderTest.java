/*
 * Checks how SldReader turns SLD documents into Rule objects. OGC filters become SQL condition
 * strings, and scale denominators bound each rule. Point, polygon, line and text symbolizers carry
 * colours, sizes, opacity, dash arrays, labels and rotation, and an ElseFilter rule matches what
 * no other rule does. The tests also check that cached paints follow later property changes, that
 * a point without a mark survives a Parcel round trip, and that unreadable input gives an empty
 * list. HEAD and TAIL wrap each rule list in the same one-layer, one-style document.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SldReaderTest {

	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><StyledLayerDescriptor version=\"1.0.0\""
			+ " xmlns=\"http://www.opengis.net/sld\" xmlns:ogc=\"http://www.opengis.net/ogc\"><NamedLayer><Name>l</Name>"
			+ "<UserStyle><FeatureTypeStyle>";
	private static final String TAIL = "</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>";

	@Test
	public void seedStyleIsOneUnfilteredFilledCircle() {
		List<Rule> rules = SldReader.readRules(HEAD + "<Rule><PointSymbolizer><Graphic><Mark>"
				+ "<WellKnownName>circle</WellKnownName><Fill><CssParameter name=\"fill\">#2E7D32</CssParameter></Fill>"
				+ "</Mark><Size>8</Size></Graphic></PointSymbolizer></Rule>" + TAIL);

		assertEquals(1, rules.size());
		Rule rule = rules.get(0);
		// A rule without a filter gets "1", true for every row, and has no scale bounds, so both 1
		// and Integer.MAX_VALUE fit.
		assertEquals("1", rule.getRuleFilterExpression());
		assertTrue(rule.checkIfScaleFits(1) && rule.checkIfScaleFits(Integer.MAX_VALUE));
		PointSymbolizer point = rule.getPointSymbolizers().get(0);
		assertEquals(PointSymbolizer.Marks.CIRCLE_WITH_FILL, point.getPointStyle());
		assertEquals(Color.parseColor("#2E7D32"), point.getPointColor());
		assertEquals(8f, point.getPointSize(), 0);
	}

	@Test
	public void filtersBecomeSqlConditionsAndScalesLimitTheRule() {
		List<Rule> rules = SldReader.readRules(HEAD
				+ "<Rule><ogc:Filter><ogc:And><ogc:PropertyIsEqualTo><ogc:PropertyName>species</ogc:PropertyName>"
				+ "<ogc:Literal>O'ak</ogc:Literal></ogc:PropertyIsEqualTo><ogc:PropertyIsGreaterThan>"
				+ "<ogc:PropertyName>diameter</ogc:PropertyName><ogc:Literal>30</ogc:Literal></ogc:PropertyIsGreaterThan>"
				+ "</ogc:And></ogc:Filter><MinScaleDenominator>1000</MinScaleDenominator>"
				+ "<MaxScaleDenominator>50000</MaxScaleDenominator><PolygonSymbolizer><Fill>"
				+ "<CssParameter name=\"fill\">#A5D6A7</CssParameter><CssParameter name=\"fill-opacity\">0.5</CssParameter>"
				+ "</Fill><Stroke><CssParameter name=\"stroke\">#2E7D32</CssParameter>"
				+ "<CssParameter name=\"stroke-dasharray\">4 2</CssParameter></Stroke></PolygonSymbolizer></Rule>"
				+ "<Rule><ogc:Filter><ogc:PropertyIsLike wildCard=\"*\" singleChar=\".\" escape=\"!\">"
				+ "<ogc:PropertyName>name</ogc:PropertyName><ogc:Literal>Pine_.*!*</ogc:Literal></ogc:PropertyIsLike>"
				+ "</ogc:Filter><LineSymbolizer><Stroke><CssParameter name=\"stroke\">#0000FF</CssParameter>"
				+ "<CssParameter name=\"stroke-width\">2</CssParameter></Stroke></LineSymbolizer>"
				+ "<TextSymbolizer><Label>No. <ogc:PropertyName>name</ogc:PropertyName></Label>"
				+ "<LabelPlacement><PointPlacement><Rotation><ogc:PropertyName>angle</ogc:PropertyName></Rotation>"
				+ "</PointPlacement></LabelPlacement></TextSymbolizer></Rule>"
				+ "<Rule><ogc:Filter><ogc:Or><ogc:PropertyIsNull><ogc:PropertyName>area</ogc:PropertyName>"
				+ "</ogc:PropertyIsNull><ogc:Not><ogc:PropertyIsBetween><ogc:PropertyName>height</ogc:PropertyName>"
				+ "<ogc:LowerBoundary><ogc:Literal>5</ogc:Literal></ogc:LowerBoundary><ogc:UpperBoundary>"
				+ "<ogc:Literal>10.5</ogc:Literal></ogc:UpperBoundary></ogc:PropertyIsBetween></ogc:Not></ogc:Or>"
				+ "</ogc:Filter></Rule>"
				+ "<Rule><ElseFilter/><TextSymbolizer><Label><ogc:PropertyName>name</ogc:PropertyName></Label>"
				+ "<LabelPlacement><LinePlacement/></LabelPlacement></TextSymbolizer></Rule>" + TAIL);

		assertEquals(4, rules.size());
		Rule polygons = rules.get(0);
		// Property names are double-quoted, the quote inside O'ak is doubled, and each And operand
		// is parenthesised.
		assertEquals("(\"species\" = 'O''ak') AND (\"diameter\" > 30)", polygons.getRuleFilterExpression());
		// The minimum denominator is inclusive and the maximum exclusive: 999 fails, 1000 fits and
		// 50000 fails.
		assertFalse(polygons.checkIfScaleFits(999));
		assertTrue(polygons.checkIfScaleFits(1000));
		assertFalse(polygons.checkIfScaleFits(50000));
		PolygonSymbolizer polygon = polygons.getPolygonSymbolizers().get(0);
		assertEquals(Color.parseColor("#A5D6A7"), (int) polygon.getFill().getFillColor());
		// A fill opacity of 0.5 becomes alpha 0.5 × 255 = 127.5, rounded to 128.
		assertEquals(128, polygon.getFill().getFillOpacity());
		assertArrayEquals(new float[] { 4, 2 }, polygon.getStroke().getStrokeDashArray(), 0);

		Rule lines = rules.get(1);
		// The wildCard * becomes %, the singleChar . becomes _, a literal _ is escaped with a
		// backslash, and !* under escape ! becomes a plain *. So Pine_.*!* turns into Pine\__%*
		// with ESCAPE '\'.
		assertEquals("\"name\" LIKE 'Pine\\__%*' ESCAPE '\\'", lines.getRuleFilterExpression());
		assertEquals(2f, lines.getLineSymbolizers().get(0).getStroke().getStrokeWidth(), 0);
		TextSymbolizer text = lines.getTextSymbolizers().get(0);
		// Label text and PropertyName children become ordered parts, each flagged as literal text
		// or as an attribute name.
		List<LabelContent.Part> parts = text.getLabelContent().getParts();
		assertEquals("No. ", parts.get(0).value);
		assertFalse(parts.get(0).attribute);
		assertEquals("name", parts.get(1).value);
		assertTrue(parts.get(1).attribute);
		// A Rotation given by a PropertyName reads the angle from that attribute and sets the
		// rule's rotation type to VALUE.
		assertEquals("angle", ((LabelRotation.ValueFromAttribute) text.getRotationType()).getAttribute());
		assertEquals(Rule.TextRotationType.VALUE, lines.getTextRotationType());

		// PropertyIsNull gives IS NULL, PropertyIsBetween gives SQL BETWEEN with the bounds as
		// written, and Not wraps its operand in parentheses.
		assertEquals("(\"area\" IS NULL) OR (NOT (\"height\" BETWEEN 5 AND 10.5))",
				rules.get(2).getRuleFilterExpression());
		Rule others = rules.get(3);
		// The ElseFilter rule negates the OR of every earlier filter. COALESCE turns a NULL result
		// into 0, so rows where those filters evaluate to NULL still match this rule.
		assertEquals("NOT COALESCE((" + polygons.getRuleFilterExpression() + ") OR (" + lines.getRuleFilterExpression()
				+ ") OR (" + rules.get(2).getRuleFilterExpression() + "), 0)", others.getRuleFilterExpression());
		// A LinePlacement label with no Rotation gives the rule AUTO rotation and leaves the
		// symbolizer's rotation type null.
		assertEquals(Rule.TextRotationType.AUTO, others.getTextRotationType());
		assertNull(others.getTextSymbolizers().get(0).getRotationType());
	}

	@Test
	public void cachedPaintsFollowTheirPropertiesAndAPointWithoutMarkParcels() {
		PolygonSymbolizer polygon = SldReader.readRules(HEAD + "<Rule><PolygonSymbolizer><Stroke><CssParameter"
				+ " name=\"stroke\">#2E7D32</CssParameter></Stroke></PolygonSymbolizer></Rule>" + TAIL)
				.get(0).getPolygonSymbolizers().get(0);
		// The stroke paint is built once before the width and dash array change, so the later
		// getter must return a paint that reflects both.
		polygon.getPolygonStrokePaint();
		polygon.setStrokeWidth(3);
		polygon.setStrokeDashArray(new float[] { 4, 2 });
		assertEquals(3f, polygon.getPolygonStrokePaint().getStrokeWidth(), 0);
		assertNotNull(polygon.getPolygonStrokePaint().getPathEffect());

		PointSymbolizer point = new PointSymbolizer("p", 0, 1);
		point.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		// The point paint is likewise built before the opacity of 64 is set, and that alpha must
		// show up afterwards.
		point.getPointPaint();
		point.setPointOpacity(64);
		assertEquals(64, point.getPointPaint().getAlpha());

		Parcel parcel = Parcel.obtain();
		// The data position is reset before reading, and a point style that was never set reads
		// back as null.
		new PointSymbolizer("p", 0, 1).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertNull(PointSymbolizer.CREATOR.createFromParcel(parcel).getPointStyle());
		parcel.recycle();
	}

	@Test
	public void unreadableDocumentGivesNoRules() {
		// Both a truncated document and a null string give an empty list rather than an exception.
		assertTrue(SldReader.readRules("<StyledLayerDescriptor>").isEmpty());
		assertTrue(SldReader.readRules(null).isEmpty());
	}
}
