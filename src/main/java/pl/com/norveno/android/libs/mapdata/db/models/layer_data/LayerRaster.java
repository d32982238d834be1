/*
 * ORMLite entity for the layer_raster table; a Layer row of type RASTER points to it through
 * layer_data_id.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A raster layer: a table of the rasters database with the index db_index.
 */
@DatabaseTable(tableName = LayerRaster.TABLE_NAME)
public class LayerRaster {
	public static final String TABLE_NAME = "layer_raster";
	public static final String ID = "id";
	public static final String DATA_TABLE_NAME = "data_table_name";
	public static final String DB_INDEX = "db_index";

	@DatabaseField(allowGeneratedIdInsert = true, columnName = ID, canBeNull = false, generatedId = true)
	private int id;

	@DatabaseField(columnName = DATA_TABLE_NAME, canBeNull = false)
	private String dataTableName;

	/**
	 * Required, as is the table name; both are needed to find the raster data.
	 */
	@DatabaseField(columnName = DB_INDEX, canBeNull = false)
	private int dbIndex;

	/**
	 * Returns the id boxed, like IdentifiableDbObject.getId, though this class does not implement
	 * that interface.
	 */
	public Integer getId() {
		return id;
	}

	public String getDataTableName() {
		return dataTableName;
	}

	public void setDataTableName(String dataTableName) {
		this.dataTableName = dataTableName;
	}

	public int getDbIndex() {
		return dbIndex;
	}

	public void setDbIndex(int dbIndex) {
		this.dbIndex = dbIndex;
	}
}
