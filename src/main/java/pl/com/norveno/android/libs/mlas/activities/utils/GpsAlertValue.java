package pl.com.norveno.android.libs.mlas.activities.utils;

/**
 * One choice of a GPS notice setting: the value stored in the preferences and the label shown.
 */
public class GpsAlertValue<T> {
    private final T value;
    private final String label;

    public GpsAlertValue(T value, String label) {
        this.value = value;
        this.label = label;
    }

    public T getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    /** The label, which AutoCompleteTextView puts into the field when the choice is picked. */
    @Override
    public String toString() {
        return label;
    }
}
