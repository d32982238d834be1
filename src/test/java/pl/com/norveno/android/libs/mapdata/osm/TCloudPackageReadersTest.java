/*
 * Tests the XML readers for map and resource definitions. Each test writes an XML string to a
 * fresh temporary file through write and passes that file to a reader's readFile. It then checks
 * either the definition object that comes back or that an IOException is thrown. Map definitions
 * are checked for the values each layer carries and for the defaults used when elements are
 * missing; resource definitions are checked for file names and how the type text is mapped.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMMapLayerDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMResourceDef;
import pl.com.norveno.android.libs.mapdata.osm.data.TCloudOSMResourceListDef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class TCloudPackageReadersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each call creates a new uniquely named file in the rule's folder, so a test can write
	 * several documents, and the rule removes them after the test.
	 */
	private File write(String xml) throws IOException {
		File file = folder.newFile();
		FileUtils.writeStringToFile(file, xml, "UTF-8");
		return file;
	}

	@Test
	public void mapDefinitionGivesEachLayerWithDefaultsAndItsStyle() throws Exception {
		TCloudOSMMapDef map = (TCloudOSMMapDef) new TCloudOSMMapDefReader().readFile(write("<map><layers>"
				+ "<layer><name>roads</name><title>Roads</title><srs>2180</srs><encoding>CP1250</encoding>"
				+ "<geometryType>LINESTRING</geometryType><isBaselayer>true</isBaselayer>"
				+ "<defaultStyleContent><![CDATA[<StyledLayerDescriptor/>]]></defaultStyleContent>"
				+ "<attributes><attribute><key>name</key><name>Name</name><valueType>String</valueType>"
				+ "<visible>true</visible></attribute></attributes></layer>"
				+ "<layer><name>pois</name><styleFile>pois.sld</styleFile></layer></layers></map>"));

		assertEquals(2, map.getLayerDefs().size());
		TCloudOSMMapLayerDef roads = map.getLayerDefs().get(0);
		assertEquals("roads", roads.getName());
		assertEquals("Roads", roads.getTitle());
		assertEquals(2180, roads.getSrs());
		assertEquals("CP1250", roads.getEncoding());
		assertTrue(roads.isBaseLayer());
		assertEquals("<StyledLayerDescriptor/>", roads.getStyleContent());
		// The second layer gives only a name and a style file, so the asserts below pin the
		// defaults: title falls back to the name, srs to 3857, encoding to UTF-8, no style content
		// and not a base layer.
		TCloudOSMMapLayerDef pois = map.getLayerDefs().get(1);
		assertEquals("pois", pois.getTitle());
		assertEquals(3857, pois.getSrs());
		assertEquals("UTF-8", pois.getEncoding());
		assertNull(pois.getStyleContent());
		assertEquals("pois.sld", pois.getStyleFile());
		assertFalse(pois.isBaseLayer());
	}

	@Test
	public void attributeValueTypesMapToTheAttributeTypes() {
		// Matching of value type text is not exact-case: "long" becomes INTEGER and "LineString"
		// becomes LINESTRING. Unknown text such as "Date", and null, fall back to STRING.
		assertEquals("STRING", TCloudOSMMapDefReader.attributeType("String").name());
		assertEquals("INTEGER", TCloudOSMMapDefReader.attributeType("Integer").name());
		assertEquals("INTEGER", TCloudOSMMapDefReader.attributeType("long").name());
		assertEquals("LINESTRING", TCloudOSMMapDefReader.attributeType("LineString").name());
		assertEquals("STRING", TCloudOSMMapDefReader.attributeType("Date").name());
		assertEquals("STRING", TCloudOSMMapDefReader.attributeType(null).name());
	}

	@Test
	public void aLayerWithoutNameOrAnotherDocumentIsRefused() throws Exception {
		// The four inputs are a layer without a name, a resources document given to the map
		// reader, a layer directly under map with a non-numeric srs, and text that is not XML.
		// Each must end in an IOException.
		for (String xml : new String[] {"<map><layers><layer><title>x</title></layer></layers></map>",
				"<resources/>", "<map><layer><name>a</name><srs>web</srs></layer></map>", "not xml"}) {
			try {
				new TCloudOSMMapDefReader().readFile(write(xml));
				// fail throws an AssertionError, which the catch below does not take, so a
				// document that is read without error fails the test.
				fail(xml);
			} catch (IOException expected) {
			}
		}
	}

	@Test
	public void resourcesDefinitionListsFilesWithTheirTypes() throws Exception {
		TCloudOSMResourceListDef resources = (TCloudOSMResourceListDef) new TCloudOSMResourceDefReader().readFile(
				write("<resources><resource><type>font</type><file>osm.ttf</file></resource>"
						+ "<resource><type>sound</type><file>a.wav</file></resource></resources>"));

		assertEquals(2, resources.getResourceDefList().size());
		assertEquals(TCloudOSMResourceDef.ResourceType.FONT, resources.getResourceDefList().get(0).getResourceType());
		assertEquals("osm.ttf", resources.getResourceDefList().get(0).getFile());
		// "sound" matches no known type, so it is read as OTHER rather than refused.
		assertEquals(TCloudOSMResourceDef.ResourceType.OTHER, resources.getResourceDefList().get(1).getResourceType());
		try {
			// A resource that has a type but no file element must be refused.
			new TCloudOSMResourceDefReader().readFile(write("<resources><resource><type>FONT</type></resource></resources>"));
			fail();
		} catch (IOException expected) {
		}
	}
}
