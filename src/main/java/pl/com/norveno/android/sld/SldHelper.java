/*
 * Writes SLD 1.0 XML with Android's XmlSerializer: one NamedLayer, UserStyle, FeatureTypeStyle and
 * Rule. The rule holds a single point, line or polygon symbolizer, followed by copies of existing
 * TextSymbolizer elements. createSimpleStyleForLayer chooses defaults by geometry type, passes
 * them to buildSld and saves the text as a new Style row through its DAO. The output is the form
 * that SldReader parses back into rules.
 */
package pl.com.norveno.android.sld;

import android.util.Xml;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

/**
 * Builds SLD 1.0 documents for vector layers.
 */
public final class SldHelper {

    /**
     * SLD elements use the default namespace; the ogc prefix serves filter elements inside copied
     * labels.
     */
    private static final String SLD_NS = "http://www.opengis.net/sld";
    private static final String OGC_NS = "http://www.opengis.net/ogc";

    /**
     * Default colours of simple styles, as SLD hex strings.
     */
    private static final String STROKE_COLOR = "#2E7D32";
    private static final String FILL_COLOR = "#A5D6A7";
    /**
     * Default widths in SLD pixels: point mark size, line stroke width and polygon outline width.
     * SldReader scales them by screen density.
     */
    private static final int POINT_SIZE = 8;
    private static final int LINE_WIDTH = 2;
    private static final int OUTLINE_WIDTH = 1;
    /**
     * The font glyph of a point is written as the mark name ttf://<font file>#0x<character code>.
     */
    public static final String FONT_MARK_PREFIX = "ttf://";

    /**
     * Only static helpers; no instances.
     */
    private SldHelper() {
    }

    /**
     * Stores and returns a one-rule style for the layer type: a filled circle for points, a
     * stroke for lines, and a fill with an outline for polygons.
     */
    public static Style createSimpleStyleForLayer(LayerVector.LayerVectorType type, MetaDatabaseHelper helper)
            throws SQLException, IOException {
        Style style = new Style();
        style.setSld(createSimpleSld(type));
        // Saved through the DAO before it is returned, so a database failure throws instead of
        // handing back an unsaved style.
        helper.getDaoFor(Style.class).create(style);
        return style;
    }

    private static String createSimpleSld(LayerVector.LayerVectorType type) throws IOException {
        // POINT gives 8, LINE gives 2, and any other type (polygons) gives the 1 px outline.
        int width = type == LayerVector.LayerVectorType.POINT ? POINT_SIZE
                : type == LayerVector.LayerVectorType.LINE ? LINE_WIDTH : OUTLINE_WIDTH;
        // Simple styles use a filled circle, no font and no labels. Their fill opacity is null, so
        // no fill-opacity parameter is written.
        return buildSld(type, STROKE_COLOR, width, PointSymbolizer.Marks.CIRCLE_WITH_FILL, null, 0, FILL_COLOR, null,
                Collections.<TextSymbolizer>emptyList());
    }

    /**
     * A one-rule SLD 1.0 document. Points: the mark (filled marks take the colour as fill, the
     * others as stroke) or the font glyph, of the width as size. Lines: a stroke. Polygons: a fill
     * of fillColor at fillOpacity (null: opaque) and a stroke of the colour. The labels, read from
     * another SLD, follow as they stand there.
     */
    public static String buildSld(LayerVector.LayerVectorType type, String color, int width, PointSymbolizer.Marks mark,
            String font, int glyph, String fillColor, String fillOpacity, List<TextSymbolizer> labels) throws IOException {
        StringWriter writer = new StringWriter();
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(writer);
        xml.startDocument("UTF-8", null);
        // Declaring the prefixes before the root tag puts the namespace declarations on
        // StyledLayerDescriptor, where copied ogc elements in labels can use them.
        xml.setPrefix("", SLD_NS);
        xml.setPrefix("ogc", OGC_NS);
        xml.startTag(SLD_NS, "StyledLayerDescriptor").attribute(null, "version", "1.0.0");
        xml.startTag(SLD_NS, "NamedLayer");
        // The layer name is the lower-cased geometry type.
        text(xml, "Name", type.toString().toLowerCase(Locale.ENGLISH));
        xml.startTag(SLD_NS, "UserStyle");
        xml.startTag(SLD_NS, "FeatureTypeStyle");
        xml.startTag(SLD_NS, "Rule");
        switch (type) {
        case POINT:
            xml.startTag(SLD_NS, "PointSymbolizer");
            xml.startTag(SLD_NS, "Graphic");
            xml.startTag(SLD_NS, "Mark");
            if (mark == PointSymbolizer.Marks.FONT && font != null) {
                text(xml, "WellKnownName", FONT_MARK_PREFIX + font + "#0x" + Integer.toHexString(glyph).toUpperCase(Locale.ENGLISH));
                fill(xml, color, null);
            } else {
                text(xml, "WellKnownName", PointSymbolizer.Marks.getNormalizedName(mark));
                // Filled marks take the colour as fill; outline-only marks get a 1 px stroke of
                // it, and the width becomes their Size instead.
                if (mark.hasFill) {
                    fill(xml, color, null);
                } else {
                    stroke(xml, color, 1);
                }
            }
            xml.endTag(SLD_NS, "Mark");
            text(xml, "Size", String.valueOf(width));
            xml.endTag(SLD_NS, "Graphic");
            xml.endTag(SLD_NS, "PointSymbolizer");
            break;
        case LINE:
            xml.startTag(SLD_NS, "LineSymbolizer");
            stroke(xml, color, width);
            xml.endTag(SLD_NS, "LineSymbolizer");
            break;
        case POLYGON:
            xml.startTag(SLD_NS, "PolygonSymbolizer");
            // fillColor and fillOpacity are used only here; the point and line cases ignore them.
            fill(xml, fillColor, fillOpacity);
            stroke(xml, color, width);
            xml.endTag(SLD_NS, "PolygonSymbolizer");
            break;
        }
        // Each label's source element, kept by SldReader, is written unchanged after the
        // symbolizer.
        for (TextSymbolizer label : labels) {
            copy(xml, label.source);
        }
        xml.endTag(SLD_NS, "Rule");
        xml.endTag(SLD_NS, "FeatureTypeStyle");
        xml.endTag(SLD_NS, "UserStyle");
        xml.endTag(SLD_NS, "NamedLayer");
        xml.endTag(SLD_NS, "StyledLayerDescriptor");
        xml.endDocument();
        return writer.toString();
    }

    private static void fill(XmlSerializer xml, String color, String opacity) throws IOException {
        xml.startTag(SLD_NS, "Fill");
        cssParameter(xml, "fill", color);
        // fill-opacity is written only when one is given.
        if (opacity != null) {
            cssParameter(xml, "fill-opacity", opacity);
        }
        xml.endTag(SLD_NS, "Fill");
    }

    private static void stroke(XmlSerializer xml, String color, int width) throws IOException {
        xml.startTag(SLD_NS, "Stroke");
        cssParameter(xml, "stroke", color);
        cssParameter(xml, "stroke-width", String.valueOf(width));
        xml.endTag(SLD_NS, "Stroke");
    }

    private static void cssParameter(XmlSerializer xml, String name, String value) throws IOException {
        xml.startTag(SLD_NS, "CssParameter").attribute(null, "name", name).text(value).endTag(SLD_NS, "CssParameter");
    }

    /** Writes the element with its attributes, texts and child elements. */
    private static void copy(XmlSerializer xml, Element element) throws IOException {
        // Uses the element's own namespace and local name, so copied ogc:PropertyName children
        // keep the ogc prefix declared on the root.
        xml.startTag(element.getNamespaceURI(), element.getLocalName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            // Namespace declaration attributes are not copied; namespaces travel with the element
            // and attribute URIs passed to the serializer.
            if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attribute.getNamespaceURI())) {
                xml.attribute(attribute.getNamespaceURI(), attribute.getLocalName(), attribute.getNodeValue());
            }
        }
        // Only elements and text are copied, and comments and processing instructions are dropped.
        // CDATA is a kind of Text, so it is written as escaped text.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                copy(xml, (Element) child);
            } else if (child instanceof Text) {
                xml.text(child.getNodeValue());
            }
        }
        xml.endTag(element.getNamespaceURI(), element.getLocalName());
    }

    private static void text(XmlSerializer xml, String tag, String value) throws IOException {
        xml.startTag(SLD_NS, tag).text(value).endTag(SLD_NS, tag);
    }
}
