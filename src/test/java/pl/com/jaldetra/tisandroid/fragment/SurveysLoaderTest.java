/*
 * Tests SurveysLoader against the seeded project, with two invent rows added in setUp: B-01 Oak at
 * 21.01/52.23 and B-02 Pine at 21.02/52.24. The first test reads one survey's attributes and point
 * for editing. The second adds a table "plots_b" to the "plots" measure group and checks the CSV
 * export intent for the whole group. Layer metadata is written through the meta helper, which
 * OpenHelperManager hands out in setUp and takes back after each test. Data tables are written
 * through AMLDatabase.
 */
package pl.com.jaldetra.tisandroid.fragment;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.vividsolutions.jts.geom.Coordinate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.jaldetra.tisandroid.activity.utils.ExportContainer;
import pl.com.jaldetra.tisandroid.activity.utils.Project;
import pl.com.jaldetra.tisandroid.activity.utils.Survey;
import pl.com.jaldetra.tisandroid.io.CsvExporter;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SurveysLoaderTest {
    private Context context;
    /**
     * The meta database helper that holds the layer metadata read by loadProjects and extended by
     * the export test.
     */
    private MetaDatabaseHelper helper;

    @Before
    public void openProject() throws Exception {
        context = MapConfigFixture.openSeededProject();
        helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
        // The second row, B-02 Pine, is the survey that loadSurveys(invent).get(1) picks in the
        // first test. Both rows are the two invent surveys that the export test counts.
        insertInvent("B-01", "Oak", 34.5, 21, "T-1", 21.01, 52.23);
        insertInvent("B-02", "Pine", 28, 19.5, "T-2", 21.02, 52.24);
    }

    @After
    public void release() {
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void editingASurveyPassesItsValuesAndPoint() throws Exception {
        Project invent = SurveysLoader.loadProjects(helper).get(0);
        Survey survey = SurveysLoader.loadSurveys(invent).get(1);

        ArrayList<LayerAttributeValue> attributes = SurveysLoader.getLayerAttributeValues(invent, survey);
        // Position 5 of the attribute list is the species column, as the name check on the next
        // line confirms.
        LayerAttributeValue species = attributes.get(5);
        assertEquals("species", species.getAttrName());
        assertEquals("Pine", species.getAttrTextValue());
        // The dictionary equals the two species inserted in setUp, in that order.
        assertEquals(Arrays.asList("Oak", "Pine"), species.getAttrDictionary());
        // With a null survey, the same attribute list comes back without values, so species has no
        // text.
        assertNull(SurveysLoader.getLayerAttributeValues(invent, null).get(5).getAttrTextValue());
        // The point is read by the survey's primary key and matches MakePoint(21.02, 52.24).
        Coordinate point = SurveysLoader.loadCoordinates(invent, survey.getPkUid()).get(0);
        assertEquals(21.02, point.x, 1e-9);
        assertEquals(52.24, point.y, 1e-9);
    }

    @Test
    public void groupExportHasEveryProjectOfTheGroupUnderTheSameColumns() throws Exception {
        // A second table "plots_b" in the measure group "plots", without height and identifier.
        String vector = "(SELECT id FROM layer_vector WHERE data_table_name = 'plots_b')";
        // Puts layer_vector row 1 into group "plots". The export below lists that row under
        // "invent".
        helper.getWritableDatabase().execSQL("UPDATE layer_vector SET measure_group = 'plots' WHERE id = 1");
        helper.getWritableDatabase().execSQL("INSERT INTO layer_vector (data_table_name, type, crs, editable,"
                + " measure_group) VALUES ('plots_b', 'POINT', 4326, 1, 'plots')");
        // The vector subquery finds the id of the plots_b row inserted just above, so these
        // statements must run in this order.
        helper.getWritableDatabase().execSQL("INSERT INTO layer (layer_data_id, type, name) VALUES (" + vector
                + ", 'VECTOR', 'plots_b')");
        helper.getWritableDatabase().execSQL("INSERT INTO map_layer (map_id, layer_id, style_id, name, order_key)"
                + " VALUES (NULL, (SELECT id FROM layer WHERE name = 'plots_b'), 1, 'plots_b', 2)");
        // guid is stored but not visible (visible 0). Only area and diameter describe data, so
        // height, species and identifier are missing from this table.
        helper.getWritableDatabase().execSQL("INSERT INTO layer_vector_attribute (layer_vector_id, column_name, name,"
                + " type, length, order_key, visible) VALUES (" + vector + ", 'guid', 'guid', 'UUID', 254, 1, 0),"
                + " (" + vector + ", 'area', 'Area', 'STRING', 254, 2, 1),"
                + " (" + vector + ", 'diameter', 'Diameter', 'DOUBLE', 20, 3, 1)");
        // The data table itself goes into the vector database, where the loaders read survey rows.
        AMLDatabase.getInstance().exec("CREATE TABLE plots_b (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT,"
                + " area TEXT, diameter DOUBLE)", null);
        AMLDatabase.getInstance().exec("INSERT INTO plots_b (guid, area, diameter) VALUES ('g-b', 'B-02', 40)", null);
        List<Project> projects = SurveysLoader.loadProjects(helper);

        // The export starts from the first project and is given the whole project list, and its
        // table name becomes the group name "plots".
        Intent export = SurveysLoader.createExportIntent(projects.get(0), projects, true);

        assertEquals("plots", export.getStringExtra(CsvExporter.EXTRA_TABLE_NAME));
        ExportContainer container = export.getParcelableExtra(CsvExporter.EXTRA_EXPORT_DATA);
        assertEquals(Arrays.asList("invent", "b"), new ArrayList<>(container.surveys.keySet()));
        // Both invent rows from setUp are exported.
        assertEquals(2, container.surveys.get("invent").size());
        // The single plots_b row is laid out in the five shared columns. Area gives "B-02", and
        // the DOUBLE diameter 40 reads back as "40.0". Null stands at each column that plots_b
        // does not have.
        assertEquals(Arrays.asList("B-02", null, "40.0", null, null), values(container.surveys.get("b").get(0)));
    }

    /**
     * Collects the attribute values in column order, keeping nulls, so that missing columns show
     * up in the comparison.
     */
    private static List<String> values(Survey survey) {
        List<String> values = new ArrayList<>();
        for (Survey.Attribute attribute : survey.getAttributes()) {
            values.add(attribute.getValue());
        }
        return values;
    }

    private static void insertInvent(String area, String species, double diameter, double height, String identifier,
                                     double x, double y) throws Exception {
        // The geometry is built with MakePoint(x, y) in SRID 4326. The guid is taken from the
        // identifier, for example "T-1" gives "T-1-guid".
        jsqlite.Stmt stmt = AMLDatabase.getInstance().prepare("INSERT INTO invent (guid, area, species, diameter, height,"
                + " identifier, Geometry) VALUES (?, ?, ?, ?, ?, ?, MakePoint(?, ?, 4326))");
        stmt.bind(1, identifier + "-guid");
        stmt.bind(2, area);
        stmt.bind(3, species);
        stmt.bind(4, diameter);
        stmt.bind(5, height);
        stmt.bind(6, identifier);
        stmt.bind(7, x);
        stmt.bind(8, y);
        // A single step runs the insert, and its result is not checked.
        stmt.step();
        stmt.close();
    }
}
