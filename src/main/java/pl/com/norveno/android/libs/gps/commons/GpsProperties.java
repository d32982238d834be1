/*
 * Wraps one private SharedPreferences file, named by a string resource, behind a process-wide
 * singleton. initInstance must run before getInstance, which returns null until then. Getters fall
 * back to an empty string, 0, false or an empty list when a key is absent. String and boolean
 * writes use commit, which writes synchronously, while int and set writes use apply, which writes
 * in the background.
 */
package pl.com.norveno.android.libs.gps.commons;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import pl.com.norveno.android.libs.gps.R;

public class GpsProperties {

    private static GpsProperties instance = null;
    private SharedPreferences sharedPrefs;
    private static final int DEFAULT_INT = 0;
    private static final boolean DEFAULT_BOOL = false;
    private static final String EMPTY_STRING = "";

    /**
     * These strings are the stored keys; changing one leaves values already saved under the old
     * string unreachable.
     */
    public final class GpsPropertiesKey {
        public static final String gpsDatumEpsg = "gpsDatumEpsg";
        public static final String latitudeParam = "latitude";
        public static final String longitudeParam = "longitude";
        public final static String gpsBluetoothAddress = "gpsBluetoohtAddress";
        public final static String gpsBluetoothName = "gpsBluetoohtName";
        public static final String gpsInternalApiDoNotShowHelpDialog = "gpsInternalApiDoNotShowHelpDialog";
        public static final String mockNmeaLogPath = "mockNmeaLogPath";

    }

    public static GpsProperties getInstance() {
        return instance;
    }

    /**
     * Each call replaces the instance. getInstance is not synchronized, so it should follow
     * initialisation.
     */
    public static synchronized void initInstance(final Context appContext) {
        instance = new GpsProperties(appContext);
    }

    private GpsProperties(final Context appContext) {
        sharedPrefs = appContext.getSharedPreferences(appContext.getString(R.string.shared_prefs),
                Context.MODE_PRIVATE);
    }

    public void putPreference(final String key, final String value) {
        final SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putString(key, value);
        ed.commit();
    }

    public void putPreference(final String key, final int value) {
        final SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putInt(key, value);
        ed.apply();
    }

    public void putPreference(final String key, final boolean value) {
        final SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putBoolean(key, value);
        ed.commit();
    }

    public List<String> getSetPreference(final String key) {
        // Copies the stored set into a new list whose order is not defined.
        return new ArrayList<String>(sharedPrefs.getStringSet(key, new HashSet<String>()));
    }

    public void putSetPreference(final String key, final List<String> values) {
        // Duplicates collapse, so ["a", "a", "b"] is stored as two entries.
        sharedPrefs.edit().putStringSet(key, new HashSet<String>(values)).apply();
    }

    public String getPreference(final String key) {
        return sharedPrefs.getString(key, EMPTY_STRING);
    }

    public int getIntPreference(String key) {
        return getIntPreference(key, DEFAULT_INT);
    }

    /**
     * The caller's default is returned only when the key is absent.
     */
    public int getIntPreference(String key, int defaultInt) {
        return sharedPrefs.getInt(key, defaultInt);
    }

    public boolean getBoolPreference(String key) {
        return sharedPrefs.getBoolean(key, DEFAULT_BOOL);
    }

}
