/*
 * ORMLite entity for the wms_server_layers table; rows are built through setters and read back
 * only through the name and title getters.
 */
package pl.com.norveno.android.libs.mapdata.db.models.dictionaries;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A layer that a WMS server offers: its request name and its title.
 */
@DatabaseTable(tableName = WmsServerLayer.TABLE_NAME)
public class WmsServerLayer {
	public static final String TABLE_NAME = "wms_server_layers";
	public static final String ID = "id";
	public static final String WMS_SERVER_ID = "wms_server_id";
	public static final String NAME = "name";
	public static final String TITLE = "title";

	@DatabaseField(allowGeneratedIdInsert = true, columnName = ID, canBeNull = false, generatedId = true)
	private int id;

	/**
	 * Only the server's id is stored; without foreignAutoRefresh a loaded row's server object
	 * holds just that id.
	 */
	@DatabaseField(columnName = WMS_SERVER_ID, foreign = true, canBeNull = false)
	private WmsServer wmsServer;

	/**
	 * Required, so every row carries a name to request.
	 */
	@DatabaseField(columnName = NAME, canBeNull = false)
	private String name;

	/**
	 * Unlike name, the title may be null.
	 */
	@DatabaseField(columnName = TITLE)
	private String title;

	public void setWmsServer(WmsServer wmsServer) {
		this.wmsServer = wmsServer;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}
}
