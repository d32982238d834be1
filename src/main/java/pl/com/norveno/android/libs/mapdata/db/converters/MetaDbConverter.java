package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * One step of the meta database upgrade. MetaDatabaseHelper.onUpgrade runs convert, inside its open
 * transaction, for every converter that matches the versions.
 */
public abstract class MetaDbConverter {

	public abstract boolean matches(int sourceVersion, int targetVersion);

	public abstract void convert(MetaDatabaseHelper dbHelper, SQLiteDatabase database, File metaDbFile, Context context)
			throws SQLException;
}
