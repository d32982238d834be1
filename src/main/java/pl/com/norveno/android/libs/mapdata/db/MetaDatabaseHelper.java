package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mapdata.db.converters.SevenToEightMetaDbConverter;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The metadata database of the current project (maps, layers, styles, attribute dictionaries).
 * Its schema comes from the asset copied by createFromAssets; an older file is brought to
 * DATABASE_VERSION by every converter that matches.
 */
public class MetaDatabaseHelper extends OrmLiteSqliteOpenHelper {
	public static final int DATABASE_VERSION = 8;
	private static final String ASSET_NAME = "meta_db.sqlite";

	private static final MetaDbConverter[] CONVERTERS = { new SevenToEightMetaDbConverter() };

	private final Context context;

	public MetaDatabaseHelper(Context context) {
		super(context, AppProperties.getInstance().getMetaDbPath(), null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Copies the seed database from the assets when the current project has none, then opens it
	 * once so that it is upgraded.
	 */
	public static void createFromAssets(Context context) {
		File dbFile = new File(AppProperties.getInstance().getMetaDbPath());
		if (!dbFile.exists()) {
			try {
				FileUtils.copyInputStreamToFile(context.getAssets().open(ASSET_NAME), dbFile);
			} catch (IOException e) {
				dbFile.delete();
				throw new IllegalStateException("Cannot create the meta database", e);
			}
		}
		OpenHelperManager.getHelper(context, MetaDatabaseHelper.class).getWritableDatabase();
		OpenHelperManager.releaseHelper();
	}

	public <T> Dao<T, Integer> getDaoFor(Class<T> clazz) throws SQLException {
		return getDao(clazz);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// The schema comes with the seed database from the assets.
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		File metaDbFile = new File(database.getPath());
		try {
			for (MetaDbConverter converter : CONVERTERS) {
				if (converter.matches(oldVersion, newVersion))
					converter.convert(this, database, metaDbFile, context);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot upgrade the meta database", e);
		}
	}
}
