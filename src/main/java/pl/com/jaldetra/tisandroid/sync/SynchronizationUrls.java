package pl.com.jaldetra.tisandroid.sync;

import android.content.Context;
import android.preference.PreferenceManager;

public class SynchronizationUrls {
    /**
     * The key of the server address in the default SharedPreferences. When it is unset the
     * address is SERVER_PATH.
     */
    public static final String SERVER_ADDRESS_KEY = "server_address";
    private static final String SERVER_PATH = "http://203.0.113.10/tisapi";

    public static final String POST_BLOCK_WOODS = "/blockwoods";
    public static final String POST_CUTTED_WOODS = "/batch/checkbatch";
    public static final String POST_CUTTED_BATCHES = "/batch/enddate";
    public static final String GET_BLOCKS = "/blocks";
    public static final String GET_SPECIES = "/species";
    public static final String GET_ACTIVE_BATCH = "/batch/list/active";
    public static final String GET_COMPLETED_BATCH = "/batch/list/completed";
    public static final String GET_BATCH_DETAILS = "/batch/";

    /**
     * The full URL of one of the paths above on the server address currently set.
     */
    public static String url(Context context, String path) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SERVER_ADDRESS_KEY, SERVER_PATH) + path;
    }
}
