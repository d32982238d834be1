/*
 * Turns the root element of a parsed resources definition into a TCloudOSMResourceListDef. It
 * checks that the root is <resources>, then adds one entry per <resource> child in document order,
 * with the type mapped by type. A resource without file text stops the read with an IOException,
 * so no partial list is returned.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import org.w3c.dom.Element;

import java.io.IOException;
import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMResourceDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMResourceListDef;

/**
 * Reads the resources definition of a TCloud package into a TCloudOSMResourceListDef:
 * <pre>
 * &lt;resources&gt;
 *   &lt;resource&gt;&lt;type&gt;FONT&lt;/type&gt;&lt;file&gt;osm.ttf&lt;/file&gt;&lt;/resource&gt;
 * &lt;/resources&gt;
 * </pre>
 * A type not known here is OTHER; a resource needs a file.
 */
public class TCloudOSMResourceDefReader extends TCloudXmlReader {

	@Override
	protected Object read(Element root) throws IOException {
		if (!"resources".equals(root.getNodeName())) {
			throw new IOException("Not a resources definition: <" + root.getNodeName() + ">");
		}
		TCloudOSMResourceListDef list = new TCloudOSMResourceListDef();
		// Only direct children of the root are read; <resource> elements nested in any wrapper are
		// not found.
		for (Element resource : children(root, "resource")) {
			String file = childText(resource, "file");
			if (file == null) {
				throw new IOException("A resource without a file");
			}
			list.getResourceDefList().add(new TCloudOSMResourceDef(type(childText(resource, "type")), file));
		}
		return list;
	}

	private static TCloudOSMResourceDef.ResourceType type(String type) {
		if (type != null) {
			for (TCloudOSMResourceDef.ResourceType candidate : TCloudOSMResourceDef.ResourceType.values()) {
				// Matching ignores case: "font" and "Font" both give FONT, while a missing, blank
				// or unknown type such as "icon" gives OTHER.
				if (candidate.name().equals(type.toUpperCase(Locale.ENGLISH))) {
					return candidate;
				}
			}
		}
		return TCloudOSMResourceDef.ResourceType.OTHER;
	}
}
