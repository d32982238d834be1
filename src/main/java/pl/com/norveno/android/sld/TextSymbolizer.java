package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.w3c.dom.Element;

/**
 * Style for labels: the text, its font, colour and halo, rotation and placement.
 */
public class TextSymbolizer {

	private LabelContent labelContent;
	private LabelRotation.RotationType rotationType;
	private boolean labelGrouping = false;
	private boolean linePlacement = false;
	private String fontFamily;
	private int fontStyle = Typeface.NORMAL;
	private float fontSize = 10f;
	private int fillColor = Color.BLACK;
	private float haloRadius = 0f;
	private int haloColor = Color.WHITE;
	private Paint textPaint;
	private Paint haloPaint;
	/** The element it was read from, which SldHelper writes back as it stands. */
	Element source;

	public LabelContent getLabelContent() {
		return labelContent;
	}

	void setLabelContent(LabelContent labelContent) {
		this.labelContent = labelContent;
	}

	/**
	 * Null when the label is not rotated.
	 */
	public LabelRotation.RotationType getRotationType() {
		return rotationType;
	}

	void setRotationType(LabelRotation.RotationType rotationType) {
		this.rotationType = rotationType;
	}

	/**
	 * Features with the same label text get one label.
	 */
	public boolean isLabelGrouping() {
		return labelGrouping;
	}

	void setLabelGrouping(boolean labelGrouping) {
		this.labelGrouping = labelGrouping;
	}

	/**
	 * Labels of lines follow the line.
	 */
	public boolean isLinePlacement() {
		return linePlacement;
	}

	void setLinePlacement(boolean linePlacement) {
		this.linePlacement = linePlacement;
	}

	void setFont(String family, int style, float size) {
		this.fontFamily = family;
		this.fontStyle = style;
		this.fontSize = size;
		textPaint = null;
		haloPaint = null;
	}

	void setFillColor(int fillColor) {
		this.fillColor = fillColor;
		textPaint = null;
	}

	void setHalo(float radius, int color) {
		this.haloRadius = radius;
		this.haloColor = color;
		haloPaint = null;
	}

	public Paint getTextPaint() {
		if (textPaint == null) {
			textPaint = createPaint();
			textPaint.setColor(fillColor);
		}
		return textPaint;
	}

	/**
	 * Null when the label has no halo.
	 */
	public Paint getHaloPaint() {
		if (haloPaint == null && haloRadius > 0) {
			Paint paint = createPaint();
			paint.setColor(haloColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(2 * haloRadius);
			haloPaint = paint;
		}
		return haloPaint;
	}

	private Paint createPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(fontSize);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.create(fontFamily, fontStyle));
		return paint;
	}
}
