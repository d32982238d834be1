package pl.com.norveno.android.sld;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

/**
 * Builds SLD 1.0 documents for vector layers.
 */
public final class SldHelper {

    private static final String SLD_NS = "http://www.opengis.net/sld";
    private static final String OGC_NS = "http://www.opengis.net/ogc";

    private static final String STROKE_COLOR = "#2E7D32";
    private static final String FILL_COLOR = "#A5D6A7";
    private static final String POINT_SIZE = "8";
    private static final String LINE_WIDTH = "2";
    private static final String OUTLINE_WIDTH = "1";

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
        helper.getDaoFor(Style.class).create(style);
        return style;
    }

    private static String createSimpleSld(LayerVector.LayerVectorType type) throws IOException {
        StringWriter writer = new StringWriter();
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(writer);
        xml.startDocument("UTF-8", null);
        xml.setPrefix("", SLD_NS);
        xml.setPrefix("ogc", OGC_NS);
        xml.startTag(SLD_NS, "StyledLayerDescriptor").attribute(null, "version", "1.0.0");
        xml.startTag(SLD_NS, "NamedLayer");
        text(xml, "Name", type.toString().toLowerCase(Locale.ENGLISH));
        xml.startTag(SLD_NS, "UserStyle");
        xml.startTag(SLD_NS, "FeatureTypeStyle");
        xml.startTag(SLD_NS, "Rule");
        switch (type) {
            case POINT:
                xml.startTag(SLD_NS, "PointSymbolizer");
                xml.startTag(SLD_NS, "Graphic");
                xml.startTag(SLD_NS, "Mark");
                text(xml, "WellKnownName", "circle");
                fill(xml, STROKE_COLOR);
                xml.endTag(SLD_NS, "Mark");
                text(xml, "Size", POINT_SIZE);
                xml.endTag(SLD_NS, "Graphic");
                xml.endTag(SLD_NS, "PointSymbolizer");
                break;
            case LINE:
                xml.startTag(SLD_NS, "LineSymbolizer");
                stroke(xml, STROKE_COLOR, LINE_WIDTH);
                xml.endTag(SLD_NS, "LineSymbolizer");
                break;
            case POLYGON:
                xml.startTag(SLD_NS, "PolygonSymbolizer");
                fill(xml, FILL_COLOR);
                stroke(xml, STROKE_COLOR, OUTLINE_WIDTH);
                xml.endTag(SLD_NS, "PolygonSymbolizer");
                break;
        }
        xml.endTag(SLD_NS, "Rule");
        xml.endTag(SLD_NS, "FeatureTypeStyle");
        xml.endTag(SLD_NS, "UserStyle");
        xml.endTag(SLD_NS, "NamedLayer");
        xml.endTag(SLD_NS, "StyledLayerDescriptor");
        xml.endDocument();
        return writer.toString();
    }

    private static void fill(XmlSerializer xml, String color) throws IOException {
        xml.startTag(SLD_NS, "Fill");
        cssParameter(xml, "fill", color);
        xml.endTag(SLD_NS, "Fill");
    }

    private static void stroke(XmlSerializer xml, String color, String width) throws IOException {
        xml.startTag(SLD_NS, "Stroke");
        cssParameter(xml, "stroke", color);
        cssParameter(xml, "stroke-width", width);
        xml.endTag(SLD_NS, "Stroke");
    }

    private static void cssParameter(XmlSerializer xml, String name, String value) throws IOException {
        xml.startTag(SLD_NS, "CssParameter").attribute(null, "name", name).text(value).endTag(SLD_NS, "CssParameter");
    }

    private static void text(XmlSerializer xml, String tag, String value) throws IOException {
        xml.startTag(SLD_NS, tag).text(value).endTag(SLD_NS, tag);
    }
}
