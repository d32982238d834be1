// Stand-in for the jsqlite binding (served by no registry), built on sqlite-jdbc + mod_spatialite.
package jsqlite;

/** Receives the rows of Database.exec, each column as text (null for NULL). */
public interface Callback {

    /** Returns true to stop the exec call after this row. */
    boolean newrow(String[] rowdata);
}
