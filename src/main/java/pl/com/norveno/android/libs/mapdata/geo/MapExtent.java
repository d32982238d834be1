package pl.com.norveno.android.libs.mapdata.geo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An immutable axis-aligned rectangle in map coordinates. Operations that change the rectangle
 * ({@link #moveTo(MapPoint)}, {@link #multiplyBy(double)}) return a new extent and leave this one
 * untouched, so an extent obtained from the map view can be used as a template safely.
 */
public class MapExtent implements Parcelable {

    private final double minX;
    private final double minY;
    private final double maxX;
    private final double maxY;

    /**
     * The values are stored as given; no reordering takes place, so swapped bounds make the extent
     * {@link #isInvalid() invalid}.
     */
    public MapExtent(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    protected MapExtent(Parcel in) {
        this.minX = in.readDouble();
        this.minY = in.readDouble();
        this.maxX = in.readDouble();
        this.maxY = in.readDouble();
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    /**
     * @return length of the diagonal, e.g. 500 for a 300 x 400 extent
     */
    public double getDiameter() {
        return Math.hypot(maxX - minX, maxY - minY);
    }

    /**
     * @return true when all four bounds are zero, which marks an empty extent (e.g. of a layer
     *         without data)
     */
    public boolean isEqualZero() {
        return minX == 0.0 && minY == 0.0 && maxX == 0.0 && maxY == 0.0;
    }

    /**
     * @return true when any bound is NaN or infinite, or a minimum is greater than its maximum
     */
    public boolean isInvalid() {
        return !isFinite(minX) || !isFinite(minY) || !isFinite(maxX) || !isFinite(maxY)
                || minX > maxX || minY > maxY;
    }

    /**
     * Returns an extent of the same width and height centred on the given point. For example
     * (0, 0)–(10, 4) moved to (100, 100) gives (95, 98)–(105, 102).
     */
    public MapExtent moveTo(MapPoint center) {
        double halfWidth = (maxX - minX) / 2.0;
        double halfHeight = (maxY - minY) / 2.0;
        return new MapExtent(center.x - halfWidth, center.y - halfHeight,
                center.x + halfWidth, center.y + halfHeight);
    }

    /**
     * Returns an extent with the same centre whose width and height are multiplied by the factor.
     * For example (0, 0)–(100, 40) multiplied by 0.5 gives (25, 10)–(75, 30).
     */
    public MapExtent multiplyBy(double factor) {
        double centerX = (minX + maxX) / 2.0;
        double centerY = (minY + maxY) / 2.0;
        double halfWidth = (maxX - minX) * factor / 2.0;
        double halfHeight = (maxY - minY) * factor / 2.0;
        return new MapExtent(centerX - halfWidth, centerY - halfHeight,
                centerX + halfWidth, centerY + halfHeight);
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(minX);
        dest.writeDouble(minY);
        dest.writeDouble(maxX);
        dest.writeDouble(maxY);
    }

    public static final Creator<MapExtent> CREATOR = new Creator<MapExtent>() {
        @Override
        public MapExtent createFromParcel(Parcel in) {
            return new MapExtent(in);
        }

        @Override
        public MapExtent[] newArray(int size) {
            return new MapExtent[size];
        }
    };
}
