/*
 * Renders JTS geometries onto an Android canvas, converting each map coordinate to a screen
 * position through MapPerspective. Multi-geometries loop over their parts and call the
 * single-geometry methods. Lines and polygon rings are traced into a Path by addToPath, and points
 * are handed to DrawGeometry. drawText checks and fills a SpatialIndex that the caller passes in
 * across calls, so the order in which labels are drawn decides which of two overlapping labels
 * appears.
 */
package pl.com.norveno.android.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.index.SpatialIndex;

import java.util.List;

import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.TextSymbolizer;

/**
 * Draws geometries in map coordinates and their labels on a canvas seen through a map
 * perspective.
 */
public class AMLDrawOnCanvas {

	public static void drawPoint(Canvas canvas, MapPerspective perspective, PointSymbolizer symbolizer, Point point) {
		DrawGeometry.drawPointOnCanvas(canvas,
				perspective.screenCoordsFromMapCoords(point.getX(), point.getY()), symbolizer);
	}

	public static void drawMultiPoint(Canvas canvas, MapPerspective perspective, PointSymbolizer symbolizer,
			MultiPoint multiPoint) {
		for (int i = 0; i < multiPoint.getNumGeometries(); i++) {
			drawPoint(canvas, perspective, symbolizer, (Point) multiPoint.getGeometryN(i));
		}
	}

	public static void drawLineString(Canvas canvas, MapPerspective perspective, LineSymbolizer symbolizer,
			LineString lineString) {
		// A symbolizer without a stroke paint draws nothing for the line.
		Paint paint = symbolizer.getStrokePaint();
		if (paint != null) {
			Path path = new Path();
			addToPath(path, perspective, lineString.getCoordinates(), false);
			canvas.drawPath(path, paint);
		}
	}

	public static void drawMultiLineString(Canvas canvas, MapPerspective perspective, LineSymbolizer symbolizer,
			MultiLineString multiLineString) {
		for (int i = 0; i < multiLineString.getNumGeometries(); i++) {
			drawLineString(canvas, perspective, symbolizer, (LineString) multiLineString.getGeometryN(i));
		}
	}

	/**
	 * The fill, then the outline; holes are left unfilled.
	 */
	public static void drawPolygon(Canvas canvas, MapPerspective perspective, PolygonSymbolizer symbolizer,
			Polygon polygon) {
		Path path = new Path();
		// The even-odd rule makes each interior ring cut a hole whatever its winding direction.
		path.setFillType(Path.FillType.EVEN_ODD);
		addToPath(path, perspective, polygon.getExteriorRing().getCoordinates(), true);
		for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
			addToPath(path, perspective, polygon.getInteriorRingN(i).getCoordinates(), true);
		}
		Paint fillPaint = symbolizer.getPolygonFillPaint();
		if (fillPaint != null) {
			canvas.drawPath(path, fillPaint);
		}
		Paint strokePaint = symbolizer.getPolygonStrokePaint();
		if (strokePaint != null) {
			canvas.drawPath(path, strokePaint);
		}
	}

	public static void drawMultiPolygon(Canvas canvas, MapPerspective perspective, PolygonSymbolizer symbolizer,
			MultiPolygon multiPolygon) {
		for (int i = 0; i < multiPolygon.getNumGeometries(); i++) {
			drawPolygon(canvas, perspective, symbolizer, (Polygon) multiPolygon.getGeometryN(i));
		}
	}

	/**
	 * Draws the label with each text symbolizer, centred on its anchor and turned to stay upright,
	 * unless its box overlaps a label already in the index; drawn boxes are added to the index.
	 */
	public static void drawText(Canvas canvas, MapPerspective perspective, List<TextSymbolizer> symbolizers,
			AMLLabelData label, SpatialIndex labelIndex) {
		PointF anchor = perspective.screenCoordsFromMapCoords(label.anchor.x, label.anchor.y);
		// Java's % keeps the sign, so the result lies between -360 and 360. The flips keep text
		// from reading upside down: 135 becomes -45, and -120 becomes 60.
		float angle = label.angle % 360f;
		if (angle > 90f) {
			angle -= 180f;
		} else if (angle < -90f) {
			angle += 180f;
		}
		String[] lines = label.text.split("\n");
		for (TextSymbolizer symbolizer : symbolizers) {
			Paint paint = symbolizer.getTextPaint();
			Paint.FontMetrics metrics = paint.getFontMetrics();
			float lineHeight = metrics.descent - metrics.ascent;
			float width = 0;
			for (String line : lines) {
				width = Math.max(width, paint.measureText(line));
			}
			float height = lineHeight * lines.length;
			// The axis-aligned box that encloses the rotated text block is what the overlap test
			// compares.
			Envelope box = rotatedBox(anchor, width, height, angle);
			// The first label drawn wins; a later overlapping label is skipped for this
			// symbolizer, though another symbolizer of the same label may still fit.
			if (overlaps(labelIndex, box)) {
				continue;
			}
			// The box is stored as its own item, so query results can be cast back to Envelope in
			// overlaps.
			labelIndex.insert(box, box);
			Paint haloPaint = symbolizer.getHaloPaint();
			// Saving and restoring the canvas keeps the rotation from affecting anything drawn
			// afterwards.
			canvas.save();
			canvas.rotate(angle, anchor.x, anchor.y);
			// The top of the block is anchor.y - height / 2, and ascent is negative, so this is
			// the first baseline. For two lines of height 20 with an ascent of -15, the baseline
			// is anchor.y - 5.
			float baseline = anchor.y - height / 2f - metrics.ascent;
			for (String line : lines) {
				if (haloPaint != null) {
					// The halo is drawn first so the text paint lands on top of it.
					canvas.drawText(line, anchor.x, baseline, haloPaint);
				}
				canvas.drawText(line, anchor.x, baseline, paint);
				baseline += lineHeight;
			}
			canvas.restore();
		}
	}

	private static boolean overlaps(SpatialIndex labelIndex, Envelope box) {
		// The index may return candidates whose boxes only come near the given one, so each
		// candidate is tested exactly.
		for (Object other : labelIndex.query(box)) {
			if (((Envelope) other).intersects(box)) {
				return true;
			}
		}
		return false;
	}

	private static Envelope rotatedBox(PointF center, float width, float height, float angleDeg) {
		double angle = Math.toRadians(angleDeg);
		double cos = Math.abs(Math.cos(angle));
		double sin = Math.abs(Math.sin(angle));
		// For example, width 100 and height 20 at 90 degrees give a half width of 10 and a half
		// height of 50.
		double halfWidth = (width * cos + height * sin) / 2;
		double halfHeight = (width * sin + height * cos) / 2;
		return new Envelope(center.x - halfWidth, center.x + halfWidth, center.y - halfHeight, center.y + halfHeight);
	}

	private static void addToPath(Path path, MapPerspective perspective, Coordinate[] coordinates, boolean close) {
		// The first coordinate starts the subpath and the rest extend it; an empty array adds
		// nothing.
		for (int i = 0; i < coordinates.length; i++) {
			PointF p = perspective.screenCoordsFromMapCoords(coordinates[i].x, coordinates[i].y);
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		if (close) {
			path.close();
		}
	}
}
