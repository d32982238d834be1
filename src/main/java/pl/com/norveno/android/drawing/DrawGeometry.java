package pl.com.norveno.android.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import pl.com.norveno.android.sld.PointSymbolizer;

/**
 * Draws point symbols at canvas positions.
 */
public class DrawGeometry {

	/**
	 * The symbol is centred on the point; its size is the symbolizer's point size.
	 */
	public static void drawPointOnCanvas(Canvas canvas, PointF point, PointSymbolizer symbolizer) {
		PointSymbolizer.Marks style = symbolizer.getPointStyle();
		if (style == null) {
			return;
		}
		float x = point.x;
		float y = point.y;
		float r = symbolizer.getPointSize() / 2f;
		switch (style) {
		case CIRCLE_WITH_FILL:
		case CIRCLE_WITHOUT_FILL:
			canvas.drawCircle(x, y, r, symbolizer.getPointPaint());
			break;
		case SQUARE:
			canvas.drawRect(x - r, y - r, x + r, y + r, symbolizer.getPointPaint());
			break;
		case TRIANGLE:
			canvas.drawPath(polygon(x, y, r, 3, r), symbolizer.getPointPaint());
			break;
		case STAR:
			canvas.drawPath(polygon(x, y, r, 5, 0.4f * r), symbolizer.getPointPaint());
			break;
		case CROSS:
			canvas.drawLine(x - r, y, x + r, y, symbolizer.getPointPaint());
			canvas.drawLine(x, y - r, x, y + r, symbolizer.getPointPaint());
			break;
		case X:
			canvas.drawLine(x - r, y - r, x + r, y + r, symbolizer.getPointPaint());
			canvas.drawLine(x - r, y + r, x + r, y - r, symbolizer.getPointPaint());
			break;
		case FONT:
			Paint fontPaint = symbolizer.getFontPaint();
			if (fontPaint != null) {
				String glyph = String.valueOf((char) symbolizer.getPointFontNumber());
				Paint.FontMetrics metrics = fontPaint.getFontMetrics();
				canvas.drawText(glyph, x - fontPaint.measureText(glyph) / 2f,
						y - (metrics.ascent + metrics.descent) / 2f, fontPaint);
			}
			break;
		default:
			// labels and graphics have no symbol of their own
		}
	}

	/**
	 * A regular polygon with its first corner at the top; an inner radius other than the outer
	 * one makes a star.
	 */
	private static Path polygon(float x, float y, float outer, int corners, float inner) {
		Path path = new Path();
		int steps = inner == outer ? corners : 2 * corners;
		for (int i = 0; i < steps; i++) {
			double angle = -Math.PI / 2 + 2 * Math.PI * i / steps;
			float radius = (inner == outer || i % 2 == 0) ? outer : inner;
			float px = x + (float) (radius * Math.cos(angle));
			float py = y + (float) (radius * Math.sin(angle));
			if (i == 0) {
				path.moveTo(px, py);
			} else {
				path.lineTo(px, py);
			}
		}
		path.close();
		return path;
	}
}
