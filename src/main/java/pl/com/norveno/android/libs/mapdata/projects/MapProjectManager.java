package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Constants;
import jsqlite.Stmt;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.InitConfigType;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.VectorDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Opens map projects. A project is a folder under the projects folder holding the vector database,
 * the meta database and the prj file, which keeps the project's EPSG code.
 */
public class MapProjectManager {
	private static final String TAG = MapProjectManager.class.getSimpleName();
	private static final String PROJECTS_DIR = "projects";
	private static final String PRJ_FILE = "prj";
	private static final String SYNC_PREFS = "pl.com.norveno.android.libs.mapdata.projects";
	private static final String LAST_SYNC_KEY = "lastSync:";

	public interface OnProjectOpenedListener {
		void onProjectOpened(String projectName);
	}

	public static final OnProjectOpenedListener NO_LISTENER = new OnProjectOpenedListener() {
		@Override
		public void onProjectOpened(String projectName) {
		}
	};

	/**
	 * Makes the named project current, creating it from the seed databases with the given EPSG code
	 * when it does not exist yet; an existing project keeps its own code.
	 */
	public static void openProject(String name, int epsg, Context context, OnProjectOpenedListener listener) {
		AppProperties.initInstance(context);
		GpsProperties.initInstance(context.getApplicationContext());
		File rootDir = ContextFileHelper.getRootDir(context, true);
		File projectDir = new File(new File(rootDir, PROJECTS_DIR), name);
		File prjFile = new File(projectDir, PRJ_FILE);
		try {
			if (prjFile.exists())
				epsg = Integer.parseInt(FileUtils.readFileToString(prjFile, "UTF-8").trim());
			AppProperties.getInstance().setCurrentProject(rootDir.getAbsolutePath(), projectDir.getParent(), name, epsg);
			if (!ProjectHelper.isProjectValid(projectDir)) {
				if (InitConfigType.TYPE_TMAP.equals(InitConfigType.getCurrentConfig(context)))
					VectorDatabaseHelper.createFromAssets(context);
				MetaDatabaseHelper.createFromAssets(context);
				FileUtils.writeStringToFile(prjFile, String.valueOf(epsg), "UTF-8");
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot open project " + name, e);
		}
		listener.onProjectOpened(name);
	}

	/**
	 * Whether measurements were recorded in the project since its measurements were last sent to
	 * the measurement server: a row of a measurement layer (a vector layer on no map) whose add_date
	 * or mod_date is later than that time, or any such row when they were never sent. A project
	 * whose databases cannot be read needs none.
	 */
	public static boolean projectNeedsSync(Context context, String projectName) {
		AppProperties properties = AppProperties.getInstance();
		if (properties == null || projectName == null) {
			return false;
		}
		File projectDir = new File(properties.getProjectsPath(), projectName);
		File vectors = new File(projectDir, "vectors.sqlite");
		File meta = new File(projectDir, "meta_db.sqlite");
		if (!vectors.isFile() || !meta.isFile()) {
			return false;
		}
		String lastSync = context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE)
				.getString(LAST_SYNC_KEY + projectName, "");
		VectorDatabase db = new VectorDatabase();
		try {
			db.open(vectors.getAbsolutePath(), Constants.SQLITE_OPEN_READONLY);
			try {
				db.attach_other_db(meta.getAbsolutePath());
				List<String> tables = new ArrayList<String>();
				Stmt layers = db.prepare("SELECT layer_vector.data_table_name FROM other_db.map_layer"
						+ " JOIN other_db.layer ON layer.id = map_layer.layer_id"
						+ " JOIN other_db.layer_vector ON layer_vector.id = layer.layer_data_id"
						+ " WHERE map_layer.map_id IS NULL AND layer.type = 'VECTOR'");
				try {
					while (layers.step()) {
						tables.add(layers.column_string(0));
					}
				} finally {
					layers.close();
				}
				for (String table : tables) {
					if (db.column_exists_in_table(table, "add_date") && db.column_exists_in_table(table, "mod_date")
							&& hasRowAfter(db, table, lastSync)) {
						return true;
					}
				}
				return false;
			} finally {
				db.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Cannot tell whether project " + projectName + " needs sync: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Records that the project's measurements were sent to the measurement server now.
	 */
	public static void markProjectSynced(Context context, String projectName) {
		context.getSharedPreferences(SYNC_PREFS, Context.MODE_PRIVATE).edit()
				.putString(LAST_SYNC_KEY + projectName,
						LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.MOD_DATE, null))
				.commit();
	}

	private static boolean hasRowAfter(VectorDatabase db, String table, String time) throws jsqlite.Exception {
		Stmt rows = db.prepare("SELECT 1 FROM " + SurveyImporter.quoteIdentifier(table)
				+ " WHERE add_date > ? OR mod_date > ? LIMIT 1");
		try {
			rows.bind(1, time);
			rows.bind(2, time);
			return rows.step();
		} finally {
			rows.close();
		}
	}
}
