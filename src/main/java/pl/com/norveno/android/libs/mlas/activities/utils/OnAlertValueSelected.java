/*
 * Listens on a drop-down of GpsAlertValue choices. It reads the clicked choice from the field's
 * PredefinedValuesAdapter and writes its value to the named preferences file. It then marks the
 * choice as selected in the adapter and puts its label in the field.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;

/**
 * Stores the choice picked in a drop-down under its key: an Integer with putInt, a Float with
 * putFloat (the readers use getInt and getFloat). The field then shows the choice's label.
 */
public class OnAlertValueSelected<T> implements AdapterView.OnItemClickListener {
    private final String prefsFile;
    private final DropDownInstantAutoComplete view;
    private final String key;

    public OnAlertValueSelected(String prefsFile, DropDownInstantAutoComplete view, String key) {
        this.prefsFile = prefsFile;
        this.view = view;
        this.key = key;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onItemClick(AdapterView<?> parent, View clicked, int position, long id) {
        // The field's adapter must be a PredefinedValuesAdapter. Its filter never narrows the
        // list, so position always indexes the full choice list.
        PredefinedValuesAdapter<T> adapter = (PredefinedValuesAdapter<T>) view.getAdapter();
        GpsAlertValue<T> choice = adapter.getItem(position);
        SharedPreferences.Editor editor = view.getContext().getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit();
        T value = choice.getValue();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // This is thrown before apply, so nothing is stored for any other value type.
            throw new IllegalArgumentException("Unsupported value type of " + key + ": " + value);
        }
        editor.apply();
        adapter.setSelectedValue(value);
        // Passing false stops the new text from starting another filtering pass.
        view.setText(choice.getLabel(), false);
    }
}
