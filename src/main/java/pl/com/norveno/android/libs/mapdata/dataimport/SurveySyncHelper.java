package pl.com.norveno.android.libs.mapdata.dataimport;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jsqlite.Stmt;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;

/**
 * Merges surveyed features from the temporary database (attached to the main one as "other_db",
 * one table per layer, named as the measurement layer's data table) into the measurement tables:
 * a feature whose guid the table holds replaces that row's values, any other is added. Only the
 * measurement layers named at construction are synchronized.
 */
public class SurveySyncHelper {
	private static final String ATTACHED = "other_db";

	private final List<String> supportedLayersNames;

	public SurveySyncHelper(List<String> supportedLayersNames) {
		this.supportedLayersNames = supportedLayersNames;
	}

	/**
	 * Whether the table is one of the measurement layers, names compared without case.
	 */
	public boolean isLayerSupported(String layerTableName) {
		for (String name : supportedLayersNames) {
			if (name.equalsIgnoreCase(layerTableName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the features of other_db.layerName into main.layerName. Columns the measurement table
	 * lacks are left out, and text longer than the attribute's length is cut to it; the geometry
	 * is put into the table's SRID and geometry type.
	 *
	 * @param shpAttributes the columns of the temporary table, with the lengths and types of the
	 *                      measurement layer
	 * @return true when a column was left out or a value cut
	 */
	public boolean sync(Context context, VectorDatabase mainDb, String layerName, List<LayerVectorAttribute> shpAttributes)
			throws jsqlite.Exception {
		String table = findMainTable(mainDb, layerName);
		Set<String> mainColumns = getColumns(mainDb, table);
		String geometryColumn;
		int srid;
		boolean multi;
		Stmt geometryInfo = mainDb.prepare("SELECT f_geometry_column, srid, geometry_type FROM main.geometry_columns"
				+ " WHERE lower(f_table_name) = lower(?)");
		try {
			geometryInfo.bind(1, table);
			if (!geometryInfo.step()) {
				throw new jsqlite.Exception("No geometry column in " + table);
			}
			geometryColumn = geometryInfo.column_string(0);
			srid = geometryInfo.column_int(1);
			int code = geometryInfo.column_int(2) % 1000;
			multi = code >= 4 && code <= 6;
		} finally {
			geometryInfo.close();
		}

		boolean trimmed = false;
		String guidColumn = null;
		String shpGeometryColumn = null;
		List<String> columns = new ArrayList<String>();
		List<String> expressions = new ArrayList<String>();
		for (LayerVectorAttribute attribute : shpAttributes) {
			String column = attribute.getColumnName();
			LayerVectorAttributeType type = attribute.getTypeEnum();
			if (LayerVectorAttributeType.isGeometryAttribute(type)) {
				shpGeometryColumn = column;
				continue;
			}
			if (!mainColumns.contains(column.toLowerCase(Locale.ROOT))) {
				trimmed = true;
				continue;
			}
			if (type == LayerVectorAttributeType.UUID) {
				guidColumn = column;
			}
			String expression = "s." + SurveyImporter.quoteIdentifier(column);
			if (type != LayerVectorAttributeType.UUID && "TEXT".equals(LayerVectorAttributeValue.getAttributeDbType(type))
					&& attribute.getLength() > 0) {
				if (hasLongerValue(mainDb, layerName, column, attribute.getLength())) {
					trimmed = true;
				}
				expression = "substr(" + expression + ", 1, " + attribute.getLength() + ")";
			}
			columns.add(column);
			expressions.add(expression);
		}
		if (guidColumn == null || shpGeometryColumn == null) {
			throw new jsqlite.Exception("The features of " + layerName + " have no guid or no geometry");
		}
		String geometry = "s." + SurveyImporter.quoteIdentifier(shpGeometryColumn);
		columns.add(geometryColumn);
		expressions.add("CastToXY(" + (multi ? "CastToMulti(" : "CastToSingle(") + "CASE WHEN SRID(" + geometry + ") = "
				+ srid + " THEN " + geometry + " ELSE Transform(" + geometry + ", " + srid + ") END))");

		String source = ATTACHED + "." + SurveyImporter.quoteIdentifier(layerName);
		StringBuilder update = new StringBuilder("UPDATE main.").append(SurveyImporter.quoteIdentifier(table)).append(" SET ");
		for (int i = 0; i < columns.size(); i++) {
			update.append(i > 0 ? ", " : "").append(SurveyImporter.quoteIdentifier(columns.get(i))).append(" = (SELECT ")
					.append(expressions.get(i)).append(" FROM ").append(source).append(" s WHERE s.")
					.append(SurveyImporter.quoteIdentifier(guidColumn)).append(" = main.").append(SurveyImporter.quoteIdentifier(table)).append('.')
					.append(SurveyImporter.quoteIdentifier(guidColumn)).append(')');
		}
		update.append(" WHERE ").append(SurveyImporter.quoteIdentifier(guidColumn)).append(" IN (SELECT ").append(SurveyImporter.quoteIdentifier(guidColumn))
				.append(" FROM ").append(source).append(')');
		mainDb.exec(update.toString(), null);

		StringBuilder insert = new StringBuilder("INSERT INTO main.").append(SurveyImporter.quoteIdentifier(table)).append(" (");
		StringBuilder select = new StringBuilder(" SELECT ");
		for (int i = 0; i < columns.size(); i++) {
			insert.append(i > 0 ? ", " : "").append(SurveyImporter.quoteIdentifier(columns.get(i)));
			select.append(i > 0 ? ", " : "").append(expressions.get(i));
		}
		insert.append(')').append(select).append(" FROM ").append(source).append(" s WHERE s.")
				.append(SurveyImporter.quoteIdentifier(guidColumn)).append(" NOT IN (SELECT ").append(SurveyImporter.quoteIdentifier(guidColumn)).append(" FROM main.")
				.append(SurveyImporter.quoteIdentifier(table)).append(" WHERE ").append(SurveyImporter.quoteIdentifier(guidColumn)).append(" IS NOT NULL)");
		mainDb.exec(insert.toString(), null);
		return trimmed;
	}

	/**
	 * Copies the multimedia files that the synchronized features name (in their photo, movie and
	 * record columns) from the imported multimedia folder into the local one, unless a file of
	 * that name is there already. A file missing in both places is left as a name only.
	 *
	 * @throws SQLException when a file cannot be copied: the import is then rolled back
	 */
	public void validateMultimedia(VectorDatabase mainDb, Map<String, List<LayerVectorAttribute>> shpLayerAttributes,
			File importedMultimediaDir, File localMultimediaPath) throws jsqlite.Exception, SQLException {
		for (Map.Entry<String, List<LayerVectorAttribute>> layer : shpLayerAttributes.entrySet()) {
			for (LayerVectorAttribute attribute : layer.getValue()) {
				if (!LayerVectorAttributeType.isMultimediaAttribute(attribute.getTypeEnum())) {
					continue;
				}
				Stmt names = mainDb.prepare("SELECT " + SurveyImporter.quoteIdentifier(attribute.getColumnName()) + " FROM " + ATTACHED + "."
						+ SurveyImporter.quoteIdentifier(layer.getKey()));
				try {
					while (names.step()) {
						for (String name : StringUtils.splitStringByChar(names.column_string(0), ';')) {
							copyMultimedia(name, importedMultimediaDir, localMultimediaPath);
						}
					}
				} finally {
					names.close();
				}
			}
		}
	}

	private static void copyMultimedia(String name, File importedDir, File localDir) throws SQLException {
		if (StringUtils.isNullOrEmpty(name)) {
			return;
		}
		File source = new File(importedDir, name);
		File target = new File(localDir, name);
		if (source.isFile() && !target.exists()) {
			try {
				FileUtils.copyFile(source, target);
			} catch (IOException e) {
				throw new SQLException("Cannot copy the multimedia file " + name, e);
			}
		}
	}

	private static boolean hasLongerValue(VectorDatabase db, String layerName, String column, int length)
			throws jsqlite.Exception {
		Stmt stmt = db.prepare("SELECT 1 FROM " + ATTACHED + "." + SurveyImporter.quoteIdentifier(layerName) + " WHERE length(" + SurveyImporter.quoteIdentifier(column)
				+ ") > ? LIMIT 1");
		try {
			stmt.bind(1, length);
			return stmt.step();
		} finally {
			stmt.close();
		}
	}

	/**
	 * The name of the main table as the database spells it.
	 */
	private static String findMainTable(VectorDatabase db, String layerName) throws jsqlite.Exception {
		Stmt stmt = db.prepare("SELECT name FROM main.sqlite_master WHERE type = 'table' AND lower(name) = lower(?)");
		try {
			stmt.bind(1, layerName);
			if (!stmt.step()) {
				throw new jsqlite.Exception("No measurement table " + layerName);
			}
			return stmt.column_string(0);
		} finally {
			stmt.close();
		}
	}

	private static Set<String> getColumns(VectorDatabase db, String table) throws jsqlite.Exception {
		Set<String> columns = new HashSet<String>();
		Stmt stmt = db.prepare("SELECT name FROM pragma_table_info(?, 'main')");
		try {
			stmt.bind(1, table);
			while (stmt.step()) {
				columns.add(stmt.column_string(0).toLowerCase(Locale.ROOT));
			}
		} finally {
			stmt.close();
		}
		return columns;
	}

}
