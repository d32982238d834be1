/*
 * Adapts the shared batch-and-wood data provider to an ExpandableListView. Counts, items and ids
 * are read straight from the provider on every call, so the adapter keeps no data of its own and
 * shows whatever the provider holds once it is notified. Group rows show the batch text, company
 * name and block identify, and carry a finish button wired to the listener passed in. Child rows
 * show the wood text and a cut marker. Rows are reused through convertView, so each bind sets
 * every field again.
 */
package pl.com.jaldetra.tisandroid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.fragment.BatchAndWoodExpandableDataProvider;

/**
 * The cutting list: one group row per batch with a "finish" button whose tag is the group
 * position, and one child row per wood, marked once it is cut out.
 */
public class BatchAndWoodAdapter extends BaseExpandableListAdapter {

    private final BatchAndWoodExpandableDataProvider provider;
    private final View.OnClickListener finishListener;

    public BatchAndWoodAdapter(BatchAndWoodExpandableDataProvider provider, View.OnClickListener finishListener) {
        this.provider = provider;
        this.finishListener = finishListener;
    }

    @Override
    public int getGroupCount() {
        return provider.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return provider.getChildCount(groupPosition);
    }

    @Override
    public BatchAndWoodExpandableDataProvider.BatchData getGroup(int groupPosition) {
        // The provider hands back its generic group type; this cast requires that every group it
        // holds is a BatchData, or a ClassCastException is thrown.
        return (BatchAndWoodExpandableDataProvider.BatchData) provider.getGroupItem(groupPosition);
    }

    @Override
    public BatchAndWoodExpandableDataProvider.WoodData getChild(int groupPosition, int childPosition) {
        return (BatchAndWoodExpandableDataProvider.WoodData) provider.getChildItem(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids come from the data items themselves, not from positions, so they stay tied to a
        // batch or wood when the list is reloaded.
        return provider.getGroupItem(groupPosition).getGroupId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return provider.getChildItem(groupPosition, childPosition).getChildId();
    }

    @Override
    public boolean hasStableIds() {
        // Declaring stable ids holds only if the provider's group and child ids stay unique and
        // unchanged for the same item across reloads.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when the list offers no recycled row to reuse.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_batch, parent, false);
        }
        BatchAndWoodExpandableDataProvider.BatchData batch = getGroup(groupPosition);
        Context context = parent.getContext();
        ((TextView) convertView.findViewById(R.id.batch_text)).setText(context.getString(R.string.cutting_batch_text,
                batch.getText(), batch.getCompanyName(), batch.getBlockIdentify()));
        View finish = convertView.findViewById(R.id.batch_finish);
        // Set again on every bind, because a recycled row may still carry another group's
        // position. The listener reads this tag to find the batch that was tapped.
        finish.setTag(groupPosition);
        finish.setOnClickListener(finishListener);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_wood, parent, false);
        }
        BatchAndWoodExpandableDataProvider.WoodData wood = getChild(groupPosition, childPosition);
        Context context = parent.getContext();
        ((TextView) convertView.findViewById(R.id.wood_text)).setText(context.getString(R.string.cutting_wood_text,
                wood.getText()));
        ((TextView) convertView.findViewById(R.id.wood_state)).setText(wood.isCuttedOut()
                ? context.getString(R.string.cutting_wood_cut) : "");
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Marks every wood row as enabled, which the list needs before it passes a tap on to the
        // child click listener.
        return true;
    }
}
