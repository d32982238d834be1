package pl.com.norveno.android.libs.commons.epsg;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Remembers the EPSG code picked last, in the default shared preferences: one for imports of all
 * kinds and one for map layers.
 */
public final class EPSGLastChoicePersister {

    private static final String LAST_EPSG_FOR_ALL_KEY = "lastPickedEpsgForAll";
    private static final String LAST_EPSG_FOR_MAP_KEY = "lastPickedEpsgForMap";

    private EPSGLastChoicePersister() {
    }

    /**
     * @return the code as text, or null when none was stored
     */
    public static String getLastPickedEPSGCodeForAll(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(LAST_EPSG_FOR_ALL_KEY, null);
    }

    public static void setLastPickedCodeForAll(Context context, String code) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LAST_EPSG_FOR_ALL_KEY, code).apply();
    }

    public static void setLastPickedCodeForMap(Context context, String code) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LAST_EPSG_FOR_MAP_KEY, code).apply();
    }
}
