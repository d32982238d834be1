/*
 * Tests SurveyImporter against the seeded project from MapConfigFixture, whose AML database holds
 * the invent layer. Each test writes a shapefile with TestShapefiles into a shapes folder under
 * the cache directory. It then either synchronises the file into existing layers with
 * syncSurveyFeatures or imports it as a new layer with importNewSurveyLayer, and checks the
 * outcome with SQL through first. The ORMLite metadata helper is taken before each test and
 * released after it, so the helper calls stay paired.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import jsqlite.InvalidShapeExceptionMultigeometry;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.services.ImporterServiceHelper;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pl.com.norveno.android.libs.mlasextension.MeasurementMap.first;

@RunWith(RobolectricTestRunner.class)
public class SurveyImporterTest {
    private Context context;
    private MetaDatabaseHelper helper;
    private File dir;

    @Before
    public void openTheProject() {
        // The project is opened first, and its context is the one the helper is obtained from.
        context = MapConfigFixture.openSeededProject();
        helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
        dir = new File(context.getCacheDir(), "shapes");
    }

    @After
    public void release() {
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void syncChangesFeaturesByGuidAddsNewOnesAndCutsTooLongValues() throws Exception {
        // Puts feature g-1 into invent before the sync, so the shapefile row with the same guid
        // updates it instead of adding a second row.
        AMLDatabase.getInstance().exec("INSERT INTO invent (guid, species, Geometry)"
                + " VALUES ('g-1', 'Pine', MakePoint(21.0, 52.0, 4326))", null);
        // Limits the identifier attribute to length 5 in the metadata, so the eight-character
        // ABCDEFGH has to be shortened on sync.
        helper.getWritableDatabase().execSQL("UPDATE layer_vector_attribute SET length = 5 WHERE column_name = 'identifier'");
        File shp = TestShapefiles.write(dir, "invent", "UTF-8", "guid TEXT, species TEXT, identifier TEXT", "POINT", 4326,
                "INSERT INTO t VALUES ('g-1', 'Oak', 'A1', MakePoint(21.5, 52.5, 4326))",
                "INSERT INTO t VALUES ('g-2', 'Pine', 'ABCDEFGH', MakePoint(21.1, 52.1, 4326))");

        // invent is the only layer listed, so the shapefile of that name is synchronised into it.
        SurveySyncResult result = new SurveyImporter(context, AMLDatabase.getInstance(), null).syncSurveyFeatures(
                context, helper, Arrays.asList("invent"), new File[] {shp}, 4326, "UTF-8", new File(dir, "media"));

        assertTrue(result.isSuccess());
        // The layer in which a value was cut is reported back, and the sync still counts as a
        // success.
        assertEquals(Collections.singletonList("invent"), result.getLayersWithTrimmedAttributes());
        // Two rows result: g-1 updated in place (species Oak, identifier A1, X 21.5) and g-2 added
        // with ABCDE, the first five characters of ABCDEFGH.
        assertEquals("2", first("SELECT COUNT(*) FROM invent"));
        assertEquals("Oak|A1|21.5", first("SELECT species || '|' || identifier || '|' || X(Geometry) FROM invent"
                + " WHERE guid = 'g-1'"));
        assertEquals("ABCDE", first("SELECT identifier FROM invent WHERE guid = 'g-2'"));
        // The added feature gets a mod_date.
        assertNotNull(first("SELECT mod_date FROM invent WHERE guid = 'g-2'"));
    }

    @Test
    public void onlyMeasurementLayersAreSynchronized() throws Exception {
        File shp = TestShapefiles.write(dir, "invent", "UTF-8", "guid TEXT, species TEXT", "POINT", 4326,
                "INSERT INTO t VALUES ('g-1', 'Oak', MakePoint(21.5, 52.5, 4326))");
        // An empty layer list leaves invent untouched even though a shapefile for it is given, and
        // the call still succeeds.
        SurveySyncResult result = new SurveyImporter(context, AMLDatabase.getInstance(), null).syncSurveyFeatures(
                context, helper, Collections.<String>emptyList(), new File[] {shp}, 4326, "UTF-8", new File(dir, "media"));
        assertTrue(result.isSuccess());
        assertEquals("0", first("SELECT COUNT(*) FROM invent"));
    }

    @Test
    public void aNewLayerIsImportedInTheProjectCrsWithItsGeneralAttributes() throws Exception {
        File shp = TestShapefiles.write(dir, "roads", "UTF-8", "name TEXT", "LINESTRING", 2180,
                "INSERT INTO t VALUES ('Track', GeomFromText('LINESTRING(637000 486000, 638000 487000)', 2180))");
        // Source SRID 2180 and project SRID 4326: the track is transformed, and the table stores
        // it as MULTILINESTRING.
        assertTrue(new SurveyImporter(context, AMLDatabase.getInstance(), null)
                .importNewSurveyLayer(shp, "roads", 2180, 4326, "UTF-8"));
        assertEquals("Track|4326|MULTILINESTRING", first("SELECT name || '|' || SRID(Geometry) || '|' ||"
                + " GeometryType(Geometry) FROM roads"));
        // A start-point X within 0.1 of 21.0 shows that the EPSG:2180 coordinates were converted
        // to longitude.
        assertEquals(21.0, Double.parseDouble(first("SELECT X(StartPoint(GeometryN(Geometry, 1))) FROM roads")), 0.1);
        // The new feature gets a 36-character guid and an add_date that the shapefile did not
        // contain.
        assertEquals("1", first("SELECT COUNT(*) FROM roads WHERE length(guid) = 36 AND add_date IS NOT NULL"));
    }

    @Test
    public void aLayerWithMultiPartFeaturesIsRefused() throws Exception {
        // One feature made of two separate polygons.
        File shp = TestShapefiles.write(dir, "stands", "UTF-8", "name TEXT", "MULTIPOLYGON", 4326,
                "INSERT INTO t VALUES ('Two', GeomFromText('MULTIPOLYGON(((21 52, 21.1 52, 21.1 52.1, 21 52)),"
                        + " ((22 52, 22.1 52, 22.1 52.1, 22 52)))', 4326))");
        try {
            new SurveyImporter(context, AMLDatabase.getInstance(), null).importNewSurveyLayer(shp, "stands", 4326, 4326, "UTF-8");
            fail();
        } catch (InvalidShapeExceptionMultigeometry e) {
            // Besides the exception, no stands table is left behind.
            assertFalse(AMLDatabase.getInstance().table_exists("stands"));
        }
    }

    @Test
    public void aNewLayerWhoseColumnsFailTheCheckGetsNoMetabaseRows() throws Exception {
        // A column named order, quoted because order is an SQL keyword; the layer import itself
        // still succeeds.
        File shp = TestShapefiles.write(dir, "plots", "UTF-8", "\"order\" TEXT", "POINT", 4326,
                "INSERT INTO t VALUES ('1', MakePoint(21.5, 52.5, 4326))");
        assertTrue(new SurveyImporter(context, AMLDatabase.getInstance(), null).importNewSurveyLayer(shp, "plots", 4326, 4326, "UTF-8"));
        try {
            // Creating the metadata entries for plots throws a jsqlite.Exception, and afterwards
            // no LayerVector row for plots exists.
            ImporterServiceHelper.createVectorMetabaseEntries(AMLDatabase.getInstance(), "plots", "Plots", true, 4326, helper);
            fail();
        } catch (jsqlite.Exception e) {
            assertTrue(helper.getDaoFor(LayerVector.class).queryForEq(LayerVector.DATA_TABLE_NAME, "plots").isEmpty());
        }
    }
}
