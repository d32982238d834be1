/*
 * Keeps the stroke of a line style and the Paint used to draw it. getStrokePaint builds the paint
 * from the stroke on its first call and caches it. setStroke clears that cache so the next call
 * rebuilds it, while setStrokePaint replaces the paint outright until the next setStroke. Only the
 * stroke is parcelled after the base fields, so a paint set directly does not travel with the
 * object.
 */
package pl.com.norveno.android.sld;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Parcel;

/**
 * Style for lines: a stroke, drawn with a paint built from it on first use or set directly.
 */
public class LineSymbolizer extends BaseSymbolizer {

	private Stroke stroke = null;
	private Paint strokePaint = null;

	public LineSymbolizer(String sldName, float minScale, float maxScale) {
		super(sldName, minScale, maxScale);
	}

	public LineSymbolizer(Parcel in) {
		super(in);
		this.stroke = in.readParcelable(Stroke.class.getClassLoader());
	}

	public Stroke getStroke() {
		return stroke;
	}

	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
		strokePaint = null;
	}

	public void setStrokePaint(Paint strokePaint) {
		this.strokePaint = strokePaint;
	}

	/**
	 * Null when there is no stroke colour to draw.
	 */
	public Paint getStrokePaint() {
		// Without a stroke or a stroke colour nothing is built and null is returned.
		if (strokePaint == null && stroke != null && stroke.getStrokeColor() != null) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setColor(stroke.getStrokeColor());
			paint.setStrokeWidth(stroke.getStrokeWidth());
			if (!stroke.isSolidLine()) {
				// Uses the dash array of the stroke with phase 0, so every line starts at the
				// beginning of its first dash.
				paint.setPathEffect(new DashPathEffect(stroke.getStrokeDashArray(), 0));
			}
			// Must come after setColor, which also sets alpha; the stroke's 0-255 opacity replaces
			// the colour's own alpha.
			paint.setAlpha(stroke.getStrokeOpacity());
			strokePaint = paint;
		}
		return strokePaint;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The base fields go first, matching the order in the Parcel constructor.
		super.writeToParcel(dest, flags);
		dest.writeParcelable(stroke, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<LineSymbolizer> CREATOR = new Creator<LineSymbolizer>() {
		@Override
		public LineSymbolizer createFromParcel(Parcel in) {
			return new LineSymbolizer(in);
		}

		@Override
		public LineSymbolizer[] newArray(int size) {
			return new LineSymbolizer[size];
		}
	};
}
