/*
 * Background service that records a GPS track. onCreate opens the TrackLogDatabase and takes the
 * next track id; onStartCommand shows an ongoing notification and requests GPS fixes at the
 * interval stored in TrackLogSettingPersister. Each fix becomes a TrackLogItem appended to the
 * database under that id. Bound clients reach the running instance through LocalBinder, and
 * changeFrequency re-registers for updates after the interval setting changes. On API 15 and later
 * the notification has a switch-off button handled by SwitchOffTrackLogBroadcastReceiver;
 * onDestroy removes the notification and the location updates.
 */
package pl.com.norveno.android.libs.services;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.TrackLogItem;
import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.db.TrackLogDatabase;
import pl.com.norveno.android.libs.tracklog.R;
import pl.com.norveno.android.libs.utils.TrackLogAdvancedHelper;
import pl.com.norveno.android.libs.utils.TrackLogSecurity;

public class TrackLogService extends Service implements LocationListener {
	private static final String TAG = TrackLogService.class.getSimpleName();
	/**
	 * Action set on the switch-off intent; the receiver relays that same intent locally, so
	 * in-process listeners register for this action.
	 */
	public static final String FILTER = "switchOffTrackLogBroadcast";

	/**
	 * A string resource id reused as the notification id, so that createNotification, onDestroy
	 * and the receiver all refer to the same notification.
	 */
	public static final int NOTIFICATION = R.string.tracklog_works;

	private LocationManager mLocationManager;

	TrackLogDatabase database;

	private static final String LOG_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final int OPEN_MODE_READWRITE = 2;
	private static final int WGS84 = 4326;

	/**
	 * Fixed once in onCreate, so every point logged during one run of the service shares a single
	 * track id.
	 */
	private int currentTracklogId;

	IBinder mBinder = new LocalBinder();

    public TrackLogDatabase getDatabase() {
        return database;
    }

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// If the database constructor throws, database stays null and currentTracklogId stays 0,
		// and getDatabase returns null.
		database = null;
		try {
			database = new TrackLogDatabase(this);
			// The next id is read from the database file at the configured path, and points are
			// later written to that same path.
			currentTracklogId = database.getNextTrackId(TrackLogSettingPersister.getTrackLogDbPath(this));
		} catch (jsqlite.Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// Removing the notification that the service is running
		NotificationManager mNM = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		// Cancelling here covers every way the service stops, including stopService from the
		// switch-off receiver.
		mNM.cancel(NOTIFICATION);

		Log.e(TAG, "onDestroy");
		// A service that was only bound never asked for updates.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
		super.onDestroy();
	}

	private void initializeLocationManager() {
		Log.e(TAG, "initializeLocationManager");
		// Created lazily on the first onStartCommand and reused on later starts.
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}

	/**
	 * Precondition: onStartCommand must already have run, because it is the only place
	 * mLocationManager is set. Removing the old registration first keeps this listener from being
	 * registered twice.
	 */
	public void changeFrequency() {
		Log.e(TAG,"onStartCommand"+TrackLogSettingPersister.getTimeInterval(this));
		mLocationManager.removeUpdates(this);
		// A minimum distance of 0 means updates are limited only by the time interval, so a device
		// standing still still logs points.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TrackLogSettingPersister.getTimeInterval(this),
				0, this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		initializeLocationManager();
		Log.e(TAG, "onStartCommand");
		// The notification is posted before updates are requested, so it is visible from the first
		// fix onward.
		createNotification();
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TrackLogSettingPersister.getTimeInterval(this),
				0, this);
		// Each start request posts the notification again and requests updates again for this same
		// listener.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.e(TAG, "onLocationChanged: " + location);
		// Writes to the path read from the settings at the moment of each fix, so changing that
		// setting mid-track sends later points to the new file.
		getDatabase().addPoint(TrackLogSettingPersister.getTrackLogDbPath(this), prepareTracklogItem(location));
	}

	private TrackLogItem prepareTracklogItem(Location location) {
		double lon = location.getLongitude();
		double lat = location.getLatitude();
		double altitude = location.getAltitude();
		// SRID 4326 with floating precision keeps full double coordinates. JTS takes x as
		// longitude and y as latitude, so the order lon, lat, altitude is required.
		GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), WGS84);
		Point point = geometryFactory.createPoint(new Coordinate(lon, lat, altitude));

		// The timestamp is the device clock when the fix arrives, not the fix's own time. The
		// English locale keeps the digits ASCII whatever the device language.
		String currentTime = (new SimpleDateFormat(LOG_DATE_TIME_FORMAT, Locale.ENGLISH)).format(new Date());

		TrackLogItem trackItem = new TrackLogItem(currentTime, point, lon, lat, altitude, currentTracklogId);
		if (location.hasSpeed()) {
			// Converts metres per second to km/h and keeps one decimal: 2.5 m/s gives 9.0 km/h.
			// Speed and bearing are left unset when the fix does not carry them.
			trackItem.speed = round(location.getSpeed() * 3.6f, 1);
		}
		if (location.hasBearing()) {
			trackItem.bearing = round(location.getBearing(), 1);
		}

		TrackLogAdvancedHelper.fillInAdvancedValues(trackItem, location);
		// The hash is computed last, so it sees the item after every field, including the advanced
		// ones, has been filled in.
		TrackLogSecurity.setHash(trackItem);

		return trackItem;
	}

	private static float round(float value, int decimalPlace) {
		// Going through Float.toString rounds the decimal text rather than the binary value. For
		// example, 0.35f is stored as 0.3499999940..., so it would round down to 0.3, but its
		// string "0.35" rounds half-up to 0.4.
		BigDecimal bd = new BigDecimal(Float.toString(value));
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
		return bd.floatValue();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.e(TAG, "onStatusChanged: " + provider + ":" + status);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.e(TAG, "onProviderEnabled: " + provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.e(TAG, "onProviderDisabled: " + provider);
		// A service has no activity window, so the dialog gets the system alert window type in
		// order to be shown at all.
		AlertDialog.Builder gpsAlert = new AlertDialog.Builder(this)
		.setTitle(R.string.gps_is_disable)
		.setMessage(R.string.gps_turn_on_to_make_tracklog_work);

		AlertDialog gpsDialog = gpsAlert.create();
		gpsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		gpsDialog.show();
	}

	public class LocalBinder extends Binder {
		/**
		 * Gives bound clients this very instance, so they can call getDatabase or changeFrequency
		 * directly.
		 */
		public TrackLogService getServerInstance() {
			return TrackLogService.this;
		}
	}

	private void createNotification() {
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// Only API 15 and later get the custom layout with its clickable switch-off button; older
		// versions get plain text instead.
		if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			RemoteViews contentView = new RemoteViews(getBaseContext().getPackageName(), R.layout.tracklog_notification);
			// From Lollipop on, the layout gets a light background and black text.
			if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				contentView.setInt(R.id.layoutback, "setBackgroundColor",
						getResources().getColor(R.color.notification_background_light));
				contentView.setInt(R.id.tracklogNotificationText, "setTextColor", Color.BLACK);
			}
			NotificationCompat.Builder mBuilder =
				    new NotificationCompat.Builder(getBaseContext())
				    .setSmallIcon(R.drawable.ic_launcher)
				    .setContentTitle(getString(R.string.tracklog_works))
				    .setAutoCancel(false)
				    .setContent(contentView)
				    .setOngoing(true);
			if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				// Notification priority exists only from Jelly Bean on; maximum priority keeps the
				// tracking notice prominent.
				mBuilder.setPriority(Notification.PRIORITY_MAX);
			}

			Intent broadcastReceiverIntent = new Intent(this, SwitchOffTrackLogBroadcastReceiver.class);
			broadcastReceiverIntent.setAction(FILTER);
			// Request code 0 and flags 0: repeated starts produce an equal intent, so the existing
			// PendingIntent is reused.
			PendingIntent pBroadcastReceiverIntent =  PendingIntent.getBroadcast(this, 0, broadcastReceiverIntent, 0);
			contentView.setOnClickPendingIntent(R.id.switch_off_tracklog, pBroadcastReceiverIntent);

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting under the same id replaces any earlier tracking notification instead of
			// stacking a second one.
			mNotificationManager.notify(NOTIFICATION, mBuilder.build());
		} else {
			// Notification Builder for API < 15
			NotificationCompat.Builder mBuilder =
				    new NotificationCompat.Builder(getBaseContext())
				    .setSmallIcon(R.drawable.ic_launcher)
				    .setContentTitle(getString(R.string.tracklog_works))
				    .setContentText(getString(R.string.tracklog_switch_off_old_version))
				    .setAutoCancel(false)
				    .setOngoing(true);

			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(NOTIFICATION, mBuilder.build());
		}

	}

	@SuppressWarnings("unused")
	private int getNotificationColor() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			return getResources().getColor(R.color.notification_background_light);
		} else {
			return getResources().getColor(R.color.notification_background_dark);
		}
	}

	/**
	 * Catches notification's view click (only for API >= 15): stops the service, passes the intent on
	 * as a local broadcast and cancels the notification.
	 */
	public static class SwitchOffTrackLogBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "SwitchOffTrackLogBroadcastReceiver onReceive");
			// Stopping the service runs its onDestroy, which removes the location updates and
			// cancels the notification.
			context.stopService(new Intent(context, TrackLogService.class));

			LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
			// Relays the received intent, whose action is FILTER, to listeners registered with
			// LocalBroadcastManager in this process.
			manager.sendBroadcast(intent);

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        // Cancels the notification here too, so it disappears even if no service instance was
	        // running to remove it.
	        mNotificationManager.cancel(NOTIFICATION);

		}
	}

}
