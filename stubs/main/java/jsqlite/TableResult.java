// Stand-in for the jsqlite binding (served by no registry), built on sqlite-jdbc + mod_spatialite.
package jsqlite;

import java.util.Vector;

/** Collects the rows of Database.exec, at most maxRows of them when maxRows is above 0. */
public class TableResult implements Callback {

    public Vector<String[]> rows = new Vector<String[]>();
    private final int maxRows;

    public TableResult(int maxRows) {
        this.maxRows = maxRows;
    }

    @Override
    public boolean newrow(String[] rowdata) {
        if (maxRows <= 0 || rows.size() < maxRows) {
            rows.add(rowdata);
        }
        return maxRows > 0 && rows.size() >= maxRows;
    }
}
