/*
 * Stores a font file from an OSM package as a StyleResource row in the metadata database, keyed by
 * the file name, with type FONT and group osm. An existing row with that name is updated and
 * otherwise a new row is created. A file of the same name under the app path is deleted. A missing
 * font file is only logged, while a database error is rethrown as an IOException so the caller's
 * transaction fails.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.properties.AppProperties;

public class OSMResourceImporter {

	private static final String TAG = OSMResourceImporter.class.getSimpleName();
	private static final String OSM_DEFAULT_GROUP = "osm";

	public void importFontFile(File fontFile, MetaDatabaseHelper dbHelper) throws IOException {
		ByteArrayOutputStream dataOutBuffer = new ByteArrayOutputStream();
		try {
			InputStream in = new FileInputStream(fontFile);
			try {
				Dao<StyleResource, String> styleResourceDao = dbHelper.getDao(StyleResource.class);
				// Because the key is the file name, importing a font with the same name again
				// replaces the stored bytes instead of adding a row.
				StyleResource oldFont = styleResourceDao.queryForId(fontFile.getName());
				// The whole font is buffered in memory before it is stored in the row's data.
				IOUtils.copy(in, dataOutBuffer);
				File oldFontFile = new File(AppProperties.getInstance().getAppPath(), fontFile.getName());
				
				if (oldFontFile.exists()) {
					oldFontFile.delete();
				}
				
				StyleResource res = oldFont;
				if (oldFont == null) {
					res = new StyleResource();
					res.setName(fontFile.getName());
				}
				res.setType(StyleResource.StyleResourceType.FONT.toString());
				res.setGroup(OSM_DEFAULT_GROUP);
				res.setData(dataOutBuffer.toByteArray());
	
				if (oldFont != null) {
					styleResourceDao.update(res);
				} else {
					styleResourceDao.create(res);
				}
			} finally {
				in.close();
				dataOutBuffer.close();
			}
		} catch (FileNotFoundException fnfe) {
			Log.e(TAG, "Could not find OSM font file "+fontFile.getName());
		} catch (SQLException se) {
			Log.e(TAG, "Could not save font resource "+fontFile.getName()+": "+se.getMessage());
			throw new IOException(se);
		}
		
	}
}
