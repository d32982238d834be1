package pl.com.norveno.android.libs.properties;

import android.content.Context;
import android.content.SharedPreferences;

public class TCloudProperties {
    private static final String PREFS_NAME = "pl.com.norveno.android.libs.properties.tcloud";

    private static final String OSM_MAP_ID = "osmMapId";
    private static final String SERVER_URL = "serverUrl";
    /**
     * The TCloud server has no known address; this placeholder (a documentation address) is
     * replaced through setServerUrl.
     */
    public static final String DEFAULT_SERVER_URL = "http://203.0.113.10/tcloud";

    public static int getOSMMapId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 means no OSM map id has been stored yet.
        return sp.getInt(OSM_MAP_ID, -1);
    }

    public static void setOSMMapId(Context context, int osmMapId) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but a following getOSMMapId already sees the new
        // value.
        sp.edit().putInt(OSM_MAP_ID, osmMapId).apply();
    }

    /**
     * The address of the TCloud server, without a trailing slash.
     */
    public static String getServerUrl(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getString(SERVER_URL, DEFAULT_SERVER_URL);
    }

    /**
     * The url with the default address (under which the seeded layers and servers name the TCloud
     * server) replaced by the server address set.
     */
    public static String resolveUrl(Context context, String url) {
        return url.startsWith(DEFAULT_SERVER_URL) ? getServerUrl(context) + url.substring(DEFAULT_SERVER_URL.length()) : url;
    }

    public static void setServerUrl(Context context, String serverUrl) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(SERVER_URL, serverUrl).apply();
    }
}
