/*
 * ORMLite entity for the wms_server_crs table, each row linking a server to one reference system;
 * every stored field except the generated id has a setter.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A reference system that a WMS server serves, with the code it is requested under.
 */
@DatabaseTable(tableName = WmsServerCrs.TABLE_NAME)
public class WmsServerCrs {
	public static final String TABLE_NAME = "wms_server_crs";
	public static final String ID = "id";
	public static final String WMS_SERVER_ID = "wms_server_id";
	public static final String CRS = "crs";
	public static final String CRS_TEXT = "crs_text";

	@DatabaseField(allowGeneratedIdInsert = true, columnName = ID, canBeNull = false, generatedId = true)
	private int id;

	/**
	 * Only the server's id is stored; canBeNull = false means the server must be set, and already
	 * stored, before create.
	 */
	@DatabaseField(columnName = WMS_SERVER_ID, foreign = true, canBeNull = false)
	private WmsServer wmsServer;

	@DatabaseField(columnName = CRS, canBeNull = false)
	private int crs;

	/**
	 * Required as well; crs holds the number, this field the text form.
	 */
	@DatabaseField(columnName = CRS_TEXT, canBeNull = false)
	private String crsText;

	public void setWmsServer(WmsServer wmsServer) {
		this.wmsServer = wmsServer;
	}

	public void setCrs(int crs) {
		this.crs = crs;
	}

	public void setCrsText(String crsText) {
		this.crsText = crsText;
	}

	public int getCrs() {
		return crs;
	}

	public String getCrsText() {
		return crsText;
	}
}
