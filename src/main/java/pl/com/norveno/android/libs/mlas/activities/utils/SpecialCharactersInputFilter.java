package pl.com.norveno.android.libs.mlas.activities.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps only the characters that may make up a table or column name: letters, digits, spaces, '_'
 * and '-'. Anything else typed or pasted is dropped.
 */
public class SpecialCharactersInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder(end - start);
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-') {
                kept.append(c);
            }
        }
        // null keeps the source as it is, spans included.
        return kept.length() == end - start ? null : kept;
    }
}
