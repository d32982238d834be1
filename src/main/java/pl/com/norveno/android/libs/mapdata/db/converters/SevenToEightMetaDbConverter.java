/*
 * Upgrades the metadata database schema to version 8 and seeds it with a sample WMS server, a
 * preview map and a map layer that uses it. It works with two handles at once: raw SQL on the
 * SQLiteDatabase for schema changes and plain inserts, and ORMLite DAOs from MetaDatabaseHelper
 * for the WMS server, its CRS list and its layer. The generated server id is then carried into the
 * raw SQL inserts. The caller must have a transaction open on entry, because convert ends it first
 * and opens a new one before returning.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;

public class SevenToEightMetaDbConverter extends MetaDbConverter {

	@Override
	public boolean matches(int sourceVersion, int targetVersion) {
		// Only the source version is checked, so an upgrade from 6 to 9 also matches, and so does
		// any target.
		return sourceVersion < 8;
	}

	@Override
	public void convert(MetaDatabaseHelper dbHelper, SQLiteDatabase database, File metaDbFile, Context context)
			throws SQLException {
		// Marks the caller's open transaction as successful and ends it, so the schema changes
		// below run outside a transaction; if no transaction is open, endTransaction fails.
		database.setTransactionSuccessful();
		database.endTransaction();

		//add column for the WMS image format
		database.execSQL("ALTER TABLE wms_servers ADD COLUMN " + WmsServer.IMAGE_FORMAT
				+ " VARCHAR NOT NULL DEFAULT 'image/png'");

		//add TCloud sample data
		Dao<WmsServer, Integer> wmsDao = dbHelper.getDaoFor(WmsServer.class);
		// Holds the id of either the existing server or the one created here; the layer_wms insert
		// near the end needs it.
		int serverId;

		// The name is matched by its prefix, so running this again reuses the server already
		// stored instead of inserting a second copy.
		WmsServer serverResult = wmsDao.queryBuilder().where().like(WmsServer.NAME, "tCloud Open Street%")
				.queryForFirst();
		if (serverResult != null) {
			serverId = serverResult.getId();
		} else {
			WmsServer server = new WmsServer();
			server.setName("tCloud Open Street Map");
			server.setAbstractString("Open Street Map Web Map Service (WMS) provided by Example IT");
			server.setUrl("http://203.0.113.10/tcloud/wms");
			server.setVersion("1.1.1");
			server.setCrsToQuery("SRS");
			server.setAttribution("<small>\n" +
					"<font color=\"#000000\" >Map data </font>© \n" +
					"<font color=\"#0080FF\"><a target=\"_blank\" href=\"http://www.openstreetmap.org\" style=\"color:#D00079\">OpenStreetMap</a></font>\n" +
					"<font color=\"#000000\" > contributors, </font>\n" +
					"<font color=\"#0080FF\" ><a target=\"_blank\" style=\"color:#D00079\" href=\"http://www.openstreetmap.org/copyright\">ODbL</a></font>.\n" +
					"</small>");
			// create fills in the generated id on the object, which is why getId is read only
			// after this call.
			wmsDao.create(server);
			serverId = server.getId();

			// The CRS rows and the layer are created only together with a new server; a server
			// that is found by the lookup keeps whatever rows it already has.
			Dao<WmsServerCrs, Integer> crsDao = dbHelper.getDaoFor(WmsServerCrs.class);
			WmsServerCrs srid2180 = new WmsServerCrs();
			srid2180.setWmsServer(server);
			srid2180.setCrs(2180);
			srid2180.setCrsText("EPSG:2180");
			crsDao.create(srid2180);

			WmsServerCrs srid3857 = new WmsServerCrs();
			srid3857.setWmsServer(server);
			srid3857.setCrs(3857);
			srid3857.setCrsText("EPSG:3857");
			crsDao.create(srid3857);

			WmsServerCrs srid4326 = new WmsServerCrs();
			srid4326.setWmsServer(server);
			srid4326.setCrs(4326);
			srid4326.setCrsText("EPSG:4326");
			crsDao.create(srid4326);

			Dao<WmsServerLayer, Integer> layerDao = dbHelper.getDaoFor(WmsServerLayer.class);
			WmsServerLayer layer = new WmsServerLayer();
			layer.setWmsServer(server);
			layer.setName("OSM");
			layer.setTitle("Open Street Map WMS provided by Example IT");
			layerDao.create(layer);
		}

		//apply additional stylemap changes
		// Rows other than the two fonts named below keep NULL in the new column.
		database.execSQL("ALTER TABLE style_resources ADD COLUMN "  + StyleResource.GROUP + " VARCHAR(100)");
		database.execSQL("UPDATE style_resources SET " + StyleResource.GROUP + "='forest' WHERE name='MapNum.ttf'");
		database.execSQL("UPDATE style_resources SET " + StyleResource.GROUP + "='osm' WHERE name='osm.ttf'");


		// Existing maps get private = 0 through the column default; only the preview map inserted
		// next is marked private.
		database.execSQL("ALTER TABLE map ADD COLUMN private SMALLINT NOT NULL default 0");
		database.execSQL("INSERT INTO map (name, crs, alterable, order_key, private) VALUES ('tcloudOSMpreview', 3857, 0, -1, 1)");
		// Each of the next three inserts reads last_insert_rowid() from the insert before it. The
		// layer_wms row id becomes layer.layer_data_id, and the layer row id becomes
		// map_layer.layer_id. Any insert placed between them would link the wrong rows.
		database.execSQL("INSERT INTO layer_wms (layer_list, wms_server_id, crs) VALUES('OSM', " + serverId + ", 3857)");
		database.execSQL("INSERT INTO layer (layer_data_id, type, name, alterable) VALUES (last_insert_rowid(), 'WMS', 'tCloud OSM preview', 0)");
		// The map is found again by its name, so the name must match the one inserted above, and
		// only one map may carry that name.
		database.execSQL("INSERT INTO map_layer (layer_id, map_id, alterable, name, visible, opacity, order_key) VALUES (last_insert_rowid(), (SELECT id FROM map WHERE name = 'tcloudOSMpreview'), 0, 'tCloud OSM preview', 1, 100, -1)");

		// Opens a transaction again, so the database is back in the transactional state it had on
		// entry.
		database.beginTransaction();
	}
}
