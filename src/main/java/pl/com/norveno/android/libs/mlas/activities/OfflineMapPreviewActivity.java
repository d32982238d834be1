/*
 * Lets the user pick a map extent for an offline map cache and passes it on to the download
 * screen. On a fresh start onCreate runs an ExtentPickerTool on the PreviewMapView; after
 * recreation it restores the map state instead. When an extent is picked, the delegate starts
 * OfflineMapDownloadActivity with the geometry as WKT and its SRID. A local broadcast receiver
 * stays registered from onCreate to onDestroy and closes this screen when ACTION_FINISH_PREVIEW
 * arrives.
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
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.PreviewMapView;
import pl.com.norveno.android.mapview.maptools.ExtentPickerTool;

public class OfflineMapPreviewActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {
    private PreviewMapView mapView;
	private ExtentPickerReceiver receiver = new ExtentPickerReceiver();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay action bar feature is requested first because window features have to be set
        // before any content is added.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_osm_preview);
        setTitle(R.string.create_offline_cache_title);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mapView = (PreviewMapView) findViewById(R.id.preview_map_view);
        mapView.setExtentPickerDelegate(new ExtentPickerDelegate());
        // Registered until destroy, so the finish broadcast of the download screen on top arrives.
        MapComponent.getInstance().getLocalBroadcastManager().registerReceiver(receiver, new IntentFilter(ExtentPickerTool.ACTION_FINISH_PREVIEW));
        
        TextView mapPreviewText = (TextView) mapView.findViewById(R.id.map_preview_text);
        mapPreviewText.setText(R.string.tcloud_preview_text);
        
		// A restored map view already holds the tool state, so a new picker is started only when
		// there is no saved state.
		if (savedInstanceState != null) {
			mapView.onRestoreInstanceState(savedInstanceState);
		} else {
			mapView.executeCustomTool(new ExtentPickerTool(true));
		}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// The map view writes its own state into the same bundle that onCreate later hands back to
    	// onRestoreInstanceState.
    	mapView.onSaveInstanceState(outState);
    	super.onSaveInstanceState(outState);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        // The map is paused before the activity's own pause and resumed after the activity's own
        // resume.
        mapView.pause();
        super.onPause();
    }	
    
	@Override
	protected void onResume() {
		super.onResume();
		mapView.resume();
	}    

	@Override
	protected void onDestroy() {
		// The receiver is removed before the map view is recycled, and this matches the
		// registration made in onCreate.
		MapComponent.getInstance().getLocalBroadcastManager().unregisterReceiver(receiver);
		mapView.recycle();
		super.onDestroy();
	}
	
    /**
     * Connects the map view's extent-picker callbacks to this activity. Both start methods run a
     * new ExtentPickerTool, and the second one starts it at the given point.
     */
    private class ExtentPickerDelegate extends PreviewMapView.ExtentPickerDelegate {
    	@Override
		public void startExtentPickerTool() {
			mapView.executeCustomTool(new ExtentPickerTool(true));
		}
    	
    	@Override
		public void startExtentPickerToolFor(MapPoint forPoint) {
			mapView.executeCustomTool(new ExtentPickerTool(forPoint, true));
		}    	
    	
		@Override
		public void handleExtentPicked(String geometryWkt, int srid) {
			// The extent goes to the download screen as the extras geometryWkt and srid, and this
			// screen stays open under it.
			Intent intent = new Intent(OfflineMapPreviewActivity.this, OfflineMapDownloadActivity.class);
			intent.putExtra("geometryWkt", geometryWkt);
			intent.putExtra("srid", srid);
			OfflineMapPreviewActivity.this.startActivity(intent);
		}
	}
    
    private class ExtentPickerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again even though the filter already limits the receiver to
			// this one action.
			if (ExtentPickerTool.ACTION_FINISH_PREVIEW.equals(intent.getAction())) {
				OfflineMapPreviewActivity.this.finish();
			}
		}
    	
    }
}
