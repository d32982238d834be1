/*
 * Keeps track of the on-device vector database file whose path comes from AppProperties, and lets
 * a host register a callback for when that file is moved. createFromAssets copies the compressed
 * database out of the app assets, but only if the file is not already there. prepareAsNewProject
 * then runs an SQL script from the assets against an open database, but only once the file exists,
 * so it is meant to be called after createFromAssets. The listener is a single static slot, so a
 * later initInstance call replaces an earlier one.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import jsqlite.Database;

import pl.com.norveno.android.libs.properties.AppProperties;

public class VectorDatabaseHelper {

	private final static String TAG = VectorDatabaseHelper.class.getSimpleName();
	/**
	 * Shared by every caller; it stays null until initInstance is called, and while it is null the
	 * move notification does nothing.
	 */
	private static OnVectorDbWasMovedListener listener;

	public interface OnVectorDbWasMovedListener {
		void moveVectorDb(Context context);
	}

	/**
	 * Synchronized on the class together with onVectorDbWasMoved, so a notification never runs
	 * while the listener is being swapped.
	 */
	static synchronized public void initInstance(OnVectorDbWasMovedListener listener) {
		VectorDatabaseHelper.listener = listener;
	}

	static synchronized public void onVectorDbWasMoved(Context context) {
		if (listener != null) {
			listener.moveVectorDb(context);
		}
	}

	/**
	 * Readiness is judged only by whether the file exists on disk; its contents are not checked.
	 */
	public static boolean isInitialized() {
	        return new File(
	                AppProperties.getInstance()
	                        .getVectorDbPath())
	                        .exists();
	}

	public static void createFromAssets(Context context) {
		if (!isInitialized()) {
			try {
			     DatabaseSeeder.copyCompressedVectorDatabaseFromAssets(context.getAssets(), getCompressedDbName());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
				// A failed copy is turned into an unchecked exception, because the app cannot run
				// without the database.
				throw new IllegalStateException("Database not initialized properly, cannot continue");
			}
		}
	}

	/**
	 * SQL and I/O errors are logged and swallowed, so the caller gets no signal that the script
	 * may have stopped partway through.
	 */
	public static void prepareAsNewProject(Context context, Database database, String dbSqlFilePath) {
		if (isInitialized()) {
			try {
				DatabaseSeeder.executeSqlFromStream(database, context.getAssets().open(dbSqlFilePath));
			} catch (SQLException e) {
				Log.e(TAG, "Cannot prepare database as new project, db may contain invalid data");
			} catch (IOException e) {
				Log.e(TAG, "Cannot prepare database as new project, db may contain invalid data");
			}
		}
	}

	/**
	 * Gives the asset name of the archive, for example "vectors.sqlite" becomes "vectors.zip".
	 */
	private static String getCompressedDbName() {
		return "vectors.sqlite".replace(".sqlite", ".zip");
	}

}
