/*
 * ORMLite entity for the layer_vector table: one row describes a vector data table, and its
 * attribute rows come through a foreign collection. The row must be stored first;
 * createCorrespondingLayer then adds the generic Layer row pointing at it, which map layers refer
 * to. SingleOSMLayerImporter fills the geometry averages after importing the table and updates the
 * row.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collection;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.IdentifiableDbObject;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;

/**
 * A vector layer: a table of the vector database with one geometry column, and its attributes.
 * Layers without a map (measurement layers) are editable.
 */
@DatabaseTable(tableName = LayerVector.TABLE_NAME)
public class LayerVector implements IdentifiableDbObject<Integer> {
	public static final String TABLE_NAME = "layer_vector";
	public static final String ID = "id";
	public static final String DATA_TABLE_NAME = "data_table_name";
	public static final String TYPE = "type";
	public static final String CRS = "crs";
	public static final String EDITABLE = "editable";
	public static final String MEASURE_GROUP = "measure_group";
	public static final String AVG_GEOMETRY_POINTS = "avg_geometry_points";
	public static final String AVG_GEOMETRY_SIZE = "avg_geometry_size";

	/**
	 * The geometry kind of a layer. The type column holds either one of these names or the name of
	 * a geometry attribute type (such as MULTIPOLYGON); fromGeneralLayerType reads both.
	 */
	public enum LayerVectorType {
		POINT, LINE, POLYGON;

		/**
		 * Checks in the order POLYGON, LINE, POINT and takes the first substring found, ignoring
		 * case: MULTIPOLYGON gives POLYGON, MULTILINESTRING gives LINE, MULTIPOINT gives POINT. A
		 * null type becomes the empty string and, like any text containing none of the three,
		 * throws IllegalArgumentException.
		 */
		public static LayerVectorType fromGeneralLayerType(String type) {
			String upper = type == null ? "" : type.toUpperCase();
			if (upper.contains("POLYGON"))
				return POLYGON;
			if (upper.contains("LINE"))
				return LINE;
			if (upper.contains("POINT"))
				return POINT;
			throw new IllegalArgumentException("Unknown layer type: " + type);
		}
	}

	@DatabaseField(allowGeneratedIdInsert = true, columnName = ID, canBeNull = false, generatedId = true)
	private int id;

	@DatabaseField(columnName = DATA_TABLE_NAME, canBeNull = false)
	private String dataTableName;

	@DatabaseField(columnName = TYPE, canBeNull = false)
	private String type;

	@DatabaseField(columnName = CRS, canBeNull = false)
	private int crs;

	/**
	 * New rows are not editable unless set; the column default 0 agrees with the field's initial
	 * false.
	 */
	@DatabaseField(columnName = EDITABLE, canBeNull = false, defaultValue = "0")
	private boolean editable;

	@DatabaseField(columnName = MEASURE_GROUP)
	private String measureGroup;

	/**
	 * Filled by SingleOSMLayerImporter from the imported table and then written with an update;
	 * unlike the columns above, this one allows null.
	 */
	@DatabaseField(columnName = AVG_GEOMETRY_POINTS)
	private int avgGeometryPoints;

	@DatabaseField(columnName = AVG_GEOMETRY_SIZE)
	private double avgGeometrySize;

	/**
	 * ORMLite fills this from layer_vector_attribute rows whose layerVector field points here,
	 * sorted by their order key; a LayerVector built with new has it null until the DAO fills it.
	 */
	@ForeignCollectionField(foreignFieldName = "layerVector", orderColumnName = LayerVectorAttribute.ORDER_KEY)
	private ForeignCollection<LayerVectorAttribute> attributes;

	@Override
	public Integer getId() {
		return id;
	}

	public String getDataTableName() {
		return dataTableName;
	}

	public void setDataTableName(String dataTableName) {
		this.dataTableName = dataTableName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getCrs() {
		return crs;
	}

	public void setCrs(int crs) {
		this.crs = crs;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public String getMeasureGroup() {
		return measureGroup;
	}

	public void setMeasureGroup(String measureGroup) {
		this.measureGroup = measureGroup;
	}

	public int getAvgGeometryPoints() {
		return avgGeometryPoints;
	}

	public void setAvgGeometryPoints(int avgGeometryPoints) {
		this.avgGeometryPoints = avgGeometryPoints;
	}

	public double getAvgGeometrySize() {
		return avgGeometrySize;
	}

	public void setAvgGeometrySize(double avgGeometrySize) {
		this.avgGeometrySize = avgGeometrySize;
	}

	/**
	 * Returns the live foreign collection; with ORMLite's lazy default, each iteration reads the
	 * attribute rows from the database.
	 */
	public Collection<LayerVectorAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * Creates and stores the layer row of this vector layer, which must already be stored.
	 */
	public Layer createCorrespondingLayer(MetaDatabaseHelper helper, String name) throws SQLException {
		Layer layer = new Layer();
		// Copies id, which is 0 until this vector row is stored, so on an unstored object the
		// Layer would point at no row.
		layer.setLayerDataId(id);
		layer.setType(Layer.LayerType.VECTOR.toString());
		layer.setName(name);
		// Creating assigns the Layer its generated id; alterable keeps its default true.
		helper.getDaoFor(Layer.class).create(layer);
		// Set after create because data is transient and is not stored; it spares the caller a
		// QueryHelper.getLayerData lookup.
		layer.setData(this);
		return layer;
	}
}
