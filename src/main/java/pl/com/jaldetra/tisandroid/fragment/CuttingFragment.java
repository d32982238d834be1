/*
 * Shows the cutting list and sends every database change through update. update runs the change
 * and a full reload on a background AsyncTask, then, on the main thread, hands the result to
 * MainActivity and refreshes the adapter. The provider and adapter are created in
 * onActivityCreated, after onCreateView has found the list, so the child click listener relies on
 * the adapter being set before a tap arrives. The dialogs capture the tapped wood or batch object,
 * so the write targets that item by its id even if the list reloads in the meantime.
 */
package pl.com.jaldetra.tisandroid.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import java.util.List;

import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.activity.MainActivity;
import pl.com.jaldetra.tisandroid.adapter.BatchAndWoodAdapter;

/**
 * The cutting tab: the unfinished batches with their woods, kept in MainActivity's data provider.
 * Tapping a wood records the felled wood's new diameter, height and weight; a batch's button
 * finishes it. The list is reloaded after each change.
 */
public class CuttingFragment extends Fragment {

    private static final String TAG = CuttingFragment.class.getSimpleName();

    /**
     * The same object MainActivity holds. After setBatchAndWoodData, the empty check reads its
     * group count, so the new groups must reach this object.
     */
    private BatchAndWoodExpandableDataProvider provider;
    private BatchAndWoodAdapter adapter;
    private ExpandableListView batchesList;
    private View emptyView;

    /**
     * A change to the vector database, made before the list is reloaded.
     */
    private interface Change {
        /**
         * Declared to throw, so every failure lands in the single catch inside update.
         */
        void apply() throws jsqlite.Exception;
    }

    public CuttingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cutting, container, false);
        batchesList = (ExpandableListView) view.findViewById(R.id.batches_list);
        emptyView = view.findViewById(R.id.cutting_empty);
        batchesList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                showWoodDialog(adapter.getChild(groupPosition, childPosition));
                // Returning true marks the tap as handled.
                return true;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Taken here rather than in onCreate: MainActivity creates its data at the end of its
        // onCreate.
        provider = ((MainActivity) getActivity()).getDataProvider();
        adapter = new BatchAndWoodAdapter(provider, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the group position set in getGroupView; the batch is looked up at
                // click time.
                showFinishDialog(adapter.getGroup((Integer) v.getTag()));
            }
        });
        batchesList.setAdapter(adapter);
        // A null change means only a reload, which fills the list the first time.
        update(null);
    }

    private void showWoodDialog(final BatchAndWoodExpandableDataProvider.WoodData wood) {
        // Inflated anew for each dialog, so the fields always start empty. The root is null
        // because the dialog supplies the parent.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_wood, null);
        new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.cutting_wood_text, wood.getText()))
                .setView(view)
                .setPositiveButton(R.string.cutting_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fields are read here, on the main thread, before the background task
                        // starts, because views must not be touched from the worker thread.
                        final double diameter = readNumber(view, R.id.wood_diameter);
                        final double height = readNumber(view, R.id.wood_height);
                        final double weight = readNumber(view, R.id.wood_weight);
                        update(new Change() {
                            @Override
                            public void apply() throws jsqlite.Exception {
                                // The wood's child id is written as its wood_id.
                                BatchAndWoodLoader.saveWoodMeasurements(wood.getChildId(), diameter, height, weight);
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cutting_cancel, null)
                .show();
    }

    private void showFinishDialog(final BatchAndWoodExpandableDataProvider.BatchData batch) {
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.cutting_finish_batch_question, batch.getText()))
                .setPositiveButton(R.string.cutting_finish_batch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        update(new Change() {
                            @Override
                            public void apply() throws jsqlite.Exception {
                                // Once flagged, the batch fails the loader's query, so the reload
                                // that follows drops it from the list.
                                BatchAndWoodLoader.finishBatch(batch.getBatchId());
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cutting_cancel, null)
                .show();
    }

    /**
     * An empty or unreadable field gives 0, which counts as not measured.
     */
    private static double readNumber(View view, int id) {
        try {
            // Double.parseDouble expects a dot as the decimal mark. For example, " 12.5 " gives
            // 12.5, while "1,5" or "abc" gives 0.
            return Double.parseDouble(((EditText) view.findViewById(id)).getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Applies the change, if any, then reloads the batches and their woods.
     */
    private void update(final Change change) {
        new AsyncTask<Void, Void, List<BatchAndWoodExpandableDataProvider.GroupSet>>() {
            @Override
            protected List<BatchAndWoodExpandableDataProvider.GroupSet> doInBackground(Void... params) {
                try {
                    // When the change is null, only the reload runs.
                    if (change != null) {
                        change.apply();
                    }
                    // Reloading after every change makes the list show the new measurements or the
                    // removal of a finished batch.
                    return BatchAndWoodLoader.load();
                } catch (jsqlite.Exception e) {
                    Log.e(TAG, "update", e);
                    // Null signals failure. A failed change also skips the reload, so the list
                    // stays as it was.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<BatchAndWoodExpandableDataProvider.GroupSet> groups) {
                // The task can finish after the fragment is detached; without this check,
                // getActivity would return null here.
                if (groups == null || !isAdded()) {
                    return;
                }
                ((MainActivity) getActivity()).setBatchAndWoodData(groups);
                adapter.notifyDataSetChanged();
                // The empty view appears only when no unfinished batch remains.
                emptyView.setVisibility(provider.getGroupCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }.execute();
    }
}
