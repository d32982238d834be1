/*
 * Opens an SQLite file by its path with the given open flags and wraps that one handle in an
 * ORMLite connection source, from which DAOs for model classes are made. The raw database and the
 * connection source share the handle, so close shuts the connection source first and then the
 * database.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * ORMLite access to a database file given by its path, opened with SQLiteDatabase open flags
 * (16 = NO_LOCALIZED_COLLATORS, 17 = the same read-only).
 */
public class DatabaseOpenHelper {
	private final SQLiteDatabase database;
	private final AndroidConnectionSource connectionSource;

	public DatabaseOpenHelper(String dbPath, int openFlags) {
		database = SQLiteDatabase.openDatabase(dbPath, null, openFlags);
		connectionSource = new AndroidConnectionSource(database);
	}

	/**
	 * DaoManager keeps made DAOs per connection source and class, so repeated calls may return the
	 * same instance.
	 */
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
		return DaoManager.createDao(connectionSource, clazz);
	}

	public ConnectionSource getConnectionSource() {
		return connectionSource;
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return database;
	}

	public void close() {
		connectionSource.closeQuietly();
		database.close();
	}
}
