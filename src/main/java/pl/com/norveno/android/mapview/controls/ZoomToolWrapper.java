package pl.com.norveno.android.mapview.controls;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Zooms about a screen point: by a number of scale steps, or to an extent 1 km wide.
 */
public class ZoomToolWrapper {
	private static final double HALF_KILOMETER = 500;
	private static final double METERS_PER_DEGREE = 111320;

	private final MapComponent mapComponent;

	public ZoomToolWrapper(MapViewBase mapView, MapComponent mapComponent) {
		this.mapComponent = mapComponent;
	}

	/**
	 * Changes the scale by scaleOffset steps (within the scale ladder) keeping the map point under
	 * (x, y) in place.
	 */
	public void zoomToAnimation(int x, int y, int scaleOffset) {
		int maxScaleIndex = mapComponent.getMapViewSettings().getMapReferenceSystem().getMaxScaleIndex();
		int scaleIndex = Math.max(0, Math.min(maxScaleIndex, mapComponent.getScaleIndex() + scaleOffset));
		if (scaleIndex != mapComponent.getScaleIndex())
			mapComponent.zoomAt(scaleIndex, x, y);
	}

	/**
	 * Zooms to a 1 km by 1 km extent around the map point under (xc, yc), or around the map centre
	 * for (0, 0).
	 *
	 * @return false when the extent cannot be shown in the map's reference system
	 */
	public boolean zoomToOneKilometerExtent(float xc, float yc) {
		if (!mapComponent.isInitialized())
			return false;
		MapViewSettings settings = mapComponent.getMapViewSettings();
		MapPoint center = (xc == 0 && yc == 0) ? mapComponent.getMapCenter() : settings.mapCoordsFromScreenCoords(xc, yc);
		int srid = settings.getMapReferenceSystem().getSRID();
		int wgs84 = SpatialReferenceSystem.WGS84.srid;
		try {
			MapPoint centerWgs84 = srid == wgs84 ? center : new SRSTransformation(srid, wgs84).transform(center);
			double dLat = HALF_KILOMETER / METERS_PER_DEGREE;
			double dLon = HALF_KILOMETER / (METERS_PER_DEGREE * Math.cos(Math.toRadians(centerWgs84.y)));
			MapPoint[] corners = new MapPoint[] {
					new MapPoint(centerWgs84.x - dLon, centerWgs84.y - dLat),
					new MapPoint(centerWgs84.x + dLon, centerWgs84.y - dLat),
					new MapPoint(centerWgs84.x + dLon, centerWgs84.y + dLat),
					new MapPoint(centerWgs84.x - dLon, centerWgs84.y + dLat) };
			SRSTransformation back = srid == wgs84 ? null : new SRSTransformation(wgs84, srid);
			double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
			for (MapPoint corner : corners) {
				MapPoint p = back == null ? corner : back.transform(corner);
				minX = Math.min(minX, p.x);
				minY = Math.min(minY, p.y);
				maxX = Math.max(maxX, p.x);
				maxY = Math.max(maxY, p.y);
			}
			mapComponent.zoomToExtent(new MapExtent(minX, minY, maxX, maxY));
			return true;
		} catch (InvalidExtentException e) {
			return false;
		} catch (IllegalStateException e) {
			return false;
		}
	}
}
