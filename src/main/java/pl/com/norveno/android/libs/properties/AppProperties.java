/*
 * Holds the app and project settings as keys in one private SharedPreferences file, read on each
 * get and written with a synchronous commit on each set. The current project's folder is derived
 * from the projects path and project name, and the vector, meta and raster database paths are
 * derived from that folder. Getters fall back to fixed defaults when nothing is stored: null, an
 * empty string, 4326, "UTF-8", NO_MAP, NaN or -1.
 */
package pl.com.norveno.android.libs.properties;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Process-wide settings of the app and of the open project, kept in one SharedPreferences file so
 * that they survive restarts. MapProjectManager.openProject initialises the instance; getInstance
 * returns null before that.
 */
public class AppProperties {
	/**
	 * The file name of the SharedPreferences that holds every key below.
	 */
	private static final String PREFS_NAME = "pl.com.norveno.android.libs.properties.app";

	private static final String PROJECTS_PATH = "projectsPath";
	private static final String APP_PATH = "appPath";
	private static final String CURRENT_PROJECT_NAME = "currentProjectName";
	private static final String PROJECT_EPSG = "projectEpsg";
	private static final String PROJECT_PROJ4_DEF = "projectProj4Def";
	private static final String MEASUREMENT_CHARSET = "measurementCharset";
	private static final String USER_NAME = "userName";
	private static final String CALIPER_MAC_ADDRESS = "caliperMacAddress";
	private static final String CALIPER_UNIT = "caliperUnit";
	private static final String GPS_SOURCE = "gpsSource";
	private static final String LOCALIZATION_ENABLED = "localizationEnabled";
	private static final String POSITION_TRACKING = "positionTracking";
	private static final String SELECTED_MAP_ID = "selectedMapId";
	private static final String SELECTED_MAP_CRS = "selectedMapCrs";
	private static final String INVALID_MAP_ID = "invalidMapId";
	private static final String MAP_NEEDS_RELOAD = "mapNeedsReload";
	private static final String LAST_MAP_CENTER_X = "lastMapCenterX";
	private static final String LAST_MAP_CENTER_Y = "lastMapCenterY";
	private static final String LAST_MAP_SCALE = "lastMapScale";
	private static final String LAST_MAP_SRID = "lastMapSrid";

	/**
	 * Marker for no selected map; it is the default of getSelectedMapId and the value tested by
	 * mapPropertiesInitialized.
	 */
	private static final int NO_MAP = -1;

	private static AppProperties instance;

	private final SharedPreferences prefs;

	private AppProperties(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Keeping the application context rather than the given one stops the singleton from holding
	 * on to an activity.
	 */
	public static synchronized void initInstance(Context context) {
		instance = new AppProperties(context.getApplicationContext());
	}

	public static AppProperties getInstance() {
		return instance;
	}

	/**
	 * Makes the named project the current one; its files lie in projectsPath/projectName.
	 */
	public void setCurrentProject(String appPath, String projectsPath, String projectName, int epsg) {
		// All four values go into one edit, so a reader never sees a new project name with an old
		// path.
		prefs.edit().putString(APP_PATH, appPath).putString(PROJECTS_PATH, projectsPath)
				.putString(CURRENT_PROJECT_NAME, projectName).putInt(PROJECT_EPSG, epsg).commit();
	}

	public String getAppPath() {
		// Null until setCurrentProject has stored a value.
		return prefs.getString(APP_PATH, null);
	}

	public String getProjectsPath() {
		return prefs.getString(PROJECTS_PATH, null);
	}

	public String getCurrentProjectName() {
		return prefs.getString(CURRENT_PROJECT_NAME, null);
	}

	/**
	 * The folder of the current project.
	 */
	public String getBaseFilePath() {
		// Requires setCurrentProject to have run: with no project name stored, the File
		// constructor throws NullPointerException for the null child.
		return new File(getProjectsPath(), getCurrentProjectName()).getAbsolutePath();
	}

	public String getVectorDbPath() {
		return new File(getBaseFilePath(), "vectors.sqlite").getAbsolutePath();
	}

	public String getMetaDbPath() {
		return new File(getBaseFilePath(), "meta_db.sqlite").getAbsolutePath();
	}

	/**
	 * Raster databases are rasters.sqlite for index 0, then rasters1.sqlite, rasters2.sqlite...
	 */
	public String getRasterDbPath(int dbIndex) {
		// For example, index 0 gives rasters.sqlite and index 2 gives rasters2.sqlite.
		return new File(getBaseFilePath(), "rasters" + (dbIndex == 0 ? "" : String.valueOf(dbIndex)) + ".sqlite")
				.getAbsolutePath();
	}

	public int getProjectEpsg() {
		// Falls back to 4326 (WGS 84) when no project EPSG code is stored.
		return prefs.getInt(PROJECT_EPSG, 4326);
	}

	public String getProjectProj4Def() {
		return prefs.getString(PROJECT_PROJ4_DEF, null);
	}

	public void setProjectProj4Def(String proj4Def) {
		prefs.edit().putString(PROJECT_PROJ4_DEF, proj4Def).commit();
	}

	public String getMeasurementCharset() {
		return prefs.getString(MEASUREMENT_CHARSET, "UTF-8");
	}

	public String getUserName() {
		return prefs.getString(USER_NAME, "");
	}

	public void setUserName(String userName) {
		prefs.edit().putString(USER_NAME, userName).commit();
	}

	public String getCaliperMacAddress() {
		return prefs.getString(CALIPER_MAC_ADDRESS, null);
	}

	public void setCaliperMacAddress(String macAddress) {
		prefs.edit().putString(CALIPER_MAC_ADDRESS, macAddress).commit();
	}

	/**
	 * "c" for centimetres (the default) or "i" for inches.
	 */
	public String getCaliperUnit() {
		return prefs.getString(CALIPER_UNIT, "c");
	}

	public void setCaliperUnit(String unit) {
		prefs.edit().putString(CALIPER_UNIT, unit).commit();
	}

	/**
	 * The name string resource id of the chosen GPS component, 0 when none was chosen.
	 */
	public int getGpsSource() {
		return prefs.getInt(GPS_SOURCE, 0);
	}

	public void setGpsSource(int gpsSource) {
		prefs.edit().putInt(GPS_SOURCE, gpsSource).commit();
	}

	public boolean getLocalizationEnabled() {
		return prefs.getBoolean(LOCALIZATION_ENABLED, false);
	}

	public void setLocalizationEnabled(boolean enabled) {
		prefs.edit().putBoolean(LOCALIZATION_ENABLED, enabled).commit();
	}

	public boolean getPositionTracking() {
		return prefs.getBoolean(POSITION_TRACKING, false);
	}

	public void setPositionTracking(boolean tracking) {
		prefs.edit().putBoolean(POSITION_TRACKING, tracking).commit();
	}

	public int getSelectedMapId() {
		return prefs.getInt(SELECTED_MAP_ID, NO_MAP);
	}

	public void setSelectedMapId(int mapId) {
		prefs.edit().putInt(SELECTED_MAP_ID, mapId).commit();
	}

	public int getSelectedMapCrs() {
		// Without a stored map CRS, this follows the project's EPSG code.
		return prefs.getInt(SELECTED_MAP_CRS, getProjectEpsg());
	}

	public void setSelectedMapCrs(int crs) {
		prefs.edit().putInt(SELECTED_MAP_CRS, crs).commit();
	}

	/**
	 * True once a map has been selected in this installation.
	 */
	public boolean mapPropertiesInitialized() {
		return getSelectedMapId() != NO_MAP;
	}

	public boolean getInvalidMapId() {
		return prefs.getBoolean(INVALID_MAP_ID, false);
	}

	public void setInvalidMapId(boolean invalid) {
		prefs.edit().putBoolean(INVALID_MAP_ID, invalid).commit();
	}

	public boolean getMapNeedsReload() {
		return prefs.getBoolean(MAP_NEEDS_RELOAD, false);
	}

	public void setMapNeedsReload(boolean needsReload) {
		prefs.edit().putBoolean(MAP_NEEDS_RELOAD, needsReload).commit();
	}

	/**
	 * SharedPreferences has no double type, so the doubles are stored as strings; String.valueOf
	 * and parseDouble give back the same value.
	 */
	public void setLastMapPlacement(double x, double y, double scaleResolution, int srid) {
		prefs.edit().putString(LAST_MAP_CENTER_X, String.valueOf(x)).putString(LAST_MAP_CENTER_Y, String.valueOf(y))
				.putString(LAST_MAP_SCALE, String.valueOf(scaleResolution)).putInt(LAST_MAP_SRID, srid).commit();
	}

	public double getLastMapCenterX() {
		// The default "NaN" parses to Double.NaN, so callers must test with Double.isNaN, not with
		// ==.
		return Double.parseDouble(prefs.getString(LAST_MAP_CENTER_X, "NaN"));
	}

	public double getLastMapCenterY() {
		return Double.parseDouble(prefs.getString(LAST_MAP_CENTER_Y, "NaN"));
	}

	/**
	 * -1 when no map location was stored yet.
	 */
	public double getLastMapScale() {
		return Double.parseDouble(prefs.getString(LAST_MAP_SCALE, "-1"));
	}

	public int getLastMapSrid() {
		// -1 when no map placement was stored, matching the default of getLastMapScale.
		return prefs.getInt(LAST_MAP_SRID, -1);
	}
}
