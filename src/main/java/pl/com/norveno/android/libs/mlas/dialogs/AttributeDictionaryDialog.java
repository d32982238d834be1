/*
 * Edits a list of strings in place and hands a copy to the editor dialog on save. The list lives
 * in dictionary, which the ArrayAdapter uses as its backing list, so adapter.add and
 * adapter.remove change both dictionary and the view at once. The list survives recreation through
 * onSaveInstanceState and is restored in onCreateDialog before the adapter is built. Cancel
 * discards the changes, because nothing is sent back.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Edits the value list of a dictionary attribute. A value is added with the add button, no longer
 * than the attribute length given in "attributeLengthKey", and removed by tapping it. On save the
 * list goes to the AttributeEditorDialog shown under its class name, which opened this dialog.
 */
public class AttributeDictionaryDialog extends DialogFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public static final String ATTRIBUTE_LENGTH_KEY = "attributeLengthKey";

    /**
     * The Bundle key that carries the list across recreation.
     */
    private static final String DICTIONARY_KEY = "dictionary";

    public interface OnAttributeValuesChangeListener {
        void onAttributeValuesChange(ArrayList<String> values);
    }

    private ArrayList<String> dictionary = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private EditText valueInput;

    /**
     * Copies the values. It must be called before the dialog is shown, because onCreateDialog
     * binds the adapter to this list.
     */
    public void setDictionaryList(ArrayList<String> values) {
        dictionary = new ArrayList<String>(values);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A saved list replaces the one given by setDictionaryList, so edits made before a
        // rotation are kept.
        if (savedInstanceState != null && savedInstanceState.containsKey(DICTIONARY_KEY)) {
            dictionary = savedInstanceState.getStringArrayList(DICTIONARY_KEY);
        }
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_attribute_dictionary, null);

        valueInput = (EditText) v.findViewById(R.id.attribute_dictionary_value);
        // Without this argument the input has no length limit.
        if (getArguments() != null && getArguments().containsKey(ATTRIBUTE_LENGTH_KEY)) {
            valueInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                    getArguments().getInt(ATTRIBUTE_LENGTH_KEY)) });
        }
        v.findViewById(R.id.attribute_dictionary_add).setOnClickListener(this);

        // The adapter keeps a reference to dictionary rather than a copy of it.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_dropdown_item, dictionary);
        ListView list = (ListView) v.findViewById(R.id.attribute_dictionary_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.layer_editor_attribute_type_dictionary)
                .setView(v)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The editor is found by its fragment tag; if it is missing or is not a
                        // listener, the list is silently dropped.
                        Fragment editor = getFragmentManager().findFragmentByTag(
                                AttributeEditorDialog.class.getSimpleName());
                        // A copy is sent, so the editor's list is not shared with this dialog's
                        // adapter.
                        if (editor instanceof OnAttributeValuesChangeListener) {
                            ((OnAttributeValuesChangeListener) editor).onAttributeValuesChange(
                                    new ArrayList<String>(dictionary));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Adds the typed value. An empty value is refused with an error; a value already in the list
     * is not added again.
     */
    @Override
    public void onClick(View v) {
        String value = valueInput.getText().toString().trim();
        if (value.isEmpty()) {
            valueInput.setError(getString(R.string.empty_value_error));
            return;
        }
        // A duplicate is ignored, but the input is still cleared.
        if (!dictionary.contains(value)) {
            adapter.add(value);
        }
        valueInput.setText("");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Values are unique, so removing by value removes exactly the tapped row.
        adapter.remove(dictionary.get(position));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(DICTIONARY_KEY, dictionary);
    }
}
