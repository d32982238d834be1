/*
 * Checks the layer editor form under Robolectric: its name and group fields drop characters as
 * they are typed, saving refuses an incomplete or clashing form with a toast, and attribute names
 * must still differ after normalization. Each test builds a new activity on the seeded default
 * project, with one project name passed in the launch intent. It uses LayerEditorScreen to tap
 * through the form and its attribute dialogs. The controller is destroyed after each test, so the
 * next test starts from a new activity.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog;
import pl.com.norveno.android.libs.mlasextension.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.INTEGER;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.STRING;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.addAttribute;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.openDefaultProject;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.pickLayerType;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.save;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.saveForm;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.shownEditor;

@RunWith(RobolectricTestRunner.class)
public class LayerEditorActivityTest {
    /**
     * Kept so that destroy can tear down the activity that startNewLayer built.
     */
    private ActivityController<LayerEditorActivity> controller;
    private LayerEditorActivity activity;
    private EditText name;
    private EditText group;

    @Before
    public void startNewLayer() {
        // Runs before the activity is built, so the editor finds an open project and its
        // AsyncTasks run in the calling thread.
        openDefaultProject();
        // The "projectNames" extra lists names a group may not take; the save test's group "Ash"
        // still clashes with "ash", so case alone does not make them differ.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putStringArrayListExtra("projectNames", new ArrayList<String>(Arrays.asList("ash")));
        controller = Robolectric.buildActivity(LayerEditorActivity.class, intent);
        // setup() takes the activity through create, start and resume, so the views exist when the
        // fields are looked up below.
        activity = controller.setup().get();
        name = (EditText) activity.findViewById(R.id.layer_editor_layer_name);
        group = (EditText) activity.findViewById(R.id.layer_editor_layer_group);
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    @Test
    public void layerAndGroupNamesKeepOnlyTableNameCharacters() {
        // The filter acts as text is set, so the value read back at once is already filtered: ';'
        // and both quote marks go from "Plot; 1'\"x", leaving "Plot 1x".
        name.setText("Plot; 1'\"x");
        // In the group '/' and '.' are dropped, while spaces, digits and '-' stay.
        group.setText("Oak/ Ash.2024-05");

        assertEquals("Plot 1x", name.getText().toString());
        assertEquals("Oak Ash2024-05", group.getText().toString());
    }

    @Test
    public void saveRefusesAFormWithoutNameGroupOrAttributesOrWithAProjectName() throws Exception {
        // A layer type is picked up front, so each refusal below concerns the name, the group or
        // the attributes.
        pickLayerType(activity, 1);
        saveForm(activity);
        // An empty name is flagged on the field itself, not by a toast.
        assertNotNull(name.getError());

        name.setText("Plot 1");
        saveForm(activity);
        assertNull(name.getError());
        // Once the name is set its error clears, and the missing group is reported by a toast
        // instead.
        assertEquals(activity.getString(R.string.layer_editor_create_type_name), ShadowToast.getTextOfLatestToast());

        group.setText("Ash");
        saveForm(activity);
        assertEquals(activity.getString(R.string.layer_editor_create_layer_name_duplicate),
                ShadowToast.getTextOfLatestToast());

        // A new layer needs an attribute; one is enough, but a table of its name in the data fails it.
        group.setText("Oak");
        saveForm(activity);
        assertEquals(activity.getString(R.string.layer_editor_create_add_attributes), ShadowToast.getTextOfLatestToast());
        addAttribute(activity, "Count", INTEGER, null);
        // Creating oak_plot_1 in advance makes the save fail, so the table for group "Oak" and
        // name "Plot 1" is expected under that name.
        AMLDatabase.getInstance().exec("CREATE TABLE oak_plot_1 (id INTEGER)", null);
        saveForm(activity);
        assertEquals(activity.getString(R.string.layer_editor_create_layer_failed), ShadowToast.getTextOfLatestToast());
        // A failed create leaves the form open for another try.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void attributeNamesMustDifferAfterNormalization() {
        // A length is typed only for the string type; the integer below passes null, so no length
        // is typed.
        addAttribute(activity, "Tree Height", STRING, "10");
        // Leading spaces, doubled spaces and case differ here, but this name normalizes to
        // tree_height as well, so it is refused.
        addAttribute(activity, " tree  height", INTEGER, null);

        assertEquals(activity.getString(R.string.layer_editor_attribute_duplicate_message),
                ShadowToast.getTextOfLatestToast());
        ListView attributes = (ListView) activity.findViewById(R.id.layer_attribute_table);
        // Only the first attribute is stored, and under its normalized name.
        assertEquals(1, attributes.getAdapter().getCount());
        assertEquals("tree_height", ((AttributeEditorDialog.AttributeData) attributes.getAdapter().getItem(0)).name);
        // The editor opens again with the refused attribute, to be corrected.
        AttributeEditorDialog editor = shownEditor(activity);
        assertTrue(editor.getDialog().isShowing());
        assertEquals(" tree  height", ((EditText) editor.getDialog().findViewById(R.id.layer_editor_attribute_name))
                .getText().toString());
        editor.dismiss();

        // a row renamed to a taken name, corrected in the reopened editor, is the row that changes
        addAttribute(activity, "Count", INTEGER, null);
        // Position 1 is the "Count" row. Clicking it shows a list, and item 0 of that list opens
        // the row in the editor.
        attributes.performItemClick(null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) shownEditor(activity).getDialog().findViewById(R.id.layer_editor_attribute_name)).setText("Tree height");
        // "Tree height" normalizes to the taken tree_height, so this save is refused and the
        // editor reopens on the same row.
        save(shownEditor(activity));
        ((EditText) shownEditor(activity).getDialog().findViewById(R.id.layer_editor_attribute_name)).setText("Girth");
        save(shownEditor(activity));
        // The corrected name lands on the row that was edited, and the row it clashed with keeps
        // its name.
        assertEquals("tree_height", ((AttributeEditorDialog.AttributeData) attributes.getAdapter().getItem(0)).name);
        assertEquals("Girth", ((AttributeEditorDialog.AttributeData) attributes.getAdapter().getItem(1)).name.toString());
    }
}
