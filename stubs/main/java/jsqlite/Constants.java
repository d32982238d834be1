// Stand-in for the jsqlite binding (served by no registry), built on sqlite-jdbc + mod_spatialite.
package jsqlite;

/** Open flags, as in sqlite3_open_v2. */
public final class Constants {

    public static final int SQLITE_OPEN_READONLY = 1;
    public static final int SQLITE_OPEN_READWRITE = 2;
    public static final int SQLITE_OPEN_CREATE = 4;

    private Constants() {
    }
}
