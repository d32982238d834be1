/*
 * Holds the styling of point features (mark shape, size, border width, colour, opacity and an
 * optional sign font) and builds Android Paints from it on demand. getPointPaint and getFontPaint
 * create the paints lazily and cache them. Setters that change a drawn property clear the cache so
 * the next get rebuilds. Sizes given with DisplayMetrics are converted from dp to pixels before
 * being stored. A font name is resolved to a file when it is set, but the Typeface is loaded from
 * that file only when a font paint is first built.
 */
package pl.com.norveno.android.sld;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.StyleResourcesReader;

public class PointSymbolizer extends BaseSymbolizer
{
    private static final String TAG = PointSymbolizer.class.getSimpleName();
    private static final int defaultOpacity = 255;
    private static final int defaultPointColor = Color.parseColor("#FF000000");
    private static final String TTF_EXTENSION = ".ttf";

    /**
     * Loaded lazily from pointFontFilePath; cleared whenever the font changes so the new file gets
     * loaded.
     */
    private Typeface signTypeface = null;
    private Marks pointStyle;
    private float marksBorderWidth;
    private float pointSize;
    private String pointFontName = null;
    private String pointFontFilePath = null;
    private int pointFontNumber = 0;
    private int pointOpacity = defaultOpacity;
    private String pointGraphicsFilePath = null;
    private int pointColor = defaultPointColor;
    private Paint fontPaint = null;
    private Paint pointPaint = null;

    public PointSymbolizer(String sldName, float minScale, float maxScale) {
        super(sldName, minScale, maxScale);
    }

    /**
     * Reads mirror writeToParcel. The typeface and paints are not parcelled and are rebuilt on
     * first use.
     */
    public PointSymbolizer(Parcel in) {
        super(in);
        // A style that was never set is written as a null string.
        String style = in.readString();
        pointStyle = style == null ? null : Marks.valueOf(style);
        marksBorderWidth = in.readFloat();
        pointSize = in.readFloat();
        pointFontName = in.readString();
        pointFontFilePath = in.readString();
        pointFontNumber = in.readInt();
        pointOpacity = in.readInt();
        pointGraphicsFilePath = in.readString();
        pointColor = in.readInt();
    }

    public String getPointGraphicsFilePath() {
        return pointGraphicsFilePath;
    }

    public void setPointOpacity(int pointOpacity)
    {
        // resetPointPaint drops the font paint as well, so the new opacity reaches both paints.
        if (this.pointOpacity != pointOpacity) {
            this.pointOpacity = pointOpacity;
            resetPointPaint();
        }
    }

    public int getPointOpacity() {
        return pointOpacity;
    }

    public void setMarksBorderWidth(float marksBorderWidth, DisplayMetrics displayMetrics)
    {
        // The converted value is what gets stored and compared, e.g. 2 dp at density 2.0 stores 4
        // px.
        float dipSize = calculateDipSize(marksBorderWidth, displayMetrics);
        if (this.marksBorderWidth != dipSize) {
            this.marksBorderWidth = dipSize;
            resetPointPaint();
        }
    }

    public void setPointGraphicsFileName(String fileName)
    {
    }

    public int getPointColor()
    {
        return pointColor;
    }

    public String getPointFontName()
    {
        return pointFontName;
    }

    public void setPointSize(float pointSize, DisplayMetrics displayMetrics)
    {
        // This setter updates cached paints in place instead of clearing them, and the font paint
        // gets twice the size. For example, 10 dp at density 1.5 stores 15 px and a font text size
        // of 30.
        float dipSize = calculateDipSize(pointSize, displayMetrics);
        if (this.pointSize != dipSize) {
            this.pointSize = dipSize;
            if (pointPaint != null) {
                pointPaint.setTextSize(dipSize);
            }
            if (fontPaint != null) {
                fontPaint.setTextSize(2f * dipSize);
            }
        }
    }

    private float calculateDipSize(float size, DisplayMetrics displayMetrics)
    {
        // Without display metrics the size is taken as already in pixels.
        if (displayMetrics != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, displayMetrics);
        }
        return size;
    }

    public Marks getPointStyle() {
        return pointStyle;
    }

    public void setPointStyle(Marks pointStyle) {
        if (this.pointStyle != pointStyle) {
            this.pointStyle = pointStyle;
            resetPointPaint();
        }
    }

    public void setPointFontName(MetaDatabaseHelper helper, String pointFontName)
    {
        if (!StringUtils.equals(this.pointFontName, pointFontName)) {
            String fileName = pointFontName;
            // The name is stored without the extension, while the lookup uses it, e.g. "signs" is
            // looked up as "signs.ttf".
            if (!fileName.endsWith(TTF_EXTENSION)) {
                fileName += TTF_EXTENSION;
            }
            File fontFile = StyleResourcesReader.getFontFile(helper, fileName);
            if (fontFile == null || !fontFile.exists()) {
                // Throws before any field changes, so a missing font leaves the previous font in
                // place.
                throw new IllegalStateException("Font files doesn't exist: "
                        + (fontFile == null ? fileName : fontFile.getPath()));
            }
            signTypeface = null;
            this.pointFontName = pointFontName;
            pointFontFilePath = fontFile.getPath();
            resetFontPaint();
        }
    }

    /**
     * With no font name, createFontPaint returns null, so getFontPaint then yields null.
     */
    public void clearFontProperties()
    {
        pointFontName = null;
        pointFontFilePath = null;
        signTypeface = null;
        resetFontPaint();
    }

    private Typeface getSignTypeface() {
        if (signTypeface == null) {
            // Load errors surface here and are caught and logged in createFontPaint.
            signTypeface = Typeface.createFromFile(pointFontFilePath);
        }
        return signTypeface;
    }

    public int getPointFontNumber()
    {
        return pointFontNumber;
    }

    public void setPointFontNumber(int pointFontNumber)
    {
        if (this.pointFontNumber != pointFontNumber) {
            this.pointFontNumber = pointFontNumber;
        }
    }

    public void setPointColor(String pointColorStr)
    {
        // Null or empty input selects opaque black; otherwise Color.parseColor decides and throws
        // IllegalArgumentException on text it cannot parse. The local variable shadows the class
        // constant.
        int defaultPointColor = StringUtils.isNullOrEmpty(pointColorStr) ? PointSymbolizer.defaultPointColor : Color.parseColor(pointColorStr);
        if (pointColor != defaultPointColor) {
            this.pointColor = defaultPointColor;
            // The parsed alpha becomes the opacity, e.g. "#80FF0000" sets opacity 128.
            setPointOpacity(Color.alpha(defaultPointColor));
            resetPointPaint();
            resetFontPaint();
        }
    }

    public void setPointColor(int newColor)
    {
        // Opacity is left unchanged, and since paints apply pointOpacity after the colour, the
        // alpha in newColor has no effect on drawing.
        this.pointColor = newColor;
        resetPointPaint();
    }

    public float getPointSize() {
        return pointSize;
    }

    public Paint getPointPaint()
    {
        return pointPaint != null ? pointPaint : (pointPaint = createPointPaint());
    }

    private Paint createPointPaint()
    {
        // pointStyle must be set before the first call, because hasFill is read from it.
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(pointColor);
        // Applied after setColor, so pointOpacity replaces the colour's own alpha.
        mPaint.setAlpha(pointOpacity);
        mPaint.setTextSize(pointSize);
        // Marks without fill, such as CIRCLE_WITHOUT_FILL, CROSS and X, are stroked with the
        // border width; filled marks ignore the width.
        if (!pointStyle.hasFill) {
            mPaint.setStrokeWidth(marksBorderWidth);
            mPaint.setStyle(Paint.Style.STROKE);
        } else {
            mPaint.setStyle(Paint.Style.FILL);
        }
        return mPaint;
    }

    private void resetPointPaint() {
        pointPaint = null;
        fontPaint = null;
    }

    public Paint getFontPaint()
    {
        return fontPaint != null ? fontPaint : (fontPaint = createFontPaint());
    }

    private Paint createFontPaint()
    {
        Paint paint = null;
        // Gives null when the size is not positive or no font is set. A null result is not cached,
        // so each getFontPaint call tries again.
        if (pointSize > 0 && pointFontName != null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            try {
                paint.setTypeface(getSignTypeface());
            } catch (Exception e) {
                Log.e(TAG, String.format("Problem with typeface [%s]: %s", pointFontName, e.getMessage()));
            }
            paint.setColor(pointColor);
            paint.setAlpha(pointOpacity);
            paint.setTextSize(pointSize * 2);
        }
        return paint;
    }

    private void resetFontPaint() {
        fontPaint = null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // A style that was never set is written as null, which the Parcel constructor maps back to
        // null.
        dest.writeString(pointStyle == null ? null : pointStyle.toString());
        dest.writeFloat(marksBorderWidth);
        dest.writeFloat(pointSize);
        dest.writeString(pointFontName);
        dest.writeString(pointFontFilePath);
        dest.writeInt(pointFontNumber);
        dest.writeInt(pointOpacity);
        dest.writeString(pointGraphicsFilePath);
        dest.writeInt(pointColor);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<PointSymbolizer> CREATOR = new Creator<PointSymbolizer>() {
        @Override
        public PointSymbolizer createFromParcel(Parcel in) {
            return new PointSymbolizer(in);
        }

        @Override
        public PointSymbolizer[] newArray(int size) {
            return new PointSymbolizer[size];
        }
    };


    /**
     * isShape marks the geometric marks, and hasFill decides between fill and stroke in
     * createPointPaint.
     */
    public enum Marks
    {
        CIRCLE_WITH_FILL(true, true),
        CIRCLE_WITHOUT_FILL(true, false),
        SQUARE(true, true),
        TRIANGLE(true, true),
        CROSS(true, false),
        X(true, false),
        STAR(true, true),
        FONT(false, false),
        LABEL(false, false),
        GRAPHICS(false, false);

        public final boolean isShape;
        public final boolean hasFill;

        Marks(boolean isShape, boolean hasFill) {
            this.isShape = isShape;
            this.hasFill = hasFill;
        }

        static String getNormalizedName(Marks mark)
        {
            // Both circle variants map to "circle". Other marks use their lower-cased name with a
            // fixed locale, e.g. STAR gives "star" on any device locale.
            return CIRCLE_WITH_FILL.equals(mark) || CIRCLE_WITHOUT_FILL.equals(mark)
                    ? "circle"
                    : mark.toString().toLowerCase(Locale.ENGLISH);
        }
    }
}
