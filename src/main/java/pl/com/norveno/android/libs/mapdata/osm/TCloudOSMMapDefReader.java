/*
 * Turns the root element of a parsed map definition into a TCloudOSMMapDef. read checks that the
 * root is <map>, finds the layer elements and hands each one to readLayer. readLayer fills a layer
 * definition and hands each <attribute> to readAttribute, which maps the value type through
 * attributeType. All text comes through the base class's childText, childInt and childBoolean, so
 * an empty or blank element counts as absent and takes the default set here. A missing name or
 * key, or a number that does not parse, ends the whole read with an IOException.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import org.w3c.dom.Element;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMAttribute;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapLayerDef;

/**
 * Reads the map definition of a TCloud package into a TCloudOSMMapDef:
 * <pre>
 * &lt;map&gt;&lt;layers&gt;
 *   &lt;layer&gt;
 *     &lt;name&gt;roads&lt;/name&gt; (table and shapefile name) &lt;title&gt;Roads&lt;/title&gt;
 *     &lt;srs&gt;3857&lt;/srs&gt; &lt;encoding&gt;UTF-8&lt;/encoding&gt; &lt;geometryType&gt;LINESTRING&lt;/geometryType&gt;
 *     &lt;attribution&gt;...&lt;/attribution&gt; &lt;isBaselayer&gt;false&lt;/isBaselayer&gt;
 *     &lt;defaultStyleContent&gt;SLD&lt;/defaultStyleContent&gt; or &lt;styleFile&gt;roads.sld&lt;/styleFile&gt;
 *     &lt;attributes&gt;&lt;attribute&gt;&lt;key&gt;column&lt;/key&gt;&lt;name&gt;Title&lt;/name&gt;
 *       &lt;valueType&gt;String|Integer|Point|LineString|Polygon&lt;/valueType&gt;&lt;visible&gt;true&lt;/visible&gt;
 *       &lt;searchable&gt;true&lt;/searchable&gt;&lt;length&gt;254&lt;/length&gt;...&lt;/attribute&gt;&lt;/attributes&gt;
 *   &lt;/layer&gt;
 * &lt;/layers&gt;&lt;/map&gt;
 * </pre>
 * A layer needs a name; a missing title is the name, a missing srs 3857 (Web Mercator, as TCloud
 * serves), a missing encoding UTF-8.
 */
public class TCloudOSMMapDefReader extends TCloudXmlReader {

	/**
	 * Also used when <srs> is present but blank, since childText turns blank text into null.
	 */
	private static final int DEFAULT_SRS = 3857;

	@Override
	protected Object read(Element root) throws IOException {
		if (!"map".equals(root.getNodeName())) {
			throw new IOException("Not a map definition: <" + root.getNodeName() + ">");
		}
		TCloudOSMMapDef mapDef = new TCloudOSMMapDef();
		// Without a <layers> wrapper, <layer> elements directly under <map> are read; with several
		// wrappers only the first is used, unlike <attributes> below, where every wrapper is read.
		List<Element> layerParents = children(root, "layers");
		Element layersElement = layerParents.isEmpty() ? root : layerParents.get(0);
		for (Element layer : children(layersElement, "layer")) {
			// A failure in any one layer throws out of read, so no partly filled map definition is
			// returned.
			mapDef.getLayerDefs().add(readLayer(layer));
		}
		return mapDef;
	}

	private TCloudOSMMapLayerDef readLayer(Element layer) throws IOException {
		TCloudOSMMapLayerDef def = new TCloudOSMMapLayerDef();
		String name = childText(layer, "name");
		if (name == null) {
			throw new IOException("A layer without a name");
		}
		def.setName(name);
		String title = childText(layer, "title");
		def.setTitle(title != null ? title : name);
		// Non-numeric srs text such as "EPSG:3857" throws an IOException rather than falling back
		// to 3857.
		def.setSrs(childInt(layer, "srs", DEFAULT_SRS));
		String encoding = childText(layer, "encoding");
		def.setEncoding(encoding != null ? encoding : "UTF-8");
		// Kept as raw text, or null when absent; no geometry type is checked here.
		def.setLayerGeometryType(childText(layer, "geometryType"));
		def.setAttribution(childText(layer, "attribution"));
		// Boolean.parseBoolean accepts only "true" in any case, so text such as "yes" or "1" gives
		// false, not the default.
		def.setBaseLayer(childBoolean(layer, "isBaselayer", false));
		// Both style elements are stored as found; this reader prefers neither, and either or both
		// may be null.
		def.setStyleContent(childText(layer, "defaultStyleContent"));
		def.setStyleFile(childText(layer, "styleFile"));
		List<TCloudOSMAttribute> attributes = new ArrayList<TCloudOSMAttribute>();
		// Attributes of every <attributes> wrapper are concatenated in document order; a layer
		// with none gets an empty list, never null.
		for (Element attributesElement : children(layer, "attributes")) {
			for (Element attribute : children(attributesElement, "attribute")) {
				attributes.add(readAttribute(attribute));
			}
		}
		def.setAttributeList(attributes);
		return def;
	}

	private TCloudOSMAttribute readAttribute(Element element) throws IOException {
		TCloudOSMAttribute attribute = new TCloudOSMAttribute();
		String key = childText(element, "key");
		if (key == null) {
			throw new IOException("An attribute without a key");
		}
		// The XML <key> becomes the attribute's name and the XML <name> its title.
		attribute.setName(key);
		String title = childText(element, "name");
		attribute.setTitle(title != null ? title : key);
		attribute.setVisible(childBoolean(element, "visible", true));
		attribute.setSearchable(childBoolean(element, "searchable", false));
		attribute.setType(attributeType(childText(element, "valueType")));
		// A missing length gives 254, but a non-numeric one throws instead.
		attribute.setLength(childInt(element, "length", 254));
		return attribute;
	}

	/**
	 * String for a missing or unknown type; Integer, Int and Long are INTEGER.
	 */
	static TCloudOSMAttribute.AttributeType attributeType(String valueType) {
		if (valueType == null) {
			return TCloudOSMAttribute.AttributeType.STRING;
		}
		// Upper-cased with a fixed locale so matching does not depend on the device language;
		// "integer" becomes INTEGER.
		String type = valueType.toUpperCase(Locale.ENGLISH);
		if ("INT".equals(type) || "LONG".equals(type)) {
			return TCloudOSMAttribute.AttributeType.INTEGER;
		}
		// Any other spelling must equal an enum constant's name once upper-cased; "Text" matches
		// none and falls to STRING below.
		for (TCloudOSMAttribute.AttributeType candidate : TCloudOSMAttribute.AttributeType.values()) {
			if (candidate.name().equals(type)) {
				return candidate;
			}
		}
		return TCloudOSMAttribute.AttributeType.STRING;
	}
}
