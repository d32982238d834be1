/*
 * Feeds GPS positions to the map and keeps the GPS button and listeners in step. A background task
 * polls the localization provider every 2000 ms and hands each packet to the UI thread. There
 * setGpsPacket validates the packet, raises alerts, applies any datum shift, stores it, and
 * scrolls the map when tracking is on. Enabling or disabling localization or tracking saves the
 * flag in AppProperties, fires a property change and broadcasts local intents for the UI. Starting
 * and stopping the updater lock on this component, and a new task is created only when none
 * exists.
 */
package pl.com.norveno.android.gps;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Date;

import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.gps.service.GpsReaderAdapter;
import pl.com.norveno.android.libs.gps.service.GpsReaderInternal;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;

public class GpsMapComponent extends StartableComponentBase implements GpsComponentConfigDialogFeedback {

	static final boolean DEBUG = false;
	static final String TAG = GpsMapComponent.class.getSimpleName();

	/**
	 * Extra keys for the local broadcast intents sent below.
	 */
	public static final String LOCATION_ENABLED_PARAM = "locationEnabled";
	public static final String TRACKING_ENABLED_PARAM = "trackingEnabled";
	public static final String GPS_CONFIG_TYPE_PARAM = "gpsConfigType";
	public static final String FIX_STATE_PARAM = "fixState";
	public static final String GPS_ALERT_PARAM = "gpsAlert";
	/**
	 * Property names fired through propertyChangeSupport; the old value passed is always the
	 * negation of the new one.
	 */
	public static class Property {
		public static final String localizationEnabled = "localizationEnabled";
		public static final String trackingEnabled = "trackingEnabled";
	}
	
	/**
	 * onDataChanged is called from setGpsPacket on the UI thread; the start and stop callbacks run
	 * on whichever thread starts or stops the updater.
	 */
	public static interface GpsDataChangedListener {
		public void onDataChanged(GpsMapComponent gpsComponent);
		public void onStartUpdatingGps();
		public void onStopUpdatingGps();
	}
	
	/**
	 * Plain ArrayList walked with for-each, so adding or removing a listener from inside a
	 * callback makes the iteration throw ConcurrentModificationException.
	 */
	private ArrayList<GpsDataChangedListener> gpsDataChangedListeners;
	private PropertyChangeSupport propertyChangeSupport;
	
	private final MapComponent mapComponent;
	private boolean localizationEnabled;
	private boolean trackingEnabled;
	/**
	 * Changed only through setFixType, which broadcasts the button state just when the value
	 * really changes.
	 */
	private GpsComponentStateType lastFixState = GpsComponentStateType.NOT_SEARCHING;
	/**
	 * Null until the first accepted packet; holds the datum-shifted position when a shift was
	 * applied.
	 */
	private GpsPacketData lastGpsPacket = null;
	
	private GpsLocalizationProvider localizationProvider;
	
	/**
	 * Non-null while an updater is active; set and cleared under the lock on this.
	 */
	private LocationUpdaterTask locationUpdaterTask = null;
	
	/**
	 * Pause in milliseconds between two reads of the provider.
	 */
	private static final int locationUpdateFrequency = 2000;
	private static final float scrollDurationFactor=0.7f;
	/**
	 * A fix older than this is treated as stale by setTrackingEnabled: a packet 12000 ms old gives
	 * no scroll, one 4000 ms old does.
	 */
	private static final int maxTimeToScrollOnTracking = 10*1000; // in milliseconds
	private static final double minDistanceToScroll = 3; //in pixels
	
	/**
	 * Static, so one delegate serves every instance; null leaves coordinates unchanged.
	 */
	private static DatumShiftDelegate datumShiftDelegate;
	
	/**
	 * Polls the provider off the UI thread; publishProgress passes each packet to onProgressUpdate
	 * on the UI thread, and the Integer result is one of the three codes below.
	 */
	private class LocationUpdaterTask extends AsyncTask<Void, GpsPacketData, Integer> {

		private static final int CANCELLED_RESULT = 1;
		private static final int OK_RESULT = 0; 
		private static final int READING_WAS_STOPPED = 2;
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Waits in 5 s steps while the provider is still starting; an interrupt ends the wait
			// and goes on to the read loop.
			try {
				while (localizationProvider.inStartReadingStatus()) {
					Thread.sleep(5*1000); //possibly wait for reading state
				}
			} catch (InterruptedException interrupt) {
				Log.w(TAG, interrupt.toString());
			}
			// The loop ends when the provider leaves its reading state, localization is switched
			// off, or the task is cancelled.
			while (localizationProvider.inReadingStatus() && isLocalizationEnabled() && !isCancelled()) {
				// Reads under the outer component's lock, so a read never overlaps
				// startLocationUpdater or stopLocationUpdater, which lock the same monitor.
				synchronized (GpsMapComponent.this) {
					GpsReaderAdapter.GpsReadingStatus status  = localizationProvider.readGpsData();
					// Any status other than READING ends the task; only INTERRUPTED also
					// broadcasts the connection error.
					if (!GpsReaderAdapter.GpsReadingStatus.READING.equals(status)){
						if (GpsReaderAdapter.GpsReadingStatus.INTERRUPTED.equals(status)) {
							raiseGpsConnectionInterrupted();
						}
						return READING_WAS_STOPPED;
					}
				}
				GpsPacketData newPacket = localizationProvider.getLastGpsPacket();
				publishProgress(newPacket);
				// An interrupt from cancel(true) is swallowed here; the loop condition then sees
				// isCancelled and leaves.
				try {
					Thread.sleep(locationUpdateFrequency);
				} catch (InterruptedException e) {}
			}
			return isCancelled() ? CANCELLED_RESULT : OK_RESULT;
		}

		/**
		 * For an advanced reader, starts this component; startComponentInstance then finds
		 * locationUpdaterTask already set, so no second task is made.
		 */
		@Override
		protected void onPreExecute() {
			if (isAdvancedGps())
				startComponent(mapComponent.getAppContext());
		}

		/**
		 * When reading stopped by itself while localization is still on, localization is switched
		 * off and saved as off, which also stops the updater; otherwise only the updater is
		 * stopped, which clears the task and stops the provider.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (isAdvancedGps())
				stopComponent();
			if (result != CANCELLED_RESULT)
				if (localizationEnabled)
					setLocalizationEnabled(false);
				else 
					stopLocationUpdater();
		}

		@Override
		protected void onProgressUpdate(GpsPacketData... values) {
			if (values.length != 1)
				throw new IllegalArgumentException("Values must have length of one.");
			setGpsPacket(values[0]);
		}
		
	}
	
	/**
	 * Broadcasts go through the map component's local broadcast manager, so they stay inside the
	 * app.
	 */
	private void raiseGpsConnectionInterrupted(){
		Intent intent = new Intent("mapView:gpsInterruptedError");
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);		
	}
	
	private void raiseShowGpsConfig(GpsReader gpsReader){
		Intent intent = new Intent("mapView:showGpsConfig");
		intent.putExtra(GPS_CONFIG_TYPE_PARAM, gpsReader.getConfigType().toString());
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);		
	}
	
	/**
	 * Returns false and asks the UI to show the reader's configuration when the reader is not
	 * configured yet.
	 */
	private boolean checkIfEnabled(GpsReader gpsReader){
		boolean result = true;
		if (!gpsReader.isConfigured()) {
			raiseShowGpsConfig(gpsReader);
    		result=false;
    	}
		return result;
	}	
	
	/**
	 * Listens for map view changes so the GPS button state is broadcast again on each new view. If
	 * the saved GPS source is unknown to the factory, the default reader's id is saved in its
	 * place, so the lookup that builds the provider finds a reader.
	 */
	public GpsMapComponent(MapComponent mapComponent) {
		this.mapComponent = mapComponent;
		MapComponent.OnMapViewChangeListener mapViewChangeListener = new MapComponent.OnMapViewChangeListener() {
			@Override
			public void onMapViewChange(MapViewBase newView) {
				raiseUpdateGpsState();
			}
		};
		mapComponent.registerOnMapViewChangeListener(mapViewChangeListener);
		this.localizationEnabled = AppProperties.getInstance().getLocalizationEnabled();
		this.trackingEnabled = AppProperties.getInstance().getPositionTracking();
		
		this.gpsDataChangedListeners = new ArrayList<GpsDataChangedListener>();
		
		try {
			GpsComponentFactory.getInstance().getGpsComponentByResId(AppProperties.getInstance().getGpsSource());
		} catch (IllegalArgumentException exc) {
			AppProperties.getInstance().setGpsSource(GpsComponentFactory.getInstance().getDefaultGpsComponent().getNameResId());
		}
		this.localizationProvider = new GpsLocalizationProvider(mapComponent.getAppContext(), GpsComponentFactory.getInstance().getGpsComponentByResId(AppProperties.getInstance().getGpsSource())); 
		
		this.propertyChangeSupport=new PropertyChangeSupport(this); 
	}
	
	/**
	 * Replaces the delegate for all instances; passing null turns datum shifting off.
	 */
	@SuppressWarnings("unused")
	public static void registerDatumShiftDelegate(DatumShiftDelegate newDatumShiftDelegate) {
		datumShiftDelegate = newDatumShiftDelegate;
	}

	/**
	 * False when the provider has no reader.
	 */
	public boolean isAdvancedGps() {
		if (localizationProvider.getGpsReader()==null)
			return false;
		return localizationProvider.getGpsReader().isAdvancedGps();
	}
	
	/**
	 * The updater is started only when localization is enabled.
	 */
	@Override
	protected void startComponentInstance(Context mapActivityContext) {
		super.startComponentInstance(mapActivityContext);
		if (localizationEnabled)
			startLocationUpdater();
	}
	
	@Override
	protected void stopComponentInstance() {
		stopLocationUpdater();
		super.stopComponentInstance();
	}
	
	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		propertyChangeSupport.addPropertyChangeListener(propertyChangeListener); 
	}

	public GpsReader getGpsComponent() {
		return localizationProvider.getGpsReader();
	}
	
	public GpsPacketData getLastGpsPacket() {
		return lastGpsPacket;
	}

	public boolean isLocalizationEnabled() {
		return localizationEnabled;
	}

	public boolean isTrackingEnabled() {
		return trackingEnabled;
	}
	
	public GpsReader.ConfigType getConfigType(){
		return localizationProvider.getConfigType(); 
	}

	public boolean hasConfig() {
		return !GpsReader.ConfigType.NO_CONFIG.equals(getConfigType());
	}
	
	public boolean isConfigured() {
		return localizationProvider.isConfigured();
	}
	
	public DialogFragment getConfigDialog(GpsComponentConfigDialogFeedback dismissFeedback) {
		return localizationProvider.getConfigDialog(dismissFeedback);
	}
	
	public Intent getConfigActivityIntent() {
		return localizationProvider.getConfigActivityIntent();
	}

	public void registerGpsDataChangedListener(GpsDataChangedListener gpsDataChangedListener) {
		this.gpsDataChangedListeners.add(gpsDataChangedListener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
		propertyChangeSupport.removePropertyChangeListener(propertyChangeListener); 
	}
	
	public boolean unregisterGpsDataChangedListener(GpsDataChangedListener gpsDataChangedListener) {
		return this.gpsDataChangedListeners.remove(gpsDataChangedListener);
	}

	public void setLocalizationEnabled(boolean localizationEnabled) {
		setLocalizationEnabled(localizationEnabled, true);
	}

	/**
	 * Does nothing when the value is unchanged. Otherwise it stores and, if asked, saves the flag,
	 * broadcasts button state, fires the property change, then starts or stops the updater;
	 * switching off also asks the map view to refresh.
	 */
	private void setLocalizationEnabled(boolean localizationEnabled, boolean saveProperties){
		if (this.localizationEnabled != localizationEnabled) {
			this.localizationEnabled = localizationEnabled;
			if (saveProperties)
				AppProperties.getInstance().setLocalizationEnabled(localizationEnabled);
			raiseUpdateGpsState();
			propertyChangeSupport.firePropertyChange(Property.localizationEnabled, !localizationEnabled, localizationEnabled); 
			if (localizationEnabled)
				startLocationUpdater();
			else {
				stopLocationUpdater();
				raiseInvalidateMapView();
			}
		}
	}
	
	/**
	 * Does nothing while a task exists. If the reader is not configured, it shows the config
	 * request and turns localization off without saving, so the stored preference stays on.
	 * AsyncTask must be executed from the main thread, hence the Handler. THREAD_POOL_EXECUTOR
	 * lets the task run beside other AsyncTasks. The fix state becomes SEARCHING just before the
	 * task starts.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	private void startLocationUpdater() {
		synchronized (this) {
			if (this.locationUpdaterTask == null) {
				resetDatumShiftDelegate();
				raiseStartUpdating();
				setLocalizationSource(localizationProvider.getGpsReader());
				if (!checkIfEnabled(localizationProvider.getGpsReader())){
					setLocalizationEnabled(false, false);
					return;					
				}
				localizationProvider.startReading();
				// Set at once, so a second start before the posted runnable runs finds the task.
				final LocationUpdaterTask task = locationUpdaterTask = new LocationUpdaterTask();
				//must be run on UI thread to execute ASyncTask
				Handler mainHandler = new Handler(mapComponent.getAppContext().getMainLooper());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A task stopped before it ran is not started.
						if (task.isCancelled())
							return;
						setFixType(GpsComponentStateType.SEARCHING);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
				
			}
		}
	}

	/**
	 * Always tells listeners updating stopped, even when no task exists; clearing the field lets a
	 * later start create a new task.
	 */
	private void stopLocationUpdater() {
		synchronized (this) {
			raiseStopUpdating();		
			if (locationUpdaterTask != null) {
				if (!locationUpdaterTask.isCancelled())
					locationUpdaterTask.cancel(true);
				localizationProvider.stopReading();
				locationUpdaterTask = null;
			}
		}
	}
	
	/**
	 * Saves the new flag and broadcasts state. When tracking is switched on while localization is
	 * on and the last fix is drawable and fresh, the map scrolls to it at once.
	 */
	public void setTrackingEnabled(boolean trackingEnabled) {
		if (this.trackingEnabled != trackingEnabled) {
			this.trackingEnabled = trackingEnabled;
			AppProperties.getInstance().setPositionTracking(trackingEnabled);
			if (localizationEnabled && trackingEnabled && lastGpsPacket!=null && GpsPacketValidator.isEligibleForDrawing(lastGpsPacket)){
				long now = new Date().getTime();
				if (now - lastGpsPacket.locationTime < maxTimeToScrollOnTracking) {
					scrollOnLocalizationChange();
				}
			}
			raiseUpdateGpsState();
			propertyChangeSupport.firePropertyChange(Property.trackingEnabled, !trackingEnabled, trackingEnabled);
		}
	}

	private void raiseInvalidateMapView() {
		mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:refreshView"));
	}
	private void raiseGpsDataChangedEvent() {
		for (GpsDataChangedListener listener : gpsDataChangedListeners) {
			listener.onDataChanged(this);
		}
	}
	
	private void raiseStopUpdating() {
		for (GpsDataChangedListener listener : gpsDataChangedListeners) {
			listener.onStopUpdatingGps();
		}
	}
	
	private void raiseStartUpdating() {
		for (GpsDataChangedListener listener : gpsDataChangedListeners) {
			listener.onStartUpdatingGps();
		}
	}
	
	
	/**
	 * Returns true and broadcasts button state only when the fix state changes.
	 */
	private boolean setFixType(GpsComponentStateType fixState) {
		boolean result=false;
		if (lastFixState != fixState) {
			lastFixState = fixState;
			raiseUpdateGpsState();
			result = true;
		}
		return result;
	}
	  
	/**
	 * Moves the map to the last fix in the selected map CRS, doing nothing when the fix falls
	 * outside that system or lies under 3 px from the screen center. Near fixes get an animated
	 * 1400 ms scroll broadcast; far ones recenter at once.
	 */
	private void scrollOnLocalizationChange() {
		MapPoint center = mapComponent.getMapCenter();
		int currentMapCrs = AppProperties.getInstance().getSelectedMapCrs();
		SRSTransformation srsTransform = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, currentMapCrs);
		if (ReferenceSystemCompatibility.checkIfPointFitsReferenceSystem(
				new Coordinate(lastGpsPacket.longitude, lastGpsPacket.latitude), SpatialReferenceSystem.WGS84.srid, srsTransform.getDstSRID())) {
			
			MapPoint lastLocation = srsTransform.transform(new MapPoint(lastGpsPacket.longitude, lastGpsPacket.latitude));
			MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
			PointF screenCenter = mapViewSettings.getScreenCenter();
			PointF gpsPosOnScreen = mapViewSettings.screenCoordsFromMapCoords(lastLocation.x, lastLocation.y);
			if (GeometryUtility.distance(screenCenter, gpsPosOnScreen)<minDistanceToScroll) {
	    		//location difference is too small in pixels to scroll
	    		return;
			}
			
			double dist = GeometryUtility.distance(center.x, center.y, lastLocation.x, lastLocation.y);
			// The limit is the canvas diagonal in map units: at 2 map units per pixel on a 300x400
			// canvas the diagonal is 500 px, so 1000 units; a fix 800 units away is animated, one
			// 1200 units away jumps.
			double distPerPixel = mapViewSettings.getMapReferenceSystem().getScaleResolution(MapComponent.getInstance().getMapViewSettings().getScaleIndex());
			double maxDistanceToScroll = distPerPixel * calcDiagonal(mapViewSettings.canvasWidth, mapViewSettings.canvasHeight);
			if (dist < maxDistanceToScroll) {
				Intent intent = new Intent("mapView:scrollGps");
				PointF centerPoint = new PointF( (float)lastLocation.x, (float)lastLocation.y);
				intent.putExtra("centerPoint", centerPoint);
				intent.putExtra("duration", 1400);
				mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
			} else {
				mapComponent.setMapCenter(lastLocation);
			}
		}
	}
	
	private void raiseUpdateGpsState() {
		Intent intent = new Intent("mapView:updateGpsButton");
		intent.putExtra(LOCATION_ENABLED_PARAM, localizationEnabled);
		intent.putExtra(TRACKING_ENABLED_PARAM, trackingEnabled);
		intent.putExtra(FIX_STATE_PARAM, lastFixState.toString());
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
	}
	
	/**
	 * Nothing happens when the same reader instance is passed. Otherwise the new source id is
	 * saved and, if the provider was not stopped, the updater is stopped, the reader swapped, and
	 * restarted only when the new reader is configured.
	 */
	public void setLocalizationSource(GpsReader gpsReader) {
		boolean wasReading = !localizationProvider.inStoppedStatus();
		if (localizationProvider.getGpsReader()!=gpsReader) {
			AppProperties.getInstance().setGpsSource(gpsReader.getNameResId());
			if (wasReading)
				stopLocationUpdater();
			localizationProvider.setGpsReader(gpsReader);
			if (wasReading && isConfigured())
				startLocationUpdater();
		}
	}
	
	/**
	 * Runs on the UI thread and ignores null packets and packets without accuracy.
	 */
	private void setGpsPacket(GpsPacketData newPacket) {
		if (newPacket!=null && newPacket.accuracy!=null) {
			if (newPacket.state.stateType.equals(GpsComponentStateType.NMEA_ERROR)) {
				// An NMEA error switches to the internal GPS reader and shows the error instead of
				// using the packet.
				setDefaultApiGps();
				showNmeaErrorDialog();						
			} else {
				
				//setting validation state for newPacket
				GpsPacketValidator.validate(mapComponent.getAppContext(), newPacket);
				// The alert compares the new packet with the previous lastGpsPacket, so it must
				// run before lastGpsPacket is replaced.
				GpsPacketValidator.GpsPacketAlert alert = GpsPacketValidator.getPacketAlert(mapComponent.getAppContext(), newPacket, lastGpsPacket, mapComponent.getGotoPointComponent());
				if (!GpsPacketValidator.GpsPacketAlert.EMPTY_ALERT.equals(alert)) {
					Intent intent = new Intent("mapView:showGpsAlert");
					intent.putExtra(GPS_ALERT_PARAM, alert);
					mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
				}
				
				Coordinate coordinate = new Coordinate(newPacket.longitude, newPacket.latitude, newPacket.altitude);
				Coordinate coordinateDatumShifted = performDatumShift(coordinate);
				// movedTo takes latitude, longitude and altitude, hence the y, x, z order from the
				// shifted coordinate.
				if (!coordinate.equals(coordinateDatumShifted))
					newPacket = newPacket.movedTo(coordinateDatumShifted.y, coordinateDatumShifted.x, coordinateDatumShifted.z);
				
				lastGpsPacket = newPacket;
				setFixType(newPacket.state.stateType);
				if (trackingEnabled && GpsPacketValidator.isEligibleForDrawing(lastGpsPacket))
					scrollOnLocalizationChange();
				raiseGpsDataChangedEvent();
				mapComponent.invalidateMapView();
			}
		}
	}
	
	/**
	 * Turning localization off first stops the updater. Marking the internal reader configured
	 * lets checkIfEnabled pass. Turning it back on starts the updater with the new source.
	 */
	private void setDefaultApiGps(){
		setLocalizationEnabled(false);
		GpsReader defaultInternalGps = GpsComponentFactory.getInstance().getGpsComponentByResId(R.string.internalGPSapi);
		((GpsReaderInternal)defaultInternalGps).setConfiguredState();
		setLocalizationSource(defaultInternalGps);		
		setLocalizationEnabled(true);
	}
	
	private void showNmeaErrorDialog(){
		Intent intent = new Intent("mapView:showGpsError");
		mapComponent.getLocalBroadcastManager().sendBroadcast(intent);		
	}
	
	
	/**
	 * Euclidean diagonal, e.g. 300 and 400 give 500.
	 */
	private double calcDiagonal(double width, double height) {
		double width2 = Math.pow(width, 2);
		double height2 = Math.pow(height, 2);
		return Math.sqrt(width2 + height2);
	}

	/**
	 * Enables localization when the reader is configured or needs no config; the extra
	 * startLocationUpdater call does nothing while a task exists.
	 */
	public void onGpsConfigFinished() {
		if ( (hasConfig() && isConfigured() )|| GpsReader.ConfigType.NO_CONFIG.equals(getConfigType()) ){
			setLocalizationEnabled(true);
			startLocationUpdater();
		}
	}

	@Override
	public void onDismissConfigDialog() {
		if ( (hasConfig() && isConfigured() )|| GpsReader.ConfigType.NO_CONFIG.equals(getConfigType()) ){
			setLocalizationEnabled(true);
			startLocationUpdater();
		}
	}
	
	/**
	 * Default delegate keeps coordinates and has nothing to reset. A subclass throws
	 * CannotPerformDatumShift to keep the source coordinates.
	 */
	public static abstract class DatumShiftDelegate {
		
		public void reset() {}
		
		public Coordinate performDatumShift(Coordinate srcCoord) throws CannotPerformDatumShift {
			return srcCoord;
		}
		
		public static class CannotPerformDatumShift extends Exception {}
	}
	
	/**
	 * On CannotPerformDatumShift the error is logged and the unshifted input is returned.
	 */
	private synchronized Coordinate performDatumShift(Coordinate srcCoord){
		try {
			if (datumShiftDelegate != null)
				srcCoord = datumShiftDelegate.performDatumShift(srcCoord);
		} catch (DatumShiftDelegate.CannotPerformDatumShift e) {
			Log.e(TAG, "Cannot perform datum shift, keeping source coordinates");
		}
		
		return srcCoord;
	}
	
	/**
	 * Called at each updater start, before any packet of the new session is shifted.
	 */
	private synchronized void resetDatumShiftDelegate(){
		if (datumShiftDelegate != null)
			datumShiftDelegate.reset();
	}
}
