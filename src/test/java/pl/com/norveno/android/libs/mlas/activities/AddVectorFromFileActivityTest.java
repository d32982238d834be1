/*
 * Drives AddVectorFromFileActivity through Robolectric on map 1 of the seeded project. It imports
 * shapefiles written by TestShapefiles and DXF text written into the external cache folder
 * "import". Each test starts the activity with the file path and sets the CRS and encoding through
 * the activity's pick callbacks or its dialogs. It then clicks import, idles the main looper and
 * checks the result code and the visible error. It also checks the AMLDatabase tables and the
 * LayerVector, attribute and MapLayer rows, read through a MetaDatabaseHelper that the test gets
 * and releases itself. Only one activity is live through the controller field, so destroy is
 * called before another start.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.List;

import jsqlite.Stmt;
import jsqlite.TableResult;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.encoding.EncodingLastChoicePersister;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.mapdata.dataimport.TestShapefiles;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddVectorFromFileActivityTest {

	/**
	 * Column list from which TestShapefiles builds the attribute table: a text name and a double
	 * height.
	 */
	private static final String POINTS = "name TEXT, height DOUBLE";

	private Context context;
	private File dir;
	private ActivityController<AddVectorFromFileActivity> controller;

	@Before
	public void openProject() {
		context = MapConfigFixture.openSeededProject();
		// Map 1 is selected without openDefaultProject's clearing of its layers.
		AppProperties.getInstance().setSelectedMapId(1);
		dir = new File(context.getExternalCacheDir(), "import");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		destroy();
		ShadowPausedAsyncTask.reset();
	}

	private void destroy() {
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	@Test
	public void aShapefileWithAttributesBecomesALayerOfTheCurrentMap() throws Exception {
		File shp = TestShapefiles.write(dir, "stands", "UTF-8", POINTS, "POINT", 2180,
				"INSERT INTO t VALUES ('Dąb', 21.5, GeomFromText('POINT(500000 300000)', 2180))",
				"INSERT INTO t VALUES ('Sosna', 18, GeomFromText('POINT(500100 300100)', 2180))");
		AddVectorFromFileActivity activity = start(shp, false);
		((EditText) activity.findViewById(R.id.layer_name_input)).setText("Drzewostany Łęgowe");
		// The pick callbacks are called directly instead of going through the dialogs, which the
		// persistence test covers.
		activity.onEPSGPicked(2180);
		activity.onEncodingPicked("UTF-8");

		importFile(activity);

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		TableResult rows = new TableResult(0);
		// The test expects the table name derived from the typed layer name: "Drzewostany Łęgowe"
		// becomes "drzewostany_legowe", lower-cased, accents replaced and the space turned into an
		// underscore.
		AMLDatabase.getInstance().exec("SELECT name, height, ST_SRID(Geometry) FROM drzewostany_legowe ORDER BY name",
				rows);
		// Ordered by name, "Dąb" comes before "Sosna"; TableResult holds each value as a string,
		// so the SRID is compared as "2180".
		assertEquals(2, rows.rows.size());
		assertEquals("Dąb", rows.rows.get(0)[0]);
		assertEquals("2180", rows.rows.get(0)[2]);
		MetaDatabaseHelper helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		try {
			LayerVector layer = helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", "drzewostany_legowe").get(0);
			assertEquals(2180, layer.getCrs());
			assertEquals("POINT", layer.getType());
			List<LayerVectorAttribute> attributes = helper.getDaoFor(LayerVectorAttribute.class)
					.queryForEq("layer_vector_id", layer.getId());
			// Three attribute rows are stored for the layer, the first for the name column and the
			// second with type DOUBLE for height.
			assertEquals(3, attributes.size());
			assertEquals("name", attributes.get(0).getColumnName());
			assertEquals("DOUBLE", attributes.get(1).getType());
			MapLayer mapLayer = helper.getDaoFor(MapLayer.class).queryForEq("name", "Drzewostany Łęgowe").get(0);
			assertEquals(Integer.valueOf(1), mapLayer.getMap().getId());
			// The new layer is expected at order key 1 on map 1, with a style already set.
			assertEquals(1, mapLayer.getOrderKey());
			assertTrue(mapLayer.getStyle() != null);
		} finally {
			// Each getHelper in these tests is paired with a releaseHelper in finally, so
			// ORMLite's reference count goes back down even when an assertion fails.
			OpenHelperManager.releaseHelper();
		}
	}

	@Test
	public void aDxfFileGivesALayerForEachKindOfGeometry() throws Exception {
		File dxf = new File(dir, "survey.dxf");
		// The folder is made here because write below does not create it.
		dir.mkdirs();
		// The entities are a point on layer trees, a line on roads, a closed four-vertex
		// LWPOLYLINE on stands (code 70 = 1), a two-vertex POLYLINE on rivers and a TEXT entity.
		write(dxf, "0\nSECTION\n2\nHEADER\n0\nENDSEC\n0\nSECTION\n2\nENTITIES\n"
				+ "0\nPOINT\n8\ntrees\n10\n500010.0\n20\n300010.0\n30\n0.0\n"
				+ "0\nLINE\n8\nroads\n10\n500000\n20\n300000\n11\n500100\n21\n300050\n"
				+ "0\nLWPOLYLINE\n8\nstands\n90\n4\n70\n1\n10\n500000\n20\n300000\n10\n500100\n20\n300000\n"
				+ "10\n500100\n20\n300100\n10\n500000\n20\n300100\n"
				+ "0\nPOLYLINE\n8\nrivers\n66\n1\n10\n0\n20\n0\n0\nVERTEX\n8\nrivers\n10\n500000\n20\n300200\n"
				+ "0\nVERTEX\n8\nrivers\n10\n500300\n20\n300250\n0\nSEQEND\n"
				+ "0\nTEXT\n8\nlabels\n10\n1\n20\n2\n1\nignored\n0\nENDSEC\n0\nEOF\n");
		AddVectorFromFileActivity activity = start(dxf, false);
		activity.onEPSGPicked(2180);

		importFile(activity);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Tables are named after the file plus the geometry kind. first joins the first row's
		// columns with spaces, so "1 trees POINT" means one point row from layer trees.
		assertEquals("1 trees POINT", first("SELECT COUNT(*), layer, GeometryType(Geometry) FROM survey_point"));
		// Both the LINE and the rivers POLYLINE land in survey_line, giving 2, and the closed
		// LWPOLYLINE is stored as a POLYGON.
		assertEquals("2 POLYGON", first("SELECT (SELECT COUNT(*) FROM survey_line), GeometryType(Geometry)"
				+ " FROM survey_polygon"));
		// The rivers polyline keeps its two VERTEX points and ends at the second one, (500300,
		// 300250).
		assertEquals("2 500300.0 300250.0", first("SELECT ST_NumPoints(Geometry), X(EndPoint(Geometry)),"
				+ " Y(EndPoint(Geometry)) FROM survey_line WHERE layer = 'rivers'"));
		MetaDatabaseHelper helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		try {
			// Each of the three tables gets its own map layer, named after the table.
			assertEquals(3, helper.getDaoFor(MapLayer.class).queryBuilder().where()
					.in("name", "survey_point", "survey_line", "survey_polygon").countOf());
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@Test
	public void aWrongEncodingOrAnInvalidFileGivesItsMessageAndLeavesNothingBehind() throws Exception {
		// The file is written in CP1250 while UTF-8 is picked below, so the Polish letters can't
		// be decoded.
		File shp = TestShapefiles.write(dir, "oaks", "CP1250", POINTS, "POINT", 2180,
				"INSERT INTO t VALUES ('Żółty dąb', 3, GeomFromText('POINT(500000 300000)', 2180))");
		AddVectorFromFileActivity activity = start(shp, false);
		activity.onEPSGPicked(2180);
		activity.onEncodingPicked("UTF-8");

		importFile(activity);

		assertFalse(activity.isFinishing());
		assertEquals(context.getString(R.string.add_vector_file_encoding_error), errorText(activity));
		// A failed import must not leave its table behind.
		assertFalse(AMLDatabase.getInstance().table_exists("oaks"));

		// The same activity stays usable: picking the right encoding and importing again succeeds.
		activity.onEncodingPicked("CP1250");
		importFile(activity);
		assertTrue(activity.isFinishing());
		assertEquals("Żółty dąb", first("SELECT name FROM oaks"));

		// a shape type the import does not read (31, multipatch) and a file that is no DXF
		File broken = TestShapefiles.write(dir, "broken", "UTF-8", POINTS, "POINT", 2180,
				"INSERT INTO t VALUES ('x', 1, GeomFromText('POINT(1 2)', 2180))");
		RandomAccessFile header = new RandomAccessFile(broken, "rw");
		// Byte 32 of a shapefile's main header starts its shape type, a little-endian int, so
		// these four bytes replace the POINT type.
		header.seek(32);
		header.write(new byte[] {31, 0, 0, 0});
		header.close();
		File notDxf = new File(dir, "notes.dxf");
		write(notDxf, "just some notes\n");
		// Both files must give the same shape error; the file name is the assertion message, so a
		// failure says which one.
		for (File file : new File[] {broken, notDxf}) {
			destroy();
			activity = start(file, false);
			activity.onEPSGPicked(2180);
			importFile(activity);
			assertEquals(file.getName(), context.getString(R.string.add_vector_file_shape_error), errorText(activity));
		}
		assertFalse(AMLDatabase.getInstance().table_exists("broken"));
		MetaDatabaseHelper helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		try {
			// "notes_point" is the table a point import of notes.dxf would get, following the
			// survey_point naming.
			assertEquals(0, helper.getDaoFor(LayerVector.class).queryBuilder().where()
					.in("data_table_name", "broken", "notes_point").countOf());
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@Test
	public void aLayerNameWhoseTableExistsIsRefused() throws Exception {
		File shp = TestShapefiles.write(dir, "trees", "UTF-8", POINTS, "POINT", 4326,
				"INSERT INTO t VALUES ('x', 1, GeomFromText('POINT(21 52)', 4326))");
		AddVectorFromFileActivity activity = start(shp, false);
		// "Invent!" becomes the table name "invent_", "INVENT" the name of the measurement table
		((EditText) activity.findViewById(R.id.layer_name_input)).setText("INVENT");

		importFile(activity);

		assertFalse(activity.isFinishing());
		// The activity stays open and shows the taken-name message.
		assertEquals(context.getString(R.string.layer_name_taken), errorText(activity));
	}

	@Test
	public void theLastPickedEpsgAndEncodingAreOfferedAndAPickIsKept() throws Exception {
		File shp = TestShapefiles.write(dir, "plots", "UTF-8", POINTS, "POINT", 4326);
		AddVectorFromFileActivity activity = start(shp, false);
		// Before any pick, the activity offers EPSG 4326 and UTF-8.
		assertEquals(epsgText(4326), text(activity, R.id.selectEpsg));
		assertEquals("UTF-8", text(activity, R.id.selectEncoding));

		activity.findViewById(R.id.selectEpsg).performClick();
		// Each pick goes through the real dialog list, so the activity's own listener stores the
		// choice.
		pickInLatestDialog("EPSG:2176");
		activity.findViewById(R.id.selectEncoding).performClick();
		pickInLatestDialog("CP1250");
		assertEquals(epsgText(2176), text(activity, R.id.selectEpsg));
		// The persisters keep the picks across activities: the EPSG code as a string and the
		// encoding by its name.
		assertEquals("2176", EPSGLastChoicePersister.getLastPickedEPSGCodeForAll(context));
		assertEquals("CP1250", EncodingLastChoicePersister.getLastPickedEncodingCode(context));

		destroy();
		// A new activity for the same file offers the stored picks rather than the earlier 4326
		// and UTF-8.
		activity = start(shp, false);
		assertEquals(epsgText(2176), text(activity, R.id.selectEpsg));
		assertEquals("CP1250", text(activity, R.id.selectEncoding));
	}

	@Test
	public void backAsksForAnotherFileFromWhereTheFileCame() throws Exception {
		File shp = TestShapefiles.write(dir, "plots", "UTF-8", POINTS, "POINT", 4326);
		AddVectorFromFileActivity activity = start(shp, false);
		activity.onBackPressed();
		// Which code comes back depends only on the isFileImportedFromDropbox flag in the intent.
		assertEquals(MapLayerConfigActivityCodes.CHANGE_FILE, shadowOf(activity).getResultCode());

		destroy();
		activity = start(shp, true);
		activity.onBackPressed();
		assertEquals(MapLayerConfigActivityCodes.CHANGE_DROPBOX_FILE, shadowOf(activity).getResultCode());
	}

	/** MapLayerConfigActivity's codes, which the test can't name while that class is written. */
	private static final class MapLayerConfigActivityCodes {
		static final int CHANGE_FILE = 321;
		static final int CHANGE_DROPBOX_FILE = 320;
	}

	private AddVectorFromFileActivity start(File file, boolean fromDropbox) {
		Intent intent = new Intent(context, AddVectorFromFileActivity.class)
				.putExtra("selected_File_Name", file.getPath())
				.putExtra("isFileImportedFromDropbox", fromDropbox);
		controller = Robolectric.buildActivity(AddVectorFromFileActivity.class, intent).setup();
		return controller.get();
	}

	private static void importFile(Activity activity) {
		activity.findViewById(R.id.import_vector).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pickInLatestDialog(String item) {
		// Idling first lets the dialog opened by the click show before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Items are matched by their toString, such as "EPSG:2176" or "CP1250".
			if (item.equals(list.getItemAtPosition(i).toString())) {
				// A row view is built through the adapter to pass to performItemClick, and idling
				// afterwards runs what the listener posted.
				View row = list.getAdapter().getView(i, null, list);
				list.performItemClick(row, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no item's text matches.
		throw new AssertionError(item + " is not offered");
	}

	private static String errorText(Activity activity) {
		TextView error = (TextView) activity.findViewById(R.id.import_error_text);
		// The message must be visible, not just set, before its text is returned.
		assertEquals(View.VISIBLE, error.getVisibility());
		return error.getText().toString();
	}

	private String epsgText(int epsg) {
		// The button text is the prefix resource, a space and then the code, as in the prefix
		// followed by " 4326".
		return context.getString(R.string.source_epsg_prefix) + " " + epsg;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String first(String sql) throws Exception {
		Stmt stmt = AMLDatabase.getInstance().prepare(sql);
		try {
			// The query must return a row, with the SQL as the assertion message; only that first
			// row is read.
			assertTrue(sql, stmt.step());
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < stmt.column_count(); i++) {
				// Columns are joined by single spaces, using each value's string form.
				row.append(i == 0 ? "" : " ").append(stmt.column_string(i));
			}
			return row.toString();
		} finally {
			stmt.close();
		}
	}

	private static void write(File file, String text) throws Exception {
		// Unlike the raster test's write, this doesn't create the folder; callers make sure it
		// exists.
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
