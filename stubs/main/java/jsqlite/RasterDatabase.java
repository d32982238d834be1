// Stand-in for the jsqlite binding (served by no registry), built on sqlite-jdbc + mod_spatialite.
package jsqlite;

/** A database of raster tile tables. */
public class RasterDatabase extends Database {

    /** Drops the table if it exists. */
    public void drop_table(String table) throws Exception {
        exec("DROP TABLE IF EXISTS " + quote(table), null);
    }

    /** The rollback journal SQLite keeps beside the database file. */
    public static String getJournalFilePath(String dbPath) {
        return dbPath + "-journal";
    }
}
