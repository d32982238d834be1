/*
 * Packs two ints into a Parcel, first and then second, and the Parcel constructor reads them back
 * in that order. The two methods must change together, or the values come back swapped or misread.
 */
package pl.com.jaldetra.tisandroid.activity.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Two ints, e.g. a pair of list positions, that travel in a Bundle.
 */
public class Pair implements Parcelable {

    public final int first;
    public final int second;

    public Pair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    protected Pair(Parcel in) {
        first = in.readInt();
        second = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(first);
        dest.writeInt(second);
    }

    public static final Creator<Pair> CREATOR = new Creator<Pair>() {
        @Override
        public Pair createFromParcel(Parcel in) {
            return new Pair(in);
        }

        @Override
        public Pair[] newArray(int size) {
            return new Pair[size];
        }
    };
}
