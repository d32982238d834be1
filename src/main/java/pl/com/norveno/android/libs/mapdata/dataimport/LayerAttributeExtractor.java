package pl.com.norveno.android.libs.mapdata.dataimport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jsqlite.Stmt;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;

/**
 * Describes the columns of a vector table as layer attributes, in column order and without
 * "PK_UID". The geometry column gets its geometry type (MULTIPOINT counts as POINT), columns named
 * like a general attribute (guid, add_date, mod_date, user_name) get that attribute's type, and
 * the others STRING, INTEGER, DOUBLE or DATE after their declared SQL type.
 */
public class LayerAttributeExtractor {

	/**
	 * @param importedLayer true for a layer imported from a file: its attributes are searchable and
	 *                      read-only. False for a measurement layer (or its temporary table), whose
	 *                      own attributes can be edited.
	 */
	public List<LayerVectorAttribute> getVectorLayerAttributes(String table, VectorDatabase db, boolean importedLayer)
			throws jsqlite.Exception {
		List<LayerVectorAttribute> attributes = new ArrayList<LayerVectorAttribute>();
		Stmt columns = db.prepare("SELECT name, type FROM pragma_table_info(?)");
		try {
			columns.bind(1, table);
			while (columns.step()) {
				String column = columns.column_string(0);
				if (LayerVectorAttribute.PKEY_ATTRIBUTE.equalsIgnoreCase(column)) {
					continue;
				}
				LayerVectorAttributeType type = getGeometryType(db, table, column, columns.column_string(1));
				boolean geometry = type != null;
				if (!geometry) {
					type = getAttributeType(column, columns.column_string(1));
				}
				boolean general = type.generalAttribute;
				LayerVectorAttribute attribute = new LayerVectorAttribute();
				attribute.setColumnName(column);
				attribute.setName(column);
				attribute.setType(type.toString());
				attribute.setLength(LayerVectorAttributeValue.getAttributeDefaultLength(type));
				attribute.setOrderKey(attributes.size() + 1);
				attribute.setVisible(!geometry && !general);
				attribute.setSearchable(importedLayer && !geometry && !general);
				attribute.setEditable(!importedLayer && !geometry && !general && type.canBeEdited);
				attributes.add(attribute);
			}
		} finally {
			columns.close();
		}
		return attributes;
	}

	/**
	 * The type of a geometry column, as registered in geometry_columns or else as declared; null
	 * for a column that holds no geometry.
	 */
	private static LayerVectorAttributeType getGeometryType(VectorDatabase db, String table, String column,
			String declaredType) throws jsqlite.Exception {
		String name = null;
		Stmt registered = db.prepare("SELECT geometry_type FROM geometry_columns"
				+ " WHERE lower(f_table_name) = lower(?) AND lower(f_geometry_column) = lower(?)");
		try {
			registered.bind(1, table);
			registered.bind(2, column);
			if (registered.step()) {
				String[] names = {"GEOMETRY", "POINT", "LINESTRING", "POLYGON", "MULTIPOINT", "MULTILINESTRING",
						"MULTIPOLYGON"};
				int code = registered.column_int(0) % 1000;
				name = code < names.length ? names[code] : "GEOMETRY";
			}
		} catch (jsqlite.Exception e) {
			// no spatial metadata: the declared type tells
		} finally {
			registered.close();
		}
		if (name == null) {
			name = declaredType == null ? "" : declaredType.trim().toUpperCase(Locale.ROOT);
		}
		if (name.equals("MULTIPOINT")) {
			return LayerVectorAttributeType.POINT;
		}
		for (LayerVectorAttributeType type : LayerVectorAttributeType.values()) {
			if (LayerVectorAttributeType.isGeometryAttribute(type) && type.toString().equals(name)) {
				return type;
			}
		}
		if (name.equals("GEOMETRY")) {
			throw new jsqlite.Exception("Geometry column " + column + " of " + table + " has no single type");
		}
		return null;
	}

	private static LayerVectorAttributeType getAttributeType(String column, String declaredType) {
		LayerVectorAttributeType general = LayerVectorAttributeType.getByDefaultName(column);
		if (general != null && general.generalAttribute) {
			return general;
		}
		String type = declaredType == null ? "" : declaredType.toUpperCase(Locale.ROOT);
		if (type.contains("INT")) {
			return LayerVectorAttributeType.INTEGER;
		}
		if (type.contains("REAL") || type.contains("FLOA") || type.contains("DOUB") || type.contains("NUMERIC")
				|| type.contains("DECIMAL")) {
			return LayerVectorAttributeType.DOUBLE;
		}
		if (type.equals("DATE")) {
			return LayerVectorAttributeType.DATE;
		}
		return LayerVectorAttributeType.STRING;
	}
}
