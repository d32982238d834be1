package pl.com.norveno.android.libs.mlasextension.activities.utils;

/**
 * The name filter of the map library, under the name the measurement screens import.
 */
public class SpecialCharactersInputFilter extends pl.com.norveno.android.libs.mlas.activities.utils.SpecialCharactersInputFilter {
}
