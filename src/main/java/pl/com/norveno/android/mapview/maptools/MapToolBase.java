package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * Life of a map tool, run by a MapToolExecutor: executeTool when it starts, finishTool when it is
 * finished, then recycleTool. While it runs it hears map changes through onMapChange.
 */
public abstract class MapToolBase {

	private MapToolExecutor executor;
	private MapViewBase mapView;
	private MapComponent mapComponent;
	private MapToolStatus status = MapToolStatus.NEW;
	private boolean recycled = false;

	private final MapComponent.OnMapChangeListener mapChangeListener = new MapComponent.OnMapChangeListener() {
		@Override
		public void onMapChange(int newMapCrs) {
			MapToolBase.this.onMapChange(newMapCrs);
		}
	};

	protected MapToolBase() {
	}

	/**
	 * Recreates a tool from the state saved by onSaveInstanceState.
	 */
	protected MapToolBase(Bundle inState) {
	}

	final void execute(MapToolExecutor executor, MapViewBase mapView, MapComponent mapComponent) {
		this.executor = executor;
		this.mapView = mapView;
		this.mapComponent = mapComponent;
		status = MapToolStatus.EXECUTING;
		mapComponent.registerOnMapChangeListener(mapChangeListener);
		executeTool();
		invalidateMapView();
	}

	/**
	 * Ends the tool; the executor then recycles it.
	 */
	public void finish() {
		if (status == MapToolStatus.EXECUTING) {
			status = MapToolStatus.FINISHED;
			finishTool();
			invalidateMapView();
			if (executor != null)
				executor.onToolFinished(this);
		}
	}

	final void recycle() {
		if (!recycled) {
			if (status == MapToolStatus.EXECUTING) {
				status = MapToolStatus.FINISHED;
				finishTool();
			}
			recycleTool();
			if (mapComponent != null)
				mapComponent.unregisterOnMapChangeListener(mapChangeListener);
			recycled = true;
		}
	}

	public boolean isRecycled() {
		return recycled;
	}

	public MapToolStatus getStatus() {
		return status;
	}

	public MapViewBase getMapView() {
		return mapView;
	}

	public MapComponent getMapComponent() {
		return mapComponent;
	}

	protected abstract void executeTool();

	protected void finishTool() {
	}

	protected void recycleTool() {
	}

	public void onSaveInstanceState(Bundle outBundle) {
	}

	protected void onMapChange(int newMapCrs) {
	}

	public void onBackPressed() {
		finish();
	}

	protected void invalidateMapView() {
		if (mapView != null)
			mapView.invalidateView();
	}

	/**
	 * Draws the tool over the map; nothing by default.
	 */
	public void drawOnMapView(Canvas canvas, Paint paint) {
	}
}
