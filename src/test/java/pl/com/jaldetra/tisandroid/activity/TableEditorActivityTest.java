/*
 * Tests TableEditorActivity creating a new measurement table, adding an attribute to an existing
 * one and refusing a duplicate table name. The LayerEditorScreen helpers fill and save the form.
 * Each test opens the default project and takes a MetaDatabaseHelper. Every activity built through
 * start() is recorded, so release() can destroy them all before this test's own helper reference
 * is released. The checks read the meta tables through raw queries on the helper (count, column)
 * and read the data tables through AMLDatabase and MeasurementMap.first.
 */
package pl.com.jaldetra.tisandroid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.jaldetra.tisandroid.R;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.libs.mlasextension.MeasurementMap.first;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.CALIPER;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.DICTIONARY;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.INTEGER;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.STRING;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.addAttribute;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.idle;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.openDefaultProject;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.pickLayerType;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.saveForm;

@RunWith(RobolectricTestRunner.class)
public class TableEditorActivityTest {
    private MetaDatabaseHelper helper;
    /**
     * Holds every controller that start() built, so none is missed in release().
     */
    private final List<ActivityController<TableEditorActivity>> started = new ArrayList<>();

    @Before
    public void openProject() {
        Context context = openDefaultProject();
        helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
    }

    /** The activities give their meta database helper back, so the next test opens its own project. */
    @After
    public void release() {
        for (ActivityController<TableEditorActivity> controller : started)
            controller.destroy();
        // This drops the reference taken in openProject(). It comes after the loop, so the
        // activities give theirs back first.
        OpenHelperManager.releaseHelper();
    }

    private TableEditorActivity start(Intent intent) {
        ActivityController<TableEditorActivity> controller = Robolectric.buildActivity(TableEditorActivity.class, intent);
        started.add(controller);
        return controller.setup().get();
    }

    /** The Invent tab's "add group": a new table in group "Oak". */
    private TableEditorActivity startNewTable(String name) {
        // The intent carries an empty projectNames list and no edit-mode extra, unlike the intent
        // in editingAddsAnAttributeAndItsColumn.
        Intent intent = new Intent(Intent.ACTION_MAIN).putStringArrayListExtra("projectNames", new ArrayList<String>());
        TableEditorActivity activity = start(intent);
        ((EditText) activity.findViewById(R.id.layer_editor_layer_name)).setText(name);
        ((EditText) activity.findViewById(R.id.layer_editor_layer_group)).setText("Oak");
        // Layer type entry 0 is the one expected to produce a POINT layer in the assertions below.
        pickLayerType(activity, 0);
        return activity;
    }

    @Test
    public void createsATableWithItsMetaRowsStyleMapLayerAndGeometryTable() throws Exception {
        TableEditorActivity activity = startNewTable("Plot 1");
        addAttribute(activity, "Note", STRING, "30");
        addAttribute(activity, "Count", INTEGER, null);
        addAttribute(activity, "Species", DICTIONARY, "10", "Oak", "Pine", "Birch");
        addAttribute(activity, "Diameter", CALIPER, null);

        saveForm(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The data table name is built from group "Oak" and name "Plot 1" as "oak_plot_1": lower
        // case, joined by an underscore, with the space turned into one. The table must also be
        // point-typed, with crs 4326, and editable.
        assertEquals(1, count("SELECT COUNT(*) FROM layer_vector WHERE data_table_name = ? AND type = 'POINT'"
                + " AND crs = 4326 AND measure_group = 'Oak' AND editable = 1", "oak_plot_1"));
        // The user attributes, lower-cased, sit between survey_id and the trailing guid, add_date,
        // mod_date, user_name and Geometry columns.
        assertEquals(Arrays.asList("survey_id", "note", "count", "species", "diameter", "guid", "add_date", "mod_date",
                "user_name", "Geometry"), column("SELECT a.column_name FROM layer_vector_attribute a JOIN layer_vector v"
                + " ON v.id = a.layer_vector_id WHERE v.data_table_name = ? ORDER BY a.order_key", "oak_plot_1"));
        // Only survey_id and the four user attributes are visible. The trailing system columns are
        // hidden.
        assertEquals(Arrays.asList("SURVEY_ID", "STRING", "INTEGER", "DICTIONARY", "CALIPER"),
                column("SELECT a.type FROM layer_vector_attribute a JOIN layer_vector v ON v.id = a.layer_vector_id"
                        + " WHERE v.data_table_name = ? AND a.visible = 1 ORDER BY a.order_key", "oak_plot_1"));
        assertEquals(Arrays.asList("Oak", "Pine", "Birch"), column("SELECT d.value FROM layer_vector_attribute_dict d"
                + " JOIN layer_vector_attribute a ON a.id = d.layer_vector_attribute_id JOIN layer_vector v"
                + " ON v.id = a.layer_vector_id WHERE v.data_table_name = ? ORDER BY d.order_key", "oak_plot_1"));
        // The measurement map layer comes after "invent" (order key 1), without a map, with a point style.
        assertEquals(Arrays.asList("2,VECTOR,Oak_Plot 1"), column("SELECT m.order_key || ',' || l.type || ',' || l.name"
                + " FROM map_layer m JOIN layer l ON l.id = m.layer_id JOIN layer_vector v ON v.id = l.layer_data_id"
                + " WHERE m.map_id IS NULL AND m.name = ? AND v.data_table_name = 'oak_plot_1'", "Oak_Plot 1"));
        // The map layer's name keeps the original case and space, "Oak_Plot 1", unlike the data
        // table name.
        String sld = column("SELECT s.sld FROM style s JOIN map_layer m ON m.style_id = s.id WHERE m.name = ?",
                "Oak_Plot 1").get(0);
        assertTrue(sld, sld.contains("<PointSymbolizer>") && sld.contains("<WellKnownName>circle</WellKnownName>"));

        // geometry_type 1 is SpatiaLite's POINT code. The column must use SRID 4326, two
        // dimensions and an enabled spatial index.
        assertEquals("1,4326,2,1", first("SELECT geometry_type || ',' || srid || ',' || coord_dimension || ','"
                + " || spatial_index_enabled FROM geometry_columns WHERE f_table_name = 'oak_plot_1'"
                + " AND f_geometry_column = 'geometry'"));
        // Besides PK_UID, only the survey and user columns and guid are checked as real table
        // columns.
        for (String columnName : Arrays.asList("PK_UID", "survey_id", "note", "count", "species", "diameter", "guid"))
            assertTrue(columnName, AMLDatabase.getInstance().column_exists_in_table("oak_plot_1", columnName));
    }

    @Test
    public void editingAddsAnAttributeAndItsColumn() throws Exception {
        // Layer 1 is expected to be "invent", as the next assertion shows. Its id is passed both
        // alone and in the layerIds list.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("layerEditModeKey", true).putExtra("layerId", 1)
                .putIntegerArrayListExtra("layerIds", new ArrayList<Integer>(Arrays.asList(1)));
        TableEditorActivity activity = start(intent);
        assertEquals("invent", ((EditText) activity.findViewById(R.id.layer_editor_layer_name)).getText().toString());

        addAttribute(activity, "Bark", INTEGER, null);
        addAttribute(activity, "Crown height", INTEGER, null);
        // the first new one removed again: the second keeps its own row in what is altered
        android.widget.ListView rows = activity.findViewById(R.id.layer_attribute_table);
        // With both new rows at the end of the list, count - 2 selects "Bark". Entry 1 of its menu
        // and the positive button then remove it.
        rows.performItemClick(null, rows.getAdapter().getCount() - 2, 0);
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        saveForm(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // "Crown height" gets the column name crown_height and order key 11.
        assertEquals(Arrays.asList("crown_height,INTEGER,11"), column("SELECT column_name || ',' || type || ','"
                + " || order_key FROM layer_vector_attribute WHERE layer_vector_id = ? AND name = ?", "1", "crown_height"));
        assertTrue(AMLDatabase.getInstance().column_exists_in_table("invent", "crown_height"));
    }

    @Test
    public void aDuplicateTableNameIsRefused() throws Exception {
        // A layer_vector row already named oak_plot_1 makes the "Plot 1" table in group "Oak"
        // collide on its generated name.
        LayerVector existing = new LayerVector();
        existing.setDataTableName("oak_plot_1");
        existing.setType("POINT");
        existing.setCrs(4326);
        helper.getDaoFor(LayerVector.class).create(existing);

        TableEditorActivity activity = startNewTable("Plot 1");
        addAttribute(activity, "Count", INTEGER, null);
        saveForm(activity);

        // A refused save leaves the form open and shows the duplicate-name toast. It adds no meta
        // row, no layer and no data table, and it never shows the progress dialog.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.layer_editor_create_layer_name_duplicate),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("SELECT COUNT(*) FROM layer_vector WHERE data_table_name = ?", "oak_plot_1"));
        assertEquals(0, count("SELECT COUNT(*) FROM layer WHERE name = ?", "Oak_Plot 1"));
        assertFalse(AMLDatabase.getInstance().table_exists("oak_plot_1"));
        assertNull(activity.getFragmentManager().findFragmentByTag("ProgressInfoDialogFragment"));
    }

    private long count(String sql, String... args) throws Exception {
        // Returns the first column of the first result row as a long. The DAO class only supplies
        // a connection for the raw SQL.
        return helper.getDaoFor(LayerVector.class).queryRawValue(sql, args);
    }

    private List<String> column(String sql, String... args) throws Exception {
        List<String> values = new ArrayList<String>();
        // Collects the first column of every result row, in query order.
        for (String[] row : helper.getDaoFor(LayerVector.class).queryRaw(sql, args).getResults())
            values.add(row[0]);
        return values;
    }
}
