package pl.com.jaldetra.tisandroid;

/**
 * Build-wide settings of the app: its version (flavour) and the name of its folder on external
 * storage, where the CSV exports are written.
 */
public class Properties {

    public enum APP_VERSION {
        FLEGT_VERSION,
        STANDARD_VERSION
    }

    private static final APP_VERSION VERSION = APP_VERSION.FLEGT_VERSION;
    private static final String APP_DIRECTORY = "TIS";

    /**
     * In the FLEGT version the add button is hidden on the cutting tab.
     */
    public static APP_VERSION getVersion() {
        return VERSION;
    }

    public static String getAppDirectory() {
        return APP_DIRECTORY;
    }
}
