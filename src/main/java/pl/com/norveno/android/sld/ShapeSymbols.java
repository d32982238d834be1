package pl.com.norveno.android.sld;

import java.util.Locale;

/**
 * Hatch marks of pattern fills, named in SLD as "shape://slash" and so on.
 */
public enum ShapeSymbols {
	VERTLINE, HORLINE, SLASH, BACKSLASH, PLUS, TIMES, DOT;

	private static final String PREFIX = "shape://";

	@Override
	public String toString() {
		return PREFIX + name().toLowerCase(Locale.ENGLISH);
	}

	/**
	 * @return the mark with this SLD name, or null
	 */
	public static ShapeSymbols fromString(String name) {
		for (ShapeSymbols symbol : values()) {
			if (symbol.toString().equalsIgnoreCase(name)) {
				return symbol;
			}
		}
		return null;
	}
}
