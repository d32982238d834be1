// Stand-in for the jsqlite binding (served by no registry), built on sqlite-jdbc + mod_spatialite.
package jsqlite;

/** The shapefile cannot be read or holds a shape type that is not supported. */
public class InvalidShapeException extends Exception {

    public InvalidShapeException(String message) {
        super(message);
    }
}
