/*
 * Hosts a shared MapComponent inside an abstract FrameLayout whose layout comes from the subclass,
 * and turns touches, broadcasts and lifecycle calls into map drawing and tool execution. The
 * constructor inflates the layout and wires gesture handling, the tool executor, the drawing
 * overlays and the "mapView:" broadcast receiver. resume() attaches the view to the map component:
 * at once when the view already has a size, or else from a global layout listener that also
 * restores saved tool state, starts a MapLoaderTask and runs queued hooks. onDraw paints the map,
 * the active navigation or custom tool and the on-top drawings. invalidateView folds redraw
 * requests that arrive during a draw into one follow-up invalidate, and recycle() removes the
 * listeners and receivers again.
 */
package pl.com.norveno.android.mapview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.graphics.ColorMatrixHelper;
import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.ActionBarProgressDisplay;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.controls.GestureAndDoubleTapListener;
import pl.com.norveno.android.mapview.controls.MapTouchListener;
import pl.com.norveno.android.mapview.controls.TouchDelegator;
import pl.com.norveno.android.mapview.controls.ZoomToolWrapper;
import pl.com.norveno.android.mapview.delegates.ZoomButtonGUIManager;
import pl.com.norveno.android.mapview.drawings.MapViewDrawingContainer;
import pl.com.norveno.android.mapview.drawings.MapViewInfoDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewInfoPanelsContainer;
import pl.com.norveno.android.mapview.drawings.MapViewScaleDrawing;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.maptools.DrawMapInBackgroundMode;
import pl.com.norveno.android.mapview.maptools.MapToolExecutor;
import pl.com.norveno.android.mapview.maptools.MapToolStatus;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.mapview.maptools.NavigationMapTool;
import pl.com.norveno.android.mapview.maptools.ZoomButtonScreenTool;
import pl.com.norveno.android.view.ActionBarHelper;

public abstract class MapViewBase extends FrameLayout implements Recyclable {
	private static final String TAG = MapViewBase.class.getSimpleName();

	private static final boolean DEBUG = false;

	/**
	 * Only one listener is kept, and each call to the setter replaces it; while it is null, long
	 * presses are ignored.
	 */
	private OnLongPressPointListener longPressPointListener = null;

	/**
	 * Once set by recycle() it never goes back to false; the callbacks and the layout listener
	 * check it to ignore events after teardown.
	 */
	protected boolean recycled = false;

	/**
	 * Starts as true, so invalidateView does nothing until resume() has run.
	 */
	private boolean paused = true;

	/**
	 * Caches the last requested state so that setBusyProgressVisible touches the UI only when the
	 * state changes.
	 */
	private boolean busyProgressVisible = false;

	/**
	 * Stays null for NO_FILTER; otherwise it holds the matrix filter passed to map and tool
	 * drawing in onDraw.
	 */
	private Paint colorFilterPaint = null;

	private MapViewColorFilter colorFilter = MapViewColorFilter.NO_FILTER;

	/**
	 * True while onDraw runs; it is atomic because invalidateView can be called from background
	 * threads.
	 */
	private AtomicBoolean drawingMode = new AtomicBoolean(false);

	/**
	 * Set when an invalidation arrives during a draw; onDraw then posts one follow-up invalidate
	 * and clears it.
	 */
	private boolean triggerInvalidateAfterDrawing = false;

	/**
	 * Non-null while a map load runs, which blocks new loads; the wrapped listener's onMapLoaded
	 * clears it.
	 */
	private MapLoaderTask loaderTask;

	/**
	 * Set under the object lock once late initialization succeeds; it decides whether hooks run at
	 * once or wait on the stack. It differs from the isInitialized() method, which checks the map
	 * component.
	 */
	private boolean isInitialized = false;

	/**
	 * Held until lateInitializationWrapper runs, so tool state is restored only after the view is
	 * attached to the map component.
	 */
	private Bundle restoredStateBundle = null;

	/** Use this hadlers for map events. */
	protected MapComponentCallbackEvent mapCallbackEventHandler = new MapComponentCallbackEvent() {

		@Override
		public void onMapProgressUpdate(boolean inProgress) {
			// Progress callbacks may come from a non-UI thread, so the spinner change is posted to
			// the UI thread with inProgress as its parameter; when progress ends, the view is also
			// invalidated to show the new map.
			if (!recycled) {
				activity.runOnUiThread(new RunnableWithParam<Boolean>(
						inProgress) {
					@Override
					public void run() {
						setBusyProgressVisible(param.booleanValue());
					}
				});

				if (!inProgress) {
					invalidateView();
				}
			}
		}

		@Override
		public void onMapInvalidateNeeded() {
			if (!recycled) {
				invalidateView();
			}
		}
	};

	/**
	 * Registered in the constructor and removed in recycle(); each map change re-evaluates whether
	 * the zoom buttons are enabled.
	 */
	private final MapComponent.OnMapChangeListener onMapSchemaChangeListener = new MapComponent.OnMapChangeListener() {
		@Override
		public void onMapChange(int newMapCrs) {
			updateMapViewControlsState();
		};
	};

	private BroadcastReceiver mapViewBaseListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only actions with the "mapView:" prefix are handled; unknown actions with that
			// prefix are ignored.
			if (intent.getAction().startsWith("mapView:")) {
				if ("mapView:refreshView".equals(intent.getAction())) {
					invalidateView();
				} else if ("mapView:zoomToFullExtent".equals(intent.getAction())) {
					zoomToFullExtent();
				} else if ("mapView:showProgressDialog".equals(intent.getAction())) {
					String message = intent.getStringExtra("message");
					ProgressInfoDialogFragment.showDialog(activity, message);
				} else if ("mapView:hideProgressDialog".equals(intent.getAction())) {
					ProgressInfoDialogFragment.hideDialog(activity);
				} else if ("mapView:zoomTo1KmExtent".equals(intent.getAction())) {
					// With a "centerPoint" extra, the 1 km zoom uses that point; without it,
					// zoomInToOneKilometer() passes 0,0.
					if (intent.hasExtra("centerPoint")) {
						PointF centerPoint = intent.getParcelableExtra("centerPoint");
						zoomInToOneKilometer(centerPoint.x, centerPoint.y);
					} else {
						zoomInToOneKilometer();
					}
				}
			}
		}
	};

	protected LocalBroadcastManager localBroadcastManager;

	private final ZoomToolWrapper zoomToolWrapper;

	public MapViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The context must be an Activity, or this cast throws ClassCastException.
		activity = (Activity) context;
		mapComponent = MapComponent.getInstance();
		lateInitializationHooks = new Stack<LateInitializationHook>();

		// Inflates the subclass layout into this view; the findViewById calls below depend on it.
		inflate(context, getLayoutResource(), this);

		actionBarHeight = ActionBarHelper.getActionBarHeight(context);

		// adjust mapVisibleLayout to window size (it must work after layout is
		// loaded, but before actual rendering to avoid blinking map)
		RelativeLayout mapVisibleLayout = (RelativeLayout) findViewById(R.id.map_view_mapVisibleLayout);

		// Top padding equal to the action bar height makes the visible map area start below the
		// action bar.
		mapVisibleLayout.setPadding(0, actionBarHeight, 0, 0);

		zoomButtonGUIManager = new ZoomButtonGUIManager(this);

		// The executor gets the layout resource id as a string, so different subclass layouts get
		// different keys.
		mapToolExecutor = new MapToolExecutor(this, mapComponent, String.valueOf(getLayoutResource()));

		temporalLayers = new TemporalMapLayerCollection(mapComponent);

		busyProgress = (ProgressBar) findViewById(R.id.map_view_busyProgress);

		// FrameLayout skips onDraw by default; without this call the map would never be painted.
		setWillNotDraw(false);

		// One delegator is shared by the gesture listener and MapTouchListener, so both route
		// touches through the same object.
		TouchDelegator touchDelegator = new TouchDelegator();
		GestureAndDoubleTapListener gestureAndDoubleTapListener =
		new GestureAndDoubleTapListener(context, this, mapComponent, touchDelegator);
		GestureDetector gestureDetector = new GestureDetector(context, gestureAndDoubleTapListener);
		gestureDetector.setOnDoubleTapListener(gestureAndDoubleTapListener);
		gestureDetector.setIsLongpressEnabled(true);

		onTouchListenerContainer = new MapTouchListener(this, mapComponent, touchDelegator, gestureDetector);
		setOnTouchListener(onTouchListenerContainer);

		mapViewDrawings = new MapViewDrawingContainer();

		mapViewScaleDrawing = new MapViewScaleDrawing(getContext());

		panelsContainer = new MapViewInfoPanelsContainer(this);

		// shall not be performes in lateInitialization()
		mapComponent.registerOnMapChangeListener(onMapSchemaChangeListener);

		localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());

		zoomToolWrapper = new ZoomToolWrapper(this, mapComponent);

		// The same receiver is registered once for each of the five actions; recycle() unregisters
		// it in a single call.
		localBroadcastManager.registerReceiver(mapViewBaseListener, new IntentFilter("mapView:refreshView"));
		localBroadcastManager.registerReceiver(mapViewBaseListener,
				new IntentFilter("mapView:zoomToFullExtent"));
		localBroadcastManager.registerReceiver(mapViewBaseListener,
				new IntentFilter("mapView:zoomTo1KmExtent"));
		localBroadcastManager.registerReceiver(mapViewBaseListener,
				new IntentFilter("mapView:showProgressDialog"));
		localBroadcastManager.registerReceiver(mapViewBaseListener,
				new IntentFilter("mapView:hideProgressDialog"));

	}

	public void gestureDetectorSwitch(boolean isOn) {
		onTouchListenerContainer.gestureDetectorSwitch(isOn);
	}

	/**
	 * Returns false when mapComponent.setMapView refuses this view; on success it rebuilds the
	 * on-top drawings in the order info, scale, panels. resume() calls it directly, while the
	 * layout listener goes through lateInitializationWrapper.
	 */
	protected boolean lateInitialization() {
		boolean result = true;
		if (mapComponent.setMapView(this, mapCallbackEventHandler, true)) {
			mapViewDrawings.clearAllDrawings();

			// shall be first
			mapViewDrawings.addOnTopDrawing(new MapViewInfoDrawing(getContext(),
					this));
			mapViewDrawings.addOnTopDrawing(mapViewScaleDrawing);
			mapViewDrawings.addOnTopDrawing(panelsContainer);
			updateMapViewControlsState();
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Runs only after lateInitialization succeeds. Everything happens under the lock that
	 * addLateInitializationHook also takes, so no hook can be pushed between setting the flag and
	 * draining the stack. Saved state is restored before the loader starts with initDb true.
	 */
	private void lateInitializationWrapper() {
		if (lateInitialization()) {
			synchronized (this) {
				isInitialized = true;
				if (restoredStateBundle != null) {
					actuallyRestoreInstanceState(restoredStateBundle);
					restoredStateBundle = null;
				}
				loadMapRenderer(true, null);
				// Stack.pop runs the hooks last-in first-out: if hooks A then B were added, B runs
				// before A.
				while(!lateInitializationHooks.empty()) {
					LateInitializationHook lateInitializationHook = lateInitializationHooks.pop();
					lateInitializationHook.lateInitialization();
				}
			}
		}
	}

	public FragmentManager getFragmentManager() {
		return activity.getFragmentManager();
	}

	public Rect getPositionOfZoomInButton() {
		return zoomButtonGUIManager.getPositionOfZoomInButton();
	}

	public Rect getPositionOfZoomOutButton() {
		return zoomButtonGUIManager.getPositionOfZoomOutButton();
	}

	public void addOnTouchListener(View.OnTouchListener listener) {
		onTouchListenerContainer.addListener(listener);
	}

	public boolean removeOnTouchListener(View.OnTouchListener listener) {
		return onTouchListenerContainer.removeListener(listener);
	}

	/**
	 * Add on long press point listener.
	 *
	 * @param listener
	 *            the listener
	 */
	public void setOnLongPressPointListener(OnLongPressPointListener listener) {
		longPressPointListener = listener;
	}

	/**
	 * Returns the constant 1 here; subclasses may override it.
	 */
	public int getToolbarSet() {
		return 1;
	}

	/**
	 * LateInitalizationHooks are executed after the late initialization of the view,
	 * right after map loading has been started. If the view is already initialized,
	 * the hook is executed immediately.
	 * @param lateInitializationHook
	 */
	public synchronized void addLateInitializationHook(LateInitializationHook lateInitializationHook) {
		// With the flag already set, the hook runs at once on the caller's thread; otherwise it
		// waits on the stack until lateInitializationWrapper drains it.
		if (isInitialized) {
			lateInitializationHook.lateInitialization();
		} else { 
			lateInitializationHooks.push(lateInitializationHook);
		}
	}

	/**
	 * NO_FILTER clears the paint; GRAY_SCALE and HIGH_CONTRAST build a ColorMatrix; any other
	 * value throws IllegalStateException.
	 */
	private void updateColorFilterParams() {
		if (colorFilter == MapViewColorFilter.NO_FILTER) {
			colorFilterPaint = null;
		} else {
			ColorMatrix colorMatrix = new ColorMatrix();
			switch (colorFilter) {
			case GRAY_SCALE:		ColorMatrixHelper.setGrayscaleCCIR601Filter(colorMatrix);
									break;
			case HIGH_CONTRAST:		ColorMatrixHelper.setContrastFilter(colorMatrix, 1.8f, -0.2f);
									break;
			default:				throw new IllegalStateException(String
										.format("Unsupported color filter: %s.",
												colorFilter));
			}

			colorFilterPaint = new Paint();
			colorFilterPaint.setColorFilter(new ColorMatrixColorFilter(
					colorMatrix));
		}
	}

	public void setColorFilter(MapViewColorFilter colorFilter) {
		// Setting the same filter again is a no-op, so the paint is not rebuilt and no redraw
		// happens.
		if (this.colorFilter != colorFilter) {
			this.colorFilter = colorFilter;
			updateColorFilterParams();
			invalidateView();
		}
	}

	public void vibrateCall() {
		// Default pulse of 50 ms.
		vibrateCall(50);
	}

	protected void vibrateCall(long millis) {
		// Vibrator.vibrate requires the VIBRATE permission in the app manifest.
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(millis);
	}

	public void zoomByButton(int scaleIndexOffset) {
		// zoomInOnce passes +1 and zoomOutOnce passes -1; the tool runs through the executor like
		// any other navigation tool.
		ZoomButtonScreenTool zoomTool = new ZoomButtonScreenTool(scaleIndexOffset);
		executeNavigationTool(zoomTool);
	}

	public void zoomToAnimation(final int x, final int y, int scaleOffset) {
		zoomToolWrapper.zoomToAnimation(x, y, scaleOffset);
	}

	/**
	 * @return Is the Map View paused, does the Map View process events?
	 */
	public boolean isPaused() {
		return paused;
	}

	/**
	 * @return Is everything required for the Map View operation initialized?
	 */
	public boolean isInitialized() {
		// Unlike the isInitialized field, this checks that the map component is initialized and
		// has a main tile provider; onDraw skips painting the map when it returns false.
		return mapComponent.isInitialized() && mapComponent.getMainTileProvider() != null;
	}

	/**
	 * @return Is this Map View recycled?
	 */
	@Override
	public boolean isRecycled() {
		return recycled;
	}

	/* (non-Javadoc)
	 * @see pl.com.norveno.android.libs.commons.Recyclable#recycle()
	 */
	@Override
	public void recycle() {
		// Idempotent: after the first call, later calls do nothing.
		if (!recycled) {
			recycled = true;

			// The touch listener is detached first so no gestures reach tools during teardown.
			setOnTouchListener(null);

			if (loaderTask != null) {
				// cancel(true) allows the running loader thread to be interrupted.
				loaderTask.cancel(true);
			}
			// API 16 renamed the remove method; older devices need the deprecated name.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				getViewTreeObserver().removeOnGlobalLayoutListener(mainLayoutListener);
			} else {
				getViewTreeObserver().removeGlobalOnLayoutListener(mainLayoutListener);
			}
			localBroadcastManager.unregisterReceiver(mapViewBaseListener);
			mapComponent.unregisterOnMapChangeListener(onMapSchemaChangeListener);

			temporalLayers.recycle();
			mapToolExecutor.recycle();

		}

	}

	/**
	 * Raise the OnLongPressPointEvent on the registered Listener.
	 *
	 * @param e
	 *            The event information
	 */
	public void raiseOnLongPressPointEvent(MotionEvent e) {
		// The long press is forwarded only when no custom tool is executing, so a tool's own
		// long-press handling is not doubled.
		if ((mapToolExecutor.getExecutingCustomTool() == null)
				&& (longPressPointListener != null)) {
			longPressPointListener.onLongPress(e);
		}
	}

	/**
	 * Makes sure that the zoom+- controls are appropriately enabled or
	 * disabled, depending on whether the map component is initialized.
	 */
	protected void updateMapViewControlsState() {
		zoomButtonGUIManager.setButtonsEnabled(mapComponent.isInitialized());
	}

	/**
	 * @param visible
	 *            Should we show the progress spinner to notify the user that
	 *            the Map View is busy? (in a backgournd thread, blocking the
	 *            calling thread, etc.).
	 */
	private void setBusyProgressVisible(boolean visible) {
		if (busyProgressVisible != visible) {
			busyProgressVisible = visible;
			// Prefers the activity's action bar progress display; otherwise it toggles the
			// layout's ProgressBar, and INVISIBLE keeps its layout space.
			if (activity instanceof ActionBarProgressDisplay) {
				((ActionBarProgressDisplay) activity).setProgressBarVisibility(1, visible);
			} else {
				busyProgress.setVisibility(visible ? VISIBLE : INVISIBLE);
			}
		}
	}

	public void invalidateView() {
		// Ignored while paused. Outside a draw it invalidates directly or by posting, depending on
		// the thread; during a draw it only sets the flag, so ten requests during one frame give
		// one follow-up redraw.
		if (!paused) {
			if (!drawingMode.get()) {

				// uiThread is captured when the view is constructed, which is the activity's main
				// thread.
				boolean onUiThread = (Thread.currentThread() == uiThread);
				invalidateViewFull(onUiThread);
			} else {
				synchronized (this) {
					if (!triggerInvalidateAfterDrawing) {
						triggerInvalidateAfterDrawing = true;
					}
				}
			}
		}
	}

	private void invalidateViewFull(boolean onUiThread) {
		// invalidate() in our use case immediately calls draw(), but without
		// canvas synchronization
		if (onUiThread) {
			// invalidate() may only be called on the UI thread; postInvalidate() queues the redraw
			// from any thread.
			invalidate();
		} else {
			postInvalidate();
		}
	}

	/**
	 * A shortcut for Activity.runOnUiThread(Runnable).
	 *
	 * @param r
	 *            The tasks to run
	 */
	public void runOnUiThread(Runnable r) {
		activity.runOnUiThread(r);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Reset at the start so that only requests arriving during this draw cause a follow-up.
		triggerInvalidateAfterDrawing = false;
		drawingMode.set(true);

		super.onDraw(canvas);

		// When the view is recycled or not ready, nothing is drawn, and requests made during this
		// call are discarded rather than reposted.
		if ((recycled) || (!isInitialized())) {
			drawingMode.set(false);
			synchronized (this) {
				if (triggerInvalidateAfterDrawing) {
					triggerInvalidateAfterDrawing = false;
				}
			}
			return;
		}

		boolean wasZoomToolDrawn = false;

		NavigationMapTool naviTool = mapToolExecutor
				.getExecutingNavigationTool();

		// During an executing navigation tool, the map is drawn according to the tool's background
		// mode: DO_NOT_DRAW paints only the background, DRAW_FROM_MEM_CACHE passes true for the
		// cache flag, and other modes pass false.
		if ((naviTool != null)
				&& (naviTool.getStatus() == MapToolStatus.EXECUTING)) {
			DrawMapInBackgroundMode bgMode = naviTool
					.getDrawMapInBackgroundMode();
			if (bgMode != DrawMapInBackgroundMode.DO_NOT_DRAW) {
				mapComponent
						.drawMapOnMapView(
								canvas,
								colorFilterPaint,
								temporalLayers,
								bgMode == DrawMapInBackgroundMode.DRAW_FROM_MEM_CACHE,
								true				);
			} else {
				mapComponent.drawBackgroundOnCanvas(canvas);
			}

			naviTool.drawOnMapView(canvas, colorFilterPaint);
			// True when the tool type carries the ZOOM_TOUCH or ZOOM_BUTTON flag; in that case the
			// custom tool and the on-top drawings are skipped for this frame.
			wasZoomToolDrawn = naviTool.getToolType().isFlagInMask(
					MapToolType.ZOOM_TOUCH.flag | MapToolType.ZOOM_BUTTON.flag);
		} else {
			// Without an executing navigation tool, the full map is drawn with both flags false.
			mapComponent.drawMapOnMapView(canvas, colorFilterPaint,
					temporalLayers, false, false					);
		}

		CustomMapTool customTool = mapToolExecutor.getExecutingCustomTool();

		// A custom tool is drawn in every status except FINISHED.
		if (!wasZoomToolDrawn && (customTool != null)
				&& customTool.getStatus() != MapToolStatus.FINISHED) {
			customTool.drawOnMapView(canvas, colorFilterPaint);
		}

		if (!wasZoomToolDrawn) {
			mapViewDrawings.drawOnTop(canvas, mapComponent);
		}

		drawingMode.set(false);

		// Runs after drawingMode is cleared, so the next invalidateView call invalidates directly
		// instead of only setting the flag.
		synchronized (this) {
			if (triggerInvalidateAfterDrawing) {
				triggerInvalidateAfterDrawing = false;
				// android invalidate() in our use case calls draw()
				// immediately but without canvas synchronization
				postInvalidate();
			}
		}
	}

	public void setZoomButtonsState(boolean isZoomCenterPicker) {
		zoomButtonGUIManager.setZoomButtonsState(isZoomCenterPicker);
	}

	public boolean isZoomButtonsDefaultState() {
		return zoomButtonGUIManager.isZoomButtonsDefaultState();
	}

	public void setVisibilityOfScaleBar(boolean visibility) {
		mapViewScaleDrawing.setEnabled(visibility);
	}

	public MapViewInfoPanelsContainer getPanelsContainer() {
		return panelsContainer;
	}

	public MapToolExecutor getMapToolExecutor() {
		return mapToolExecutor;
	}

	public TemporalMapLayerCollection getTemporalLayers() {
		return temporalLayers;
	}

	public void executeCustomTool(CustomMapTool mapTool) {
		mapToolExecutor.executeCustomTool(mapTool);
	}

	public void executeNavigationTool(NavigationMapTool mapTool) {
		mapToolExecutor.executeNavigationTool(mapTool);
	}

	public void executeNavigationTools(NavigationMapTool[] mapTools) {
		mapToolExecutor.executeNavigationTools(mapTools);
	}

	/**
	 * True while a loader task exists, that is, until the wrapped listener reports that the map
	 * has loaded.
	 */
	public boolean isReloading() {
		return loaderTask != null;
	}

	public void pause() {
		// Cancels the map component's queued tasks; resume() restarts the queue.
		if (!paused) {
			paused = true;
			mapComponent.cancelTasksFromQueue();
		}
	}

	public void resume() {
		if (paused) {
			// A zero width or height means the view has not been laid out yet, so initialization
			// waits for the global layout listener. When laid out, lateInitialization is called
			// directly without the wrapper: no saved state is restored and no hooks run, and the
			// map reloads only if AppProperties says it must.
			if ((getWidth() == 0) || (getHeight() == 0)) {
				// not laid out yet, initialize after the layout
				ViewTreeObserver vto = getViewTreeObserver();
				vto.addOnGlobalLayoutListener(mainLayoutListener);
			} else { // normal situation
				lateInitialization();

				// if map needs reload, force reload
				if (AppProperties.getInstance().getMapNeedsReload()) {
					loadMapRenderer();
				}
			}
			// Cleared before invalidateView so that the call just below is not dropped.
			paused = false;
			mapComponent.resumeTasksFromQueue();
			invalidateView();
		}
	}

	/**
	 * Fires on each layout pass until the view has a nonzero size, then removes itself, so each
	 * registration triggers late initialization at most once, and not at all after recycle().
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mainLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {

			if ((getWidth() > 0) && (getHeight() > 0)) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

				if (!isRecycled()) {
					lateInitializationWrapper();
				}
			}
		}
	};

	private boolean zoomToFullExtent() {
		// Works only when the activity is a TaxusOrmLiteActivity whose helper is a
		// MetaDatabaseHelper. It returns true only when no exception occurred; extent and database
		// errors show a toast and return false.
		if (activity instanceof TaxusOrmLiteActivity) {
			try {
				mapComponent.zoomToFullExtent((MetaDatabaseHelper) ((TaxusOrmLiteActivity) activity).getHelper());
				return true;
			} catch (InvalidExtentException e) {
				Toast.makeText(getContext(), R.string.invalid_extent, Toast.LENGTH_SHORT).show();
			} catch (SQLException e) {
				Toast.makeText(getContext(), R.string.toast_database_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Log.w(TAG, "Cannot zoom to full extent in this activity: " + activity.getClass().getSimpleName());
		}
		return false;
	}

	public MapComponent getMapComponent() {
		return mapComponent;
	}

	/**
	 * use within activity's onSaveInstanceState(Bundle)
	 *
	 * @param outBundle
	 */
	public void onSaveInstanceState(Bundle outBundle) {
		// Only the tool executor's state is saved.
		mapToolExecutor.onSaveInstanceState(outBundle);
	}

	/**
	 * use within activity's onRestoreInstanceState(Bundle)
	 *
	 * @param inBundle
	 */
	public final void onRestoreInstanceState(Bundle inBundle) {
		// Only stores the bundle; it is applied when lateInitializationWrapper next succeeds.
		this.restoredStateBundle = inBundle;
	}
	/**
	 * @param inBundle
	 *            may not be null
	 */
	protected void actuallyRestoreInstanceState(Bundle inBundle) {
		mapToolExecutor.onRestoreInstanceState(inBundle);
	}

	public void zoomOutOnce() {
		zoomByButton(-1);
	}

	public void zoomInOnce() {
		zoomByButton(+1);
	}

	public void zoomOutToFullExtent() {
		// The toast and vibration happen only when the zoom succeeded.
		if (zoomToFullExtent()) {
			Toast.makeText(activity, R.string.toast_zoom_to_full_extent, Toast.LENGTH_SHORT).show();
			vibrateCall();
		}
	}

	public void zoomInToOneKilometer() {
		zoomInToOneKilometer(0.0f, 0.0f);
	}

	public void zoomInToOneKilometer(float xc, float yc) {
		// Feedback is given only when the wrapper reports that the zoom was done.
		if (zoomToolWrapper.zoomToOneKilometerExtent(xc, yc)) {
			Toast.makeText(activity, R.string.toast_zoom_to_1km_extent, Toast.LENGTH_SHORT).show();
			vibrateCall();
		}
	}

	/**
	 * Loads without database initialization, while reloadMapRenderer passes true.
	 */
	public void loadMapRenderer() {
		loadMapRenderer(false, null);
	}

	protected void reloadMapRenderer() {
		loadMapRenderer(true, null);
	}

	public void loadMapRenderer(int requestedMapId) {
		loadMapRenderer(false, requestedMapId);
	}

	/**
	 * Ignored while another loader runs. A null map id becomes the selected map id from
	 * AppProperties when map properties are initialized, otherwise -1. The activity is always cast
	 * to TaxusOrmLiteActivity here, and it becomes the listener only if it implements
	 * MapLoaderListener.
	 */
	private void loadMapRenderer(boolean initDb, Integer requestedMapId) {
		if (loaderTask == null) {
			MapLoaderTask.MapLoaderListener listener = null; 
			if (activity instanceof MapLoaderTask.MapLoaderListener) {
				listener = (MapLoaderTask.MapLoaderListener)activity;
			}
			if (requestedMapId== null) {
				requestedMapId = -1;
				if (AppProperties.getInstance().mapPropertiesInitialized()) {
					requestedMapId = AppProperties.getInstance().getSelectedMapId();
				}
			}
			loaderTask = new MapLoaderTask(activity, this, wrapListener(listener), (MetaDatabaseHelper)((TaxusOrmLiteActivity)activity).getHelper(), initDb);
				loaderTask.execute(requestedMapId);
		}
	}

	/**
	 * Returns null when there is no listener; otherwise it forwards both callbacks and clears
	 * loaderTask after onMapLoaded, so a later load call can start.
	 */
	private MapLoaderTask.MapLoaderListener wrapListener(final MapLoaderTask.MapLoaderListener listener) {
		return listener == null ? null : new MapLoaderTask.MapLoaderListener() {
			@Override
			public void initializeMapComponents() {
				listener.initializeMapComponents();
			}
			@Override
			public void onMapLoaded(boolean performedInit) {
				listener.onMapLoaded(performedInit);
				loaderTask = null; 
			}
		};
	}

	/**
	 * The returned layout must contain map_view_mapVisibleLayout as a RelativeLayout and
	 * map_view_busyProgress as a ProgressBar, because the constructor casts both.
	 */
	protected abstract int getLayoutResource();

	/**
	 * Activity on whose main thread components of this object were created.
	 */
	protected final Activity activity;
	protected final MapComponent mapComponent;
	/**
	 * Guarded by the object lock; hooks wait here until late initialization drains them.
	 */
	protected final Stack<LateInitializationHook> lateInitializationHooks;
	/**
	 * Measured once in the constructor and used as the top padding of the visible map layout.
	 */
	protected final int actionBarHeight;
	/**
	 * Used only for ZoomButton widgets, for widget self actions responsible
	 * {@link MapButtonAnyClickListener}.
	 */
	private final ZoomButtonGUIManager zoomButtonGUIManager;
	private final MapToolExecutor mapToolExecutor;
	private final TemporalMapLayerCollection temporalLayers;
	private final ProgressBar busyProgress;
	private MapTouchListener onTouchListenerContainer;

	protected final MapViewDrawingContainer mapViewDrawings;

	private final MapViewScaleDrawing mapViewScaleDrawing;

	private final MapViewInfoPanelsContainer panelsContainer;
	/**
	 * Field initializers run on the thread that constructs the view, so this records the thread
	 * that built the view for the thread checks in invalidateView.
	 */
	protected final Thread uiThread = Thread.currentThread();

	/**
	 * Callback run once after late initialization, or at once if the view is already initialized.
	 */
	public interface LateInitializationHook {
		public void lateInitialization();
	}

	public interface MapButtonClickListener extends View.OnClickListener,
			View.OnLongClickListener {
	}

	/**
	 * Consumes button events without acting: clicks do nothing, and long clicks return true so
	 * they are marked as handled.
	 */
	protected class MapButtonAnyClickListener implements
			View.OnClickListener,
			View.OnLongClickListener {

		@Override
		public void onClick(View v) {
			// do nothing
		}

		@Override
		public boolean onLongClick(View v) {
			return true;
		}
	}

	/**
	 * Listener for long pressing on a point on the Map View.
	 */
	public interface OnLongPressPointListener {

		/**
		 * On long long press.
		 *
		 * @param event
		 *            the event
		 */
		void onLongPress(MotionEvent event);

	}

}
