/*
 * Maps one attribute (column) of a vector layer onto a row of the layer_vector_attribute table
 * through ORMLite annotations. The string constants name the table columns and are reused in the
 * annotations, so a column name is written in one place only. Each row points to its owning
 * LayerVector, which ORMLite refreshes when the row is queried. The LayerVectorAttributeDict rows
 * that point back to it are exposed as a foreign collection that loads lazily. The type is stored
 * as text and turned into a LayerVectorAttributeType by getTypeEnum, and LayerVectorAttributeValue
 * reuses the length constants here as defaults.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;

@DatabaseTable(tableName = LayerVectorAttribute.TABLE_NAME)
public class LayerVectorAttribute implements IdentifiableDbObject<Integer> {

    /**
     * Largest default length for text-like types; LayerVectorAttributeValue returns it for string,
     * user, multimedia and both dictionary types.
     */
    public static final int MAX_STRING_LENGTH = 254;

    public static final String TABLE_NAME = "layer_vector_attribute";

    public static final String ID = "id";
    public static final String COLUMN_NAME = "column_name";
    public static final String TYPE = "type";
    public static final String LENGTH = "length";
    public static final String ORDER_KEY = "order_key";
    public static final String VISIBLE = "visible";
    public static final String REQUIRED = "required";
    public static final String SEARCHABLE = "searchable";
    public static final String REPEATABLE = "repeatable";
    public static final String LAYER_VECTOR_ID = "layer_vector_id";
    public static final String EDITABLE = "editable";

    /**
     * Shared default name of all five geometry types in LayerVectorAttributeType, which also
     * compares against it to tell geometry types apart.
     */
    public static final String GEOMETRY_ATTRIBUTE = "Geometry";
    public static final String PKEY_ATTRIBUTE = "PK_UID";
    public static final String NAME = "name";
    /**
     * Internal id.
     */
    @DatabaseField(columnName = ID, generatedId = true, allowGeneratedIdInsert = true, canBeNull = false)
    private int id;

    /**
     * Vector layer to which this attribute belongs.
     */
    @DatabaseField(columnName = LAYER_VECTOR_ID, foreign = true, foreignAutoRefresh = true)
    private LayerVector layerVector;

    /**
     * Physical column name, at most 20 characters wide;
     * LayerVectorAttributeType.isGeneralAttribute compares it case-insensitively against the
     * default type names.
     */
    @DatabaseField(columnName = COLUMN_NAME, canBeNull = false, width = 20)
    private String columnName;

    @DatabaseField(columnName = NAME, canBeNull = false)
    private String name;

    /**
     * Holds the exact LayerVectorAttributeType constant name, such as "GRID_DICTIONARY"; the
     * longest names have 15 characters, within the width of 20, and getTypeEnum depends on the
     * exact spelling.
     */
    @DatabaseField(columnName = TYPE, canBeNull = false, width = 20)
    private String type;

    /**
     * Maximum attribute length
     */
    @DatabaseField(columnName = LENGTH)
    private int length;

    /**
     * Position of the attribute among its layer's attributes; it must not be null and has no SQL
     * default, and a new object starts at 0.
     */
    @DatabaseField(columnName = ORDER_KEY, canBeNull = false)
    private int orderKey;

    /**
     * Starts true for new objects, unlike the flags below; the column itself has no SQL default
     * and may be null.
     */
    @DatabaseField(columnName = VISIBLE, dataType = DataType.BOOLEAN)
    private boolean visible = true;

    /**
     * This flag and the next three default to 0 in the schema ORMLite creates and to false in
     * Java, so a row inserted without them and a freshly built object both start unset.
     */
    @DatabaseField(columnName = REQUIRED, dataType = DataType.BOOLEAN, canBeNull = false, defaultValue = "0")
    private boolean required = false;

    @DatabaseField(columnName = SEARCHABLE, dataType = DataType.BOOLEAN, canBeNull = false, defaultValue = "0")
    private boolean searchable = false;

    @DatabaseField(columnName = REPEATABLE, dataType = DataType.BOOLEAN, canBeNull = false, defaultValue = "0")
    private boolean repeatable = false;

    @DatabaseField(columnName = EDITABLE, dataType = DataType.BOOLEAN, canBeNull = false, defaultValue = "0")
    private boolean editable = false;

    /**
     * ORMLite fills this from the LayerVectorAttributeDict rows whose layerVectorAttribute field
     * refers to this row; foreignFieldName must match that field's Java name.
     */
    @ForeignCollectionField(foreignFieldName = "layerVectorAttribute")
    private ForeignCollection<LayerVectorAttributeDict> dictionary;

    /**
     * Default length of a DATE attribute, returned by
     * LayerVectorAttributeValue.getAttributeDefaultLength.
     */
    public static final int DATE_FIELD_LENGTH = 12;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LayerVector getLayerVector() {
        return layerVector;
    }

    public void setLayerVector(LayerVector layerVector) {
        this.layerVector = layerVector;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getType() {
        return type;
    }
    /**
     * Enum.valueOf needs the stored text to equal a constant name exactly, so "STRING" works while
     * "string" throws IllegalArgumentException, and a null type throws NullPointerException;
     * LayerVectorAttributeType.getAttr accepts any case instead.
     */
    public LayerVectorAttributeType getTypeEnum() {
        return LayerVectorAttributeType.valueOf(getType());
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(int orderKey) {
        this.orderKey = orderKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }

    public ForeignCollection<LayerVectorAttributeDict> getDictionary() {
        return dictionary;
    }

    public void setDictionary(ForeignCollection<LayerVectorAttributeDict> dictionary) {
        this.dictionary = dictionary;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
