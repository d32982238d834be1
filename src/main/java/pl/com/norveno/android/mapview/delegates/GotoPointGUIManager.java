package pl.com.norveno.android.mapview.delegates;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

/**
 * Keeps the visible goto objects in map coordinates for MapViewGotoPointDrawing, and can centre
 * the map on the selected one.
 */
public class GotoPointGUIManager {

	/**
	 * A goto object as drawn: its map position, number and whether it is selected.
	 */
	public static class GotoMarker {
		public final MapPoint mapPoint;
		public final String label;
		public final boolean selected;

		GotoMarker(MapPoint mapPoint, String label, boolean selected) {
			this.mapPoint = mapPoint;
			this.label = label;
			this.selected = selected;
		}
	}

	private final MapView mapView;
	private final MapComponent mapComponent;
	private volatile List<GotoMarker> markers = new ArrayList<GotoMarker>();

	public GotoPointGUIManager(MapView mapView, MapComponent mapComponent) {
		this.mapView = mapView;
		this.mapComponent = mapComponent;
	}

	public List<GotoMarker> getMarkers() {
		return markers;
	}

	/**
	 * Reloads the visible goto objects; with zoomToActive the map is centred on the selected one.
	 */
	public void refreshView(boolean zoomToActive) {
		GotoObjectMapComponent gotoComponent = mapComponent.getGotoPointComponent();
		if (gotoComponent == null || !mapComponent.isInitialized())
			return;
		int mapSrid = mapComponent.getMapViewSettings().getMapReferenceSystem().getSRID();
		List<GotoMarker> newMarkers = new ArrayList<GotoMarker>();
		MapPoint selectedPoint = null;
		for (MLasGotoObject object : gotoComponent.getAllVisibleObjects()) {
			if (object.geometry == null)
				continue;
			Coordinate c = object.geometry.getCoordinate();
			MapPoint point = new MapPoint(c.x, c.y);
			int srid = object.geometry.getSRID();
			try {
				if (srid != 0 && srid != mapSrid)
					point = new SRSTransformation(srid, mapSrid).transform(point);
			} catch (IllegalStateException e) {
				continue;
			}
			MLasGotoObjectSelection selection = gotoComponent.getSelection();
			boolean selected = selection != null
					&& selection.equals(new MLasGotoObjectSelection(object.gotoObjectId, object.type));
			if (selected)
				selectedPoint = point;
			newMarkers.add(new GotoMarker(point, object.objectNumber != null ? String.valueOf(object.objectNumber) : "",
					selected));
		}
		markers = newMarkers;
		if (zoomToActive && selectedPoint != null)
			mapComponent.setMapCenter(selectedPoint);
		mapView.invalidateView();
	}

	public void recycle() {
		markers = new ArrayList<GotoMarker>();
	}
}
