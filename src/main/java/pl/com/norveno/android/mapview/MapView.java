/*
 * Map view that adds GPS controls, a magnifier, licence text, map action buttons and measuring or
 * coordinate tools to MapViewBaseWithToolbar, driven mainly by local broadcasts. The constructor
 * finds the child views, registers a single receiver for thirteen "mapView:" actions and creates
 * the GPS, goto-point, rangefinder and haptic helpers. lateInitialization adds the on-top drawings
 * and the selection listener once the base class reports success. The receiver dispatches each
 * action to those helpers or starts a map tool, and recycle unregisters the receiver and releases
 * each helper before the base class.
 */
package pl.com.norveno.android.mapview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.mapview.delegates.GotoPointGUIManager;
import pl.com.norveno.android.mapview.delegates.GpsGUIManager;
import pl.com.norveno.android.mapview.delegates.RangefinderGUIManager;
import pl.com.norveno.android.mapview.drawings.GpsFixInfoPanel;
import pl.com.norveno.android.mapview.drawings.MapViewGotoPointDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewGpsDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewMagnifierDrawing;
import pl.com.norveno.android.mapview.maptools.CoordinatesMapTool;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.maptools.MeasureMapTool;
import pl.com.norveno.android.mapview.maptools.ScrollGpsTrackingTool;
import pl.com.norveno.android.mapview.views.GpsButtonView;
import pl.com.norveno.android.mapview.views.MapActionButtons;
import pl.com.norveno.android.mapview.views.MapViewLicenceText;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

public class MapView extends MapViewBaseWithToolbar{

	static final String TAG = MapView.class.getSimpleName();
	static final boolean DEBUG = false;

    private GpsButtonView gpsButtonView;

    private MapViewMagnifier magnifier;

    private MapViewLicenceText licenceTextView;

    private GpsFixInfoPanel gpsFixInfoPanel;

    public static final String KEY_ZOOM_BUTTONS_POSITION = "keyZoomButtonsPosition";

    private final GpsGUIManager gpsGUIManager;

    private final GotoPointGUIManager gotoPointGUIManager;

    private final RangefinderGUIManager rangefinderGUIManager;

    private final HapticFeedback hapticFeedback;

    /**
     * Registered with the selection layer manager in lateInitialization; on every selection change
     * it refreshes the toolbar, redraws, and reloads top layers when hosted by MLasMainActivity.
     */
    private SelectionLayerManager.OnSelectionChangeListener selectionChangeListener = new SelectionLayerManager.OnSelectionChangeListener() {
        @Override
        public void onSelectionChange(SelectionLayerManager source) {
            refreshToolbarItems();
            invalidateView();

            if (activity instanceof MLasMainActivity) {
                ((MLasMainActivity) activity).reloadTopLayers();
            }
        }
    };

    /**
     * Field initializers run after the superclass constructor and before the constructor body, so
     * this relies on activity and the map_action_buttons view already being available at that
     * point.
     */
    private final MapActionButtons mapActionButtons = new MapActionButtons(activity,
            (ViewGroup) findViewById(R.id.map_action_buttons));

    @Override
    protected int getLayoutResource(){
        return R.layout.map_view;
    }

    /**
     * One receiver serves all thirteen actions registered in the constructor and branches on the
     * action string.
     */
    private BroadcastReceiver mapViewReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent){
            if (intent.getAction().startsWith("mapView:")){
                if ("mapView:updateGpsButton".equals(intent.getAction())){
                    boolean locationEnabled = intent.getBooleanExtra("locationEnabled", false);
                    // fixState must name a GpsComponentStateType constant; valueOf throws for any
                    // other string.
                    GpsComponentStateType gpsState = GpsComponentStateType.valueOf(intent.getStringExtra("fixState"));
                    gpsButtonView.updateState(gpsState, locationEnabled);
                    gpsGUIManager.updateButtons();

                    // The GPS info button is shown exactly when location is enabled.
                    if (locationEnabled){
                        mapActionButtons.showGpsInfoButton();
                    } else {
                        mapActionButtons.hideGpsInfoButton();
                    }

                } else if ("mapView:showGpsConfig".equals(intent.getAction())){
                    GpsReader.ConfigType configType =
                            GpsReader.ConfigType.valueOf(intent.getStringExtra("gpsConfigType"));
                    gpsGUIManager.showGpsConfig(configType);

                }else if ("mapView:showGpsError".equals(intent.getAction())){
                    gpsGUIManager.showGpsError();

                } else if ("mapView:gpsInterruptedError".equals(intent.getAction())){
                    Toast.makeText(context, R.string.gps_connection_interrupted, 
                            Toast.LENGTH_LONG).show();
                    vibrateCall(150);

                } else if ("mapView:showGpsAlert".equals(intent.getAction())){
                	GpsPacketValidator.GpsPacketAlert alert = (GpsPacketValidator.GpsPacketAlert) intent.getParcelableExtra("gpsAlert");
                	// noticeType is a bit set: bit 1 or bit 2 triggers haptic feedback and bit 4 a
                	// toast, so a noticeType of 5 (1|4) gives both, while 8 gives neither.
                	if(isSet(alert.getNoticeType(),1) || 
                			isSet(alert.getNoticeType(),2)){

                		hapticFeedback.notify(alert);
                	}

                	if(isSet(alert.getNoticeType(),4)){
                		Toast.makeText(context, alert.getMessage(),Toast.LENGTH_LONG).show();
                	}
                } else if ("mapView:updateMagnifier".equals(intent.getAction())){
                    // Both extras are optional; a missing one leaves the magnifier's current
                    // setting unchanged.
                    if (intent.hasExtra("magnifierVisibilityMode")) {
                        MapViewMagnifier.VisibilityMode visibilityMode = MapViewMagnifier.VisibilityMode
                                .valueOf(intent.getStringExtra("magnifierVisibilityMode"));
                        magnifier.setVisibilityMode(visibilityMode);
                    }

                    if (intent.hasExtra("magnifierPreviewSource")) {
                        MapViewMagnifier.PreviewSource previewSource = MapViewMagnifier.PreviewSource
                                .valueOf(intent.getStringExtra("magnifierPreviewSource"));
                        magnifier.setPreviewSource(previewSource);
                    }

                } else if ("mapView:restoreMagnifier".equals(intent.getAction())) {
                    magnifier.restorePreviewSource();
                } else if ("mapView:send".equals(intent.getAction())){
                        // Forwards the received EXTRA_TEXT unchanged as a plain-text share intent.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
                        activity.startActivity(sendIntent);
                } else if ("mapView:startMeasureLine".equals(intent.getAction())) {
                    // The tool is started before the optional starting point, given in screen
                    // coordinates, is added to it.
                    MeasureMapTool mapTool = new MeasureMapTool(MeasureMapTool.OperationMode.MEASURE_LINE);
                    executeCustomTool(mapTool);
                    if (intent.hasExtra("startingPoint")) {
                        PointF startPoint = intent.getParcelableExtra("startingPoint");
                        mapTool.addMeasureScreenCoord(startPoint.x, startPoint.y);
                    }
                } else if ("mapView:startMeasureArea".equals(intent.getAction())) {
                    MeasureMapTool mapTool = new MeasureMapTool(MeasureMapTool.OperationMode.MEASURE_AREA);
                    executeCustomTool(mapTool);
                    if (intent.hasExtra("startingPoint")) {
                        PointF startPoint = intent.getParcelableExtra("startingPoint");
                        mapTool.addMeasureScreenCoord(startPoint.x, startPoint.y);
                    }
                } else if ("mapView:scrollGps".equals(intent.getAction())) {
                    PointF centerPoint = intent.getParcelableExtra("centerPoint");
                    // duration defaults to 0 ms, and a broadcast without centerPoint is ignored.
                    int duration = intent.getIntExtra("duration", 0);
                    if (centerPoint != null) {
                        ScrollGpsTrackingTool scrollTool = new ScrollGpsTrackingTool(centerPoint.x,
                                centerPoint.y);
                        scrollTool.setDurationMillis(duration);
                        executeNavigationTool(scrollTool);
                    }
                } else if ("mapView:startCoordinateTool".equals(intent.getAction())) {
                    CoordinatesMapTool mapTool = new CoordinatesMapTool();
                    executeCustomTool(mapTool);
                    // centerPoint is optional; without it the tool starts with no touch point set.
                    if (intent.hasExtra("centerPoint")) {
                        PointF centerPoint = intent.getParcelableExtra("centerPoint");
                        mapTool.setTouchPoint(centerPoint.x, centerPoint.y);
                    }
                } else if ("mapView:refreshGoto".equals(intent.getAction())) {
                    // The extra key carries the "mapView:" prefix itself; missing, it defaults to
                    // false and the view is refreshed without zooming.
                    boolean zoomToActive = intent.getBooleanExtra("mapView:zoomToActive", false);
                    gotoPointGUIManager.refreshView(zoomToActive);
                }
            }
        }
    };

	/**
	 * The GPS fix panel and GUI managers take mapComponent from the base class, so they can only
	 * be built after super returns.
	 */
	public MapView(Context ctx, AttributeSet attrs){

		super(ctx, attrs);

        View.OnClickListener mapButtonAnyClickListener = new MapViewAnyButtonClickListener();
        gpsButtonView = (GpsButtonView) findViewById(R.id.map_view_gpsButton);
        gpsButtonView.setOnClickListener(mapButtonAnyClickListener);

        findViewById(R.id.map_view_centerPosButton).setOnClickListener(mapButtonAnyClickListener);

        magnifier = (MapViewMagnifier) findViewById(R.id.map_view_magnifier);

        licenceTextView = (MapViewLicenceText) findViewById(R.id.map_view_licenceText);

        gpsFixInfoPanel = new GpsFixInfoPanel(this,
                mapComponent.getGpsComponent());

        // Each action gets its own filter on the same receiver; the single unregisterReceiver call
        // in recycle removes all of them.
        localBroadcastManager.registerReceiver(mapViewReceiver,  new IntentFilter("mapView:updateGpsButton"));
        localBroadcastManager.registerReceiver(mapViewReceiver,  new IntentFilter("mapView:showGpsConfig"));
        localBroadcastManager.registerReceiver(mapViewReceiver,  new IntentFilter("mapView:showGpsError"));
        localBroadcastManager.registerReceiver(mapViewReceiver,  new IntentFilter("mapView:gpsInterruptedError"));
        localBroadcastManager.registerReceiver(mapViewReceiver,  new IntentFilter("mapView:showGpsAlert"));
        localBroadcastManager.registerReceiver(mapViewReceiver,  new IntentFilter("mapView:updateMagnifier"));
        localBroadcastManager.registerReceiver(mapViewReceiver,  new IntentFilter("mapView:restoreMagnifier"));
        localBroadcastManager.registerReceiver(mapViewReceiver,  new IntentFilter("mapView:scrollGps"));
        localBroadcastManager.registerReceiver(mapViewReceiver,  new IntentFilter("mapView:startMeasureLine"));
        localBroadcastManager.registerReceiver(mapViewReceiver,  new IntentFilter("mapView:startMeasureArea"));
        localBroadcastManager.registerReceiver(mapViewReceiver,  new IntentFilter("mapView:startCoordinateTool"));
        localBroadcastManager.registerReceiver(mapViewReceiver,  new IntentFilter("mapView:refreshGoto"));
        localBroadcastManager.registerReceiver(mapViewReceiver,  new IntentFilter("mapView:send"));

        this.gpsGUIManager = new GpsGUIManager(this, mapComponent.getGpsComponent());
        this.gotoPointGUIManager = new GotoPointGUIManager(this, mapComponent);
        this.rangefinderGUIManager = new RangefinderGUIManager(this, mapComponent);
        this.hapticFeedback = new HapticFeedback(getContext());
	}

	@Override
	public boolean lateInitialization(){
		if (super.lateInitialization()) {
			mapViewDrawings.addOnTopDrawing(new MapViewMagnifierDrawing(this));

            mapComponent.runOnInitializedMap(new Runnable() {
                @Override
                public void run() {
                    mapViewDrawings.addOnTopDrawing(new MapViewGotoPointDrawing(gotoPointGUIManager,
                            getContext()));
                    mapViewDrawings.addOnTopDrawing(new MapViewGpsDrawing(MapView.this));
                    // Refreshes the goto-point view without zooming to the active point.
                    gotoPointGUIManager.refreshView(false);
                }
            });

            mapComponent.getSelectionLayerManager()
                    .setOnSelectionChangeListener(selectionChangeListener);

			// The magnifier gets its map view only after the base class is initialized.
			magnifier.setMapView(this);

			return true;
        }
		return false;
	}

    public MapViewMagnifier getMagnifier() {
        return magnifier;
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // The magnifier state is written to the same bundle after the base class state.
        magnifier.onSaveInstanceState(outBundle);
    }

    @Override
    protected void actuallyRestoreInstanceState(Bundle inBundle) {
        // Restore runs in the opposite order: the magnifier first, then the base class.
        magnifier.onRestoreInstanceState(inBundle);
        super.actuallyRestoreInstanceState(inBundle);
    }

    @Override
    public void recycle() {
        // Unregistering first means no broadcast can reach the helpers while they are released.
        localBroadcastManager.unregisterReceiver(mapViewReceiver);
        gpsFixInfoPanel.recycle();
        gpsGUIManager.recycle();
        gotoPointGUIManager.recycle();
        rangefinderGUIManager.recycle();
        // Guards against recycling the magnifier a second time.
        if (!magnifier.isRecycled()) {
            magnifier.recycle();
        }
        super.recycle();
    }

    /**
     * True only when every bit of flag is set: set 6 with flag 2 gives 6 & 2 = 2, true; with flag
     * 1 it gives 0, false.
     */
    private boolean isSet(int set, int flag){
    	return (set & flag) == flag;
    }

    /**
     * Shared by the GPS button and the center-position button and dispatches on the clicked view's
     * id.
     */
    protected class MapViewAnyButtonClickListener implements View.OnClickListener{
        public void onClick(View v){
            if (v.getId() == R.id.map_view_gpsButton){
                gpsGUIManager.gpsLocalizationToggle();

            } else if (v.getId() == R.id.map_view_centerPosButton){
                gpsGUIManager.toggleGpsLocalizationCenterOnUser();
            }
        }
    }

    /**
     * Called by MapLoaderTask after a load with the attribution of the loaded map.
     */
    public void setLicenseTextView(String licenseText) {
        licenceTextView.setLicenceText(licenseText);
    }

	/**
	 * Posts to the UI thread, so it may be called from any thread; MapLoaderTask adds and clears
	 * the same flag around each map load.
	 */
	public void updateKeepScreenOnWindowFlag(final boolean keepScreenMode){
        activity.runOnUiThread(new Runnable(){
            public void run(){
                if (keepScreenMode) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

            }
        });
    }

    @Override
    protected void updateMapViewControlsState() {
        super.updateMapViewControlsState();
        // The GPS button and magnifier are enabled only while the map component is initialized.
        gpsButtonView.setEnabled(mapComponent.isInitialized());
        magnifier.setEnabled(mapComponent.isInitialized());
        }
    }
