package pl.com.norveno.android.libs.commons.geo;

/**
 * Units a length is shown in.
 */
public enum LengthUnits {
    METER(1, "m");

    /**
     * Metres in one unit.
     */
    public final double perUnit;
    public final String symbol;

    LengthUnits(double perUnit, String symbol) {
        this.perUnit = perUnit;
        this.symbol = symbol;
    }
}
