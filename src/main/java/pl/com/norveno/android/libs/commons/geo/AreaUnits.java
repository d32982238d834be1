package pl.com.norveno.android.libs.commons.geo;

/**
 * Units an area is shown in.
 */
public enum AreaUnits {
    SQ_METER(1, "m\u00b2");

    /**
     * Square metres in one unit.
     */
    public final double perUnit;
    public final String symbol;

    AreaUnits(double perUnit, String symbol) {
        this.perUnit = perUnit;
        this.symbol = symbol;
    }
}
