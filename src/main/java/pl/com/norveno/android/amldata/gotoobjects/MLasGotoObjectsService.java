/*
 * Keeps goto objects as rows of one SQLite table, read and written through SpatiaLite functions.
 * Every public method funnels into query, queryInt or update. Each of these prepares its statement
 * through database(), which creates the table the first time a given database instance is seen.
 * Each then closes the statement in a finally block and rethrows jsqlite errors as
 * IllegalStateException. An insert works in three steps: it picks the object number, writes the
 * row, then reads back the row with the highest goto_id. The selection is one row-level flag that
 * is cleared before it is set.
 */
package pl.com.norveno.android.amldata.gotoobjects;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;

/**
 * The goto objects and the selected one, kept in the table mlas_goto_object of the project's vector
 * database (created on first use). A point keeps the SRID of its coordinates; an object of a vector
 * layer is stored as a point on its surface, with its table and PKUID.
 */
public class MLasGotoObjectsService {
	private static final String TABLE = "mlas_goto_object";
	private static final String COLUMNS = "goto_id, object_type, x, y, srid, description, created, visible, object_number, table_name, pkuid";
	/**
	 * The created column is text in this pattern; read() parses it with the same pattern, so
	 * changing it makes older rows read back with created null.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private static MLasGotoObjectsService instance;
	/** The database the goto table was last made sure of. */
	private static AMLDatabase preparedDatabase;

	/**
	 * Lazily built on first call; the lock keeps two threads from building two instances.
	 */
	public static synchronized MLasGotoObjectsService getInstance() {
		if (instance == null)
			instance = new MLasGotoObjectsService();
		return instance;
	}

	/**
	 * At most limit objects, oldest first.
	 */
	public static List<MLasGotoObject> getAllObjects(int limit, boolean visibleOnly) {
		// Bound as the second parameter, a false visibleOnly makes "? = 0" true for every row, so
		// all rows pass; true leaves only rows with visible = 1.
		return getInstance().query("SELECT " + COLUMNS + " FROM " + TABLE
				+ " WHERE visible = 1 OR ? = 0 ORDER BY goto_id LIMIT ?", visibleOnly ? 1 : 0, limit);
	}

	public synchronized MLasGotoObject findObjectById(MLasGotoObjectSelection selection) {
		List<MLasGotoObject> found = query("SELECT " + COLUMNS + " FROM " + TABLE + " WHERE goto_id = ? AND object_type = ?",
				selection.id, selection.type.name());
		// Ids are unique, so at most one row is expected; an empty result gives null.
		return found.isEmpty() ? null : found.get(0);
	}

	public synchronized int getMaxObjectNumber() {
		// IFNULL turns the NULL of an empty table into 0, so the first automatically numbered
		// object gets 1.
		return queryInt("SELECT IFNULL(MAX(object_number), 0) FROM " + TABLE);
	}

	public synchronized MLasGotoObjectSelection getSelectedObjectId() {
		// If several rows carry the flag, the first one returned wins.
		List<MLasGotoObject> selected = query("SELECT " + COLUMNS + " FROM " + TABLE + " WHERE selected = 1");
		return selected.isEmpty() ? null : new MLasGotoObjectSelection(selected.get(0).gotoObjectId, selected.get(0).type);
	}

	/**
	 * null clears the selection.
	 */
	public synchronized void setSelectedObjectId(MLasGotoObjectSelection selection) {
		// Clearing every row first keeps at most one selected row; a selection that matches no row
		// leaves none selected.
		update("UPDATE " + TABLE + " SET selected = 0");
		if (selection != null)
			update("UPDATE " + TABLE + " SET selected = 1 WHERE goto_id = ? AND object_type = ?", selection.id,
					selection.type.name());
	}

	public synchronized int getAllObjectsCount() {
		return queryInt("SELECT COUNT(*) FROM " + TABLE);
	}

	public synchronized int getVisibleObjectsCount() {
		return queryInt("SELECT COUNT(*) FROM " + TABLE + " WHERE visible = 1");
	}

	public synchronized MLasGotoObject insertPoint(Point geometry, int srid, String description, Date created,
			boolean visible, Integer objectNumber) {
		// This sets the SRID on the caller's own Point object.
		geometry.setSRID(srid);
		// Plain points have no source layer, so they store a null table name and PKUID 0.
		return insert(MLasGotoObjectType.POINT, geometry, description, created, visible, objectNumber, null, 0);
	}

	public synchronized MLasGotoObject insertNewGotoObject(MLasGotoObjectType type, String tableName, long pkuid,
			String description, Date created, boolean visible, Integer objectNumber) {
		return insert(type, readPointOnSurface(tableName, pkuid), description, created, visible, objectNumber,
				tableName, pkuid);
	}

	private MLasGotoObject insert(MLasGotoObjectType type, Point geometry, String description, Date created,
			boolean visible, Integer objectNumber, String tableName, long pkuid) {
		// An explicit number is stored as given, even if another row already has it; otherwise,
		// with a current maximum of 4, the new object gets 5.
		int number = objectNumber != null ? objectNumber : getMaxObjectNumber() + 1;
		Coordinate c = geometry.getCoordinate();
		// Values are bound in the order of the placeholders; the null table name of a point goes
		// through the String branch of prepare.
		update("INSERT INTO " + TABLE + " (object_type, x, y, srid, description, created, visible, object_number,"
				+ " table_name, pkuid, selected) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)", type.name(), c.x, c.y,
				geometry.getSRID(), description, new SimpleDateFormat(DATE_FORMAT, Locale.US).format(created),
				visible ? 1 : 0, number, tableName, pkuid);
		// With AUTOINCREMENT the row just inserted has the largest goto_id. The synchronized
		// insert methods keep other inserts of this service from slipping in between.
		int id = queryInt("SELECT MAX(goto_id) FROM " + TABLE);
		return findObjectById(new MLasGotoObjectSelection(id, type));
	}

	private static Point readPointOnSurface(String tableName, long pkuid) {
		Stmt stmt = null;
		try {
			// The table name is put inside double quotes in the SQL text, while the PKUID is
			// bound. PointOnSurface yields a point lying on the feature itself, not only inside
			// its bounding box.
			stmt = AMLDatabase.getInstance().prepare("SELECT X(p), Y(p), SRID(p) FROM (SELECT PointOnSurface(Geometry) AS p FROM \""
					+ tableName + "\" WHERE PK_UID = ?)");
			stmt.bind(1, pkuid);
			// A missing feature is reported as an IllegalArgumentException rather than wrapped as
			// a database error.
			if (!stmt.step())
				throw new IllegalArgumentException("No object " + pkuid + " in " + tableName);
			Point point = new GeometryFactory().createPoint(new Coordinate(stmt.column_double(0), stmt.column_double(1)));
			// The point keeps the SRID of the layer's stored geometry, with no reprojection.
			point.setSRID(stmt.column_int(2));
			return point;
		} catch (jsqlite.Exception e) {
			throw new IllegalStateException(e);
		} finally {
			close(stmt);
		}
	}

	/**
	 * The match is on both id and kind; when no row matches, nothing is changed and no error is
	 * raised.
	 */
	public synchronized void updateObjectDescription(MLasGotoObjectType type, int id, String description) {
		update("UPDATE " + TABLE + " SET description = ? WHERE goto_id = ? AND object_type = ?", description, id,
				type.name());
	}

	public synchronized void updateObjectVisible(MLasGotoObjectSelection selection, boolean visible) {
		update("UPDATE " + TABLE + " SET visible = ? WHERE goto_id = ? AND object_type = ?", visible ? 1 : 0,
				selection.id, selection.type.name());
	}

	public synchronized void updateAllObjectsVisible(boolean visible) {
		update("UPDATE " + TABLE + " SET visible = ?", visible ? 1 : 0);
	}

	public synchronized void deleteObject(MLasGotoObjectSelection selection) {
		update("DELETE FROM " + TABLE + " WHERE goto_id = ? AND object_type = ?", selection.id, selection.type.name());
	}

	public synchronized void deleteAllObjects() {
		update("DELETE FROM " + TABLE);
	}

	/**
	 * The database of the current project, with the goto table created when it is missing (once
	 * for each database opened).
	 */
	private static AMLDatabase database() throws jsqlite.Exception {
		// getInstance can give null while no project database is open; this turns that into an
		// IllegalStateException.
		AMLDatabase db = AMLDatabase.getInstance();
		if (db == null)
			throw new IllegalStateException("The vector database is not open");
		// The DDL below runs only once per database instance; opening a different project's
		// database runs it again for that instance.
		if (db == preparedDatabase)
			return db;
		// IF NOT EXISTS leaves an existing table and its rows untouched.
		db.exec("CREATE TABLE IF NOT EXISTS " + TABLE + " (goto_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " object_type TEXT NOT NULL, x DOUBLE NOT NULL, y DOUBLE NOT NULL, srid INTEGER NOT NULL,"
				+ " description TEXT, created TEXT, visible INTEGER NOT NULL, object_number INTEGER,"
				+ " table_name TEXT, pkuid INTEGER, selected INTEGER NOT NULL DEFAULT 0)", null);
		preparedDatabase = db;
		return db;
	}

	/**
	 * All rows are copied into the list before the statement is closed, so the result stays usable
	 * afterwards.
	 */
	private synchronized List<MLasGotoObject> query(String sql, Object... params) {
		Stmt stmt = null;
		try {
			stmt = prepare(sql, params);
			List<MLasGotoObject> result = new ArrayList<MLasGotoObject>();
			while (stmt.step())
				result.add(read(stmt));
			return result;
		} catch (jsqlite.Exception e) {
			throw new IllegalStateException(e);
		} finally {
			close(stmt);
		}
	}

	private int queryInt(String sql) {
		Stmt stmt = null;
		try {
			stmt = prepare(sql);
			// A query that returns no row yields 0.
			return stmt.step() ? stmt.column_int(0) : 0;
		} catch (jsqlite.Exception e) {
			throw new IllegalStateException(e);
		} finally {
			close(stmt);
		}
	}

	private void update(String sql, Object... params) {
		Stmt stmt = null;
		try {
			stmt = prepare(sql, params);
			// One step runs an INSERT, UPDATE or DELETE to completion.
			stmt.step();
		} catch (jsqlite.Exception e) {
			throw new IllegalStateException(e);
		} finally {
			close(stmt);
		}
	}

	/**
	 * Parameters are bound to 1-based positions by runtime type: Integer, Long, Double, and
	 * otherwise String. Callers must pass only these or null; booleans are turned into 1 or 0
	 * before this point, since any other type would fail the String cast.
	 */
	private static Stmt prepare(String sql, Object... params) throws jsqlite.Exception {
		Stmt stmt = database().prepare(sql);
		for (int i = 0; i < params.length; i++) {
			Object param = params[i];
			if (param instanceof Integer)
				stmt.bind(i + 1, (Integer) param);
			else if (param instanceof Long)
				stmt.bind(i + 1, (Long) param);
			else if (param instanceof Double)
				stmt.bind(i + 1, (Double) param);
			else
				stmt.bind(i + 1, (String) param);
		}
		return stmt;
	}

	private static MLasGotoObject read(Stmt stmt) throws jsqlite.Exception {
		MLasGotoObject object = new MLasGotoObject();
		object.gotoObjectId = stmt.column_int(0);
		// The kind is stored as the enum name; text that names no constant makes valueOf throw.
		object.type = MLasGotoObjectType.valueOf(stmt.column_string(1));
		// Column indexes follow the order of COLUMNS.
		object.geometry = new GeometryFactory().createPoint(new Coordinate(stmt.column_double(2), stmt.column_double(3)));
		object.geometry.setSRID(stmt.column_int(4));
		object.description = stmt.column_string(5);
		try {
			String created = stmt.column_string(6);
			// A NULL created column, or text that does not fit DATE_FORMAT, leaves created null.
			object.created = created == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(created);
		} catch (ParseException e) {
			object.created = null;
		}
		object.visible = stmt.column_int(7) == 1;
		object.objectNumber = stmt.column_int(8);
		object.tableName = stmt.column_string(9);
		object.pkuid = stmt.column_long(10);
		return object;
	}

	/**
	 * A failure to close is ignored, so it never hides the result or the exception of the calling
	 * method.
	 */
	private static void close(Stmt stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (jsqlite.Exception e) {
				// nothing more to release
			}
		}
	}
}
