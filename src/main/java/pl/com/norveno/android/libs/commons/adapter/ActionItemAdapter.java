/*
 * A list adapter whose every answer depends on showsEmptyText: count, item, enabled state and view
 * all switch together, so the placeholder row stays consistent. Items are copied on construction
 * and on update, and each update notifies the list. Rows are TextViews inflated from
 * action_item_row, or recycled ones, with the icon set as the left compound drawable.
 */
package pl.com.norveno.android.libs.commons.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.R;

/**
 * Shows action items as rows with the icon left of the title. The icon size comes from a dimension
 * resource, or from the drawable itself when none is given. With no items and an empty-text
 * resource, one disabled row shows that text instead.
 */
public class ActionItemAdapter extends BaseAdapter {

    private final Context context;
    private final Integer iconSizeDimen;
    private final Integer emptyTextRes;
    private List<ActionItem> items;

    public ActionItemAdapter(Context context, List<ActionItem> items, Integer iconSizeDimen, Integer emptyTextRes) {
        this.context = context;
        // The copy means later changes to the caller's list reach the adapter only through
        // updateActionItems.
        this.items = new ArrayList<ActionItem>(items);
        this.iconSizeDimen = iconSizeDimen;
        this.emptyTextRes = emptyTextRes;
    }

    public void updateActionItems(List<ActionItem> items) {
        this.items = new ArrayList<ActionItem>(items);
        notifyDataSetChanged();
    }

    private boolean showsEmptyText() {
        return items.isEmpty() && emptyTextRes != null;
    }

    @Override
    public int getCount() {
        // For example, no items with an empty-text resource gives 1 row; no items without one
        // gives 0.
        return showsEmptyText() ? 1 : items.size();
    }

    @Override
    public ActionItem getItem(int position) {
        // The placeholder row has no item, so callers get null for it.
        return showsEmptyText() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return !showsEmptyText();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.action_item_row, parent, false));
        if (showsEmptyText()) {
            view.setText(emptyTextRes);
            // Clears any icon left on a recycled row.
            view.setCompoundDrawables(null, null, null, null);
            return view;
        }
        ActionItem item = items.get(position);
        // The constructor used decides which title applies: a text title wins over the resource.
        if (item.title != null) {
            view.setText(item.title);
        } else {
            view.setText(item.titleResource);
        }
        // An icon resource of 0 means no icon.
        Drawable icon = item.iconResource == 0 ? null : context.getResources().getDrawable(item.iconResource);
        if (icon != null) {
            int size = iconSizeDimen != null ? context.getResources().getDimensionPixelSize(iconSizeDimen)
                    : icon.getIntrinsicWidth();
            // setCompoundDrawables draws only with bounds set, so the icon is sized here as a
            // square, from its width when no dimension is given.
            icon.setBounds(0, 0, size, size);
        }
        view.setCompoundDrawables(icon, null, null, null);
        return view;
    }
}
