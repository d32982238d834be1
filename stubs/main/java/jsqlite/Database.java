// Stand-in for the jsqlite binding (served by no registry), built on sqlite-jdbc + mod_spatialite.
package jsqlite;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** One SQLite connection with SpatiaLite loaded. */
public class Database {

    private static final Pattern TRIGGER_START =
            Pattern.compile("(?is)\\s*CREATE\\s+(TEMP\\s+|TEMPORARY\\s+)?TRIGGER\\b.*");
    private static final Pattern TRIGGER_END = Pattern.compile("(?is).*\\bEND\\s*;");

    private Connection connection;

    /** Opens the file with the Constants.SQLITE_OPEN_* flags, closing any earlier connection. */
    public void open(String path, int mode) throws Exception {
        close();
        SQLiteConfig config = new SQLiteConfig();
        config.enableLoadExtension(true);
        if ((mode & Constants.SQLITE_OPEN_READWRITE) == 0) {
            config.setReadOnly(true);
        }
        if ((mode & Constants.SQLITE_OPEN_CREATE) == 0) {
            config.resetOpenMode(SQLiteOpenMode.CREATE);
        }
        try {
            connection = config.createConnection("jdbc:sqlite:" + path);
            try (Statement st = connection.createStatement()) {
                st.execute("SELECT load_extension('mod_spatialite')");
            }
        } catch (SQLException e) {
            close();
            throw wrap(e);
        }
    }

    public boolean isOpened() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public void close() throws Exception {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                throw wrap(e);
            } finally {
                connection = null;
            }
        }
    }

    /**
     * Runs one or more statements separated by ';'. The rows of each query go to the callback
     * (if any) as text; a callback returning true ends the call.
     */
    public void exec(String sql, Callback callback) throws Exception {
        try (Statement st = connection().createStatement()) {
            for (String single : split(sql)) {
                if (!st.execute(single)) {
                    continue;
                }
                try (ResultSet rs = st.getResultSet()) {
                    while (rs.next()) {
                        if (callback == null) {
                            continue;
                        }
                        String[] row = new String[rs.getMetaData().getColumnCount()];
                        for (int i = 0; i < row.length; i++) {
                            row[i] = rs.getString(i + 1);
                        }
                        if (callback.newrow(row)) {
                            return;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    /** Prepares the first statement of the SQL. */
    public Stmt prepare(String sql) throws Exception {
        try {
            return new Stmt(connection().prepareStatement(sql));
        } catch (SQLException e) {
            throw wrap(e);
        }
    }

    /** Creates the SpatiaLite metadata tables (InitSpatialMetadata). */
    public void spatialite_create() throws Exception {
        exec("SELECT InitSpatialMetadata(1)", null);
    }

    /**
     * Writes the table to the shapefile set shpPath + .shp/.shx/.dbf (and .prj, .cpg) and returns
     * the number of rows written. geomType may be null or "NULL" to take the type from
     * geometry_columns or the data; rows of another shape type are left out. Columns not in
     * lengths get a DBF type and width from their values.
     */
    public int dumpShp(String table, String geomColumn, String shpPath, String charset,
                       String geomType, AttributeMaxLength[] lengths) throws Exception {
        try {
            return Shapefile.write(connection(), table, geomColumn, shpPath, charset,
                    "NULL".equalsIgnoreCase(geomType) ? null : geomType, lengths);
        } catch (SQLException | IOException e) {
            throw wrap(e);
        }
    }

    /** The first column of the first row of the query, or null. */
    String first(String sql) throws Exception {
        TableResult result = new TableResult(1);
        exec(sql, result);
        return result.rows.isEmpty() ? null : result.rows.get(0)[0];
    }

    Connection connection() throws Exception {
        if (connection == null) {
            throw new Exception("Database is not open");
        }
        return connection;
    }

    static Exception wrap(java.lang.Exception e) {
        Exception result = new Exception(e.getMessage());
        result.initCause(e);
        return result;
    }

    static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /** Splits at ';' outside quotes and comments, keeping CREATE TRIGGER ... END whole. */
    static List<String> split(String sql) {
        List<String> result = new ArrayList<String>();
        int start = -1; // where the current statement's text begins, -1 before any
        int n = sql.length();
        for (int i = 0; i < n; i++) {
            char c = sql.charAt(i);
            if (c == '-' && sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? n : end;
            } else if (c == '/' && sql.startsWith("/*", i)) {
                int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 1;
            } else if (c == ';') {
                String statement = start < 0 ? null : sql.substring(start, i + 1);
                if (statement != null && (!TRIGGER_START.matcher(statement).matches()
                        || TRIGGER_END.matcher(statement).matches())) {
                    result.add(statement);
                    start = -1;
                }
            } else if (!Character.isWhitespace(c)) {
                start = start < 0 ? i : start;
                if (c == '\'' || c == '"' || c == '`' || c == '[') {
                    int end = sql.indexOf(c == '[' ? ']' : c, i + 1);
                    i = end < 0 ? n : end;
                }
            }
        }
        if (start >= 0) {
            result.add(sql.substring(start));
        }
        return result;
    }
}
