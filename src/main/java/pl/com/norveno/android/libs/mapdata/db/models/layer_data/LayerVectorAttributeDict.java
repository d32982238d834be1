/*
 * ORMLite entity for the layer_vector_attribute_dict table; rows are written through setters, and
 * only the value can be read back.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One value of a dictionary attribute, in the order of order_key.
 */
@DatabaseTable(tableName = LayerVectorAttributeDict.TABLE_NAME)
public class LayerVectorAttributeDict {
	public static final String TABLE_NAME = "layer_vector_attribute_dict";
	public static final String ID = "id";
	public static final String LAYER_VECTOR_ATTRIBUTE_ID = "layer_vector_attribute_id";
	public static final String ORDER_KEY = "order_key";
	public static final String VALUE = "value";

	@DatabaseField(allowGeneratedIdInsert = true, columnName = ID, canBeNull = false, generatedId = true)
	private int id;

	/**
	 * Required; only the owning attribute's id is stored, so the attribute must be stored first.
	 */
	@DatabaseField(columnName = LAYER_VECTOR_ATTRIBUTE_ID, foreign = true, canBeNull = false)
	private LayerVectorAttribute layerVectorAttribute;

	/**
	 * Required position of the value within its attribute's list.
	 */
	@DatabaseField(columnName = ORDER_KEY, canBeNull = false)
	private int orderKey;

	/**
	 * Required; the column refuses only null, so an empty value is accepted.
	 */
	@DatabaseField(columnName = VALUE, canBeNull = false)
	private String value;

	public void setLayerVectorAttribute(LayerVectorAttribute layerVectorAttribute) {
		this.layerVectorAttribute = layerVectorAttribute;
	}

	public void setOrderKey(int orderKey) {
		this.orderKey = orderKey;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
