/*
 * Dialog fragment that lets the user start a measurement, either on a survey layer or on one of
 * the most recently changed features. onCreateDialog builds two tabs whose ListViews come from
 * createTabContent. It then starts two AsyncTasks that query the database in the background and
 * fill the tab adapters when they finish. A tap on either list sends a local
 * "mapView:startLayerMeasurement" broadcast through MapComponent and closes the dialog. The host
 * must be a TaxusOrmLiteActivity: onAttach stores it for the background queries, and onDetach
 * clears it.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jsqlite.Stmt;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.RecentFeature;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolHelper;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;
import pl.com.norveno.android.mapview.MapComponent;

public class SurveyToolDialog extends DialogFragment implements TabHost.TabContentFactory{

    private static final String TAG = SurveyToolDialog.class.getSimpleName();
    /**
     * Caps the combined recent-features query through its LIMIT clause and sets the initial size
     * of the result list.
     */
    private static final int RECENT_FEATURES_LIMIT = 5;
    /**
     * Set in onAttach and cleared in onDetach; the background queries in loadLayers and
     * loadFeatures read its database helper.
     */
    protected TaxusOrmLiteActivity<MetaDatabaseHelper> activity;

    private ActionItemAdapter layersAdapter;
    private RecentFeatureAdapter recentFeaturesAdapter;

    /**
     * The enum names double as the TabHost tab tags, and createTabContent turns a tag back into a
     * constant with valueOf, so both sides follow any rename.
     */
    protected enum SurveyLayersTabs{
        LAYERS, RECENT_FEATURES
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Both adapters must exist before the tabs are added, because createTabContent hands them
        // to the ListViews; the layers adapter starts with an empty item list.
        layersAdapter = new ActionItemAdapter(getActivity(), new ArrayList<ActionItem>(), null,
                R.string.gps_measurment_pick_layers_loading);
        recentFeaturesAdapter = new RecentFeatureAdapter(getActivity());
        View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_survey_layers, null);

        TabHost tabs = (TabHost)view.findViewById(R.id.tabHost);
        tabs.setup();

        TabHost.TabSpec layersTab = tabs.newTabSpec(SurveyLayersTabs.LAYERS.toString());
        // The fragment itself is the content factory for both tabs, and createTabContent tells
        // them apart by tag.
        layersTab.setContent(this);
        layersTab.setIndicator(getString(R.string.survey_list_survey_layers));

        TabHost.TabSpec recentFeaturesTab = tabs.newTabSpec(SurveyLayersTabs.RECENT_FEATURES.toString());
        recentFeaturesTab.setContent(this);
        recentFeaturesTab.setIndicator(getString(R.string.survey_list_recent_features));

        tabs.addTab(layersTab);
        tabs.addTab(recentFeaturesTab);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
        // A touch outside the dialog does not close it; the Cancel button still does.
        dialog.setCanceledOnTouchOutside(false);//prevent outside click

        // Both loads run asynchronously, so the dialog returns at once and the lists fill in
        // later. Each task fetches the layer list on its own.
        loadLayers();
        loadFeatures();

        return dialog;
    }

    private AdapterView.OnItemClickListener layerClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item tag holds the layer's data table name, set in loadLayers, and is sent as
            // the layerName extra.
            ActionItem actionItem = layersAdapter.getItem(position);
            Intent startMeasureIntent = new Intent("mapView:startLayerMeasurement");
            startMeasureIntent.putExtra("layerName", (String)actionItem.getTag());
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(startMeasureIntent);
            dismiss();
        }
    };

    private AdapterView.OnItemClickListener recentClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RecentFeature recentFeature = (RecentFeature)recentFeaturesAdapter.getItem(position);
            Intent startMeasureIntent = new Intent("mapView:startLayerMeasurement");
            // Besides the table name, a recent feature sends its primary key and a true flag under
            // the key spelled surveyIsRecnetSurvey exactly as written here.
            startMeasureIntent.putExtra("layerName", recentFeature.tableName);
            startMeasureIntent.putExtra("pkuid", recentFeature.pkUid);
            startMeasureIntent.putExtra("surveyIsRecnetSurvey", true);
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(startMeasureIntent);
            dismiss();
        }
    };

    protected void loadLayers() {
        AsyncTask<Void, Void, List<MapLayer>> task = new AsyncTask<Void, Void, List<MapLayer>>() {
            @Override
            protected List<MapLayer> doInBackground(Void... params) {
                try {
                    // Runs off the main thread. A SQLException is rethrown unchecked, which ends
                    // the task without onPostExecute.
                    return QueryHelper.getMeasurementMapLayers(activity.getHelper(), false, true);
                } catch (SQLException e) {
                    throw new IllegalStateException("Database is not accessible");
                }
            }

            @Override
            protected void onPostExecute(List<MapLayer> result) {

                // A null or empty list means there is nothing to survey: a NO_SURVEY_LAYERS event
                // reports it, and dismissAllowingStateLoss closes the dialog even if this callback
                // arrives after state was saved.
                if(result != null && !result.isEmpty()) {
                    List<ActionItem> measureLayerItems = new ArrayList<>();
                    for (int i = 0; i < result.size(); i++) {
                        // Each item gets an icon chosen from the layer's geometry type and shows
                        // the layer name; its tag keeps the data table name for the click handler.
                        ActionItem actionItem = new ActionItem(SurveyToolHelper
                                .getImgResForGeomType(((LayerVector) result.get(i).getLayer().getData()).getType())
                                , result.get(i).getName());
                        actionItem.setTag(((LayerVector) result.get(i).getLayer().getData()).getDataTableName());
                        measureLayerItems.add(actionItem);
                    }

                    layersAdapter.updateActionItems(measureLayerItems);
                    super.onPostExecute(result);
                }
                else{
                    EventBus.getDefault().post(new MapViewExtendedEvent(MapViewExtendedEvent.EventType.NO_SURVEY_LAYERS));
                    dismissAllowingStateLoss();
                }
            }
        };

        task.execute();
    }

    private void loadFeatures() {
        AsyncTask<List<MapLayer>, Void, List<RecentFeature>> task = new AsyncTask<List<MapLayer>, Void, List<RecentFeature>>() {
            @Override
            protected List<RecentFeature> doInBackground(List<MapLayer>... params) {
                List<MapLayer> layers;
                try {
                    layers = QueryHelper.getMeasurementMapLayers(activity.getHelper(), false, true);
                } catch (SQLException e) {
                    throw new IllegalStateException("Database is not accessible");
                }

                // Builds one statement with a SELECT per layer. The placeholders are: 1 the data
                // table name, used both as a quoted literal and as the table; 2 the primary key
                // column; 3 the modification date column; 4 the creation date column; 5 the layer
                // type; 6 the escaped layer name. The CASE takes the modification date unless it
                // is null or blank, otherwise the creation date, and names it time.
                StringBuilder sb = new StringBuilder();
                String query = "SELECT '%1$s', %2$s, '%5$s', '%6$s', (CASE WHEN length(trim(%3$s))==0 OR %3$s is null THEN %4$s ELSE %3$s END) AS time from %1$s";
                for (int i = 0; i < layers.size(); i++) {
                    MapLayer layer = layers.get(i);
                    // the layer name goes into a quoted SQL literal
                    String layerName = layer.getName() == null ? null : layer.getName().replace("'", "''");
                    sb.append(String.format(Locale.ENGLISH, query, new Object[]{((LayerVector) layer.getLayer().getData()).getDataTableName()
                            , "PK_UID", LayerVectorAttributeType.MOD_DATE.defaultName
                            , LayerVectorAttributeType.CREATE_DATE.defaultName
                            , ((LayerVector) layer.getLayer().getData()).getType()
                            , layerName}));
                    // UNION follows every SELECT but the last, and also drops duplicate rows.
                    // After the last SELECT, ORDER BY and LIMIT apply to the whole union: two
                    // layers give SELECT ... from t1 UNION SELECT ... from t2 ORDER by time desc
                    // LIMIT 5.
                    if (layers.size() - 1 > i) {
                        sb.append(" UNION ");
                    }else if(layers.size() - 1==i){
                        sb.append(" ORDER by time desc LIMIT ").append(RECENT_FEATURES_LIMIT);
                    }
                }
                List<RecentFeature> recentFeatures = new ArrayList<>(RECENT_FEATURES_LIMIT);

                Stmt stmt = null;
                try {
                    // The query runs on the AMLDatabase instance, not on the ORM helper used for
                    // the layer list.
                    stmt = AMLDatabase.getInstance().prepare(sb.toString());

                    // Result columns by index: 0 table name, 1 primary key, 2 layer type, 3 layer
                    // name, 4 time.
                    while (stmt.step()) {
                        // Rows whose time does not parse as yyyy-MM-dd HH:mm:ss, or that have no
                        // time, are skipped, not added with the current date.
                        if (stmt.column_string(4) == null) {
                            continue;
                        }
                        Date time;
                        try {
                            String dateStr = stmt.column_string(4).trim();
                            // The pattern has no time zone, so the text is read in the device's
                            // default zone.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            time = dateFormat.parse(dateStr);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            continue;
                        }
                        // The RecentFeature gets the table name, layer name, primary key, geometry
                        // type parsed from the type string, and the parsed time.
                        recentFeatures.add(new RecentFeature(stmt.column_string(0), stmt.column_string(3), stmt.column_long(1), LayerVector.LayerVectorType.fromGeneralLayerType(stmt.column_string(2)), time));
                    }
                }
                catch (jsqlite.Exception e) {
                    // A database error is only logged; the features read before it are still
                    // returned.
                    e.printStackTrace();

                }
                finally {
                    // The statement is closed on every path, including after an error; a failed
                    // close is logged and ignored.
                    try {
                        if (stmt!=null)
                            stmt.close();
                    }
                    catch (jsqlite.Exception ex) {
                        ex.printStackTrace();
                    }
                }

                return recentFeatures;
            }

            @Override
            protected void onPostExecute(List<RecentFeature> result) {
                // An empty result becomes a single placeholder with null fields, primary key -1
                // and tag "notNullValue", so the adapter always gets at least one entry.
                if (result == null || result.isEmpty()) {
                    result = new ArrayList<>();
                    RecentFeature recentFeature = new RecentFeature(null, null, -1, null, null);
                    recentFeature.setTag("notNullValue");
                    result.add(recentFeature);
                }
                recentFeaturesAdapter.updateFeatures(result);
                super.onPostExecute(result);
            }
        };

        task.execute();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time when the host is not a TaxusOrmLiteActivity, since both queries
        // need its database helper. The cast to the MetaDatabaseHelper type is unchecked.
        if (!(activity instanceof TaxusOrmLiteActivity)) {
            throw new IllegalStateException(TAG + " must be attached to "
                    + TaxusOrmLiteActivity.class.getSimpleName());
        }
        this.activity = (TaxusOrmLiteActivity<MetaDatabaseHelper>) activity;
    }

    @Override
    public void onDetach() {
        // Drops the activity reference so the fragment holds no activity after it detaches.
        activity = null;
        super.onDetach();
    }


    @Override
    public View createTabContent(String tag) {
        ListView v;
        v = new ListView(getActivity());
        // Each tab gets a new ListView. valueOf throws IllegalArgumentException for a tag that
        // names no constant. notifyDataSetChanged makes items that are already loaded show at
        // once.
        switch (SurveyLayersTabs.valueOf(tag)){
            case LAYERS:
                v.setAdapter(layersAdapter);
                v.setOnItemClickListener(layerClickListener);
                layersAdapter.notifyDataSetChanged();
                break;
            case RECENT_FEATURES:
                v.setAdapter(recentFeaturesAdapter);
                v.setOnItemClickListener(recentClickListener);
                recentFeaturesAdapter.notifyDataSetChanged();
                break;
        }
        return v;
    }


}
