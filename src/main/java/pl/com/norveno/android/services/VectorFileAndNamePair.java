/*
 * Pairs a shapefile's absolute path with the layer name it should be imported under, and flattens
 * both into a Parcel so an array of them can travel in an Intent extra. CREATOR rebuilds each
 * instance through the Parcel constructor.
 */
package pl.com.norveno.android.services;

import android.os.Parcel;
import android.os.Parcelable;

public class VectorFileAndNamePair implements Parcelable
{
    private final String fileAbsolutePath;
    private final String layerName;

    public VectorFileAndNamePair(String fileAbsolutePath, String layerName) {
        this.fileAbsolutePath = fileAbsolutePath;
        this.layerName = layerName;
    }

    public String getFileAbsolutePath() {
        return fileAbsolutePath;
    }

    public String getLayerName() {
        return layerName;
    }

    /**
     * Reads must follow the order writeToParcel writes: path first, then layer name. Swapping
     * either side silently exchanges the two values.
     */
    protected VectorFileAndNamePair(Parcel in) {
        fileAbsolutePath = in.readString();
        layerName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileAbsolutePath);
        dest.writeString(layerName);
    }

    public static final Creator<VectorFileAndNamePair> CREATOR = new Creator<VectorFileAndNamePair>() {
        @Override
        public VectorFileAndNamePair createFromParcel(Parcel in) {
            return new VectorFileAndNamePair(in);
        }

        @Override
        public VectorFileAndNamePair[] newArray(int size) {
            return new VectorFileAndNamePair[size];
        }
    };
}
