// Stand-in for the jsqlite binding (served by no registry), built on sqlite-jdbc + mod_spatialite.
package jsqlite;

/** The DBF width and field type (C, N, F or D) of one column in Database.dumpShp. */
public class AttributeMaxLength {

    final String column;
    final int length;
    final char dbfType;

    public AttributeMaxLength(String column, int length, char dbfType) {
        this.column = column;
        this.length = length;
        this.dbfType = dbfType;
    }
}
