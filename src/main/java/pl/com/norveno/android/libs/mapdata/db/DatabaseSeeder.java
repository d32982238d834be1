package pl.com.norveno.android.libs.mapdata.db;

import android.content.res.AssetManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.zip.ZipInputStream;

import jsqlite.Database;

import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Fills the vector database from the app's assets.
 */
class DatabaseSeeder {

	/**
	 * Unpacks the database held in the zipped asset to the current project's vector database path.
	 */
	static void copyCompressedVectorDatabaseFromAssets(AssetManager assets, String zipAssetName) throws IOException {
		File dbFile = new File(AppProperties.getInstance().getVectorDbPath());
		ZipInputStream zip = new ZipInputStream(assets.open(zipAssetName));
		if (zip.getNextEntry() == null) {
			zip.close();
			throw new IOException("Empty archive: " + zipAssetName);
		}
		try {
			FileUtils.copyInputStreamToFile(zip, dbFile);
		} catch (IOException e) {
			dbFile.delete();
			throw e;
		}
	}

	/**
	 * Runs the statements read from the stream, which is closed afterwards.
	 */
	static void executeSqlFromStream(Database database, InputStream in) throws SQLException, IOException {
		String sql;
		try {
			sql = IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
		try {
			database.exec(sql, null);
		} catch (jsqlite.Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
	}
}
