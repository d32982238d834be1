/*
 * Holds a polygon style as an optional Stroke and an optional Fill, and derives cached stroke and
 * fill Paints from them. The getters build the paints lazily, and setters that alter the stroke or
 * fill clear the matching cache. The one exception is setMainColor on a plain fill, which patches
 * an existing fill paint in place. The main colour is the pattern colour for pattern fills and the
 * fill colour otherwise, and the colour helpers rewrite it while keeping or replacing its alpha.
 * Stroke and Fill are parcelled as nested Parcelables after the base fields.
 */
package pl.com.norveno.android.sld;

import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;

public class PolygonSymbolizer extends BaseSymbolizer
{
    private Stroke stroke = null;
    private Fill fill = null;
    private Paint polygonFillPaint = null;
    private Paint polygonStrokePaint = null;

    public PolygonSymbolizer(String sldName, float minScale, float maxScale) {
        super(sldName, minScale, maxScale);
    }

    public PolygonSymbolizer(Parcel in) {
        super(in);
        // Each nested object needs its own class loader to unmarshal; an object written as null
        // reads back as null.
        this.stroke = in.readParcelable(Stroke.class.getClassLoader());
        this.fill = in.readParcelable(Fill.class.getClassLoader());
    }

    public PolygonSymbolizer(PolygonSymbolizer other) {
        super(other);
        // The copy holds clone() results rather than the same Stroke and Fill objects.
        this.stroke = other.stroke != null ? other.stroke.clone() : null;
        this.fill = other.fill != null ? other.fill.clone() : null;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public Fill getFill() {
        return fill;
    }

    public Paint getPolygonStrokePaint()
    {
        // A null result (no stroke or no stroke colour) is not cached, so it is recomputed on
        // every call.
        return polygonStrokePaint != null ? polygonStrokePaint : (polygonStrokePaint = createPolygonStrokePaint());
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
        resetPolygonStrokePaint();
    }

    public void setStrokeDashArray(float[] dashArray)
    {
        // These stroke setters do nothing when there is no stroke; they never create one.
        if (stroke != null) {
            stroke.setStrokeDashArray(dashArray);
            resetPolygonStrokePaint();
        }
    }

    public void setStrokeColor(int newColor)
    {
        if (stroke != null) {
            stroke.setStrokeColor(newColor);
            resetPolygonStrokePaint();
        }
    }

    public void setStrokeWidth(int newWidth)
    {
        if (stroke != null) {
            stroke.setStrokeWidth(newWidth);
            resetPolygonStrokePaint();
        }
    }

    public void setFill(Fill fill) {
        this.fill = fill;
        resetPolygonFillPaint();
    }

    public int getMainColor()
    {
        // Needs a fill to be set. A pattern fill reports its pattern colour rather than the
        // background fill colour.
        return hasPatternFill() ? this.fill.getPatternFillColor() : this.fill.getFillColor();
    }

    public int getMainColorWithoutAlpha()
    {
        int mainColor = getMainColor();
        // Forces full opacity, e.g. 0x80336699 becomes 0xFF336699.
        return Color.argb(255, Color.red(mainColor), Color.green(mainColor), Color.blue(mainColor));
    }

    public void setMainColorPreservingAlpha(int color)
    {
        int oldColor = getMainColor();
        int oldAlpha = Color.alpha(oldColor);
        // Keeps the old alpha with the new RGB, e.g. old 0x80FF0000 and input 0xFF00FF00 give
        // 0x8000FF00.
        int newColor = Color.argb(oldAlpha, Color.red(color), Color.green(color), Color.blue(color));
        setMainColor(newColor);
    }

    public void setMainColor(int newColor)
    {
        if (hasPatternFill()) {
            // A pattern's colour is baked into the fill, so the fill paint is cleared and rebuilt.
            fill.setFillMarkStrokeColor(newColor);
            resetPolygonFillPaint();
        } else {
            int opacity = Color.alpha(newColor);
            fill.setFillColor(newColor);
            // The colour's alpha is also stored as fill opacity, so a later rebuilt paint keeps
            // the same transparency.
            fill.setFillOpacity(opacity);
            if (polygonFillPaint != null) {
                polygonFillPaint.setColor(newColor);
            }
        }
    }

    public void setFillColorAlpha(int alpha)
    {
        int oldColor = getMainColor();
        // Keeps RGB and replaces alpha, e.g. alpha 64 on 0xFF112233 gives 0x40112233.
        int newColor = Color.argb(alpha, Color.red(oldColor), Color.green(oldColor), Color.blue(oldColor));
        setMainColor(newColor);
    }

    /**
     * Returns null when there is no stroke or no stroke color, so callers must handle a null
     * paint. A dash pattern starts at phase 0; solid strokes get none.
     */
    private Paint createPolygonStrokePaint()
    {
        Paint mPaint = null;
        if (stroke != null && stroke.getStrokeColor() != null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setColor(stroke.getStrokeColor());
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(stroke.getStrokeWidth());

            if (!stroke.isSolidLine()) {
                mPaint.setPathEffect(new DashPathEffect(stroke.getStrokeDashArray(), 0));
            }
            // Set last so the stroke opacity overrides any alpha carried in the stroke colour.
            mPaint.setAlpha(stroke.getStrokeOpacity());
        }
        return mPaint;
    }

    private void resetPolygonStrokePaint() {
        polygonStrokePaint = null;
    }

    public String getFillPatternType()
    {
        return fill != null ? fill.getFillMark() : null;
    }

    public void setFillPattern(ShapeSymbols fillStyle)
    {
        if (fill != null) {
            // Stored as the enum's string form, which getFillPatternType returns unchanged.
            fill.setFillMark(fillStyle.toString());
            resetPolygonFillPaint();
        }
    }

    public boolean hasNoStroke()
    {
        return stroke == null;
    }

    public boolean hasSolidStroke()
    {
        return !hasNoStroke() && stroke.isSolidLine();
    }

    public boolean hasNoFill()
    {
        return fill == null;
    }

    public boolean hasPatternFill()
    {
        return !hasNoFill() && fill.isPatternFill();
    }

    public Paint getPolygonFillPaint() {
        return polygonFillPaint != null ? polygonFillPaint : (polygonFillPaint = createPolygonFillPaint());
    }
    private BitmapShader getBitmapShader() {
        // A new shader is created on each call, tiling the fill bitmap in both directions.
        return new BitmapShader(fill.getGraphicsFillBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    private Paint createPolygonFillPaint()
    {
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(false);
        if (fill != null) {
            // A fill bitmap takes priority over a fill colour; a fill with neither yields a null
            // paint, which is not cached.
            if (fill.getGraphicsFillBitmap() == null) {
                if (fill.getFillColor() == null) {
                    return null;
                }
                mPaint.setColor(fill.getFillColor());
                mPaint.setStyle(Paint.Style.FILL);
            } else {
                mPaint.setShader(getBitmapShader());
            }
            // Fill opacity is applied after the colour or shader, so it overrides the colour's own
            // alpha.
            mPaint.setAlpha(fill.getFillOpacity());
        } else {
            mPaint = null;
        }
        return mPaint;
    }

    private void resetPolygonFillPaint() {
        polygonFillPaint = null;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The base fields come first, then stroke and then fill, matching the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(stroke, flags);
        dest.writeParcelable(fill, flags);
    }

    public static final Creator<PolygonSymbolizer> CREATOR = new Creator<PolygonSymbolizer>() {
        @Override
        public PolygonSymbolizer createFromParcel(Parcel in) {
            return new PolygonSymbolizer(in);
        }

        @Override
        public PolygonSymbolizer[] newArray(int size) {
            return new PolygonSymbolizer[size];
        }
    };
}
