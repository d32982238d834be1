// Stand-in for the jsqlite binding (served by no registry), built on sqlite-jdbc + mod_spatialite.
package jsqlite;

/** The shapefile text cannot be read or written in the given charset. */
public class EncodingException extends Exception {

    public EncodingException(String message) {
        super(message);
    }
}
