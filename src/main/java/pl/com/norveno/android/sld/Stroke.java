/*
 * Holds the stroke settings of a line or outline. A copy can be made by clone, which gives the
 * copy its own dash array, or through a Parcel, where writeToParcel and the Parcel constructor
 * must handle the four fields in the same order.
 */
package pl.com.norveno.android.sld;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The stroke of a line or polygon outline: colour (null for none), width in pixels, dash pattern
 * (null for a solid line) and opacity 0-255.
 */
public class Stroke implements Parcelable, Cloneable {

	/**
	 * Null until setStrokeColor is called. The setter takes an int, so once a colour is set it
	 * cannot be put back to null.
	 */
	private Integer strokeColor;
	private float strokeWidth = 1f;
	private float[] strokeDashArray;
	private int strokeOpacity = 255;

	public Stroke() {
	}

	protected Stroke(Parcel in) {
		// readValue pairs with writeValue, which keeps a null colour that readInt could not carry.
		strokeColor = (Integer) in.readValue(Integer.class.getClassLoader());
		strokeWidth = in.readFloat();
		// Gives null back when a null dash array was written, so a solid line stays solid after
		// the round trip.
		strokeDashArray = in.createFloatArray();
		strokeOpacity = in.readInt();
	}

	public Integer getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public float[] getStrokeDashArray() {
		return strokeDashArray;
	}

	public void setStrokeDashArray(float[] strokeDashArray) {
		this.strokeDashArray = strokeDashArray;
	}

	public int getStrokeOpacity() {
		return strokeOpacity;
	}

	public void setStrokeOpacity(int strokeOpacity) {
		this.strokeOpacity = strokeOpacity;
	}

	/**
	 * A dash pattern needs at least one dash and one gap.
	 */
	public boolean isSolidLine() {
		// For example, {4} alone counts as solid, while {4, 2} is dashed.
		return strokeDashArray == null || strokeDashArray.length < 2;
	}

	@Override
	public Stroke clone() {
		try {
			Stroke copy = (Stroke) super.clone();
			// Copies the array so that changing the clone's dashes leaves the original untouched.
			copy.strokeDashArray = strokeDashArray == null ? null : strokeDashArray.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(strokeColor);
		dest.writeFloat(strokeWidth);
		dest.writeFloatArray(strokeDashArray);
		dest.writeInt(strokeOpacity);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Stroke> CREATOR = new Creator<Stroke>() {
		@Override
		public Stroke createFromParcel(Parcel in) {
			return new Stroke(in);
		}

		@Override
		public Stroke[] newArray(int size) {
			return new Stroke[size];
		}
	};
}
