/*
 * Stores GPS track points in a SpatiaLite file and reads them back. The constructor builds the
 * file from a raw SQL script when it is missing and leaves the connection closed. Each public
 * operation opens the connection this object inherits, works, and closes it in a finally block, so
 * one instance serves one call at a time. Points go in one at a time as 3D WGS84 geometries. The
 * table can be counted, emptied or dumped to a shapefile. An exported shapefile can be mounted as
 * a temporary virtual table and checked against per-point hashes and the live row count.
 */
package pl.com.norveno.android.libs.db;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jsqlite.AttributeMaxLength;
import jsqlite.Database;
import jsqlite.Stmt;
import jsqlite.TableResult;

import pl.com.norveno.android.libs.TrackLogItem;
import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.tracklog.R;
import pl.com.norveno.android.libs.utils.TrackLogSecurity;

/**
 * Extends the jsqlite connection itself, so open, exec, prepare and close all act on this object's
 * single connection.
 */
public class TrackLogDatabase extends Database {

    private static final String TAG = TrackLogDatabase.class.getSimpleName();

    private static final String ENCODING = "UTF-8";
    private static final String TRACKLOG_TIMESTAMP_COLUMN = "timestamp";
    private static final String TRACKLOG_HASH_COLUMN = "hash";
    private static final String TRACKLOG_GEOMETRY_COLUMN = "Geometry";
    private static final String TRACKLOG_TABLE_NAME = "tracklog";
    private static final String TRACKLOG_VALIDATION_TABLE_NAME = "validation";
    private static final String GPS_STATUS_COLUMN = "gps_status";
    private static final String GPS_SATS_COLUMN = "gps_sats";
    private static final String GPS_PDOP_COLUMN = "gps_pdop";
    private static final String GPS_HRMS_COLUMN = "gps_hrms";
    private static final String GPS_VRMS_COLUMN = "gps_vrms";
    private static final String GPS_ALT_COLUMN = "gps_alt";
    private static final String GPS_AGE_COLUMN = "gps_age";
    private static final String GPS_SPEED_COLUMN = "gps_speed";
    private static final String GPS_BEARING_COLUMN = "gps_bear";
    private static final String TRACKLOG_ID_COLUMN = "track_id";
    /**
     * SRID given to MakePointZ on insert and to VirtualShape on import, so stored and re-read
     * geometries share one reference system.
     */
    private static final int WGS84 = 4326;

    public static String getDbPathDefault(Context context) {
        return TrackLogSettingPersister.getTrackLogDbPath(context);
    }

    public TrackLogDatabase(Context context) throws jsqlite.Exception {
        super();

        File dbFile = new File(getDbPathDefault(context));

        // Runs only for a missing file; an existing file is neither checked nor re-stamped with a
        // version.
        if (!dbFile.exists()) {
            // create database by executing sql script
            Log.e(TAG, "Creating tracklog db");
            open(dbFile.getAbsolutePath(),
                    jsqlite.Constants.SQLITE_OPEN_READWRITE | jsqlite.Constants.SQLITE_OPEN_CREATE);
            // Initialises SpatiaLite metadata in the new file before the table script runs.
            spatialite_create(); // define as spatialite database
            final SQLRawResourcesTextReader rawResTextReader = new SQLRawResourcesTextReader(context.getResources(), ENCODING);

            List<String> sqlCmd = rawResTextReader.readLines(R.raw.create_tracklog_db);

            // Each element returned by the reader is executed as one separate statement, in file
            // order.
            for (String query : sqlCmd) {
                exec(query, null);
            }
            // Stamped after the script succeeds, so a freshly created file reports user_version 1.
            setDatabaseVersion(CURRENT_DATABASE_VERSION);
            close();
        }
    }

    /**
     * Opens the given path read-only and returns one past the highest stored track id, e.g. ids
     * 1..3 give 4. On an empty table MAX is NULL, NULL + 1 stays NULL and column_int reads it as
     * 0. Any jsqlite error also yields 0.
     */
    public int getNextTrackId(String trackLogDb) {
        jsqlite.Stmt stmt = null;
        int trackId = 0;
        try {
            try {
                this.open(trackLogDb, jsqlite.Constants.SQLITE_OPEN_READONLY);
                stmt = prepare("SELECT MAX(" + TRACKLOG_ID_COLUMN + ") + 1 FROM " + TRACKLOG_TABLE_NAME);
                if (stmt.step()) {
                    trackId = stmt.column_int(0);
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                // Closing here frees the shared connection for the next method's open.
                close();
            }
            return trackId;
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Error retrieving tracklog id sequence");
            return 0;
        }
    }

    private static final int CURRENT_DATABASE_VERSION = 1;

    public Integer getDatabaseVersion() {
        TableResult res = new TableResult(1);
        try {
            exec("PRAGMA user_version", res);
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }

        return Integer.valueOf(res.rows.firstElement()[0]);

    }

    public void setDatabaseVersion(int ver) {
        try {
            exec("PRAGMA user_version = " + ver + ";", null);
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        }
    }

    private static final int OPEN_MODE_READWRITE = jsqlite.Constants.SQLITE_OPEN_READWRITE;

    /**
     * Opens the given path, inserts one row and closes again. Errors are printed rather than
     * thrown, so the caller gets no signal that a point was lost.
     */
    public void addPoint(String databaseName, TrackLogItem trackLogItem) {
        jsqlite.Stmt stmt = null;
        try {
            this.open(databaseName, OPEN_MODE_READWRITE);
            stmt = prepare(prepareInsertQuery(TRACKLOG_TABLE_NAME));
            // parameters have fixed positions, missing optional values stay unbound (NULL)
            stmt.bind(1, trackLogItem.dateTime);
            stmt.bind(2, trackLogItem.hash);
            stmt.bind(3, trackLogItem.tracklogId);
            if (trackLogItem.gpsStatus != null) {
                stmt.bind(4, trackLogItem.gpsStatus);
            }
            if (trackLogItem.gpsSats != null) {
                stmt.bind(5, trackLogItem.gpsSats.intValue());
            }
            if (trackLogItem.gpsPdop != null) {
                stmt.bind(6, trackLogItem.gpsPdop.floatValue());
            }
            if (trackLogItem.gpsHrms != null) {
                stmt.bind(7, trackLogItem.gpsHrms.floatValue());
            }
            if (trackLogItem.gpsVrms != null) {
                stmt.bind(8, trackLogItem.gpsVrms.floatValue());
            }
            if (trackLogItem.gpsEllAlt != null) {
                stmt.bind(9, trackLogItem.gpsEllAlt.floatValue());
            }
            if (trackLogItem.gpsAge != null) {
                stmt.bind(10, trackLogItem.gpsAge.floatValue());
            }
            if (trackLogItem.speed != null) {
                stmt.bind(11, trackLogItem.speed.floatValue());
            }
            if (trackLogItem.bearing != null) {
                stmt.bind(12, trackLogItem.bearing.floatValue());
            }
            // Positions 13 to 15 feed MakePointZ as X, Y and Z, so longitude is X, latitude is Y
            // and altitude is Z.
            stmt.bind(13, trackLogItem.longitude);
            stmt.bind(14, trackLogItem.latitude);
            stmt.bind(15, trackLogItem.altitude);
            // A single step runs the insert; it returns no row.
            stmt.step();
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                close();
            } catch (jsqlite.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists 13 columns but has 15 placeholders: 12 plain ones plus three inside MakePointZ for the
     * Geometry column. Their order must match the bind positions in addPoint.
     */
    private String prepareInsertQuery(String tableName) {
        StringBuilder insertBuilder = new StringBuilder();
        insertBuilder.append("INSERT INTO ").append('\'').append(tableName).append('\'')
                .append(" (").append(TRACKLOG_TIMESTAMP_COLUMN).append(',')
                .append(TRACKLOG_HASH_COLUMN).append(',').append(TRACKLOG_ID_COLUMN)
                .append(",").append(GPS_STATUS_COLUMN).append(",").append(GPS_SATS_COLUMN)
                .append(",").append(GPS_PDOP_COLUMN).append(",").append(GPS_HRMS_COLUMN)
                .append(",").append(GPS_VRMS_COLUMN).append(",").append(GPS_ALT_COLUMN)
                .append(",").append(GPS_AGE_COLUMN).append(",").append(GPS_SPEED_COLUMN)
                .append(",").append(GPS_BEARING_COLUMN)
                .append(",").append(TRACKLOG_GEOMETRY_COLUMN).append(")")
                .append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,MakePointZ(?,?,?,").append(WGS84)
                .append("))");
        return insertBuilder.toString();
    }

    /**
     * Writes the tracklog table as a shapefile set named tracklog inside directoryName. dumpShp
     * returns the number of rows written, so an empty table gives false, as does any jsqlite
     * error.
     */
    public boolean createTrackLogShapeFile(String databaseName, File directoryName) {
        try {
            this.open(databaseName, OPEN_MODE_READWRITE);
            // Fixes the DBF character ('C') field widths: 20 for timestamp and 40 for hash.
            final AttributeMaxLength attributeMaxLengths[] = { new AttributeMaxLength(
                    TRACKLOG_TIMESTAMP_COLUMN, 20, 'C'), new AttributeMaxLength(
                    TRACKLOG_HASH_COLUMN, 40, 'C') };

            return dumpShp(TRACKLOG_TABLE_NAME, TRACKLOG_GEOMETRY_COLUMN, new File(
                    directoryName, TRACKLOG_TABLE_NAME).getPath(), ENCODING, "NULL",
                    attributeMaxLengths) > 0;
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                this.close();
            } catch (jsqlite.Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Removes every row but keeps the table. Open and delete errors are only printed; only a
     * failure in close propagates.
     */
    public void removeTrackLogData(String databaseName) throws jsqlite.Exception {
        try {
            this.open(databaseName, OPEN_MODE_READWRITE);
            exec("DELETE FROM " + TRACKLOG_TABLE_NAME + ";", null);
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        } finally {
            this.close();
        }
    }
    
    /**
     * Whether at least one point exists.
     */
    public boolean hasTrackLogPoints(String databaseName) throws jsqlite.Exception {
        final TableResult tableResult = new TableResult(1);
        try {
            this.open(databaseName, jsqlite.Constants.SQLITE_OPEN_READONLY);
            // Unlike the methods above, a failure here is rethrown after printing, and close still
            // runs first.
            exec("SELECT COUNT(*) FROM " + TRACKLOG_TABLE_NAME + ";", tableResult);
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            this.close();
        }
        // The result rows are already held in tableResult, so parsing after close works.
        int count = Integer.valueOf(tableResult.rows.firstElement()[0]);

        return count > 0;
    }

    /**
     * Validate tracklog shape file to check if tracklog loaded into application
     * has not been tampered with.
     * 
     * @param context
     * @param trackLogSHPFile
     * @return validation result
     * @throws jsqlite.Exception
     */
    public TrackLogValidationResult tracklogValidation(Context context, File trackLogSHPFile) throws jsqlite.Exception {
        Log.d(TAG, "Importing " + trackLogSHPFile.getAbsolutePath() + " into "
                + TRACKLOG_VALIDATION_TABLE_NAME);
        try {
            // Always opens the app's configured track log file, not a caller-supplied path; the
            // row count below comes from that file.
            this.open(TrackLogSettingPersister.getTrackLogDbPath(context), OPEN_MODE_READWRITE);
            final List<TrackLogItem> trackLogItems = new ArrayList<TrackLogItem>();

            // VirtualShape takes the shapefile path without its extension. The path sits inside a
            // single-quoted SQL literal, while encoding and SRID are inserted unquoted.
            final String createValidationTable = "CREATE VIRTUAL TABLE " + TRACKLOG_VALIDATION_TABLE_NAME +
                    " USING VirtualShape('${path}', " + ENCODING + ", " + WGS84 + ")";
            // For example, /sd/o'k/t.shp becomes /sd/o''k/t.
            final String query = createValidationTable.replace("${path}",
                    quoteSqlLiteralContent(filePathWithoutExtension(trackLogSHPFile.getAbsolutePath())));
            exec(query, null);
            // X, Y and Z return longitude, latitude and altitude in the order addPoint stored
            // them.
            final String selectAllPointsQuery = "SELECT timestamp,hash,X(Geometry),Y(Geometry),Z(Geometry),track_id FROM "
                    + TRACKLOG_VALIDATION_TABLE_NAME;
            Stmt stmt = null;
            try {
                stmt = prepare(selectAllPointsQuery);
                while (stmt.step()) {
                    TrackLogItem trackLogItem = new TrackLogItem(stmt.column_string(0),
                            stmt.column_string(1), stmt.column_double(2), stmt.column_double(3),
                            stmt.column_double(4), stmt.column_int(5));
                    trackLogItems.add(trackLogItem);
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                }
                // Dropped in finally, so the fixed table name is free for the next import; a
                // second CREATE VIRTUAL TABLE under that name would fail.
                exec("DROP TABLE IF EXISTS " + TRACKLOG_VALIDATION_TABLE_NAME, null);
            }

            // An emptied or truncated log no longer holds every point of the database it was
            // exported from.
            final TableResult pointsCount = new TableResult(1);
            // Compares against the live table. For example, 120 stored points against 119 imported
            // ones gives INVALID.
            exec("SELECT COUNT(*) FROM " + TRACKLOG_TABLE_NAME, pointsCount);
            if (trackLogItems.isEmpty()
                    || trackLogItems.size() != Integer.parseInt(pointsCount.rows.firstElement()[0])) {
                return TrackLogValidationResult.INVALID;
            }
            // A single point with a failing hash makes the whole file INVALID.
            for (final TrackLogItem item : trackLogItems) {
                if (!TrackLogSecurity.isHashValid(item)) {
                    return TrackLogValidationResult.INVALID;
                }
            }
            return TrackLogValidationResult.SUCCESS;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
        }catch (jsqlite.Exception e) {
            Log.e(TAG, e.getMessage());
            return TrackLogValidationResult.INVALID_TABLE_SCHEMA;
        } finally {
            this.close();
        }
        return TrackLogValidationResult.INVALID;
    }

    /**
     * Doubles each single quote so the value can sit inside a '...' SQL literal.
     */
    private static String quoteSqlLiteralContent(String value) {
        return value.replace("'", "''");
    }

    /**
     * Cuts at the last dot in the whole string: /sd/x/tracklog.shp gives /sd/x/tracklog, and a
     * path with no dot comes back unchanged.
     */
    private static final String filePathWithoutExtension(String filePath) {
        int dotPosition = filePath.lastIndexOf('.');
        if (-1 != dotPosition) {
            return filePath.substring(0, dotPosition);
        }
        return filePath;
    }
}
