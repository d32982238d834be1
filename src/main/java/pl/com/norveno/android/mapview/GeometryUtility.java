/*
 * Computes plane distances between screen points, map points or raw coordinate pairs; the two
 * point overloads pass their coordinates to the last one.
 */
package pl.com.norveno.android.mapview;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

/**
 * Plane (Euclidean) distances, in the units of the coordinates given.
 */
public class GeometryUtility {

	public static double distance(PointF p1, PointF p2) {
		return distance(p1.x, p1.y, p2.x, p2.y);
	}

	public static double distance(MapPoint p1, MapPoint p2) {
		return distance(p1.x, p1.y, p2.x, p2.y);
	}

	public static double distance(double x1, double y1, double x2, double y2) {
		// Math.hypot avoids overflow when squaring large values; for example, (0,0) to (3,4) gives
		// 5.
		return Math.hypot(x2 - x1, y2 - y1);
	}
}
