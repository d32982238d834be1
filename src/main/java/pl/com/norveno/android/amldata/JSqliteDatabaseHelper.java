package pl.com.norveno.android.amldata;

import jsqlite.Database;
import jsqlite.Stmt;

/**
 * Small queries on a jsqlite database.
 */
class JSqliteDatabaseHelper {

	/**
	 * The row id of the last insert on this connection, or null when it cannot be read.
	 */
	static Long selectLastInsertRowId(Database db) throws jsqlite.Exception {
		Stmt stmt = db.prepare("SELECT last_insert_rowid()");
		try {
			return stmt.step() ? stmt.column_long(0) : null;
		} finally {
			stmt.close();
		}
	}
}
