package pl.com.norveno.android.amldata;

import android.content.Context;
import android.util.Log;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKBWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import jsqlite.Constants;
import jsqlite.Stmt;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.WhereCondition;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelParam;
import pl.com.norveno.android.tileproviders.data.AMLRendererLabelSingleParam;

/**
 * The vector (SpatiaLite) database of the current project, opened once for the process.
 * acquireLock and releaseLock bracket work that must not interleave with other writers.
 */
public class AMLDatabase extends VectorDatabase {
	private static final String TAG = AMLDatabase.class.getSimpleName();
	private static final ReentrantLock LOCK = new ReentrantLock();
	private static AMLDatabase instance;

	private final String path;

	private AMLDatabase(String path) {
		this.path = path;
	}

	/**
	 * Opens the current project's vector database, creating an empty one when the project has
	 * none. The database is reused while the project stays the same and it is open.
	 */
	public static synchronized void initInstance(Context context) {
		String dbPath = getDbPathDefault();
		if (instance != null) {
			if (instance.path.equals(dbPath) && instance.isOpened())
				return;
			try {
				instance.close();
			} catch (jsqlite.Exception e) {
				// the old project's database is left behind either way
			}
		}
		AMLDatabase database = new AMLDatabase(dbPath);
		try {
			database.openOrCreate(dbPath, Constants.SQLITE_OPEN_READWRITE | Constants.SQLITE_OPEN_CREATE);
		} catch (jsqlite.Exception e) {
			throw new IllegalStateException("Cannot open the vector database " + dbPath, e);
		}
		instance = database;
	}

	public static AMLDatabase getInstance() {
		return instance;
	}

	public static String getDbPathDefault() {
		return AppProperties.getInstance().getVectorDbPath();
	}

	public static void acquireLock() {
		LOCK.lock();
	}

	public static void releaseLock() {
		LOCK.unlock();
	}

	/**
	 * The proj4 definition of the reference system, or null when the database does not know it.
	 */
	public String getProj4StringFor(int srid) {
		Stmt stmt = null;
		try {
			stmt = prepare("SELECT proj4text FROM spatial_ref_sys WHERE srid = ?");
			stmt.bind(1, srid);
			return stmt.step() ? stmt.column_string(0) : null;
		} catch (jsqlite.Exception e) {
			return null;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (jsqlite.Exception e) {
					// nothing left to release
				}
			}
		}
	}

	/**
	 * Creates the data table of a new layer: "PK_UID", one column per attribute (named as the
	 * layer editor names attribute columns, typed by LayerVectorAttributeValue.getAttributeDbType)
	 * and an XY geometry column "Geometry" of the SRID, whose type comes from the geometry
	 * attribute, with a spatial index. Nothing is left behind when a step fails.
	 */
	public void createGeometryTable(String tableName, Integer srid, List<AttributeData> attributes)
			throws jsqlite.Exception {
		StringBuilder create = new StringBuilder("CREATE TABLE ").append(SurveyImporter.quoteIdentifier(tableName))
				.append(" (\"PK_UID\" INTEGER PRIMARY KEY AUTOINCREMENT");
		String geometryType = null;
		for (AttributeData attribute : attributes) {
			LayerVectorAttributeType type = attribute.type.layerVectorAttributeType;
			if (LayerVectorAttributeType.isGeometryAttribute(type)) {
				geometryType = LayerVectorAttributeValue.getAttributeDbType(type);
			} else {
				create.append(", ").append(SurveyImporter.quoteIdentifier(SurveyImporter.normalizeString(attribute.name.toString()))).append(' ')
						.append(LayerVectorAttributeValue.getAttributeDbType(type));
			}
		}
		create.append(")");
		if (geometryType == null)
			throw new jsqlite.Exception("No geometry attribute for table " + tableName);

		beginTransaction();
		try {
			exec(create.toString(), null);
			Stmt addGeometry = prepare("SELECT AddGeometryColumn(?, 'Geometry', ?, ?, 'XY')");
			try {
				addGeometry.bind(1, tableName);
				addGeometry.bind(2, srid);
				addGeometry.bind(3, geometryType);
				if (!addGeometry.step() || addGeometry.column_int(0) != 1)
					throw new jsqlite.Exception("Cannot add the geometry column to " + tableName);
			} finally {
				addGeometry.close();
			}
			Stmt createIndex = prepare("SELECT CreateSpatialIndex(?, 'Geometry')");
			try {
				createIndex.bind(1, tableName);
				createIndex.step();
			} finally {
				createIndex.close();
			}
			commitTransaction();
		} catch (jsqlite.Exception e) {
			rollbackTransaction();
			throw e;
		}
	}


	/**
	 * The geometry column of the table as geometry_columns records it (the first of
	 * getGeometryColumns), or null for a table without one.
	 */
	public String getGeometryColumn(String tableName) throws jsqlite.Exception {
		List<String> columns = getGeometryColumns(tableName);
		return columns.isEmpty() ? null : columns.get(0);
	}

	/**
	 * Every geometry column of the table that geometry_columns records.
	 */
	public List<String> getGeometryColumns(String tableName) throws jsqlite.Exception {
		List<String> columns = new ArrayList<String>();
		Stmt stmt = prepare("SELECT f_geometry_column FROM geometry_columns WHERE Lower(f_table_name) = Lower(?)");
		try {
			stmt.bind(1, tableName);
			while (stmt.step()) {
				columns.add(stmt.column_string(0));
			}
			return columns;
		} finally {
			stmt.close();
		}
	}

	/**
	 * Saves a surveyed geometry and its attribute values in a measurement table: a new row, or in
	 * edit mode (editWholeLayer) the row whose guid is uuid. The general columns are found by their
	 * attribute types: the guid column gets uuid (the column "guid" when no attribute names it), the
	 * creation date is set on insert only, the modification date and the user on every save. Empty
	 * values are stored as NULL. The geometry is stored in the table's SRID.
	 *
	 * @return whether the row was written
	 */
	public boolean saveMeasuredGeometry(String tableName, String uuid, List<LayerAttributeValue> attributes,
			Geometry geometry, boolean editWholeLayer) {
		String guidColumn = LayerVectorAttributeType.UUID.defaultName;
		List<String> columns = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		for (LayerAttributeValue attribute : attributes) {
			LayerVectorAttributeType type = attribute.getAttrType();
			if (type == LayerVectorAttributeType.UUID) {
				guidColumn = attribute.getAttrName();
			} else if (type == LayerVectorAttributeType.CREATE_DATE) {
				if (!editWholeLayer) {
					columns.add(attribute.getAttrName());
					values.add(LayerVectorAttributeValue.getAttributeValue(type, null));
				}
			} else if (type == LayerVectorAttributeType.MOD_DATE || type == LayerVectorAttributeType.USER) {
				columns.add(attribute.getAttrName());
				values.add(LayerVectorAttributeValue.getAttributeValue(type, null));
			} else if (!LayerVectorAttributeType.isGeometryAttribute(type)) {
				columns.add(attribute.getAttrName());
				values.add(StringUtils.isNullOrEmpty(attribute.getAttrTextValue()) ? null : attribute.getAttrTextValue());
			}
		}

		acquireLock();
		try {
			String geometryColumn;
			int srid;
			Stmt geometryInfo = prepare("SELECT f_geometry_column, srid FROM geometry_columns WHERE Lower(f_table_name) = Lower(?)");
			try {
				geometryInfo.bind(1, tableName);
				if (!geometryInfo.step())
					throw new jsqlite.Exception("No geometry column in " + tableName);
				geometryColumn = geometryInfo.column_string(0);
				srid = geometryInfo.column_int(1);
			} finally {
				geometryInfo.close();
			}

			StringBuilder sql = new StringBuilder();
			if (editWholeLayer) {
				sql.append("UPDATE ").append(SurveyImporter.quoteIdentifier(tableName)).append(" SET ");
				for (String column : columns) {
					sql.append(SurveyImporter.quoteIdentifier(column)).append(" = ?, ");
				}
				sql.append(SurveyImporter.quoteIdentifier(geometryColumn)).append(" = GeomFromWKB(?, ?) WHERE ").append(SurveyImporter.quoteIdentifier(guidColumn)).append(" = ?");
			} else {
				sql.append("INSERT INTO ").append(SurveyImporter.quoteIdentifier(tableName)).append(" (");
				for (String column : columns) {
					sql.append(SurveyImporter.quoteIdentifier(column)).append(", ");
				}
				sql.append(SurveyImporter.quoteIdentifier(guidColumn)).append(", ").append(SurveyImporter.quoteIdentifier(geometryColumn)).append(") VALUES (");
				for (int i = 0; i < columns.size(); i++) {
					sql.append("?, ");
				}
				sql.append("?, GeomFromWKB(?, ?))");
			}

			Stmt save = prepare(sql.toString());
			try {
				int position = 1;
				for (String value : values) {
					if (value != null)
						save.bind(position, value);
					position++;
				}
				if (!editWholeLayer)
					save.bind(position++, uuid);
				save.bind(position++, new WKBWriter().write(geometry));
				save.bind(position++, srid);
				if (editWholeLayer)
					save.bind(position, uuid);
				save.step();
			} finally {
				save.close();
			}
			if (editWholeLayer) {
				Stmt changes = prepare("SELECT changes()");
				try {
					return changes.step() && changes.column_int(0) > 0;
				} finally {
					changes.close();
				}
			}
			return true;
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Cannot save the survey " + uuid + " in " + tableName + ": " + e.getMessage());
			return false;
		} finally {
			releaseLock();
		}
	}

	/**
	 * The features of a layer table that lie in the crop context's extent, each with the index of
	 * the first enabled rule whose condition it meets (features meeting none are left out), in the
	 * map CRS. The rows are [rule index, geometry WKB, label point WKB or NULL, label text or
	 * NULL, label rotation]; the label point is the middle of a line, else a point on the surface. Polygons without fill come as their outlines. The resolution and the
	 * average geometry size and point count are not used. When the query cannot be prepared no
	 * rows are returned.
	 */
	public DrawableGeometryIterator getGeometriesOfLayers(double mapResolution, int layerCrs, int mapSrid,
			AMLRendererLabelParam labelParam, String layerTableName, double avgGeometrySize,
			int avgGeometryPoints, List<WhereCondition> whereConditions, boolean uniqueLabels,
			boolean polygonWithoutFill, LayerVector.LayerVectorType layerVectorType,
			GeometryCropContext geometryCropContext) {
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT aml_rule, ");
		boolean outlines = polygonWithoutFill && LayerVector.LayerVectorType.POLYGON.equals(layerVectorType);
		sql.append(outlines ? "AsBinary(Boundary(aml_geom)), " : "AsBinary(aml_geom), ");
		Map<Integer, AMLRendererLabelSingleParam> labels = labelParam.getLabelParams();
		if (labels.isEmpty()) {
			sql.append("NULL, NULL, 0");
		} else {
			sql.append("CASE WHEN aml_rule IN (");
			String separator = "";
			for (Integer ruleIndex : labels.keySet()) {
				sql.append(separator).append('?');
				params.add(ruleIndex);
				separator = ", ";
			}
			sql.append(") THEN AsBinary(COALESCE(Line_Interpolate_Point(aml_geom, 0.5), PointOnSurface(aml_geom)))"
					+ " END, CASE aml_rule");
			for (Map.Entry<Integer, AMLRendererLabelSingleParam> label : labels.entrySet()) {
				sql.append(" WHEN ? THEN ");
				params.add(label.getKey());
				appendLabelText(sql, params, label.getValue().getLabelContents());
			}
			sql.append(" END, CASE aml_rule");
			for (Map.Entry<Integer, AMLRendererLabelSingleParam> label : labels.entrySet()) {
				sql.append(" WHEN ? THEN ");
				params.add(label.getKey());
				if (label.getValue().getRotationAttribute() != null) {
					sql.append("CAST(").append(SurveyImporter.quoteIdentifier(label.getValue().getRotationAttribute())).append(" AS INTEGER)");
				} else {
					sql.append('?');
					params.add(Math.round(label.getValue().getMaxFixedRotation()));
				}
			}
			sql.append(" ELSE 0 END");
		}

		sql.append(" FROM (SELECT t.*, CASE");
		boolean anyCondition = false;
		for (WhereCondition condition : whereConditions) {
			if (condition.isEnabled()) {
				sql.append(" WHEN (").append(condition.getFilterExpression()).append(") THEN ?");
				params.add(condition.getRuleIndex());
				anyCondition = true;
			}
		}
		if (!anyCondition) {
			return new EmptyDrawableGeometryIterator();
		}
		Stmt stmt = null;
		try {
			String geometryColumn = getGeometryColumn(layerTableName);
			if (geometryColumn == null) {
				throw new jsqlite.Exception("No geometry column");
			}
			String geometry = "t." + SurveyImporter.quoteIdentifier(geometryColumn);
			sql.append(" END AS aml_rule, ");
			if (layerCrs == mapSrid) {
				sql.append(geometry);
			} else {
				sql.append("Transform(").append(geometry).append(", ?)");
				params.add(mapSrid);
			}
			sql.append(" AS aml_geom FROM ").append(SurveyImporter.quoteIdentifier(layerTableName)).append(" t WHERE MbrIntersects(")
					.append(geometry).append(", ");
			Envelope extent = geometryCropContext.getExtentGeomEnvelope();
			params.add(extent.getMinX());
			params.add(extent.getMinY());
			params.add(extent.getMaxX());
			params.add(extent.getMaxY());
			if (layerCrs == mapSrid) {
				sql.append("BuildMbr(?, ?, ?, ?, ?)");
			} else {
				sql.append("Transform(BuildMbr(?, ?, ?, ?, ?), ?)");
				params.add(mapSrid);
			}
			params.add(layerCrs);
			sql.append(")) WHERE aml_rule IS NOT NULL");

			stmt = prepare(sql.toString());
			for (int i = 0; i < params.size(); i++) {
				Object param = params.get(i);
				if (param instanceof Integer) {
					stmt.bind(i + 1, (Integer) param);
				} else if (param instanceof Double) {
					stmt.bind(i + 1, (Double) param);
				} else {
					stmt.bind(i + 1, (String) param);
				}
			}
			return new DrawableGeometryIterator(stmt, layerVectorType, geometryCropContext, uniqueLabels);
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Cannot read the geometries of " + layerTableName + ": " + e.getMessage());
			if (stmt != null) {
				try {
					stmt.close();
				} catch (jsqlite.Exception closing) {
					// nothing left to release
				}
			}
			return new EmptyDrawableGeometryIterator();
		}
	}

	/**
	 * The label texts of a rule joined by new lines; attribute values go in as text, NULL as empty,
	 * literal texts as parameters.
	 */
	private static void appendLabelText(StringBuilder sql, List<Object> params, List<LabelContent> contents) {
		String separator = "";
		for (LabelContent content : contents) {
			sql.append(separator);
			separator = " || char(10) || ";
			String partSeparator = "";
			for (LabelContent.Part part : content.getParts()) {
				sql.append(partSeparator);
				partSeparator = " || ";
				if (part.attribute) {
					sql.append("IFNULL(CAST(").append(SurveyImporter.quoteIdentifier(part.value)).append(" AS TEXT), '')");
				} else {
					sql.append('?');
					params.add(part.value);
				}
			}
			if (partSeparator.isEmpty()) {
				sql.append("''");
			}
		}
	}
}
