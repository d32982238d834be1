package pl.com.norveno.android.libs.mapdata.dataimport;

import java.io.File;

import jsqlite.Constants;
import jsqlite.Database;

/**
 * Writes shapefiles for tests through jsqlite's dumpShp, from a table built in a scratch database.
 */
public final class TestShapefiles {

	private TestShapefiles() {
	}

	/**
	 * Writes dir/name.shp (.shx, .dbf) from table "t" with the columns given, a Geometry column of
	 * the type and SRID, and the rows of the INSERT statements.
	 *
	 * @param columns e.g. "name TEXT, height DOUBLE"
	 * @param inserts e.g. "INSERT INTO t VALUES ('Oak', 12.5, GeomFromText('POINT(1 2)', 2180))"
	 */
	public static File write(File dir, String name, String charset, String columns, String geometryType, int srid,
			String... inserts) throws Exception {
		dir.mkdirs();
		File scratch = File.createTempFile("shape", ".sqlite", dir.getParentFile());
		scratch.delete();
		Database db = new Database();
		db.open(scratch.getPath(), Constants.SQLITE_OPEN_READWRITE | Constants.SQLITE_OPEN_CREATE);
		try {
			db.spatialite_create();
			db.exec("CREATE TABLE t (" + columns + ")", null);
			db.exec("SELECT AddGeometryColumn('t', 'Geometry', " + srid + ", '" + geometryType + "', 'XY')", null);
			for (String insert : inserts) {
				db.exec(insert, null);
			}
			db.dumpShp("t", "Geometry", new File(dir, name).getPath(), charset, null, null);
		} finally {
			db.close();
			scratch.delete();
		}
		return new File(dir, name + ".shp");
	}
}
