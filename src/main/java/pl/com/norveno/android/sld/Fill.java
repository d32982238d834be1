/*
 * Holds a polygon fill read from SLD and renders a 16x16 tile for hatch fills when the tile is
 * first asked for. The setters for fill colour, mark and mark stroke colour drop the cached tile,
 * so getGraphicsFillBitmap rebuilds it on its next call. Opacity is not part of the tile.
 * Parcelling writes the four style fields in a fixed order that the Parcel constructor reads back,
 * and the receiving side rebuilds the tile when it needs one.
 */
package pl.com.norveno.android.sld;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A polygon fill: a colour (null for none) with an opacity 0-255, or a hatch pattern (fill mark)
 * drawn in the mark stroke colour over the fill colour, if any.
 */
public class Fill implements Parcelable, Cloneable {

	/**
	 * Side of the square tile, in pixels.
	 */
	private static final int PATTERN_SIZE = 16;

	/**
	 * Boxed so that null can mean no background colour; writeValue and readValue carry that null
	 * through a Parcel.
	 */
	private Integer fillColor;
	private int fillOpacity = 255;
	private String fillMark;
	private int fillMarkStrokeColor = Color.BLACK;
	/**
	 * Cached tile, cleared by the setters that change its look.
	 */
	private Bitmap graphicsFillBitmap;

	public Fill() {
	}

	protected Fill(Parcel in) {
		// Must read the fields in the same order writeToParcel writes them.
		fillColor = (Integer) in.readValue(Integer.class.getClassLoader());
		fillOpacity = in.readInt();
		fillMark = in.readString();
		fillMarkStrokeColor = in.readInt();
	}

	public Integer getFillColor() {
		return fillColor;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
		graphicsFillBitmap = null;
	}

	public int getFillOpacity() {
		return fillOpacity;
	}

	public void setFillOpacity(int fillOpacity) {
		this.fillOpacity = fillOpacity;
	}

	public String getFillMark() {
		return fillMark;
	}

	public void setFillMark(String fillMark) {
		this.fillMark = fillMark;
		graphicsFillBitmap = null;
	}

	public int getPatternFillColor() {
		return fillMarkStrokeColor;
	}

	public void setFillMarkStrokeColor(int color) {
		this.fillMarkStrokeColor = color;
		graphicsFillBitmap = null;
	}

	public boolean isPatternFill() {
		return fillMark != null;
	}

	/**
	 * The tile of a pattern fill, built on first use; null for plain fills.
	 */
	public Bitmap getGraphicsFillBitmap() {
		if (graphicsFillBitmap == null && isPatternFill()) {
			// fromString gives null for an unknown mark name, and such a tile holds only the
			// background colour.
			graphicsFillBitmap = createPatternBitmap(ShapeSymbols.fromString(fillMark));
		}
		return graphicsFillBitmap;
	}

	private Bitmap createPatternBitmap(ShapeSymbols symbol) {
		int s = PATTERN_SIZE;
		Bitmap bitmap = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Without a fill colour the tile stays transparent behind the hatch.
		if (fillColor != null) {
			canvas.drawColor(fillColor);
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(fillMarkStrokeColor);
		paint.setStrokeWidth(1f);
		if (symbol == null) {
			return bitmap;
		}
		switch (symbol) {
		case VERTLINE:
			canvas.drawLine(s / 2f, 0, s / 2f, s, paint);
			break;
		case HORLINE:
			canvas.drawLine(0, s / 2f, s, s / 2f, paint);
			break;
		// Runs corner to corner, so repeated tiles join into continuous diagonals.
		case SLASH:
			canvas.drawLine(0, s, s, 0, paint);
			break;
		case BACKSLASH:
			canvas.drawLine(0, 0, s, s, paint);
			break;
		case PLUS:
			canvas.drawLine(s / 2f, 0, s / 2f, s, paint);
			canvas.drawLine(0, s / 2f, s, s / 2f, paint);
			break;
		case TIMES:
			canvas.drawLine(0, s, s, 0, paint);
			canvas.drawLine(0, 0, s, s, paint);
			break;
		case DOT:
			// A dot of radius 1.5 px in the middle of each tile.
			canvas.drawCircle(s / 2f, s / 2f, 1.5f, paint);
			break;
		}
		return bitmap;
	}

	@Override
	public Fill clone() {
		try {
			// A shallow copy, so the clone starts out sharing the cached tile with the original.
			return (Fill) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the Parcel constructor.
		dest.writeValue(fillColor);
		dest.writeInt(fillOpacity);
		dest.writeString(fillMark);
		dest.writeInt(fillMarkStrokeColor);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Fill> CREATOR = new Creator<Fill>() {
		@Override
		public Fill createFromParcel(Parcel in) {
			return new Fill(in);
		}

		@Override
		public Fill[] newArray(int size) {
			return new Fill[size];
		}
	};
}
