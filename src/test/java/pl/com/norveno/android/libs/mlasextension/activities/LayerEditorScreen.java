package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.libs.mlas.MapConfigFixture;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeDictionaryDialog;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the layer editor and its attribute dialogs as a user would, for the tests.
 */
public final class LayerEditorScreen {

    /** Positions in the attribute type list of AttributeEditorDialog. */
    public static final int STRING = 0;
    public static final int DICTIONARY = 1;
    public static final int INTEGER = 3;
    public static final int CALIPER = 7;

    private LayerEditorScreen() {
    }

    /**
     * Opens the seeded default project as the start screen does, and runs AsyncTasks in the
     * calling thread, so that only the main looper has to be idled.
     */
    public static Context openDefaultProject() {
        Context context = MapConfigFixture.openSeededProject();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return context;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the add button and returns the attribute editor it shows. */
    public static AttributeEditorDialog openAttributeEditor(Activity activity) {
        activity.findViewById(R.id.layer_attribute_add_button).performClick();
        return shownEditor(activity);
    }

    public static AttributeEditorDialog shownEditor(Activity activity) {
        activity.getFragmentManager().executePendingTransactions();
        idle();
        return (AttributeEditorDialog) activity.getFragmentManager()
                .findFragmentByTag(AttributeEditorDialog.class.getSimpleName());
    }

    /** Types the name, picks the type at this list position and types the length (if not null). */
    public static void fill(AttributeEditorDialog editor, String name, int typePosition, String length) {
        AlertDialog dialog = (AlertDialog) editor.getDialog();
        ((EditText) dialog.findViewById(R.id.layer_editor_attribute_name)).setText(name);
        InstantAutoComplete type = (InstantAutoComplete) dialog.findViewById(R.id.layer_editor_attribute_type);
        type.setText(type.getAdapter().getItem(typePosition).toString());
        editor.onItemClick(null, null, typePosition, typePosition);
        if (length != null) {
            ((EditText) dialog.findViewById(R.id.layer_editor_attribute_length)).setText(length);
        }
    }

    /** Opens the dictionary dialog, adds the values one by one and saves them. */
    public static void enterDictionary(Activity activity, AttributeEditorDialog editor, String... values) {
        editor.getDialog().findViewById(R.id.layer_editor_attribute_values).performClick();
        activity.getFragmentManager().executePendingTransactions();
        idle();
        AttributeDictionaryDialog dictionary = (AttributeDictionaryDialog) activity.getFragmentManager()
                .findFragmentByTag(AttributeDictionaryDialog.class.getSimpleName());
        AlertDialog dialog = (AlertDialog) dictionary.getDialog();
        for (String value : values) {
            ((EditText) dialog.findViewById(R.id.attribute_dictionary_value)).setText(value);
            dialog.findViewById(R.id.attribute_dictionary_add).performClick();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps save in the attribute editor. */
    public static void save(AttributeEditorDialog editor) {
        ((AlertDialog) editor.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void addAttribute(Activity activity, String name, int typePosition, String length,
                                    String... dictionary) {
        AttributeEditorDialog editor = openAttributeEditor(activity);
        fill(editor, name, typePosition, length);
        if (dictionary.length > 0) {
            enterDictionary(activity, editor, dictionary);
        }
        save(editor);
    }

    /** Picks the layer type at this position, as a tap in the type list does. */
    public static void pickLayerType(LayerEditorActivity activity, int position) {
        InstantAutoComplete type = (InstantAutoComplete) activity.findViewById(R.id.layer_editor_layer_type);
        type.setText(type.getAdapter().getItem(position).toString());
        activity.onItemClick(new android.widget.ListView(activity), null, position, position);
    }

    /** Taps the form's save button and lets the task it starts finish. */
    public static void saveForm(Activity activity) {
        activity.findViewById(R.id.save).performClick();
        idle();
    }
}
