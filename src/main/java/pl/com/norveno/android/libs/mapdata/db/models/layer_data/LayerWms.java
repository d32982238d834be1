/*
 * ORMLite entity for the layer_wms table; a Layer row of type WMS points to it through
 * layer_data_id, and WMSDatabaseCache keeps its meta tiles per CRS.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;

/**
 * An online WMS layer: a comma-separated list of the server's layers, requested in one CRS.
 */
@DatabaseTable(tableName = LayerWms.TABLE_NAME)
public class LayerWms {
	public static final String TABLE_NAME = "layer_wms";
	public static final String ID = "id";
	public static final String LAYER_LIST = "layer_list";
	public static final String WMS_SERVER_ID = "wms_server_id";
	public static final String CRS = "crs";

	@DatabaseField(allowGeneratedIdInsert = true, columnName = ID, canBeNull = false, generatedId = true)
	private int id;

	/**
	 * Layer names as the server knows them, e.g. "roads,rivers" for two layers; required.
	 */
	@DatabaseField(columnName = LAYER_LIST, canBeNull = false)
	private String layerList;

	/**
	 * foreignAutoRefresh makes ORMLite load the whole server row whenever this row is read, so
	 * getWmsServer returns its full fields and not just the id.
	 */
	@DatabaseField(columnName = WMS_SERVER_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false)
	private WmsServer wmsServer;

	@DatabaseField(columnName = CRS, canBeNull = false)
	private int crs;

	public Integer getId() {
		return id;
	}

	public int getCrs() {
		return crs;
	}

	public String getLayerList() {
		return layerList;
	}

	public void setLayerList(String layerList) {
		this.layerList = layerList;
	}

	public WmsServer getWmsServer() {
		return wmsServer;
	}

	public void setWmsServer(WmsServer wmsServer) {
		this.wmsServer = wmsServer;
	}

	/**
	 * Until it is set, crs is 0 and is stored as such, since an int is never null.
	 */
	public void setCrs(int crs) {
		this.crs = crs;
	}
}
