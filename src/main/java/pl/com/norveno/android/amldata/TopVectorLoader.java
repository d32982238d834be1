/*
 * Reloads the top vector layers of the shared MapComponent on a background thread and then
 * refreshes the map view. onPreExecute keeps the screen on, locks the orientation and shows a
 * reloading indicator. onPostExecute undoes all three before marking the map buffer for refresh,
 * resuming the view and invalidating it.
 */
package pl.com.norveno.android.amldata;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.WindowManager;

import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.commons.MapLoaderHelper;

public class TopVectorLoader extends AsyncTask<Void, Void, MapComponent> {

	private final Activity activity;
	private final MetaDatabaseHelper dbHelper;
	private final MapView mapView;
	
	public TopVectorLoader(Activity activity, MetaDatabaseHelper dbHelper, MapView mapView) {
		this.activity = activity;
		this.mapView = mapView;
		this.dbHelper = dbHelper;
	}

	@Override
	protected MapComponent doInBackground(Void... params) {
		MapComponent mapComponent = MapComponent.getInstance();
		mapComponent.reloadTopVectorLayers(dbHelper);
		return mapComponent;
	}

	@Override
	protected void onPreExecute() {
		// Keeping the screen on and locking orientation during the reload stops the device from
		// sleeping and stops a rotation from recreating the activity mid-task.
		activity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		ScreenOrientationHelper.lockScreenOrientation(activity);
		MapLoaderHelper.showReloadingMap(activity, false);
	}

	@Override
	protected void onPostExecute(MapComponent mapComponent) {
		ScreenOrientationHelper.unlockScreenOrientation(activity);
		activity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		MapLoaderHelper.hideReloadingMap(activity);
		// Marks the buffer stale so the next draw is rebuilt from the reloaded layers. resume()
		// and invalidate() then trigger that redraw.
		mapView.getMapComponent().setMapBufferNeedsRefresh(true);
		mapView.resume();
		mapView.invalidate();
	}

}
