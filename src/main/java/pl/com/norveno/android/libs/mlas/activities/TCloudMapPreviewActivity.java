/*
 * Shows a preview map on which the user outlines an area for a TCloud download, then opens
 * TCloudLayerSelectionActivity with the area as WKT and its SRID. While the activity is resumed,
 * the app-wide selected map id is swapped for the preview map's id, and it is restored on pause. A
 * picked extent goes through ExtentPickerDelegate. When the overwrite warning is due, the dialog's
 * confirmation comes back as a local broadcast to ExtentPickerReceiver, which continues to layer
 * selection. A finish-preview broadcast closes the activity.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.DoNotAskAgainWarningDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.libs.properties.TCloudProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.PreviewMapView;
import pl.com.norveno.android.mapview.maptools.ExtentPickerTool;
import pl.com.norveno.android.mapview.maptools.FreeshapeExtentPickerTool;

public class TCloudMapPreviewActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {
    /**
     * Preference key under which the dialog keeps the user's don't-ask-again choice for the
     * overwrite warning.
     */
    private static final String SHOW_OVERWRITE_WARNING_PREF = "showTCloudOverwriteWarning";

    private PreviewMapView mapView;

    /**
     * The map id that was selected before this screen took over. onPause puts it back.
     */
    private int realMapId;
    /**
     * Id of the map shown in the preview, read once from TCloudProperties in onCreate.
     */
    private int showMapId;

    /**
     * Registered on MapComponent's local broadcast manager only between onResume and onPause, so a
     * confirmation or finish broadcast sent while paused is not handled.
     */
    private class ExtentPickerReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DoNotAskAgainWarningDialog.ACTION_CONFIRMED.equals(intent.getAction())){
                // The geometry and SRID travel in the extraData bundle that handleExtentPicked
                // puts into the dialog arguments, under the same keys.
                Bundle bundle = intent.getBundleExtra("extraData");
                if (bundle != null){
                    goToSelectionActivity(bundle.getString("geometryWkt"), bundle.getInt("srid"));
                }
            } else if (ExtentPickerTool.ACTION_FINISH_PREVIEW.equals(intent.getAction())){
                TCloudMapPreviewActivity.this.finish();
            }
        }
    }
    private ExtentPickerReceiver receiver = new ExtentPickerReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView. The overlay lets the map draw beneath the action bar.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        showMapId = TCloudProperties.getOSMMapId(this.getApplicationContext());
        setContentView(R.layout.activity_osm_preview);
        setTitle(R.string.tcloud_activity_title);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mapView = (PreviewMapView)this.findViewById(R.id.preview_map_view);
        mapView.setExtentPickerDelegate(new ExtentPickerDelegate());
        ((TextView)mapView.findViewById(R.id.map_preview_text)).setText(R.string.tcloud_preview_text);
        // A recreated activity restores the map view's saved state instead of starting the
        // free-shape picker again.
        if (savedInstanceState != null){
            mapView.onRestoreInstanceState(savedInstanceState);
        } else {
            mapView.executeCustomTool(new FreeshapeExtentPickerTool());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @Override
    protected void onPause() {
        mapView.pause();
        MapComponent.getInstance().getLocalBroadcastManager().unregisterReceiver(receiver);
        // Puts the app's real selection back and flags a reload, undoing the swap made in
        // onResume.
        AppProperties.getInstance().setSelectedMapId(realMapId);
        AppProperties.getInstance().setMapNeedsReload(true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current selection is read before it is overwritten, and the swap is in place before
        // the map view resumes.
        realMapId = AppProperties.getInstance().getSelectedMapId();
        AppProperties.getInstance().setSelectedMapId(showMapId);
        MapComponent.getInstance().getLocalBroadcastManager().registerReceiver(receiver, new IntentFilter(DoNotAskAgainWarningDialog.ACTION_CONFIRMED));
        MapComponent.getInstance().getLocalBroadcastManager().registerReceiver(receiver, new IntentFilter(ExtentPickerTool.ACTION_FINISH_PREVIEW));
        mapView.resume();
    }

    @Override
    protected void onDestroy() {
        // Releases the map view's resources once the activity is destroyed.
        mapView.recycle();
        super.onDestroy();
    }

    private void goToSelectionActivity(String geometryString, int epsg) {
        Intent selectTCloudLayersIntent = new Intent(this, TCloudLayerSelectionActivity.class);
        selectTCloudLayersIntent.putExtra("geometryWkt", geometryString);
        selectTCloudLayersIntent.putExtra("srid", epsg);
        startActivity(selectTCloudLayersIntent);
    }

    private class ExtentPickerDelegate extends PreviewMapView.ExtentPickerDelegate{
        @Override
        public void startExtentPickerTool() {
            mapView.executeCustomTool(new ExtentPickerTool());
        }

        @Override
        public void startExtentPickerToolFor(MapPoint point) {
            mapView.executeCustomTool(new ExtentPickerTool(point));
        }

        @Override
        public void handleExtentPicked(String geometryString, int epsg) {
            // The warning is shown unless the user turned it off under
            // SHOW_OVERWRITE_WARNING_PREF. Otherwise the flow goes straight to layer selection.
            if (DoNotAskAgainWarningDialog.shouldBeShown(TCloudMapPreviewActivity.this, SHOW_OVERWRITE_WARNING_PREF)) {
                DoNotAskAgainWarningDialog warningDialog = new DoNotAskAgainWarningDialog();
                // The geometry is stored here so the confirmation broadcast can carry it back to
                // ExtentPickerReceiver.
                Bundle bundle = new Bundle(2);
                bundle.putString("geometryWkt", geometryString);
                bundle.putInt("srid", epsg);
                Bundle args = new Bundle(5);
                args.putBoolean("showCancelButton", true);
                args.putString("saveChoiceKey", SHOW_OVERWRITE_WARNING_PREF);
                args.putBundle("extraData", bundle);
                args.putString("dialogTitle", getString(R.string.data_overwrite_title));
                args.putString("warningMsg", getString(R.string.tcloud_overwrite_data_warning_message));
                warningDialog.setArguments(args);
                warningDialog.show(getFragmentManager(), DoNotAskAgainWarningDialog.TAG);
            } else {
                goToSelectionActivity(geometryString, epsg);
            }
        }
    }
}
