package pl.com.norveno.android.libs.db;

/**
 * The outcome of checking an exported track log: every point intact, a changed point, or a file
 * without the track log's columns.
 */
public enum TrackLogValidationResult {
	SUCCESS, INVALID, INVALID_TABLE_SCHEMA
}
