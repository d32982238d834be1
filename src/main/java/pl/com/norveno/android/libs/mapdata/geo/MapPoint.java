package pl.com.norveno.android.libs.mapdata.geo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An immutable point in map coordinates (units of the map's reference system).
 */
public class MapPoint implements Parcelable {

    public final double x;
    public final double y;

    public MapPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    protected MapPoint(Parcel in) {
        this.x = in.readDouble();
        this.y = in.readDouble();
    }

    /**
     * @return true when a coordinate is NaN or infinite, e.g. the centre of a map that has no
     *         valid view yet
     */
    public boolean isInvalid() {
        return Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
    }

    public static final Creator<MapPoint> CREATOR = new Creator<MapPoint>() {
        @Override
        public MapPoint createFromParcel(Parcel in) {
            return new MapPoint(in);
        }

        @Override
        public MapPoint[] newArray(int size) {
            return new MapPoint[size];
        }
    };
}
