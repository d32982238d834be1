package pl.com.norveno.android.libs.mapdata.db;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;

public class RasterQueryHelper {

	/**
	 * The number of raster layers kept in the rasters database with this index.
	 */
	public static int getLayersInDb(MetaDatabaseHelper dbHelper, int dbIndex) throws SQLException {
		return (int) dbHelper.getDaoFor(LayerRaster.class).queryBuilder().where().eq(LayerRaster.DB_INDEX, dbIndex)
				.countOf();
	}
}
