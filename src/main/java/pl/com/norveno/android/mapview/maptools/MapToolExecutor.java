/*
 * Holds the running custom tool and a first-in, first-out queue of navigation tools, of which only
 * the head is executing. MapToolBase.finish calls back onToolFinished. That clears or dequeues the
 * tool, detaches its touch listener, recycles it, and starts the next queued navigation tool. Save
 * and restore pass through a pair of bundle keys. Restoring creates the tool by reflection and
 * then goes through executeCustomTool like any new tool.
 */
package pl.com.norveno.android.mapview.maptools;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.LinkedList;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * Runs one custom tool at a time and a queue of navigation tools. A custom tool that is a touch
 * listener gets the map view's touches while it runs. The running custom tool is saved with the
 * map view's state and recreated through its (Bundle) constructor.
 */
public class MapToolExecutor {
	private static final String TAG = MapToolExecutor.class.getSimpleName();

	private final MapViewBase mapView;
	private final MapComponent mapComponent;
	/**
	 * Both keys include stateKey, so several executors can save into one bundle without
	 * overwriting each other.
	 */
	private final String toolClassKey;
	private final String toolStateKey;

	private CustomMapTool customTool;
	private final LinkedList<NavigationMapTool> navigationTools = new LinkedList<NavigationMapTool>();

	public MapToolExecutor(MapViewBase mapView, MapComponent mapComponent, String stateKey) {
		this.mapView = mapView;
		this.mapComponent = mapComponent;
		this.toolClassKey = "mapToolExecutor:" + stateKey + ":class";
		this.toolStateKey = "mapToolExecutor:" + stateKey + ":state";
	}

	public CustomMapTool getExecutingCustomTool() {
		return customTool;
	}

	public NavigationMapTool getExecutingNavigationTool() {
		return navigationTools.peek();
	}

	/**
	 * Finishes the running custom tool first; does nothing when that tool may not be replaced by
	 * the new one.
	 */
	public void executeCustomTool(CustomMapTool tool) {
		if (customTool != null) {
			// The running tool decides. If it refuses, the new tool is neither registered nor
			// executed.
			if (!customTool.canBeReplacedByCustomTool(tool))
				return;
			((MapToolBase) customTool).finish();
		}
		customTool = tool;
		// The touch listener is attached here and detached in onToolFinished or recycle, so a tool
		// gets touches only while it is the current one.
		if (tool instanceof View.OnTouchListener)
			mapView.addOnTouchListener((View.OnTouchListener) tool);
		((MapToolBase) tool).execute(this, mapView, mapComponent);
	}

	public void executeNavigationTool(NavigationMapTool tool) {
		navigationTools.add(tool);
		// A tool starts at once only when the queue was empty. Example: two scroll tools that
		// finish inside executeTool. The first is added, runs and is polled by onToolFinished, so
		// the queue is empty again when the second is added and runs.
		if (navigationTools.size() == 1)
			tool.execute(this, mapView, mapComponent);
	}

	public void executeNavigationTools(NavigationMapTool[] tools) {
		for (NavigationMapTool tool : tools)
			executeNavigationTool(tool);
	}

	void onToolFinished(MapToolBase tool) {
		if (tool == customTool) {
			// Cleared before recycle. The tool's status is already FINISHED, so recycle does not
			// call finishTool again.
			customTool = null;
			if (tool instanceof View.OnTouchListener)
				mapView.removeOnTouchListener((View.OnTouchListener) tool);
			tool.recycle();
		} else if (navigationTools.peek() == tool) {
			navigationTools.poll();
			tool.recycle();
			NavigationMapTool next = navigationTools.peek();
			if (next != null)
				next.execute(this, mapView, mapComponent);
		}
	}

	public void onSaveInstanceState(Bundle outBundle) {
		// Only an executing tool is saved. Otherwise no class key is written and restore does
		// nothing.
		if (customTool != null && customTool.getStatus() == MapToolStatus.EXECUTING) {
			Bundle toolState = new Bundle();
			((MapToolBase) customTool).onSaveInstanceState(toolState);
			outBundle.putString(toolClassKey, customTool.getClass().getName());
			outBundle.putBundle(toolStateKey, toolState);
		}
	}

	public void onRestoreInstanceState(Bundle inBundle) {
		String toolClass = inBundle.getString(toolClassKey);
		if (toolClass != null) {
			try {
				// Needs a public constructor taking a Bundle. A missing class or constructor, an
				// exception inside the constructor, or a failed cast is logged, and no tool is
				// restored.
				CustomMapTool tool = (CustomMapTool) Class.forName(toolClass).getConstructor(Bundle.class)
						.newInstance(inBundle.getBundle(toolStateKey));
				// Goes through the usual path, so a custom tool already running may refuse the
				// restored one.
				executeCustomTool(tool);
			} catch (Exception e) {
				Log.e(TAG, "Cannot restore map tool " + toolClass + ": " + e);
			}
		}
	}

	public void recycle() {
		if (customTool != null) {
			MapToolBase tool = (MapToolBase) customTool;
			if (customTool instanceof View.OnTouchListener)
				mapView.removeOnTouchListener((View.OnTouchListener) customTool);
			customTool = null;
			// MapToolBase.recycle finishes an executing tool without reporting to this executor,
			// so no next navigation tool is started during teardown.
			tool.recycle();
		}
		// Queued tools that never ran are recycled too. Their status is NEW, so they get
		// recycleTool without finishTool.
		for (NavigationMapTool tool : navigationTools)
			tool.recycle();
		navigationTools.clear();
	}
}
