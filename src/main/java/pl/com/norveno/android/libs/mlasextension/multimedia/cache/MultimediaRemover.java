/*
 * Looks up the multimedia columns of a data table in the meta database, reads every row's values
 * in those columns, and deletes each named file from the project's multimedia folder. A single
 * cell may list several file names separated by ';'.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.cache;

import android.util.Log;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * Deletes the multimedia files of a measurement table.
 */
public class MultimediaRemover {
	private static final String TAG = MultimediaRemover.class.getSimpleName();

	/**
	 * Deletes every file named in the photo, movie and record columns of the table from the
	 * multimedia folder. Files whose names cannot be read from the table are left.
	 */
	public static void removeAllMultimedia(AMLDatabase db, MetaDatabaseHelper helper, String dataTable)
			throws SQLException {
		List<String> columns = new ArrayList<String>();
		// Several layers may share one data table, so the columns of all of them are gathered; a
		// repeated column only repeats a delete of a file that is already gone.
		for (LayerVector layerVector : helper.getDaoFor(LayerVector.class).queryForEq(LayerVector.DATA_TABLE_NAME, dataTable)) {
			for (LayerVectorAttribute attribute : layerVector.getAttributes()) {
				if (LayerVectorAttributeType.isMultimediaAttribute(attribute.getTypeEnum())) {
					columns.add(attribute.getColumnName());
				}
			}
		}
		// With no multimedia columns there is nothing to read, and no query is built.
		if (columns.isEmpty()) {
			return;
		}

		// The column order here fixes the index i used by column_string below; each name goes
		// through quoteIdentifier, like the table name.
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(SurveyImporter.quoteIdentifier(columns.get(i)));
		}
		sql.append(" FROM ").append(SurveyImporter.quoteIdentifier(dataTable));
		File dir = MultimediaStorage.getInstance().getMultimediaDir();
		try {
			Stmt stmt = db.prepare(sql.toString());
			try {
				while (stmt.step()) {
					for (int i = 0; i < columns.size(); i++) {
						// For example, a cell "a.jpg;b.jpg" deletes two files; an empty piece is
						// skipped, because new File(dir, "") would point at the folder itself.
						for (String fileName : StringUtils.splitStringByChar(stmt.column_string(i), ';')) {
							if (!fileName.isEmpty()) {
								new File(dir, fileName).delete();
							}
						}
					}
				}
			} finally {
				// Closing in finally releases the statement even when step or column_string
				// throws.
				stmt.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Cannot read the multimedia of " + dataTable + ": " + e.getMessage());
		}
	}

}
