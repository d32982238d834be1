package pl.com.norveno.android.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mapdata.raster.RasterLayerDrawer;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;
import pl.com.norveno.android.tileproviders.BaseVectorTileProvider;
import pl.com.norveno.android.tileproviders.OnlineTileProvider;

/**
 * The map shown by the map view (one per process): the loaded map, where the view looks and the
 * map buffer. Every change of the view renders the map into a new buffer on a background thread
 * and then asks the view to redraw: its online layers, then its raster layers, then its vector
 * layers with the measurement layers (map layers without a map) on top. Drawing the view only
 * copies the latest buffer, moved and scaled to the current view.
 */
public class MapComponent extends StartableComponentBase {

	private static final String TAG = MapComponent.class.getSimpleName();
	private static final int BACKGROUND_COLOR = Color.rgb(245, 245, 240);

	public interface OnMapChangeListener {
		void onMapChange(int newMapCrs);
	}

	public interface OnMapViewChangeListener {
		void onMapViewChange(MapViewBase newView);
	}

	private static MapComponent instance;

	private final MapViewSettings mapViewSettings;
	private final List<OnMapChangeListener> onMapChangeListeners = new CopyOnWriteArrayList<OnMapChangeListener>();
	private final List<OnMapViewChangeListener> onMapViewChangeListeners =
			new CopyOnWriteArrayList<OnMapViewChangeListener>();
	private final List<Runnable> pendingTasks = new ArrayList<Runnable>();
	private final SelectionLayerManager selectionLayerManager = new SelectionLayerManager();
	private final ExecutorService renderExecutor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Paint bufferPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	private Context appContext;
	private MapViewBase mapView;
	private MapComponentCallbackEvent callbackEvent;
	private GpsMapComponent gpsComponent;
	private GotoObjectMapComponent gotoPointComponent;

	private volatile boolean initialized = false;
	private int mapId = -1;
	private List<MapLayer> mapVectorLayers = Collections.emptyList();
	private List<MapLayer> topVectorLayers = Collections.emptyList();
	/** Bottom layer first. */
	private List<MapLayer> rasterLayers = Collections.emptyList();
	private OnlineTileProvider onlineTileProvider;
	private BaseVectorTileProvider vectorTileProvider;
	/** An extent to fit once the view size is known. */
	private MapExtent pendingExtent;

	private boolean tasksPaused = false;
	private boolean bufferNeedsRefresh = true;
	private Bitmap buffer;
	private MapViewSettings bufferSettings;
	private BaseVectorTileProvider.VectorWorkerTask renderTask;

	private MapComponent() {
		MapReferenceSystem wgs84 = MapReferenceSystem.forSrid(SpatialReferenceSystem.WGS84.srid);
		MapExtent full = wgs84.getFullExtent();
		mapViewSettings = new MapViewSettings(wgs84, 0, centerOf(full), 0, 0);
	}

	public static synchronized MapComponent getInstance() {
		if (instance == null) {
			instance = new MapComponent();
		}
		return instance;
	}

	/**
	 * For hosts that need the GPS or goto component (MapView does in its constructor) before the
	 * view is attached: the component keeps the application context.
	 */
	public synchronized void setAppContext(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Null until a view, a start or a host has given it.
	 */
	public synchronized Context getAppContext() {
		return appContext;
	}

	public LocalBroadcastManager getLocalBroadcastManager() {
		return LocalBroadcastManager.getInstance(getAppContext());
	}

	public MapViewSettings getMapViewSettings() {
		return mapViewSettings;
	}

	public synchronized MapViewBase getMapView() {
		return mapView;
	}

	/**
	 * Built on first use, which needs the app context.
	 */
	public synchronized GpsMapComponent getGpsComponent() {
		if (gpsComponent == null) {
			requireAppContext();
			gpsComponent = new GpsMapComponent(this);
		}
		return gpsComponent;
	}

	/**
	 * Built on first use, which needs the app context.
	 */
	public synchronized GotoObjectMapComponent getGotoPointComponent() {
		if (gotoPointComponent == null) {
			requireAppContext();
			gotoPointComponent = new GotoObjectMapComponent(this);
		}
		return gotoPointComponent;
	}

	private void requireAppContext() {
		if (appContext == null) {
			throw new IllegalStateException("MapComponent has no context yet: call setAppContext first");
		}
	}

	public SelectionLayerManager getSelectionLayerManager() {
		return selectionLayerManager;
	}

	/**
	 * The provider that draws the vector layers; null until a map is started.
	 */
	public synchronized BaseVectorTileProvider getMainTileProvider() {
		return vectorTileProvider;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * SRID of the loaded map.
	 */
	public synchronized int getMapCrs() {
		return mapViewSettings.getMapReferenceSystem().getSRID();
	}

	public synchronized MapPoint getMapCenter() {
		return mapViewSettings.getMapCenter();
	}

	public synchronized int getScaleIndex() {
		return mapViewSettings.getScaleIndex();
	}

	@Override
	protected void startComponentInstance(Context context) {
		setAppContext(context);
		getGpsComponent().startComponent(getAppContext());
		getGotoPointComponent().startComponent(getAppContext());
	}

	@Override
	protected void stopComponentInstance() {
		getGpsComponent().stopComponent();
		getGotoPointComponent().stopComponent();
	}

	/**
	 * Loads the selected map (AppProperties) in the CRS given and shows it: at the extent's centre
	 * and the resolution given (map units per pixel, -1 for none), fitted to the extent when there
	 * is no resolution, or fitted to the layers (or the CRS) when there is no extent either.
	 *
	 * @throws IllegalStateException when the map cannot be read
	 */
	public void startMap(Context appCtx, MetaDatabaseHelper helper, MapExtent extent, double resolution, int crs) {
		setAppContext(appCtx);
		int selectedMapId = AppProperties.getInstance().getSelectedMapId();
		List<MapLayer> layers;
		List<MapLayer> topLayers;
		List<MapLayer> rasters;
		OnlineTileProvider online;
		MapExtent fullExtent = null;
		try {
			layers = QueryHelper.getVisibleMapLayersByType(helper, selectedMapId, Layer.LayerType.VECTOR);
			rasters = QueryHelper.getVisibleMapLayersByType(helper, selectedMapId, Layer.LayerType.RASTER);
			for (MapLayer mapLayer : layers) {
				QueryHelper.getLayerData(helper, mapLayer.getLayer());
			}
			for (MapLayer mapLayer : rasters) {
				QueryHelper.getLayerData(helper, mapLayer.getLayer());
			}
			Collections.reverse(rasters);
			topLayers = QueryHelper.getMeasurementMapLayers(helper, true, false);
			online = OnlineTileProvider.forMap(appCtx, helper, selectedMapId);
			if (extent == null) {
				fullExtent = getLayersExtent(layers, topLayers, rasters, crs);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot read the map " + selectedMapId, e);
		}
		synchronized (this) {
			cancelRendering();
			mapId = selectedMapId;
			mapVectorLayers = layers;
			topVectorLayers = topLayers;
			rasterLayers = rasters;
			onlineTileProvider = online;
			vectorTileProvider = new BaseVectorTileProvider(drawingOrder(), helper);
			buffer = null;
			bufferSettings = null;
			bufferNeedsRefresh = true;
			MapReferenceSystem mapReferenceSystem = MapReferenceSystem.forSrid(crs);
			mapViewSettings.setMapReferenceSystem(mapReferenceSystem);
			if (extent != null && resolution != -1) {
				mapViewSettings.setScaleIndex(mapReferenceSystem.getScaleIndexForResolution(resolution));
				mapViewSettings.setMapCenter(centerOf(extent));
				pendingExtent = null;
			} else {
				fitExtent(extent != null ? extent : fullExtent != null ? fullExtent : mapReferenceSystem.getFullExtent());
			}
			initialized = true;
		}
		requestRender();
	}

	/**
	 * Reads the measurement layers again (after they or their features changed) and redraws.
	 */
	public void reloadTopVectorLayers(MetaDatabaseHelper helper) {
		try {
			List<MapLayer> topLayers = QueryHelper.getMeasurementMapLayers(helper, true, false);
			synchronized (this) {
				topVectorLayers = topLayers;
				vectorTileProvider = new BaseVectorTileProvider(drawingOrder(), helper);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Cannot read the measurement layers: " + e.getMessage());
		}
		setMapBufferNeedsRefresh(true);
	}

	/**
	 * Tells the map change listeners and redraws the view; for the UI thread.
	 */
	public void refreshViews(int crs) {
		for (OnMapChangeListener listener : onMapChangeListeners) {
			listener.onMapChange(crs);
		}
		invalidateMapView();
	}

	/**
	 * True draws the map again from the database, not from kept drawings.
	 */
	public void setMapBufferNeedsRefresh(boolean needsRefresh) {
		if (needsRefresh) {
			synchronized (this) {
				bufferNeedsRefresh = true;
				VectorDatabaseCache.getInstance().clearCacheForMap(mapId);
			}
			requestRender();
		}
	}

	/**
	 * The view to draw on, and its size. A view other than the current one is refused unless
	 * forceReplace is set or the current one is recycled.
	 */
	public boolean setMapView(MapViewBase view, MapComponentCallbackEvent callback, boolean forceReplace) {
		if (view == null || view.isRecycled()) {
			return false;
		}
		boolean changed;
		synchronized (this) {
			if (!forceReplace && mapView != null && mapView != view && !mapView.isRecycled()) {
				return false;
			}
			changed = mapView != view;
			mapView = view;
			callbackEvent = callback;
			appContext = view.getContext().getApplicationContext();
		}
		updateCanvasSize(view.getWidth(), view.getHeight());
		if (changed) {
			for (OnMapViewChangeListener listener : onMapViewChangeListeners) {
				listener.onMapViewChange(view);
			}
		}
		return true;
	}

	public void registerOnMapChangeListener(OnMapChangeListener listener) {
		onMapChangeListeners.add(listener);
	}

	public void unregisterOnMapChangeListener(OnMapChangeListener listener) {
		onMapChangeListeners.remove(listener);
	}

	public void registerOnMapViewChangeListener(OnMapViewChangeListener listener) {
		onMapViewChangeListeners.add(listener);
	}

	/**
	 * Runs the tasks queued by runOnInitializedMap, on the UI thread.
	 */
	public void runPendingTasks() {
		List<Runnable> tasks;
		synchronized (this) {
			tasks = new ArrayList<Runnable>(pendingTasks);
			pendingTasks.clear();
		}
		for (Runnable task : tasks) {
			mainHandler.post(task);
		}
	}

	/**
	 * Runs the task on the UI thread once a map is loaded: now if one is, else at runPendingTasks.
	 */
	public void runOnInitializedMap(Runnable task) {
		synchronized (this) {
			if (!initialized) {
				pendingTasks.add(task);
				return;
			}
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			mainHandler.post(task);
		}
	}

	/**
	 * Stops drawing the map (the view is paused) until resumeTasksFromQueue.
	 */
	public void cancelTasksFromQueue() {
		synchronized (this) {
			tasksPaused = true;
			cancelRendering();
		}
		notifyProgress(false);
	}

	public void resumeTasksFromQueue() {
		synchronized (this) {
			tasksPaused = false;
		}
		requestRender();
	}

	public void invalidateMapView() {
		MapComponentCallbackEvent callback;
		synchronized (this) {
			callback = callbackEvent;
		}
		if (callback != null) {
			callback.onMapInvalidateNeeded();
		}
	}

	public void setMapCenter(MapPoint center) {
		synchronized (this) {
			mapViewSettings.setMapCenter(center);
			pendingExtent = null;
		}
		viewChanged();
	}

	/**
	 * Zooms keeping the map centre.
	 */
	public void setScaleIndex(int scaleIndex) {
		synchronized (this) {
			mapViewSettings.setScaleIndex(scaleIndex);
			pendingExtent = null;
		}
		viewChanged();
	}

	/**
	 * Zooms keeping the map point under the screen point in place.
	 */
	public void zoomAt(int scaleIndex, float screenX, float screenY) {
		synchronized (this) {
			MapPoint fixed = mapViewSettings.mapCoordsFromScreenCoords(screenX, screenY);
			mapViewSettings.setScaleIndex(scaleIndex);
			double resolution = mapViewSettings.getScaleResolution();
			mapViewSettings.setMapCenter(new MapPoint(
					fixed.x - (screenX - mapViewSettings.canvasWidth / 2.0) * resolution,
					fixed.y + (screenY - mapViewSettings.canvasHeight / 2.0) * resolution));
			pendingExtent = null;
		}
		viewChanged();
	}

	/**
	 * Pans: the map content moves by (dx, dy) screen pixels, following the finger.
	 */
	public void moveByPixels(float dx, float dy) {
		synchronized (this) {
			double resolution = mapViewSettings.getScaleResolution();
			MapPoint center = mapViewSettings.getMapCenter();
			mapViewSettings.setMapCenter(new MapPoint(center.x - dx * resolution, center.y + dy * resolution));
			pendingExtent = null;
		}
		viewChanged();
	}

	/**
	 * Shows the whole extent at the closest scale that fits it.
	 */
	public void zoomToExtent(MapExtent extent) throws InvalidExtentException {
		if (extent == null || extent.isInvalid()) {
			throw new InvalidExtentException("Cannot zoom to the extent");
		}
		synchronized (this) {
			fitExtent(extent);
		}
		viewChanged();
	}

	/**
	 * Zooms to all the vector and raster layers drawn, or to the full extent of the CRS when they
	 * are empty.
	 */
	public void zoomToFullExtent(MetaDatabaseHelper helper) throws InvalidExtentException, SQLException {
		List<MapLayer> layers;
		List<MapLayer> topLayers;
		List<MapLayer> rasters;
		int crs;
		synchronized (this) {
			layers = mapVectorLayers;
			topLayers = topVectorLayers;
			rasters = rasterLayers;
			crs = getMapCrs();
		}
		MapExtent extent = getLayersExtent(layers, topLayers, rasters, crs);
		zoomToExtent(extent != null ? extent : mapViewSettings.getMapReferenceSystem().getFullExtent());
	}

	public void drawBackgroundOnCanvas(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
	}

	/**
	 * Draws the background and the latest map buffer, moved and scaled to where the view looks
	 * now. The temporal layers, the memory cache choice and the navigation tool flag do not change
	 * what is drawn.
	 */
	public void drawMapOnMapView(Canvas canvas, Paint colorFilterPaint, TemporalMapLayerCollection temporalLayers,
			boolean fromMemCache, boolean navigationToolRunning) {
		MapViewBase view = getMapView();
		if (view != null) {
			updateCanvasSize(view.getWidth(), view.getHeight());
		}
		drawBackgroundOnCanvas(canvas);
		RectF target;
		Bitmap bitmap;
		synchronized (this) {
			bitmap = buffer;
			if (bitmap == null) {
				return;
			}
			MapExtent drawn = bufferSettings.getMapExtent();
			PointF topLeft = mapViewSettings.screenCoordsFromMapCoords(drawn.getMinX(), drawn.getMaxY());
			PointF bottomRight = mapViewSettings.screenCoordsFromMapCoords(drawn.getMaxX(), drawn.getMinY());
			target = new RectF(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
		}
		canvas.drawBitmap(bitmap, null, target, colorFilterPaint != null ? colorFilterPaint : bufferPaint);
	}

	private void viewChanged() {
		requestRender();
		invalidateMapView();
	}

	private void updateCanvasSize(int width, int height) {
		synchronized (this) {
			if (width <= 0 || height <= 0
					|| (width == mapViewSettings.canvasWidth && height == mapViewSettings.canvasHeight)) {
				return;
			}
			mapViewSettings.canvasWidth = width;
			mapViewSettings.canvasHeight = height;
			if (pendingExtent != null) {
				fitExtent(pendingExtent);
			}
		}
		requestRender();
	}

	/**
	 * Centres the extent and picks the closest scale that shows all of it; before the view size is
	 * known, the fit is done again once it is.
	 */
	private void fitExtent(MapExtent extent) {
		mapViewSettings.setMapCenter(centerOf(extent));
		int width = mapViewSettings.canvasWidth;
		int height = mapViewSettings.canvasHeight;
		if (width <= 0 || height <= 0) {
			pendingExtent = extent;
			return;
		}
		pendingExtent = null;
		double resolution = Math.max((extent.getMaxX() - extent.getMinX()) / width,
				(extent.getMaxY() - extent.getMinY()) / height);
		mapViewSettings.setScaleIndex(mapViewSettings.getMapReferenceSystem().getScaleIndexForResolution(resolution));
	}

	private static MapPoint centerOf(MapExtent extent) {
		return new MapPoint((extent.getMinX() + extent.getMaxX()) / 2, (extent.getMinY() + extent.getMaxY()) / 2);
	}

	/**
	 * The layers bottom first: order key 1 is the top layer, and the measurement layers lie above
	 * the map's layers.
	 */
	private List<MapLayer> drawingOrder() {
		List<MapLayer> order = new ArrayList<MapLayer>(mapVectorLayers);
		Collections.reverse(order);
		List<MapLayer> top = new ArrayList<MapLayer>(topVectorLayers);
		Collections.reverse(top);
		order.addAll(top);
		return order;
	}

	/**
	 * The union of the layers' extents in the CRS, null when all are empty.
	 */
	private static MapExtent getLayersExtent(List<MapLayer> layers, List<MapLayer> topLayers, List<MapLayer> rasters,
			int crs) throws SQLException {
		MapExtent union = null;
		List<MapLayer> all = new ArrayList<MapLayer>(layers);
		all.addAll(topLayers);
		all.addAll(rasters);
		for (MapLayer mapLayer : all) {
			Object data = mapLayer.getLayer().getData();
			MapExtent extent = data instanceof LayerRaster ? RasterLayerDrawer.getExtent((LayerRaster) data)
					: LayerUtils.getLayerExtent((LayerVector) data, crs);
			if (extent == null || extent.isInvalid()) {
				continue;
			}
			union = union == null ? extent : new MapExtent(Math.min(union.getMinX(), extent.getMinX()),
					Math.min(union.getMinY(), extent.getMinY()), Math.max(union.getMaxX(), extent.getMaxX()),
					Math.max(union.getMaxY(), extent.getMaxY()));
		}
		return union;
	}

	/**
	 * Starts drawing the current view into a new buffer, unless the buffer already shows it or a
	 * kept drawing does.
	 */
	private void requestRender() {
		final MapViewSettings settings;
		final BaseVectorTileProvider provider;
		final OnlineTileProvider online;
		final List<MapLayer> rasters;
		final BaseVectorTileProvider.VectorWorkerTask task;
		final String key;
		final int id;
		synchronized (this) {
			if (!initialized || tasksPaused || mapViewSettings.canvasWidth <= 0 || mapViewSettings.canvasHeight <= 0) {
				return;
			}
			settings = new MapViewSettings(mapViewSettings);
			key = cacheKey(settings);
			if (!bufferNeedsRefresh && bufferSettings != null && key.equals(cacheKey(bufferSettings))) {
				return;
			}
			cancelRendering();
			Bitmap kept = bufferNeedsRefresh ? null : VectorDatabaseCache.getInstance().get(mapId, key);
			if (kept != null) {
				buffer = kept;
				bufferSettings = settings;
				task = null;
			} else {
				task = new BaseVectorTileProvider.VectorWorkerTask();
				renderTask = task;
			}
			provider = vectorTileProvider;
			online = onlineTileProvider;
			rasters = rasterLayers;
			id = mapId;
		}
		if (task == null) {
			invalidateMapView();
			return;
		}
		notifyProgress(true);
		renderExecutor.execute(new Runnable() {
			@Override
			public void run() {
				render(online, rasters, provider, settings, task, id, key);
			}
		});
	}

	/**
	 * Draws the online layers, the raster layers (a raster that cannot be read is left out) and
	 * the vector layers; the bitmap stays null when the task is cancelled or a layer fails.
	 */
	private void render(OnlineTileProvider online, List<MapLayer> rasters, BaseVectorTileProvider provider,
			MapViewSettings settings, BaseVectorTileProvider.VectorWorkerTask task, int id, String key) {
		Bitmap bitmap = null;
		if (!task.isCancelled()) {
			bitmap = Bitmap.createBitmap(settings.canvasWidth, settings.canvasHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			try {
				if (online != null && !online.drawLayers(canvas, settings, task)) {
					bitmap = null;
				} else {
					for (MapLayer raster : rasters) {
						RasterLayerDrawer.draw(canvas, settings, raster);
					}
					if (task.isCancelled() || !provider.drawVectors(canvas, settings, settings.getMapReferenceSystem(), task)) {
						bitmap = null;
					}
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "Cannot draw the map", e);
				bitmap = null;
			}
		}
		synchronized (this) {
			if (task != renderTask) {
				return;
			}
			renderTask = null;
			if (bitmap != null) {
				buffer = bitmap;
				bufferSettings = settings;
				bufferNeedsRefresh = false;
				VectorDatabaseCache.getInstance().put(id, key, bitmap);
			}
		}
		notifyProgress(false);
		invalidateMapView();
	}

	private synchronized void cancelRendering() {
		if (renderTask != null) {
			renderTask.cancel();
			renderTask = null;
		}
	}

	private void notifyProgress(boolean inProgress) {
		MapComponentCallbackEvent callback;
		synchronized (this) {
			callback = callbackEvent;
		}
		if (callback != null) {
			callback.onMapProgressUpdate(inProgress);
		}
	}

	private static String cacheKey(MapViewSettings settings) {
		MapPoint center = settings.getMapCenter();
		return settings.getMapReferenceSystem().getSRID() + "/" + settings.getScaleIndex() + "/" + center.x + "/"
				+ center.y + "/" + settings.canvasWidth + "x" + settings.canvasHeight;
	}
}
