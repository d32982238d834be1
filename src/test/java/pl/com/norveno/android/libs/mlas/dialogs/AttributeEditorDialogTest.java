/*
 * Tests the validation in AttributeEditorDialog as opened from LayerEditorActivity through the
 * LayerEditorScreen helpers: name length after normalization, the range of text lengths,
 * dictionary values and the minimum length they set, and a Parcel round trip of AttributeData.
 * Each test starts the editor activity with an empty list of project names and opens the attribute
 * editor. The tests then type into its fields. The enabled state of the save button and the field
 * errors are checked while typing. save(editor) shows whether a save is refused: the dialog stays
 * open, and no row is added to the activity's attribute table.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.DICTIONARY;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.STRING;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.enterDictionary;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.fill;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.openAttributeEditor;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.openDefaultProject;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.save;
import static pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen.shownEditor;

@RunWith(RobolectricTestRunner.class)
public class AttributeEditorDialogTest {
    private ActivityController<LayerEditorActivity> controller;
    private LayerEditorActivity activity;
    private AttributeEditorDialog editor;
    private AlertDialog dialog;

    @Before
    public void openEditor() {
        openDefaultProject();
        // The activity reads the "projectNames" extra, so it gets an empty list here.
        Intent intent = new Intent(Intent.ACTION_MAIN).putStringArrayListExtra("projectNames", new ArrayList<String>());
        controller = Robolectric.buildActivity(LayerEditorActivity.class, intent);
        activity = controller.setup().get();
        editor = openAttributeEditor(activity);
        // The dialog is cast to AlertDialog so its positive button can be fetched.
        dialog = (AlertDialog) editor.getDialog();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /**
     * Fields are looked up in the dialog's own view, not in the activity's layout.
     */
    private EditText field(int id) {
        return (EditText) dialog.findViewById(id);
    }

    private Button saveButton() {
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * A saved attribute shows up as a row in the adapter of the activity's attribute table, so the
     * row count tells whether a save went through.
     */
    private int attributeCount() {
        return ((ListView) activity.findViewById(R.id.layer_attribute_table)).getAdapter().getCount();
    }

    @Test
    public void namesLongerThanTwentyCharactersOnceNormalizedCannotBeSaved() {
        // "abcdefghij klmnopqrs" is 10 + 1 + 9 = 20 characters, exactly the limit, so it is
        // accepted.
        fill(editor, "abcdefghij klmnopqrs", STRING, "10");
        assertTrue(saveButton().isEnabled());
        assertNull(field(R.id.layer_editor_attribute_name).getError());

        // Adding "t" gives 21 characters: the button is disabled and the error shows the limit of
        // 20.
        field(R.id.layer_editor_attribute_name).setText("abcdefghij klmnopqrst");
        assertFalse(saveButton().isEnabled());
        assertEquals(activity.getString(R.string.layer_editor_attribute_name_length_too_long).replace("%d", "20"),
                field(R.id.layer_editor_attribute_name).getError().toString());

        // A leading digit gets a "v" in front, which counts too.
        field(R.id.layer_editor_attribute_name).setText("1bcdefghij klmnopqrs");
        // These are 20 typed characters, but with the prefix the normalized name has 21, so it is
        // refused.
        assertFalse(saveButton().isEnabled());

        // a valid length typed after it enables the button, but saving still refuses the name
        field(R.id.layer_editor_attribute_length).setText("12");
        save(editor);
        // The dialog stays open, so the save was refused.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void textLengthMustBeBetweenOneAndTheMaximum() {
        // A length of 255 is one above the maximum, and the error message names 254.
        fill(editor, "Note", STRING, "255");
        assertFalse(saveButton().isEnabled());
        assertEquals(activity.getString(R.string.layer_editor_attribute_length_too_long).replace("%d", "254"),
                field(R.id.layer_editor_attribute_length).getError().toString());

        // Zero does not disable the button; it is caught only on save, which keeps the dialog open
        // and sets the zero error.
        field(R.id.layer_editor_attribute_length).setText("0");
        save(editor);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.layer_editor_attribute_length_error_zero),
                field(R.id.layer_editor_attribute_length).getError().toString());

        // 254 is the largest length accepted: the dialog closes and one attribute is added.
        field(R.id.layer_editor_attribute_length).setText("254");
        save(editor);
        assertFalse(dialog.isShowing());
        assertEquals(1, attributeCount());
    }

    @Test
    public void aDictionaryNeedsValuesNoLongerThanItsLength() {
        // A dictionary with no values is refused, and the error is set on the values button, not
        // on a text field.
        fill(editor, "Species", DICTIONARY, "10");
        save(editor);
        assertTrue(dialog.isShowing());
        assertNotNull(((Button) dialog.findViewById(R.id.layer_editor_attribute_values)).getError());
        assertEquals(0, attributeCount());

        // Values are cut to the length given when the dictionary is opened.
        enterDictionary(activity, editor, "Oak", "Scots pine tree");
        controller.recreate(); // a rotation keeps the dictionary and so its minimum length
        activity = controller.get();
        // Recreating the activity builds a new activity and a new dialog, so every reference is
        // fetched again.
        editor = shownEditor(activity);
        dialog = (AlertDialog) editor.getDialog();
        // 5 is below the longest value, 10, so the button is disabled and the too-short error
        // names 10.
        field(R.id.layer_editor_attribute_length).setText("5");
        assertFalse(saveButton().isEnabled());
        assertEquals(activity.getString(R.string.layer_editor_attribute_length_too_short).replace("%d", "10"),
                field(R.id.layer_editor_attribute_length).getError().toString());

        field(R.id.layer_editor_attribute_length).setText("10");
        save(editor);
        assertFalse(dialog.isShowing());
        // The saved values are the cut ones, read from the first row of the attribute table.
        assertEquals(Arrays.asList("Oak", "Scots pine"), ((AttributeEditorDialog.AttributeData)
                ((ListView) activity.findViewById(R.id.layer_attribute_table)).getAdapter().getItem(0)).values);
    }

    @Test
    public void anAttributeKeepsItsTypeThroughAParcel() {
        // Both dictionary kinds are included next to STRING, to show each type comes back as
        // itself.
        for (LayerVectorAttributeType type : Arrays.asList(LayerVectorAttributeType.STRING,
                LayerVectorAttributeType.DICTIONARY, LayerVectorAttributeType.GRID_DICTIONARY)) {
            Parcel parcel = Parcel.obtain();
            // Length 10, null values and the two flags are fixed filler; only the type is checked.
            new AttributeEditorDialog.AttributeData("name", new AttributeEditorDialog.LayerVectorAttributeTypeData(type,
                    type.defaultName), 10, null, true, false).writeToParcel(parcel, 0);
            // Writing leaves the position at the end, so it is rewound before CREATOR reads.
            parcel.setDataPosition(0);

            assertEquals(type, AttributeEditorDialog.AttributeData.CREATOR.createFromParcel(parcel).type
                    .layerVectorAttributeType);
            // The Parcel goes back to the pool it was obtained from.
            parcel.recycle();
        }
    }
}
