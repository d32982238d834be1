/*
 * Holds a fixed list of GpsAlertValue choices and the value currently selected.
 * OnAlertValueSelected sets the selection after a pick. getDisplayValueForSelectedValue turns a
 * stored value back into its label for the field.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;

/**
 * The fixed choices of a drop-down field. Its filter never narrows the list, so the field always
 * offers every choice whatever label it shows; the selected choice is drawn in bold.
 */
public class PredefinedValuesAdapter<T> extends BaseAdapter implements Filterable {
    private final LayoutInflater inflater;
    private final List<GpsAlertValue<T>> values;
    /**
     * Stays null until setSelectedValue is called; until then no row is bold and the display label
     * is empty.
     */
    private T selectedValue;

    public PredefinedValuesAdapter(Context context, List<GpsAlertValue<T>> values) {
        this.inflater = LayoutInflater.from(context);
        // The list is copied, so later changes to the caller's list do not reach the drop-down.
        this.values = new ArrayList<GpsAlertValue<T>>(values);
    }

    public void setSelectedValue(T value) {
        selectedValue = value;
        // Redraws the rows so the bold style moves to the new choice.
        notifyDataSetChanged();
    }

    /**
     * The label of the selected value, or an empty text when no choice has that value.
     */
    public CharSequence getDisplayValueForSelectedValue() {
        for (GpsAlertValue<T> value : values) {
            // Matches with equals, so the type must match as well: a Float 5.0 does not equal an
            // Integer 5.
            if (value.getValue().equals(selectedValue))
                return value.getLabel();
        }
        return "";
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public GpsAlertValue<T> getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are. The root of the item layout must be a TextView for
        // this cast to work.
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.autocomplete_dropdown_item, parent, false));
        GpsAlertValue<T> value = getItem(position);
        view.setText(value.getLabel());
        view.setTypeface(null, value.getValue().equals(selectedValue) ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // The result is always the whole list, whatever the constraint.
                results.values = values;
                results.count = values.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a redraw is needed, because the list itself never changes.
                notifyDataSetChanged();
            }
        };
    }
}
