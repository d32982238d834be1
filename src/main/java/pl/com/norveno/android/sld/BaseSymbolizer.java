/*
 * Base for symbolizers that keeps the style name and its scale range, and parcels them. Subclasses
 * append their own fields after these. They must call super first both when writing and when
 * reading, since the parcel holds max scale, min scale and name in that order.
 */
package pl.com.norveno.android.sld;

import android.os.Parcel;
import android.os.Parcelable;

import pl.com.norveno.android.libs.properties.AppProperties;

public abstract class BaseSymbolizer implements Parcelable
{
    private final float maxScale;
    private final float minScale;
    private final String sldName;

    protected BaseSymbolizer(String sldName, float minScale, float maxScale) {
        this.sldName = sldName;
        this.minScale = minScale;
        this.maxScale = maxScale;
    }

    protected BaseSymbolizer(BaseSymbolizer other) {
        this.maxScale = other.maxScale;
        this.minScale = other.minScale;
        this.sldName = other.sldName;
    }

    /**
     * Field order must match writeToParcel below; reading minScale before maxScale would swap the
     * range.
     */
    protected BaseSymbolizer(Parcel in)
    {
        maxScale = in.readFloat();
        minScale = in.readFloat();
        sldName = in.readString();
    }

    public float getMaxScale() {
        return maxScale;
    }

    public float getMinScale() {
        return minScale;
    }

    public String getSldName() {
        return sldName;
    }

    /**
     * The directory comes from the AppProperties singleton's app path on each call; nothing is
     * cached here.
     */
    protected String getSldDirPath()
    {
        return AppProperties.getInstance().getAppPath();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeFloat(maxScale);
        dest.writeFloat(minScale);
        dest.writeString(sldName);
    }

}
