/*
 * Checks how LayerAttributeExtractor turns the columns of a spatial table into
 * LayerVectorAttribute entries. Each test creates a table in a fresh VectorDatabase under a
 * temporary folder, adds a Geometry column with AddGeometryColumn and reads the attributes back.
 * The last argument is true in the imported-layer cases and false in the measurement-layer ones,
 * and it decides which attributes are searchable or editable.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.List;

import jsqlite.Constants;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LayerAttributeExtractorTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private VectorDatabase db;

	@Before
	public void open() throws Exception {
		// One new database file per test, deleted along with the temporary folder; it is opened
		// for read-write and creation so the CREATE TABLE statements can run.
		db = new VectorDatabase();
		db.openOrCreate(folder.newFolder().getPath() + "/v.sqlite",
				Constants.SQLITE_OPEN_READWRITE | Constants.SQLITE_OPEN_CREATE);
	}

	@After
	public void close() throws Exception {
		db.close();
	}

	@Test
	public void eachColumnButTheKeyBecomesAnAttributeOfItsType() throws Exception {
		db.exec("CREATE TABLE stands (PK_UID INTEGER PRIMARY KEY, name TEXT, height DOUBLE, trees INTEGER,"
				+ " planted DATE, note VARCHAR(40))", null);
		// Registers the geometry column, which the extractor returns last as an attribute of type
		// MULTIPOLYGON.
		db.exec("SELECT AddGeometryColumn('stands', 'Geometry', 2180, 'MULTIPOLYGON', 'XY')", null);

		List<LayerVectorAttribute> attributes = new LayerAttributeExtractor().getVectorLayerAttributes("stands", db, true);

		// Six attributes from seven columns: PK_UID is left out, the five data columns keep their
		// order with order keys 1 to 5, and Geometry comes sixth; TEXT and VARCHAR(40) both map to
		// STRING.
		assertEquals(6, attributes.size());
		assertAttribute(attributes.get(0), "name", "STRING", 1);
		assertAttribute(attributes.get(1), "height", "DOUBLE", 2);
		assertAttribute(attributes.get(2), "trees", "INTEGER", 3);
		assertAttribute(attributes.get(3), "planted", "DATE", 4);
		assertAttribute(attributes.get(4), "note", "STRING", 5);
		assertAttribute(attributes.get(5), "Geometry", "MULTIPOLYGON", 6);
		// A TEXT column gets length 254, and of these attributes only the geometry one is hidden.
		assertEquals(254, attributes.get(0).getLength());
		assertTrue(attributes.get(0).isVisible());
		assertFalse(attributes.get(5).isVisible());
	}

	@Test
	public void columnsNamedLikeGeneralAttributesGetTheirTypesAndAreHidden() throws Exception {
		db.exec("CREATE TABLE trees (PK_UID INTEGER PRIMARY KEY, GUID TEXT, add_date TEXT, mod_date TEXT,"
				+ " user_name TEXT, species TEXT)", null);
		db.exec("SELECT AddGeometryColumn('trees', 'Geometry', 4326, 'MULTIPOINT', 'XY')", null);

		List<LayerVectorAttribute> attributes = new LayerAttributeExtractor().getVectorLayerAttributes("trees", db, false);

		// The columns GUID, add_date, mod_date and user_name get the types UUID, CREATE_DATE,
		// MOD_DATE and USER instead of STRING, species stays STRING, and MULTIPOINT geometry is
		// reported as POINT.
		assertAttribute(attributes.get(0), "GUID", "UUID", 1);
		assertAttribute(attributes.get(1), "add_date", "CREATE_DATE", 2);
		assertAttribute(attributes.get(2), "mod_date", "MOD_DATE", 3);
		assertAttribute(attributes.get(3), "user_name", "USER", 4);
		assertAttribute(attributes.get(4), "species", "STRING", 5);
		assertAttribute(attributes.get(5), "Geometry", "POINT", 6);
		// Indexes 0 to 3 are the four general-attribute columns, none of them visible or editable.
		for (int i = 0; i < 4; i++) {
			assertFalse(attributes.get(i).isVisible());
			assertFalse(attributes.get(i).isEditable());
		}
	}

	@Test
	public void attributesOfAnImportedLayerAreSearchableAndThoseOfAMeasurementLayerEditable() throws Exception {
		db.exec("CREATE TABLE roads (PK_UID INTEGER PRIMARY KEY, name TEXT)", null);
		db.exec("SELECT AddGeometryColumn('roads', 'Geometry', 2180, 'LINESTRING', 'XY')", null);

		// The same table is read twice with the flag flipped: true makes the text column
		// searchable and read-only, false makes it editable and not searchable, and the LINESTRING
		// geometry is neither searchable nor editable in either case.
		List<LayerVectorAttribute> imported = new LayerAttributeExtractor().getVectorLayerAttributes("roads", db, true);
		List<LayerVectorAttribute> measured = new LayerAttributeExtractor().getVectorLayerAttributes("roads", db, false);

		assertTrue(imported.get(0).isSearchable());
		assertFalse(imported.get(0).isEditable());
		assertFalse(measured.get(0).isSearchable());
		assertTrue(measured.get(0).isEditable());
		assertEquals("LINESTRING", imported.get(1).getType());
		assertFalse(imported.get(1).isSearchable());
		assertFalse(measured.get(1).isEditable());
	}

	/**
	 * The column name and the display name are expected to be equal, so the extractor names each
	 * attribute after its column.
	 */
	private static void assertAttribute(LayerVectorAttribute attribute, String column, String type, int orderKey) {
		assertEquals(column, attribute.getColumnName());
		assertEquals(column, attribute.getName());
		assertEquals(type, attribute.getType());
		assertEquals(orderKey, attribute.getOrderKey());
	}
}
