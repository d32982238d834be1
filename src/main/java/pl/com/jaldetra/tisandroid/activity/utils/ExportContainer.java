/*
 * Carries an export's groups of surveys through a Parcel. writeToParcel writes the number of
 * groups, then each group's name followed by its survey list. The Parcel constructor reads them
 * back in that same order, and because the map is a LinkedHashMap the groups come out in the order
 * they were put.
 */
package pl.com.jaldetra.tisandroid.activity.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The surveys of one export, grouped by project name in the order the groups were put.
 */
public class ExportContainer implements Parcelable {

    /**
     * Public and mutable: callers fill the map directly.
     */
    public LinkedHashMap<String, ArrayList<Survey>> surveys = new LinkedHashMap<>();

    public ExportContainer() {
    }

    protected ExportContainer(Parcel in) {
        // Must mirror writeToParcel field for field; a change to one without the other misreads
        // every later group.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            ArrayList<Survey> list = new ArrayList<>();
            in.readTypedList(list, Survey.CREATOR);
            surveys.put(key, list);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(surveys.size());
        for (Map.Entry<String, ArrayList<Survey>> entry : surveys.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeTypedList(entry.getValue());
        }
    }

    public static final Creator<ExportContainer> CREATOR = new Creator<ExportContainer>() {
        @Override
        public ExportContainer createFromParcel(Parcel in) {
            return new ExportContainer(in);
        }

        @Override
        public ExportContainer[] newArray(int size) {
            return new ExportContainer[size];
        }
    };
}
