package pl.com.jaldetra.caliper.messaging;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One frame between the app and the caliper: the configuration the app sends, the caliper's
 * confirmation of it, or a survey reading. MessageFactory creates messages and turns them into
 * frames and back.
 */
public class Message implements Parcelable {

    public enum Type {
        /** App to caliper: the unit and the mode. */
        CONFIGURATION,
        /** Caliper to app: the configuration was taken. */
        CONFIGURATION_CONFIRMATION,
        /** Caliper to app: one reading and the push number of the caliper's button. */
        SURVEY
    }

    private final Type type;
    private final char unit;
    private final char mode;
    private final double value;
    private final int decimalPushNo;

    Message(Type type, char unit, char mode, double value, int decimalPushNo) {
        this.type = type;
        this.unit = unit;
        this.mode = mode;
        this.value = value;
        this.decimalPushNo = decimalPushNo;
    }

    public Type getType() {
        return type;
    }

    /**
     * The reading of a SURVEY message, in the configured unit; 0 for the other types.
     */
    public double getValue() {
        return value;
    }

    /**
     * The push number of a SURVEY message: it grows by one with each press of the caliper's button,
     * and readings sent for the same press share it. 0 for the other types.
     */
    public int getDecimalPushNo() {
        return decimalPushNo;
    }

    /**
     * 'c' (centimetres) or 'i' (inches) in a CONFIGURATION message.
     */
    char getUnit() {
        return unit;
    }

    char getMode() {
        return mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeInt(unit);
        dest.writeInt(mode);
        dest.writeDouble(value);
        dest.writeInt(decimalPushNo);
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {

        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(Type.valueOf(source.readString()), (char) source.readInt(),
                    (char) source.readInt(), source.readDouble(), source.readInt());
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
