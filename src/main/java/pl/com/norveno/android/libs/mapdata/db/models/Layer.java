package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A layer of any kind. The kind-specific row (LayerVector, LayerRaster, LayerTms, LayerWms or
 * LayerWmts) is the one whose id is layer_data_id in the table of the type; QueryHelper.getLayerData
 * loads it into data.
 */
@DatabaseTable(tableName = Layer.TABLE_NAME)
public class Layer implements IdentifiableDbObject<Integer>, Serializable {
	public static final String TABLE_NAME = "layer";
	public static final String ID = "id";
	public static final String LAYER_DATA_ID = "layer_data_id";
	public static final String TYPE = "type";
	public static final String NAME = "name";
	public static final String ALTERABLE = "alterable";

	public enum LayerType {
		RASTER, VECTOR, TMS, WMS, WMTS
	}

	@DatabaseField(allowGeneratedIdInsert = true, columnName = ID, canBeNull = false, generatedId = true)
	private int id;

	@DatabaseField(columnName = LAYER_DATA_ID, canBeNull = false)
	private int layerDataId;

	/**
	 * The name of a LayerType constant.
	 */
	@DatabaseField(columnName = TYPE, canBeNull = false)
	private String type;

	@DatabaseField(columnName = NAME, canBeNull = false)
	private String name;

	@DatabaseField(columnName = ALTERABLE, canBeNull = false, defaultValue = "1")
	private boolean alterable = true;

	private transient Object data;

	@Override
	public Integer getId() {
		return id;
	}

	public int getLayerDataId() {
		return layerDataId;
	}

	public void setLayerDataId(int layerDataId) {
		this.layerDataId = layerDataId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAlterable() {
		return alterable;
	}

	public void setAlterable(boolean alterable) {
		this.alterable = alterable;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
