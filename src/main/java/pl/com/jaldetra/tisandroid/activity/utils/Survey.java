/*
 * Puts one row into a Parcel as its PK_UID, its guid, and then its attribute list. Each Attribute
 * in turn writes its column name and then its value. The Parcel constructors read every field in
 * that same order. The list handed to the constructor is kept as it is, and getAttributes returns
 * that same list, so changes to it show up in the Survey.
 */
package pl.com.jaldetra.tisandroid.activity.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a project's table: its PK_UID, its guid and the values of the shown columns, in
 * column order.
 */
public class Survey implements Parcelable {

    private final long pkUid;
    private final String guid;
    private final List<Attribute> attributes;

    public Survey(long pkUid, String guid, List<Attribute> attributes) {
        this.pkUid = pkUid;
        this.guid = guid;
        this.attributes = attributes;
    }

    protected Survey(Parcel in) {
        pkUid = in.readLong();
        guid = in.readString();
        // After unparcelling, the row holds a fresh ArrayList that readTypedList fills with
        // Attributes rebuilt through Attribute.CREATOR.
        attributes = new ArrayList<>();
        in.readTypedList(attributes, Attribute.CREATOR);
    }

    public long getPkUid() {
        return pkUid;
    }

    public String getGuid() {
        return guid;
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(pkUid);
        dest.writeString(guid);
        // Writes each Attribute through its own writeToParcel, so Attribute's field order is part
        // of this format.
        dest.writeTypedList(attributes);
    }

    public static final Creator<Survey> CREATOR = new Creator<Survey>() {
        @Override
        public Survey createFromParcel(Parcel in) {
            return new Survey(in);
        }

        @Override
        public Survey[] newArray(int size) {
            return new Survey[size];
        }
    };

    /**
     * The value of one column; null for NULL.
     */
    public static class Attribute implements Parcelable {

        private final String name;
        /**
         * A null value, standing for NULL, survives a parcel round trip, since Parcel writes and
         * reads null strings.
         */
        private final String value;

        public Attribute(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Reads the name before the value, matching writeToParcel.
         */
        protected Attribute(Parcel in) {
            name = in.readString();
            value = in.readString();
        }

        /**
         * The column name.
         */
        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(value);
        }

        public static final Creator<Attribute> CREATOR = new Creator<Attribute>() {
            @Override
            public Attribute createFromParcel(Parcel in) {
                return new Attribute(in);
            }

            @Override
            public Attribute[] newArray(int size) {
                return new Attribute[size];
            }
        };
    }
}
