/*
 * Keeps track-log settings in the private "tracklog" shared preferences file: the database path,
 * the recording interval and a running flag. Each getter opens the same file and falls back to a
 * default when its key is absent, so callers need no setup first. getBaseName is a separate string
 * helper that strips the last extension.
 */
package pl.com.norveno.android.libs;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import pl.com.norveno.android.libs.commons.content.ContextFileHelper;
import pl.com.norveno.android.libs.tracklog.R;

public class TrackLogSettingPersister {

  private static final String TRACKLOG_TIME_INTERVAL = "tracklogTimeInterval";
  private static final String TRACKLOG_STATUS = "tracklogStatus";
  public static final String TRACKLOG_DB_FILE = "tracklog.sqlite";
  public static final String TRACKLOG = "tracklog";
  public static final String TRACKLOG_DB_PATH_KEY = "tracklogdbPathKey";

  public static void setTrackLogDbPath(Context context, String path) {
    SharedPreferences prefs = context.getSharedPreferences(TRACKLOG, Context.MODE_PRIVATE);
    // apply writes in the background and returns at once, while the other setters use commit,
    // which blocks until the value is written.
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(TRACKLOG_DB_PATH_KEY, path);
    editor.apply();
  }

  public static String getTrackLogDbPath(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(TRACKLOG, Context.MODE_PRIVATE);
    // When no path was ever stored, the track log file in the app root directory is returned.
    return prefs.getString(TRACKLOG_DB_PATH_KEY, new File(ContextFileHelper.getRootDir(context, true), TRACKLOG_DB_FILE).getAbsolutePath());
  }

  public static void setTimeInterval(Context context, long time) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(TRACKLOG, Context.MODE_PRIVATE);
    sharedPreferences.edit().putLong(TRACKLOG_TIME_INTERVAL, time).commit();
  }

  public static long getTimeInterval(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(TRACKLOG, Context.MODE_PRIVATE);
    // The default interval is parsed from a string resource, so a non-numeric resource throws
    // NumberFormatException here.
    return sharedPreferences.getLong(TRACKLOG_TIME_INTERVAL,
            Long.valueOf(context.getString(R.string.tracklog_default_interval)));
  }

  public static boolean isTrackLogServiceRunning(Context context) {
    // Only reports the flag last stored by setTrackStatus, defaulting to false; it does not query
    // the service itself.
    return context.getSharedPreferences(TRACKLOG, Context.MODE_PRIVATE).getBoolean(TRACKLOG_STATUS, false);
  }

  public static void setTrackStatus(Context context, boolean status) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(TRACKLOG, Context.MODE_PRIVATE);
    sharedPreferences.edit().putBoolean(TRACKLOG_STATUS, status).commit();
  }

  public static String getBaseName(String name) {
    // A name without an extension is already its own base name
    int dotIndex = name.lastIndexOf('.');
    // Only the last dot counts: "track.log.sqlite" gives "track.log", and ".hidden" gives an empty
    // string.
    if (dotIndex < 0) {
      return name;
    }
    return name.substring(0, dotIndex);
  }

}
