/*
 * Shows a list dialog with three measurement operations (import, export and removal) and starts
 * the matching background task for each. A tapped row opens a further picker: a file picker for
 * import, or an export or removal dialog that calls back here with the user's choice through the
 * implemented feedback interfaces. Every task reports back through onTaskProgressChange and
 * onTaskFinish, which drive one shared progress dialog. A picked zip file is unzipped first, and
 * its import starts only after the unzip succeeds. The host activity must be a
 * TaxusOrmLiteActivity, and getHelper hands out that activity's database helper.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Service;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngExportTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngImportTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngRemoveTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngUnzipTask;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasureManagementDialog extends DialogFragment implements
        AdapterView.OnItemClickListener, NewFilePickerDialog.NewOnFilePickedListener, MeasureMngTaskFeedback,
        MeasurementExportDialog.ExportMeasurementDialogFeedback,
        RemoveMeasurementsDialog.ClearMeasurementDialogFeedback {

    /**
     * File picker extensions. Only the zip extension changes behaviour, by sending the file
     * through the unzip step; every other picked file is imported directly.
     */
    private static final String SHP_FILE_EXT = "shp";
    private static final String ZIP_FILE_EXT = "zip";

    /**
     * Created in onCreateDialog before loadItems runs, so addItemToAdapter and getItemFromAdapter
     * work only after the dialog has been created.
     */
    private DataOptionsAdapter dataOptionsAdapter;
    public static final String TAG = MeasureManagementDialog.class
            .getSimpleName();
    /**
     * Set in onAttach and cleared in onDetach, so getHelper must only be called while this
     * fragment is attached.
     */
    private TaxusOrmLiteActivity<MetaDatabaseHelper> activity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                getActivity());

        dialogBuilder.setTitle(R.string.map_menu_measures);

        // The adapter must exist before loadItems adds rows to it. Its constructor calls
        // getActivity, so the fragment must already be attached here.
        dataOptionsAdapter = new DataOptionsAdapter();
        loadItems();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.data_dialog, null);
        ListView dataList = (ListView) view.findViewById(R.id.data_dialog_list);
        dataList.setOnItemClickListener(this);
        dataList.setAdapter(dataOptionsAdapter);
        dialogBuilder.setView(view);
        // A null listener is enough because AlertDialog buttons dismiss the dialog on their own.
        dialogBuilder.setNeutralButton(R.string.close, null);
        AlertDialog toReturn = dialogBuilder.create();
        toReturn.setCanceledOnTouchOutside(true);
        return toReturn;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rejecting other hosts here makes the cast below and every later getHelper call depend
        // only on a correct host.
        if (!(activity instanceof TaxusOrmLiteActivity<?>)) {
            throw new IllegalStateException(
                    TAG
                            + " must be attached to "
                            + TaxusOrmLiteActivity.class
                                    .getSimpleName());
        }
        // Unchecked cast: at runtime only the raw type was verified, so the MetaDatabaseHelper
        // type argument is assumed.
        this.activity = (TaxusOrmLiteActivity<MetaDatabaseHelper>) activity;
    }

    @Override
    public void onDetach() {
        this.activity = null;
        super.onDetach();
    }

    protected void addItemToAdapter(Item item) {
        dataOptionsAdapter.addItem(item);
    }

    protected Item getItemFromAdapter(int id) {
        return (Item) dataOptionsAdapter.getItem(id);
    }

    /**
     * Row identifiers that onItemClick switches on, kept separate from list positions.
     */
    protected static class DataDialogAdapterItemId {
        private final static int IMPORT_DATA = 0;
        private final static int EXPORT_DATA = 1;
        private final static int REMOVE_MEASUREMENTS = 2;
    }

    /**
     * Add order fixes the row order. Import, export and removal end up at positions 0, 1 and 2.
     */
    protected void loadItems() {
        dataOptionsAdapter.addItem(new Item(DataDialogAdapterItemId.IMPORT_DATA,
                getString(R.string.measurement_import_settings_title),
                getString(R.string.measurement_import_settings_description)));
        dataOptionsAdapter.addItem(new Item(DataDialogAdapterItemId.EXPORT_DATA,
                getString(R.string.measurement_export_settings_title),
                getString(R.string.measurement_export_settings_description)));
        dataOptionsAdapter.addItem(new Item(DataDialogAdapterItemId.REMOVE_MEASUREMENTS,
                getString(R.string.data_dialog_remove_measurements),
                getString(R.string.data_dialog_remove_measurements_description)));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
            final int position, long id) {
        // The row is looked up by position, then dispatched on its own id, so reordering loadItems
        // does not change what each row does. An unknown id falls to default and does nothing.
        Item item = (Item) dataOptionsAdapter.getItem(position);
        switch (item.getItemId()) {
            case DataDialogAdapterItemId.IMPORT_DATA:
                showFilePicker();
                break;
            case DataDialogAdapterItemId.EXPORT_DATA:
                showExportDialog();
                break;
            case DataDialogAdapterItemId.REMOVE_MEASUREMENTS:
                showRemoveMeasurementDialog();
                break;
                default:
        }
    }

    private void showRemoveMeasurementDialog(){
        FragmentManager fm = getActivity().getFragmentManager();
        RemoveMeasurementsDialog removeDialog = new RemoveMeasurementsDialog();
        removeDialog.show(fm, RemoveMeasurementsDialog.TAG);
    }

    private void showFilePicker() {
        // A capacity of one fits the single filter entry.
        Bundle args = new Bundle(1);
        final String[] fileExtensions = {ZIP_FILE_EXT, SHP_FILE_EXT};
        args.putStringArray(NewFilePickerDialog.FILTER_EXTENSIONS_KEY,
                fileExtensions);
        final NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
        filePickerDialog.setArguments(args);
        final FragmentManager fm = getActivity().getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // The picker is added through a transaction with commitAllowingStateLoss, so it still
        // opens if the activity state is already saved. The cost is that the add may not survive a
        // state restore.
        ft.add(filePickerDialog, NewFilePickerDialog.class.getSimpleName());
        ft.commitAllowingStateLoss();
    }

    private void showExportDialog(){
        final FragmentManager fm = getActivity().getFragmentManager();
        final MeasurementExportDialog exportDialog = new MeasurementExportDialog();
        exportDialog.show(fm, MeasurementExportDialog.TAG);
    }

    private boolean isZip(File file) {
        // The comparison ignores case, so "DATA.ZIP" counts as a zip.
        return FileHelper.getExtensionOfFile(file).equalsIgnoreCase(ZIP_FILE_EXT);
    }

    @Override
    public void onFilePicked(File pickedFile) {
        // Zip files take the unzip path. Shp files and anything else go straight to import without
        // deletion.
        if (isZip(pickedFile)) {
            unzipFile(pickedFile);
        } else {
            startImport(pickedFile, false);
        }
    }

    private void unzipFile(File file) {
        // On completion the unzip task reports through onTaskFinish with the UNZIP_TASK tag.
        MeasureMngUnzipTask unzipTask = new MeasureMngUnzipTask(getActivity(), this);
        unzipTask.execute(file);
    }

    /**
     * deleteAfterImport is true only for files that unzip produced, and false for files the user
     * picked directly.
     */
    private void startImport(File file, boolean deleteAfterImport) {
        MeasureMngImportTask importTask = new MeasureMngImportTask(getActivity(),
                this, deleteAfterImport);
        importTask.execute(file);
    }

    private void startExportTask(String[] layersToExport, boolean exportMultimedia){
        // The multimedia directory is the application base path joined with the multimedia_dir
        // string resource.
        MeasureMngExportTask exportTask = new MeasureMngExportTask(getActivity(), this,
                new File(AppProperties.getInstance().getBaseFilePath(), getActivity()
                        .getString(R.string.multimedia_dir)), exportMultimedia);
        exportTask.execute(layersToExport);
    }

    private void startClearTask(List<String> listToRemove){
        MeasureMngRemoveTask clearTask = new MeasureMngRemoveTask(getActivity(), this);
        clearTask.execute(listToRemove);
    }

    /**
     * One progress dialog is shared by all tasks. Each progress message shows it or replaces its
     * text.
     */
    private void updateMeasureMngProgressDialog(String message) {
        ProgressInfoDialogFragment.showOrUpdate(getActivity(), message);
    }

    private void dismissMeasureMngProgressDialog() {
        ProgressInfoDialogFragment.hideDialog(getActivity());
    }

    @Override
    public void onTaskProgressChange(String information) {
        updateMeasureMngProgressDialog(information);
    }

    @Override
    public void onTaskFinish(MeasureMngTaskTag tag, boolean isSuccessful,
                String info) {
        // The progress dialog is dismissed before any branch, on success and on failure, so no
        // stale dialog stays over the warning or the follow-up import.
        dismissMeasureMngProgressDialog();
        if (isSuccessful) {
            if (MeasureMngTaskTag.UNZIP_TASK.equals(tag)) {
                // For the unzip task, info carries the extracted file's path, which becomes the
                // import input and is deleted afterwards.
                startImport(new File(info), true);
            }

            if (MeasureMngTaskTag.CLEAR_LAYER_TASK.equals(tag)){
                // If the removal dialog is still showing, its layer list is reloaded so that
                // removed layers disappear from it.
                Fragment fragment = getFragmentManager()
                        .findFragmentByTag(RemoveMeasurementsDialog.TAG);
                if (fragment != null) {
                    ((RemoveMeasurementsDialog) fragment).reloadLayers();
                }
            }

            // Any non-empty info is toasted on success, including the path that the unzip task
            // reports.
            if (!StringUtils.isNullOrEmpty(info)) {
                Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
            }
        } else {
            // On failure, info becomes the warning text. No follow-up task starts, even when the
            // unzip fails.
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_action_warning)
                    .setTitle(R.string.warning)
                    .setMessage(info)
                    .setNeutralButton(R.string.ok, null).show();
        }
    }

    @Override
    public void onExportLayersPicked(String[] layersToExport,
            boolean exportMultimedia){
        startExportTask(layersToExport, exportMultimedia);
    }

    @Override
    public MetaDatabaseHelper getHelper() {
        return activity.getHelper();
    }

    @Override
    public void onLayersToClearPicked(List<String> listToRemove){
        startClearTask(listToRemove);
    }

    /**
     * Caches a row's two text views in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        public TextView title;
        public TextView description;
    }

    /**
     * An immutable row model. itemId is the dispatch key used in onItemClick, not the list
     * position.
     */
    protected class Item {

        private final int itemId;
        private final String title;
        private final String description;

        public int getItemId() {
            return itemId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public Item(int itemId, String title, String description) {
            this.itemId = itemId;
            this.title = title;
            this.description = description;
        }
    }

    private class DataOptionsAdapter extends BaseAdapter {

        private List<Item> items = new ArrayList<Item>();

        private LayoutInflater mInflater;

        public DataOptionsAdapter() {
            // The inflater is fetched once, when the adapter is built, which requires an attached
            // activity.
            mInflater = (LayoutInflater) getActivity().getSystemService(
                    Service.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(Item item) {
            items.add(item);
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
            // The position doubles as the row id, so ids change if rows are inserted before
            // others.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Item item = items.get(position);
            // A new row is inflated without attaching it to the parent, and its holder is stored
            // in the tag. A recycled row reuses its holder, and the texts are set in both branches
            // so a reused view shows the item for its current position.
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.data_dialog_list_row,
                        parent, false);
                holder.title = (TextView) convertView
                        .findViewById(R.id.data_dialog_list_row_title);
                holder.description = (TextView) convertView
                        .findViewById(R.id.data_dialog_list_row_description);
                holder.title.setText(item.getTitle());
                holder.description.setText(item.getDescription());
                convertView.setTag(holder);
            } else {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.title.setText(item.getTitle());
                holder.description.setText(item.getDescription());
            }
            return convertView;
        }
    }
}
