package pl.com.norveno.android.libs.commons.lang;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers for strings.
 */
public final class StringUtils {

    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    private static final Pattern WHITESPACE_RUN = Pattern.compile("\\s+");

    private StringUtils() {
    }

    /**
     * @return true when the string is null or has no characters (whitespace is not treated as empty)
     */
    public static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Strips diacritical marks, e.g. "Zażółć gęślą jaźń" gives "Zazolc gesla jazn". The string is
     * decomposed (NFD) and the combining marks are dropped; the Polish "ł"/"Ł", which NFD does not
     * decompose, are mapped to "l"/"L". A null input gives null.
     */
    public static String removeDiacriticalMarks(String string) {
        if (string == null) {
            return null;
        }
        String decomposed = Normalizer.normalize(string, Normalizer.Form.NFD);
        String stripped = COMBINING_MARKS.matcher(decomposed).replaceAll("");
        return stripped.replace('\u0142', 'l').replace('\u0141', 'L');
    }

    /**
     * Turns a name into a form usable as a table or column name: leading and trailing whitespace is
     * removed, every inner run of whitespace becomes a single underscore and all letters are lower
     * case. For example " Tree  Height " gives "tree_height", so "Name" and "name " normalize to the
     * same value. A null input gives null.
     */
    public static String normalizeWhitespaceAndCapitalization(String string) {
        if (string == null) {
            return null;
        }
        String joined = WHITESPACE_RUN.matcher(string.trim()).replaceAll("_");
        return joined.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Counts the occurrences of a character, e.g. ';' in "a;b;c" gives 2. A null string gives 0.
     */
    public static int countOccurrences(String string, char character) {
        if (string == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < string.length(); i++) {
            if (string.charAt(i) == character) {
                count++;
            }
        }
        return count;
    }

    /**
     * Splits a string at every occurrence of the separator, e.g. "a.jpg;b.jpg" with ';' gives
     * [a.jpg, b.jpg]. Empty items are kept, except that a null or empty string gives an empty list.
     *
     * @return a new, modifiable list
     */
    public static ArrayList<String> splitStringByChar(String string, char separator) {
        ArrayList<String> items = new ArrayList<>();
        if (isNullOrEmpty(string)) {
            return items;
        }
        int start = 0;
        int index;
        while ((index = string.indexOf(separator, start)) >= 0) {
            items.add(string.substring(start, index));
            start = index + 1;
        }
        items.add(string.substring(start));
        return items;
    }

    /**
     * Joins the items with the separator, e.g. [a.jpg, b.jpg] with ';' gives "a.jpg;b.jpg". Null
     * items are written as empty strings; a null or empty collection gives an empty string. This is
     * the reverse of {@link #splitStringByChar(String, char)}.
     */
    public static String mergeItemsWithChar(Collection<String> items, char separator) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String item : items) {
            if (!first) {
                builder.append(separator);
            }
            if (item != null) {
                builder.append(item);
            }
            first = false;
        }
        return builder.toString();
    }
}
