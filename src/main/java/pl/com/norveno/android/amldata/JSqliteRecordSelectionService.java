/*
 * Stores and reads record selections in an SQLite database through jsqlite. A head row in
 * mlas_selection holds the referenced table, column, CRS, timestamp, description and search data,
 * and rows in mlas_selection_integer_item link a head's selection_id to referenced integer ids.
 * addSelection writes a head, reads back its generated row id and then writes the items;
 * removeSelection and clearSelection delete items before heads. Each method takes the shared
 * database from AMLDatabase.getInstance(), and each prepared statement is closed in a finally
 * block. addSelection, getSelectionList, removeSelection and clearSelection raise
 * IllegalStateException on database errors, while getSelection and getLastSelectionId log them and
 * return null.
 */
package pl.com.norveno.android.amldata;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import jsqlite.Database;
import jsqlite.Stmt;

public class JSqliteRecordSelectionService implements RecordSelectionService{

    private static final String TAG = JSqliteRecordSelectionService.class.getSimpleName();

    /**
     * Search type written into every head that addSelection inserts; getLastSelectionId excludes
     * heads with this value.
     */
    private static final String ADDRESS_FOREST_SEARCH_TYPE = "address_forest_search_form_dialog";

    /**
     * The pattern is fixed width and zero padded, so stored timestamps also sort chronologically
     * as text. The ORDER BY on selection_timestamp relies on this.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat DB_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    @Override
    public RecordSelectionInfo addSelection(RecordSelectionInfo selection, Collection<Long> referencedIds) {
        RecordSelectionInfo result = null;
        try {
            Database db = AMLDatabase.getInstance();

            // A missing timestamp becomes the current time, and that same value is both stored and
            // returned.
            Date selectionTimestamp = selection.selectionTimestamp;
            if (null == selectionTimestamp) {
                selectionTimestamp = Calendar.getInstance().getTime();
            }

            // The head goes first because its generated id is needed for every item row.
            Long newSelectionId = insertSelectionHead(db, selection, selectionTimestamp);

            // A selection with no ids still gets its head inserted and returned.
            if (0 < referencedIds.size()) {
                insertSelectionItems(db, newSelectionId, referencedIds);
            }
            // Items count, search type and filters come back as null rather than being read from
            // the database.
            result = new RecordSelectionInfo(newSelectionId, selection.referencedTable, selection.referencedColumn, selection.referencedCrs, selectionTimestamp, selection.description, null, null, null);

        } catch (jsqlite.Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
            throw new IllegalStateException("jsqlite.Exception: " + ex.getMessage(), ex);
        }
        return result;
    }

    @Override
    public RecordSelectionInfo getSelection() {
        RecordSelectionInfo result = null;
        try {
            final AMLDatabase db = AMLDatabase.getInstance();

            // One row per head. Because of the LEFT JOIN, heads without items still appear, with
            // an items_count of zero.
            final String selectSelectionSql = "SELECT head.selection_id, head.referenced_table, head.referenced_column, head.referenced_crs, head.selection_timestamp, head.description, "
                    + "COUNT(item.selection_id) AS items_count, head.search_type, head.search_filters"
                    + " FROM mlas_selection head"
                    + " LEFT OUTER JOIN mlas_selection_integer_item item ON item.selection_id = head.selection_id"
                    + " GROUP BY head.selection_id, head.referenced_table, head.referenced_column, head.selection_timestamp, head.description"
                    + " ;";
            Stmt stmt = db.prepare(selectSelectionSql);
            try{
                // The statement is read only if the database is opened; otherwise result stays
                // null, and the finally block still closes the statement.
                if (db.isOpened()) {
                    result = getRecordSelectionInfoFromStmt(stmt, true);
                }
            }finally {
                try{
                    stmt.close();
                }catch (jsqlite.Exception ex){
                    Log.e(TAG, ex.toString());
                    ex.printStackTrace();
                }
            }

        } catch (jsqlite.Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Collects each row's selection_id and keeps the latest timestamp over all rows. The other
     * fields are read from the row returned by one further step() after the loop. If no ids were
     * collected, or that step yields no row, the result is null.
     */
    private RecordSelectionInfo getRecordSelectionInfoFromStmt(final Stmt stmt, boolean reportItemsCount) throws jsqlite.Exception{
        RecordSelectionInfo result = null;
        Date selectionTimestamp = null;
        final List<Long> selectedIds = new ArrayList<Long>();
        while (stmt.step()) {
            try {
                if(selectionTimestamp == null) {
                    selectionTimestamp = DB_DATETIME_FORMAT.parse(stmt.column_string(4));
                } else {
                    // A row replaces the kept timestamp only when it is strictly newer, so the
                    // maximum over all rows wins.
                    if(selectionTimestamp.getTime() < DB_DATETIME_FORMAT.parse(stmt.column_string(4)).getTime()) {
                        selectionTimestamp = DB_DATETIME_FORMAT.parse(stmt.column_string(4));
                    }
                }


                selectedIds.add(stmt.column_long(0));
            } catch (ParseException ex) {
                Log.e(TAG, ex.toString());
                // One unparsable timestamp aborts the whole read, unlike the list variant, which
                // skips the bad row.
                throw new IllegalStateException("ParseException: " + ex.getMessage(), ex);
            }
        }

        if (!selectedIds.isEmpty()) {
            if (0 < stmt.column_count() && stmt.step()) {
                result = new RecordSelectionInfo(
                        selectedIds.toArray(new Long[selectedIds.size()]),
                        stmt.column_string(1),
                        stmt.column_string(2),
                        stmt.column_int(3),
                        selectionTimestamp,
                        stmt.column_string(5),
                        reportItemsCount ? Integer.valueOf(stmt.column_int(6)) : null,
                        stmt.column_string(7),
                        stmt.column_string(8)
                );
            }
        }
        return result;
    }

    /**
     * Builds one RecordSelectionInfo per row. A row whose timestamp does not parse is skipped
     * after its stack trace is printed.
     */
    private List<RecordSelectionInfo> getRecordSelectionItemInfoFromStmt(final Stmt stmt, boolean reportItemsCount) throws jsqlite.Exception{
        final List<RecordSelectionInfo> info = new ArrayList<RecordSelectionInfo>();
        while (stmt.step()) {
            try{
                info.add(
                        new RecordSelectionInfo(stmt.column_long(0),
                                stmt.column_string(1),
                                stmt.column_string(2),
                                stmt.column_int(3),
                                DB_DATETIME_FORMAT.parse(stmt.column_string(4)),
                                stmt.column_string(5),
                                reportItemsCount ? stmt.column_int(6) : null,
                                stmt.column_string(7),
                                stmt.column_string(8)
                        )
                );
            }catch (ParseException e){
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * Lists heads that have an item whose referenced_id equals arodesIntNum, oldest first. The
     * count column counts only matching items and is not reported, so that field is null.
     */
    @Override
    public Collection<RecordSelectionInfo> getSelectionList(int arodesIntNum) {
        final List<RecordSelectionInfo> info = new ArrayList<RecordSelectionInfo>();
        try {
            final AMLDatabase db = AMLDatabase.getInstance();
            final String selectSelectionItemSql = "SELECT head.selection_id, head.referenced_table, head.referenced_column, head.referenced_crs, head.selection_timestamp, head.description, "
                    + "COUNT(item.selection_id) AS items_count, head.search_type, head.search_filters"
                    + " FROM mlas_selection head"
                    + " LEFT OUTER JOIN mlas_selection_integer_item item ON item.selection_id = head.selection_id"
                    + " WHERE referenced_id='" + arodesIntNum + "'"
                    + "GROUP BY head.selection_id, head.referenced_table, head.referenced_column, head.selection_timestamp, head.description"
                    + " ORDER BY selection_timestamp"
                    + ";";

            Stmt stmt = db.prepare(selectSelectionItemSql);
            try {
                // A failure while reading still closes the statement. Errors from the read or the
                // close reach the outer handler and become IllegalStateException.
                final List<RecordSelectionInfo> recordSelectionInfoList = getRecordSelectionItemInfoFromStmt(stmt, false);
                info.addAll(recordSelectionInfoList);
            } finally {
                stmt.close();
            }
        } catch (jsqlite.Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
            throw new IllegalStateException("jsqlite.Exception: " + ex.getMessage(), ex);
        }
        return info;
    }

    /**
     * Items are deleted before the head: if the second delete fails, the head remains without
     * items rather than items remaining without a head. An id that matches no rows deletes
     * nothing.
     */
    @Override
    public void removeSelection(final long selectionId){
        try{
            final Database db = AMLDatabase.getInstance();

            final Stmt deleteItemStmt = db.prepare("DELETE FROM mlas_selection_integer_item WHERE selection_id = ?");

            try{
                deleteItemStmt.bind(1, selectionId);
                deleteItemStmt.step();

            }finally{
                deleteItemStmt.close();
            }


            final Stmt deleteHeadStmt = db.prepare("DELETE FROM mlas_selection WHERE selection_id = ?");
            try{
                deleteHeadStmt.bind(1, selectionId);
                deleteHeadStmt.step();
            }finally{
                deleteHeadStmt.close();
            }
        } catch (jsqlite.Exception ex) {
            Log.e(TAG, ex.toString());
            ex.printStackTrace();
            throw new IllegalStateException("jsqlite.Exception: " + ex.getMessage(), ex);
        }
    }

    private void insertSelectionItems(Database db, Long newSelectionId, Collection<Long> referencedIds) throws jsqlite.Exception {
        // One prepared statement is reused for every id.
        final Stmt insertItemStmt = db.prepare("INSERT OR REPLACE INTO mlas_selection_integer_item (selection_id, referenced_id) VALUES (?, ?)");

        try{
            boolean firstItem = true;
            for (Long referencedId : referencedIds) {
                // From the second id on, the statement is reset and its bindings are cleared
                // before rebinding; the first execution needs neither.
                if (!firstItem) {
                    insertItemStmt.reset();
                    insertItemStmt.clear_bindings();
                }
                insertItemStmt.bind(1, newSelectionId.longValue());
                insertItemStmt.bind(2, referencedId.longValue());
                insertItemStmt.step();
                firstItem = false;
            }
        }finally{
            insertItemStmt.close();
        }
    }

    /**
     * Inserts the head and returns its generated row id, or throws IllegalStateException if that
     * id is null or zero.
     */
    private Long insertSelectionHead(Database db, RecordSelectionInfo selection, Date selectionTimestamp) throws jsqlite.Exception {
        Long newSelectionId;

        final String insertHeadSql = "INSERT INTO mlas_selection (referenced_table, referenced_column, referenced_crs, selection_timestamp, description, search_type) VALUES (?, ?, ?, ?, ?, ?);";
        final Stmt insertHeadStmt = db.prepare(insertHeadSql);

        try{
            insertHeadStmt.bind(1, selection.referencedTable);
            insertHeadStmt.bind(2, selection.referencedColumn);
            insertHeadStmt.bind(3, selection.referencedCrs);
            insertHeadStmt.bind(4, DB_DATETIME_FORMAT.format(selectionTimestamp));
            insertHeadStmt.bind(5, selection.description);
            insertHeadStmt.bind(6, ADDRESS_FOREST_SEARCH_TYPE);
            insertHeadStmt.step();
        }finally{
            insertHeadStmt.close();
        }

        // Get last inserted row id so that we can use it to link subselection to the header
        newSelectionId = JSqliteDatabaseHelper.selectLastInsertRowId(db);
        // Without a usable id the items could not be linked to this head, so addSelection stops
        // before inserting any.
        if (newSelectionId == null || 0 == newSelectionId) {
            throw new IllegalStateException("Illegal value of new selection row id=" + newSelectionId);
        }
        return newSelectionId;
    }

    /**
     * Deletes every selection, items before heads for the same reason as in removeSelection. The
     * thrown exception carries only a generic message; the details go to the log.
     */
    @Override
    public void clearSelection() {
        String sqlSelection = "DELETE FROM mlas_selection";
        String sqlSelectionItems = "DELETE FROM mlas_selection_integer_item";
        try {
            Database db = AMLDatabase.getInstance();
            db.exec(sqlSelectionItems, null);
            db.exec(sqlSelection, null);
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Error while cleaning selection: " + e.getMessage());
            throw new IllegalStateException("Database error");
        }
    }

    /**
     * Returns the id of the newest head whose search type is not the one addSelection writes. It
     * returns null when no such head exists, when the database is unavailable or when the query
     * fails.
     */
    @Override
    public Long getLastSelectionId() {
        Long result = null;

        try {
            final Database db = AMLDatabase.getInstance();
            // A null database is treated as not yet available and gives a null result with only a
            // warning.
            if (null == db) {
                Log.w(TAG, "Too early to get db access");
            } else {
                Stmt stmt = null;
                try {
                    stmt = db.prepare("SELECT selection_id"
                            + " FROM mlas_selection"
                            + " WHERE search_type !='address_forest_search_form_dialog'"
                            + " ORDER BY selection_timestamp DESC"
                            +" LIMIT 1;");
                    // LIMIT 1 together with the descending timestamp order yields the newest head;
                    // column 0 is read only if a row came back.
                    if (stmt.step() && 0 < stmt.column_count()) {
                        result = stmt.column_long(0);
                    }
                } finally {
                    if (null != stmt) {
                        stmt.close();
                    }
                }
            }
        } catch (jsqlite.Exception ex) {
            Log.w(TAG, ex.toString());
        }
        return result;
    }

}
