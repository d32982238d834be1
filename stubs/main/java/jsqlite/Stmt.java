// Stand-in for the jsqlite binding (served by no registry), built on sqlite-jdbc + mod_spatialite.
package jsqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A prepared statement. Parameters are 1-based and columns 0-based, as in SQLite. Unbound
 * parameters are NULL and bindings survive reset(). A statement that is not a query runs on
 * step(), which then returns false. Like sqlite3, stepping again after the last row (or after a
 * statement that was not a query) starts the statement over.
 */
public class Stmt {

    private final PreparedStatement ps;
    private final int columnCount;
    private ResultSet rs;

    Stmt(PreparedStatement ps) {
        this.ps = ps;
        int count;
        try {
            count = ps.getMetaData().getColumnCount();
        } catch (SQLException e) {
            count = 0; // not a query
        }
        columnCount = count;
    }

    public boolean step() throws Exception {
        try {
            if (rs == null) {
                if (!ps.execute()) {
                    return false;
                }
                rs = ps.getResultSet();
            }
            if (rs.next()) {
                return true;
            }
            reset();
            return false;
        } catch (SQLException e) {
            throw Database.wrap(e);
        }
    }

    public void reset() throws Exception {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                throw Database.wrap(e);
            } finally {
                rs = null;
            }
        }
    }

    public void clear_bindings() throws Exception {
        try {
            ps.clearParameters();
        } catch (SQLException e) {
            throw Database.wrap(e);
        }
    }

    public void close() throws Exception {
        try {
            reset();
        } finally {
            try {
                ps.close();
            } catch (SQLException e) {
                throw Database.wrap(e);
            }
        }
    }

    public void bind(int pos, int value) throws Exception {
        bind(pos, (Object) Integer.valueOf(value));
    }

    public void bind(int pos, long value) throws Exception {
        bind(pos, (Object) Long.valueOf(value));
    }

    public void bind(int pos, double value) throws Exception {
        bind(pos, (Object) Double.valueOf(value));
    }

    public void bind(int pos, String value) throws Exception {
        bind(pos, (Object) value);
    }

    public void bind(int pos, byte[] value) throws Exception {
        bind(pos, (Object) value);
    }

    private void bind(int pos, Object value) throws Exception {
        try {
            ps.setObject(pos, value);
        } catch (SQLException e) {
            throw Database.wrap(e);
        }
    }

    public int column_count() throws Exception {
        return columnCount;
    }

    public int column_int(int col) throws Exception {
        return get(col, ResultSet::getInt);
    }

    public long column_long(int col) throws Exception {
        return get(col, ResultSet::getLong);
    }

    public double column_double(int col) throws Exception {
        return get(col, ResultSet::getDouble);
    }

    /** The value as text, or null for NULL. */
    public String column_string(int col) throws Exception {
        return get(col, ResultSet::getString);
    }

    /** The value as bytes, or null for NULL. */
    public byte[] column_bytes(int col) throws Exception {
        return get(col, ResultSet::getBytes);
    }

    private interface Column<T> {
        T get(ResultSet rs, int col) throws SQLException;
    }

    private <T> T get(int col, Column<T> column) throws Exception {
        if (rs == null) {
            throw new Exception("No current row: step() has not returned true");
        }
        try {
            return column.get(rs, col + 1);
        } catch (SQLException e) {
            throw Database.wrap(e);
        }
    }
}
