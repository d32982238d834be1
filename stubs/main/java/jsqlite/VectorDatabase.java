// Stand-in for the jsqlite binding (served by no registry), built on sqlite-jdbc + mod_spatialite.
package jsqlite;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A SpatiaLite database of vector layers, whose geometry column is "Geometry". attach_other_db
 * attaches a database under the name "other_db".
 */
public class VectorDatabase extends Database {

    private static final String ATTACHED = "other_db";
    private static final String SAVEPOINT = "jsqlite_transaction";
    private static final String SHAPE = "temp.jsqlite_shape";

    /** Opens the file, creating it with the spatial metadata when it is missing. */
    public void openOrCreate(String path, int mode) throws Exception {
        boolean exists = new File(path).exists();
        open(path, exists ? mode : mode | Constants.SQLITE_OPEN_READWRITE | Constants.SQLITE_OPEN_CREATE);
        if (!exists || (mode & Constants.SQLITE_OPEN_READWRITE) != 0 && !table_exists("geometry_columns")) {
            spatialite_create();
        }
    }

    /**
     * Loads the shapefile (with its .shx and .dbf) into a new table: "PK_UID", the DBF columns and
     * a 2D "Geometry" column of the SRID, with a spatial index. Its type is POINT, LINESTRING or
     * POLYGON, or MULTI... when some feature has several parts. Works inside a transaction.
     * Returns false when a file of the set is missing.
     */
    public boolean importShapefile(File shp, String table, int srid, String encoding)
            throws EncodingException, InvalidShapeException, Exception {
        String base = shp.getPath().replaceAll("(?i)\\.shp$", "");
        File dbf = new File(base + ".dbf");
        if (!shp.isFile() || !new File(base + ".shx").isFile() || !dbf.isFile()) {
            return false;
        }
        encoding = encoding == null ? "UTF-8" : encoding;
        String type;
        List<String> dbfNames;
        try {
            int shapeType = Shapefile.shapeType(shp);
            type = shapeType % 10 == 1 || shapeType % 10 == 8 ? "POINT" : shapeType % 10 == 3 ? "LINESTRING"
                    : shapeType % 10 == 5 ? "POLYGON" : null;
            if (type == null) {
                throw new InvalidShapeException("Unsupported shape type " + shapeType + " in " + shp);
            }
            dbfNames = Shapefile.dbfFieldNames(dbf, encoding);
        } catch (IOException | RuntimeException e) {
            throw new InvalidShapeException("Cannot read " + shp + ": " + e);
        }
        exec("SAVEPOINT jsqlite_import", null);
        try {
            List<String[]> columns = openShape(base, encoding, srid);
            if (columns == null) {
                throw openShape(base, "ISO-8859-1", srid) != null
                        ? new EncodingException("Cannot read " + shp + " as " + encoding)
                        : new InvalidShapeException("Cannot read " + shp);
            }
            String parts = first("SELECT MAX(NumGeometries(Geometry)) FROM " + SHAPE);
            boolean multi = parts != null && Integer.parseInt(parts) > 1;
            StringBuilder create = new StringBuilder(" (\"PK_UID\" INTEGER PRIMARY KEY AUTOINCREMENT");
            StringBuilder insert = new StringBuilder(" (\"PK_UID\"");
            StringBuilder select = new StringBuilder(" SELECT PKUID");
            List<String> names = new ArrayList<String>();
            names.add("pk_uid");
            names.add("geometry");
            for (int i = 0; i < columns.size(); i++) {
                // VirtualShape gives the names in lower case, the DBF as they were written.
                String name = columns.size() == dbfNames.size() ? dbfNames.get(i) : columns.get(i)[0];
                String unique = name;
                for (int k = 1; names.contains(unique.toLowerCase(Locale.ROOT)); k++) {
                    unique = name + "_" + k;
                }
                names.add(unique.toLowerCase(Locale.ROOT));
                create.append(", ").append(quote(unique)).append(' ').append(columns.get(i)[1]);
                insert.append(", ").append(quote(unique));
                select.append(", ").append(quote(columns.get(i)[0]));
            }
            exec("CREATE TABLE " + quote(table) + create + ")", null);
            if (!"1".equals(first("SELECT AddGeometryColumn(" + literal(table) + ", 'Geometry', " + srid
                    + ", '" + (multi ? "MULTI" : "") + type + "', 'XY')"))) {
                throw new Exception("Cannot add a geometry column of SRID " + srid + " to " + table);
            }
            exec("INSERT INTO " + quote(table) + insert + ", \"Geometry\")" + select + ", CastToXY("
                    + (multi ? "CastToMulti" : "CastToSingle") + "(Geometry)) FROM " + SHAPE, null);
            exec("SELECT CreateSpatialIndex(" + literal(table) + ", 'Geometry')", null);
            int rows = Integer.parseInt(first("SELECT COUNT(*) FROM " + quote(table)));
            if (rows < Shapefile.dbfRecordCount(dbf, false)) {
                // VirtualShape stops without an error at a record it cannot read. Every byte is
                // valid ISO-8859-1, so more records read that way mean the text was the trouble.
                openShape(base, "ISO-8859-1", srid);
                if (rows < Integer.parseInt(first("SELECT COUNT(*) FROM " + SHAPE))) {
                    throw new EncodingException("Cannot read all records of " + shp + " as " + encoding);
                }
                if (rows < Shapefile.dbfRecordCount(dbf, true)) {
                    throw new InvalidShapeException("Cannot read all records of " + shp);
                }
            }
            exec("DROP TABLE " + SHAPE + "; RELEASE jsqlite_import", null);
            return true;
        } catch (Exception | IOException | RuntimeException e) {
            exec("ROLLBACK TO jsqlite_import; RELEASE jsqlite_import", null);
            throw e instanceof Exception ? (Exception) e : new InvalidShapeException("Cannot read " + shp + ": " + e);
        }
    }

    /** Opens the shapefile as SHAPE; returns its DBF columns (name, type), or null if unreadable. */
    private List<String[]> openShape(String base, String encoding, int srid) throws Exception {
        exec("DROP TABLE IF EXISTS " + SHAPE + "; CREATE VIRTUAL TABLE " + SHAPE + " USING VirtualShape("
                + literal(base) + ", " + literal(encoding) + ", " + srid + ")", null);
        TableResult info = new TableResult(0);
        exec("PRAGMA temp.table_info(jsqlite_shape)", info);
        // When VirtualShape cannot read the files, it has just the columns PKUID and Geometry.
        if ("PKUID".equals(info.rows.get(0)[1])) {
            return null;
        }
        List<String[]> columns = new ArrayList<String[]>();
        for (String[] row : info.rows.subList(2, info.rows.size())) {
            columns.add(new String[] {row[1], row[2]});
        }
        return columns;
    }

    public void attach_other_db(String path) throws Exception {
        exec("ATTACH DATABASE " + literal(path) + " AS " + ATTACHED, null);
    }

    /** Does nothing when no database is attached. */
    public void detach_other_db() throws Exception {
        execUnless("DETACH DATABASE " + ATTACHED, "no such database");
    }

    /** INSERT INTO table (insertColumns) SELECT selectColumns FROM other_db.table. */
    public void copy_table_from_attached_db(String table, String insertColumns, String selectColumns)
            throws Exception {
        exec("INSERT INTO main." + quote(table) + " (" + insertColumns + ") SELECT " + selectColumns
                + " FROM " + ATTACHED + "." + quote(table), null);
    }

    public void add_column_to_table(String table, String column, String sqlType) throws Exception {
        exec("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column) + " " + sqlType, null);
    }

    /** Names compare without case, as in SQL. */
    public boolean column_exists_in_table(String table, String column) throws Exception {
        return first("SELECT 1 FROM pragma_table_info(" + literal(table) + ") WHERE name = "
                + literal(column) + " COLLATE NOCASE") != null;
    }

    /** Names compare without case, as in SQL; views count too. */
    public boolean table_exists(String table) throws Exception {
        return first("SELECT 1 FROM sqlite_master WHERE type IN ('table', 'view') AND name = "
                + literal(table) + " COLLATE NOCASE") != null;
    }

    /** Drops the spatial index, the geometry column's registration and the table, if it exists. */
    public void drop_table(String table, String geomColumn) throws Exception {
        if (!table_exists(table)) {
            return;
        }
        String where = " WHERE lower(f_table_name) = lower(" + literal(table)
                + ") AND lower(f_geometry_column) = lower(" + literal(geomColumn) + ")";
        String indexed = table_exists("geometry_columns")
                ? first("SELECT spatial_index_enabled FROM geometry_columns" + where) : null;
        String args = "(" + literal(table) + ", " + literal(geomColumn) + ")";
        if (indexed != null && !"0".equals(indexed)) {
            exec("SELECT DisableSpatialIndex" + args + "; DROP TABLE IF EXISTS "
                    + quote("idx_" + table + "_" + geomColumn), null);
        }
        if (indexed != null) {
            exec("SELECT DiscardGeometryColumn" + args, null);
        }
        exec("DROP TABLE " + quote(table), null);
    }

    /** The average number of points of the geometries in column "Geometry" (0 for none). */
    public int getAvgGeomPointNum(String table) throws Exception {
        String average = first("SELECT AVG(ST_NPoints(Geometry)) FROM " + quote(table));
        return average == null ? 0 : (int) Math.round(Double.parseDouble(average));
    }

    /** The average size in bytes of the geometry BLOBs in column "Geometry" (0 for none). */
    public double getAvgGeomSize(String table) throws Exception {
        String average = first("SELECT AVG(length(Geometry)) FROM " + quote(table));
        return average == null ? 0 : Double.parseDouble(average);
    }

    /** Starts a transaction (a savepoint, so it may be nested in another one). */
    public void beginTransaction() throws Exception {
        exec("SAVEPOINT " + SAVEPOINT, null);
    }

    /** Does nothing when no transaction of beginTransaction is open. */
    public void commitTransaction() throws Exception {
        execUnless("RELEASE " + SAVEPOINT, "no such savepoint");
    }

    /** Does nothing when no transaction of beginTransaction is open. */
    public void rollbackTransaction() throws Exception {
        execUnless("ROLLBACK TO " + SAVEPOINT + "; RELEASE " + SAVEPOINT, "no such savepoint");
    }

    private void execUnless(String sql, String ignoredError) throws Exception {
        try {
            exec(sql, null);
        } catch (Exception e) {
            if (e.getMessage() == null || !e.getMessage().contains(ignoredError)) {
                throw e;
            }
        }
    }

    /**
     * A name safe as an SQL identifier: lower case, without diacritics, each character other than
     * a-z, 0-9 and '_' replaced by '_', and "v" put before a leading digit (or an empty name).
     */
    public static String getNormalizedTableName(String name) {
        String result = Normalizer.normalize(name.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replace('ł', 'l').replace('đ', 'd').replace('ø', 'o')
                .replaceAll("[^a-z0-9_]", "_");
        return result.isEmpty() || Character.isDigit(result.charAt(0)) ? "v" + result : result;
    }
}
