/*
 * Opens the default project in EPSG:4326, creates a line layer whose geometry column uses
 * EPSG:2180, and saves a two-point survey measured in WGS84 coordinates through
 * SurveyToolHelper.saveSurvey. It then reads the stored row back and checks the name, the SRID and
 * the reprojected start and end points to within a centimetre. Last, it checks that
 * isSridChangeSafe rejects a set of points with one point far outside the grid.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.content.Context;

import com.vividsolutions.jts.geom.Coordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SurveyToolHelperTest {

	@Test
	public void aSurveyMeasuredInWgs84IsSavedReprojectedToItsLayersSystem() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The project is opened before the database instance is initialised from the same context.
		MapProjectManager.openProject("default", 4326, context, MapProjectManager.NO_LISTENER);
		AMLDatabase.initInstance(context);
		// a line layer in the Polish grid EPSG:2180
		AMLDatabase.getInstance().exec("CREATE TABLE skid_trail (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " guid TEXT UNIQUE, name TEXT)", null);
		// Registers the Geometry column as a 2180 MULTILINESTRING, which the read-back below
		// expects in SRID().
		AMLDatabase.getInstance().exec("SELECT AddGeometryColumn('skid_trail', 'Geometry', 2180, 'MULTILINESTRING', 'XY')", null);
		// The guid attribute has no value here; the Name attribute carries "T-7" for the "name"
		// column.
		List<LayerAttributeValue> attributes = Arrays.asList(
				new LayerAttributeValue("guid", "guid", null, 36, LayerVectorAttributeType.UUID, false, false, false, null),
				new LayerAttributeValue("Name", "name", "T-7", 254, LayerVectorAttributeType.STRING, false, true, false, null));
		// Coordinates are x = longitude, y = latitude, so both points lie on 52°N, at 19°E and
		// 21°E.
		List<Coordinate> gps = new ArrayList<Coordinate>(Arrays.asList(new Coordinate(19, 52), new Coordinate(21, 52)));

		// Passes both the layer's 2180 and the measurement's 4326, so the helper must reproject
		// before writing.
		assertTrue(SurveyToolHelper.saveSurvey(OperationMode.MEASURE_LINE, "skid_trail", "g-7", attributes, gps,
				2180, 4326, false));

		Stmt row = AMLDatabase.getInstance().prepare("SELECT name, SRID(Geometry), X(StartPoint(GeometryN(Geometry, 1))),"
				+ " Y(StartPoint(GeometryN(Geometry, 1))), X(EndPoint(GeometryN(Geometry, 1))),"
				+ " Y(EndPoint(GeometryN(Geometry, 1))) FROM skid_trail WHERE guid = 'g-7'");
		try {
			assertTrue(row.step());
			assertEquals("T-7", row.column_string(0));
			assertEquals(2180, row.column_int(1));
			// 19°E is the central meridian of EPSG:2180, which has a false easting of 500000, so
			// the start point's x is exactly 500000.
			assertEquals(500000.0, row.column_double(2), 0.01);
			assertEquals(459309.209, row.column_double(3), 0.01);
			assertEquals(637253.161, row.column_double(4), 0.01);
			assertEquals(461197.243, row.column_double(5), 0.01);
		} finally {
			row.close();
		}
		// a third point on the far side of the globe does not fit the Polish grid
		assertFalse(SurveyToolHelper.isSridChangeSafe(context, new Coordinate(21, 52), Arrays.asList(new Coordinate(21, 52),
				new Coordinate(21.1, 52), new Coordinate(-160, -40)), 4326, 2180));
	}
}
