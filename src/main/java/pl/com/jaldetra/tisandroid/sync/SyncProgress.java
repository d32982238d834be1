/*
 * Immutable progress value holding a count, its maximum and a message, which can be written to a
 * Parcel and rebuilt from one.
 */
package pl.com.jaldetra.tisandroid.sync;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncProgress implements Parcelable {

    public final int progress;
    public final int max;
    public final String message;

    public SyncProgress(int progress, int max, String message) {
        this.progress = progress;
        this.max = max;
        this.message = message;
    }

    /**
     * Reads the fields in the order writeToParcel writes them: progress, max, then message.
     * Changing one order without the other assigns values to the wrong fields.
     */
    protected SyncProgress(Parcel in) {
        progress = in.readInt();
        max = in.readInt();
        message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(progress);
        dest.writeInt(max);
        dest.writeString(message);
    }

    /**
     * Static creator that Android uses to rebuild instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<SyncProgress> CREATOR = new Parcelable.Creator<SyncProgress>() {
        @Override
        public SyncProgress createFromParcel(Parcel in) {
            return new SyncProgress(in);
        }

        @Override
        public SyncProgress[] newArray(int size) {
            return new SyncProgress[size];
        }
    };
}
