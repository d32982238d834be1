// Stand-in for the jsqlite binding (served by no registry), built on sqlite-jdbc + mod_spatialite.
package jsqlite;

public class Exception extends java.lang.Exception {

    public Exception(String message) {
        super(message);
    }
}
