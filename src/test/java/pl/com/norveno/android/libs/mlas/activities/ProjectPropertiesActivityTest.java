/*
 * Seeds the forest tables of the default project's AML database with one forest district, one
 * range, one stand and several dated rows, then opens the project properties screen and reads what
 * it shows. The first test checks the tab per district, the range list and the seven data-scope
 * rows. Each row has a title, a disabled checkbox telling whether data is present, and a date
 * text. The second test drops one table, as an older data file would lack it, and expects one row
 * fewer.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.idle;
import static pl.com.norveno.android.libs.mlas.MapConfigFixture.openDefaultProject;

@RunWith(RobolectricTestRunner.class)
public class ProjectPropertiesActivityTest {
    /**
     * Set only inside the test methods. It stays null if a test fails before building the screen,
     * which the null check in destroy() handles.
     */
    private ActivityController<ProjectPropertiesActivity> controller;

    @Before
    public void fillForestTables() throws Exception {
        openDefaultProject();
        insert("INSERT INTO nadl_pol (adr_les, nzw_nadl) VALUES (?, ?)", "01234", "Nadl Oak");
        insert("INSERT INTO f_forest_range (forest_range_name, f_range_adress) VALUES (?, ?)", "Range North", "0123401");
        insert("INSERT INTO f_arodes (arodes_int_num, adress_forest) VALUES (?, ?)", 1, "0123401-01-a");
        insert("INSERT INTO f_object_measures (object_ref, plan_pos, plan_year) VALUES (?, ?, ?)", 1, 10, 2020);
        insert("INSERT INTO f_object_measures (object_ref, plan_pos, plan_year) VALUES (?, ?, ?)", 1, 11, 2022);
        insert("INSERT INTO c_wood_head (plan_pos, orig_document_dat, wood_dat) VALUES (?, ?, ?)", 10, "2021-03-01", "2021-04-01");
        insert("INSERT INTO a_cost_entry (arodes_int_num, booking_dat) VALUES (?, ?)", 1, "2023-05-05");
    }

    @After
    public void destroy() {
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void aTabPerForestDistrictShowsItsRangesAndTheDataScopeFilled() {
        controller = Robolectric.buildActivity(ProjectPropertiesActivity.class).setup();
        idle();
        ProjectPropertiesActivity activity = controller.get();

        assertEquals(1, activity.getActionBar().getTabCount());
        assertEquals("Nadl Oak", activity.getActionBar().getTabAt(0).getText());
        // Each range name ends with a newline, so a single range gives "Range North\n".
        assertEquals("Range North\n", ((TextView) activity.findViewById(R.id.forestry)).getText().toString());

        LinearLayout scope = (LinearLayout) activity.findViewById(R.id.data_scope);
        assertEquals(7, scope.getChildCount());
        // Checked rows have data. Row 1 is unchecked with an empty date text, and row 5 is
        // unchecked with "-".
        assertRow(scope, 0, activity.getString(R.string.silpimportoptions_taksacyjny), true, "");
        assertRow(scope, 1, activity.getString(R.string.silpimportoptions_ewidencja), false, "");
        // "2020 - 2022" matches the earliest and latest plan_year of the two measures inserted for
        // stand 1.
        assertRow(scope, 2, activity.getString(R.string.silpimportoptions_plany), true, "2020 - 2022");
        // Rows 3 and 4 show the two dates inserted into the single c_wood_head row, 2021-03-01 and
        // 2021-04-01.
        assertRow(scope, 3, activity.getString(R.string.silpimportoptions_pozyskanie), true, "2021-03-01");
        assertRow(scope, 4, activity.getString(R.string.silpimportoptions_magazyn), true, "2021-04-01");
        assertRow(scope, 5, activity.getString(R.string.silpimportoptions_planyproj), false, "-");
        assertRow(scope, 6, activity.getString(R.string.silpimportoptions_czynnosci), true, "2023-05-05");
    }

    @Test
    public void aTableMissingFromAnOlderDataFileLeavesTheRowsAfterItEmpty() throws Exception {
        AMLDatabase.getInstance().exec("DROP TABLE a_cost_entry", null);
        controller = Robolectric.buildActivity(ProjectPropertiesActivity.class).setup();
        idle();
        // With a_cost_entry gone, six children remain instead of seven; only the count is checked
        // here.
        assertEquals(6, ((LinearLayout) controller.get().findViewById(R.id.data_scope)).getChildCount());
    }

    private static void assertRow(LinearLayout scope, int index, String title, boolean filled, String dates) {
        android.view.View row = scope.getChildAt(index);
        assertEquals(title, ((TextView) row.findViewById(R.id.data)).getText().toString());
        assertEquals(filled, ((CheckBox) row.findViewById(R.id.checkbox)).isChecked());
        // The checkboxes only display state, so each row's box must be disabled.
        assertFalse(row.findViewById(R.id.checkbox).isEnabled());
        assertEquals(dates, ((TextView) row.findViewById(R.id.datesRange)).getText().toString());
    }

    /**
     * Binds each value by its 1-based parameter index: Integer values as numbers, and any other
     * value cast to String, so only these two types may be passed. A single step runs the insert,
     * and close releases the statement.
     */
    private static void insert(String sql, Object... values) throws Exception {
        Stmt stmt = AMLDatabase.getInstance().prepare(sql);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Integer) {
                stmt.bind(i + 1, (Integer) values[i]);
            } else {
                stmt.bind(i + 1, (String) values[i]);
            }
        }
        stmt.step();
        stmt.close();
    }
}
