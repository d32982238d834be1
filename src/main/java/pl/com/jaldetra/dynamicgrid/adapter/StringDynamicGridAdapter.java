/*
 * Supplies one TextView per string to a grid, centred and padded, and refills a recycled TextView
 * instead of building a new one. The list is kept as given, so items the caller adds or removes
 * show up in getCount and getView. The column count is only stored and handed back by
 * getColumnCount.
 */
package pl.com.jaldetra.dynamicgrid.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The strings of a DynamicGridView, one TextView each.
 */
public class StringDynamicGridAdapter extends BaseAdapter {
    private static final int PADDING_DP = 12;

    private final Context context;
    private final List<String> items;
    private final int columnCount;

    public StringDynamicGridAdapter(Context context, List<String> items, int columnCount) {
        this.context = context;
        this.items = items;
        this.columnCount = columnCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views come from this method, so they are TextViews; only a new one needs its
        // padding and gravity set.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = new TextView(context);
            // Converts 12 dp to pixels, e.g. a density of 2.0 gives 24 px on each side.
            int padding = Math.round(PADDING_DP * context.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setGravity(Gravity.CENTER);
        }
        view.setText(items.get(position));
        return view;
    }
}
