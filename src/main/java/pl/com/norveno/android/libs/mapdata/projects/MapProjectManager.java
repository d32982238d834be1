package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.mapdata.db.InitConfigType;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.VectorDatabaseHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Opens map projects. A project is a folder under the projects folder holding the vector database,
 * the meta database and the prj file, which keeps the project's EPSG code.
 */
public class MapProjectManager {
	private static final String PROJECTS_DIR = "projects";
	private static final String PRJ_FILE = "prj";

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
}
