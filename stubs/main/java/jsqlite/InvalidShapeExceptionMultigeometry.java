// Stand-in for the jsqlite binding (served by no registry), built on sqlite-jdbc + mod_spatialite.
package jsqlite;

/** A layer holds features of more than one part where single parts are required. */
public class InvalidShapeExceptionMultigeometry extends InvalidShapeException {

    public InvalidShapeExceptionMultigeometry() {
        super("Multi-part geometries are not supported");
    }
}
