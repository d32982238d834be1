package pl.com.norveno.android.libs.mapdata.db;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Gives style resources kept in the meta database as files in the app folder.
 */
public class StyleResourcesReader {

	/**
	 * The font file of that name, written from the database when the app folder lacks it; null when
	 * the database holds no such font or it cannot be written.
	 */
	public static File getFontFile(MetaDatabaseHelper dbHelper, String fontFileName) {
		File fontFile = new File(AppProperties.getInstance().getAppPath(), fontFileName);
		if (fontFile.exists())
			return fontFile;
		try {
			StyleResource resource = dbHelper.getDaoFor(StyleResource.class).queryBuilder().where()
					.eq(StyleResource.NAME, fontFileName).and()
					.eq(StyleResource.TYPE, StyleResource.StyleResourceType.FONT.toString()).queryForFirst();
			if (resource == null || resource.getData() == null)
				return null;
			FileUtils.writeByteArrayToFile(fontFile, resource.getData());
			return fontFile;
		} catch (SQLException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}
}
