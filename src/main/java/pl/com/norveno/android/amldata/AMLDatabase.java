package pl.com.norveno.android.amldata;

import android.content.Context;

import java.util.concurrent.locks.ReentrantLock;

import jsqlite.Constants;
import jsqlite.Stmt;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The vector (SpatiaLite) database of the current project, opened once for the process.
 * acquireLock and releaseLock bracket work that must not interleave with other writers.
 */
public class AMLDatabase extends VectorDatabase {
	private static final ReentrantLock LOCK = new ReentrantLock();
	private static AMLDatabase instance;

	private final String path;

	private AMLDatabase(String path) {
		this.path = path;
	}

	/**
	 * Opens the current project's vector database, creating an empty one when the project has
	 * none. The open database is reused while the project stays the same.
	 */
	public static synchronized void initInstance(Context context) {
		String dbPath = getDbPathDefault();
		if (instance != null) {
			if (instance.path.equals(dbPath))
				return;
			try {
				instance.close();
			} catch (jsqlite.Exception e) {
				// the old project's database is left behind either way
			}
		}
		AMLDatabase database = new AMLDatabase(dbPath);
		try {
			database.openOrCreate(dbPath, Constants.SQLITE_OPEN_READWRITE | Constants.SQLITE_OPEN_CREATE);
		} catch (jsqlite.Exception e) {
			throw new IllegalStateException("Cannot open the vector database " + dbPath, e);
		}
		instance = database;
	}

	public static AMLDatabase getInstance() {
		return instance;
	}

	public static String getDbPathDefault() {
		return AppProperties.getInstance().getVectorDbPath();
	}

	public static void acquireLock() {
		LOCK.lock();
	}

	public static void releaseLock() {
		LOCK.unlock();
	}

	/**
	 * The proj4 definition of the reference system, or null when the database does not know it.
	 */
	public String getProj4StringFor(int srid) {
		Stmt stmt = null;
		try {
			stmt = prepare("SELECT proj4text FROM spatial_ref_sys WHERE srid = ?");
			stmt.bind(1, srid);
			return stmt.step() ? stmt.column_string(0) : null;
		} catch (jsqlite.Exception e) {
			return null;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (jsqlite.Exception e) {
					// nothing left to release
				}
			}
		}
	}
}
