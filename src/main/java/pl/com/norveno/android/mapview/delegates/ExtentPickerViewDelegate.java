/*
 * Holds the picker's closed ring in map coordinates and a selected vertex index, both set by the
 * caller; each setter invalidates the view, so drawOnMapView redraws from the current state. On a
 * map view with a toolbar, the constructor registers this object as a tool drawing and recycle
 * removes it. The ring becomes a JTS polygon on demand for the validity check and the WKT export.
 * The export is transformed from the map's SRID when another one is asked for.
 */
package pl.com.norveno.android.mapview.delegates;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTWriter;

import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.drawings.MapViewDrawing;

/**
 * Draws the extent polygon of the extent picker with its vertices (the selected one larger), and
 * checks and exports it.
 */
public class ExtentPickerViewDelegate implements MapViewDrawing {
	private final MapViewBase mapView;
	private final float density;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint vertexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * When null, nothing is drawn; getExtentGeometryArea and getExtentGeometryWKT expect a ring to
	 * be set.
	 */
	private Coordinate[] ring;
	/**
	 * -1 matches no vertex index, so every vertex is drawn at the small size.
	 */
	private int selectedPoint = -1;

	public ExtentPickerViewDelegate(MapViewBase mapView) {
		this.mapView = mapView;
		// Density turns dp into pixels: a 2 dp stroke and vertex radii of 7 and 12 dp.
		density = mapView.getResources().getDisplayMetrics().density;
		linePaint.setColor(Color.rgb(0, 120, 200));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2 * density);
		// An alpha of 50 out of 255 lets the map show through the area.
		fillPaint.setColor(Color.argb(50, 0, 120, 200));
		vertexPaint.setColor(Color.rgb(0, 120, 200));
		if (mapView instanceof MapViewBaseWithToolbar)
			((MapViewBaseWithToolbar) mapView).addToolDrawing(this);
	}

	/**
	 * @param closedRing vertices in map coordinates, the last equal to the first
	 */
	public void setGeometry(Coordinate[] closedRing) {
		// The array is stored as given, without a copy.
		ring = closedRing;
		mapView.invalidateView();
	}

	public void setSelectedPoint(int index) {
		selectedPoint = index;
		mapView.invalidateView();
	}

	public void clearSelection() {
		setSelectedPoint(-1);
	}

	private Polygon polygon() {
		GeometryFactory factory = new GeometryFactory();
		// Each coordinate is copied, so the polygon holds its own Coordinate objects rather than
		// the ring's.
		Coordinate[] copy = new Coordinate[ring.length];
		for (int i = 0; i < ring.length; i++)
			copy[i] = new Coordinate(ring[i]);
		return factory.createPolygon(factory.createLinearRing(copy), null);
	}

	private int mapSrid() {
		return mapView.getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID();
	}

	public boolean isExtentGeometryValid() {
		// A JTS linear ring needs at least 4 coordinates (a closed triangle), so shorter rings
		// fail before a polygon is built. isValid also rejects shapes such as a self-crossing
		// ring.
		return ring != null && ring.length >= 4 && polygon().isValid();
	}

	/** Area in square metres. */
	public double getExtentGeometryArea() {
		return MeasureHelper.measurePolygonArea(ring, mapSrid());
	}

	public String getExtentGeometryWKT(int targetSrid) {
		Geometry geometry = polygon();
		int srid = mapSrid();
		// When the SRIDs match, the polygon is written without a transformation.
		if (srid != targetSrid)
			geometry = new SRSTransformation(srid, targetSrid).getTransformation().transform(geometry);
		return new WKTWriter().write(geometry);
	}

	@Override
	public void drawOnMapView(Canvas canvas, MapComponent mapComponent) {
		if (ring == null)
			return;
		Path path = new Path();
		// The closing coordinate repeats the first one and is skipped; path.close() draws that
		// last edge, so a 5-coordinate ring gives 4 vertices.
		PointF[] vertices = new PointF[ring.length - 1];
		for (int i = 0; i < vertices.length; i++) {
			vertices[i] = mapComponent.getMapViewSettings().screenCoordsFromMapCoords(ring[i].x, ring[i].y);
			if (i == 0)
				path.moveTo(vertices[i].x, vertices[i].y);
			else
				path.lineTo(vertices[i].x, vertices[i].y);
		}
		path.close();
		// The fill is drawn before the stroke, so the outline stays on top of the area.
		canvas.drawPath(path, fillPaint);
		canvas.drawPath(path, linePaint);
		// the vertices over the area, so that the fill does not dim them
		for (int i = 0; i < vertices.length; i++)
			canvas.drawCircle(vertices[i].x, vertices[i].y, (i == selectedPoint ? 12 : 7) * density, vertexPaint);
	}

	public void recycle() {
		if (mapView instanceof MapViewBaseWithToolbar)
			((MapViewBaseWithToolbar) mapView).removeToolDrawing(this);
		// With the ring cleared, any later drawOnMapView call draws nothing.
		ring = null;
	}
}
