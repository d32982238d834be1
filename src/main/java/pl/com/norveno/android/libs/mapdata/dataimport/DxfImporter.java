package pl.com.norveno.android.libs.mapdata.dataimport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jsqlite.EncodingException;
import jsqlite.InvalidShapeException;
import jsqlite.Stmt;
import jsqlite.VectorDatabase;

/**
 * Reads the entities of a DXF text file's ENTITIES section into vector tables: POINT into
 * tablePrefix_point, LINE and open LWPOLYLINE or POLYLINE (with its VERTEX entities) into
 * tablePrefix_line, closed ones into tablePrefix_polygon. Each table has "PK_UID", "layer" (the
 * entity's DXF layer) and an XY "Geometry" column of the SRID with a spatial index; only kinds the
 * file holds get a table. Other entities are left out. SpatiaLite's own ImportDXF is not used, as
 * it exists only with SPATIALITE_SECURITY=relaxed in the environment.
 */
public class DxfImporter {

	public static final String POINT_SUFFIX = "_point";
	public static final String LINE_SUFFIX = "_line";
	public static final String POLYGON_SUFFIX = "_polygon";

	private static class Entity {
		String type;
		String layer = "0";
		int flags;
		final List<double[]> points = new ArrayList<double[]>();
		double[] end;
	}

	/**
	 * The names of the tables a DXF file would give, for a name check before the import.
	 */
	public static String[] getTableNames(String tablePrefix) {
		return new String[] {tablePrefix + POINT_SUFFIX, tablePrefix + LINE_SUFFIX, tablePrefix + POLYGON_SUFFIX};
	}

	/**
	 * Creates and fills the tables; call it inside a transaction of the database.
	 *
	 * @return the names of the tables created, points first, then lines, then polygons
	 * @throws EncodingException     when the text is not in the encoding
	 * @throws InvalidShapeException when the file is no DXF or holds no entity of these kinds
	 */
	public static List<String> importDxf(VectorDatabase db, File dxf, String tablePrefix, int srid, String encoding)
			throws EncodingException, InvalidShapeException, jsqlite.Exception {
		Map<String, List<Entity>> byKind = new LinkedHashMap<String, List<Entity>>();
		byKind.put(POINT_SUFFIX, new ArrayList<Entity>());
		byKind.put(LINE_SUFFIX, new ArrayList<Entity>());
		byKind.put(POLYGON_SUFFIX, new ArrayList<Entity>());
		for (Entity entity : readEntities(dxf, encoding)) {
			if (entity.type.equals("POINT") && !entity.points.isEmpty()) {
				byKind.get(POINT_SUFFIX).add(entity);
			} else if (entity.type.equals("LINE") && !entity.points.isEmpty() && entity.end != null) {
				entity.points.add(entity.end);
				byKind.get(LINE_SUFFIX).add(entity);
			} else if ((entity.type.equals("LWPOLYLINE") || entity.type.equals("POLYLINE"))) {
				boolean closed = (entity.flags & 1) != 0 && entity.points.size() >= 3;
				if (closed) {
					entity.points.add(entity.points.get(0));
					byKind.get(POLYGON_SUFFIX).add(entity);
				} else if (entity.points.size() >= 2) {
					byKind.get(LINE_SUFFIX).add(entity);
				}
			}
		}
		List<String> tables = new ArrayList<String>();
		for (Map.Entry<String, List<Entity>> kind : byKind.entrySet()) {
			if (kind.getValue().isEmpty()) {
				continue;
			}
			String table = tablePrefix + kind.getKey();
			String geometryType = kind.getKey().equals(POINT_SUFFIX) ? "POINT"
					: kind.getKey().equals(LINE_SUFFIX) ? "LINESTRING" : "POLYGON";
			createTable(db, table, srid, geometryType);
			Stmt insert = db.prepare("INSERT INTO " + SurveyImporter.quoteIdentifier(table) + " (layer, Geometry) VALUES (?, GeomFromText(?, ?))");
			try {
				for (Entity entity : kind.getValue()) {
					insert.bind(1, entity.layer);
					insert.bind(2, toWkt(geometryType, entity.points));
					insert.bind(3, srid);
					insert.step();
					insert.reset();
				}
			} finally {
				insert.close();
			}
			tables.add(table);
		}
		if (tables.isEmpty()) {
			throw new InvalidShapeException("No point, line or polyline in " + dxf);
		}
		return tables;
	}

	private static void createTable(VectorDatabase db, String table, int srid, String geometryType)
			throws jsqlite.Exception {
		db.exec("CREATE TABLE " + SurveyImporter.quoteIdentifier(table) + " (\"PK_UID\" INTEGER PRIMARY KEY AUTOINCREMENT, \"layer\" TEXT)", null);
		Stmt addGeometry = db.prepare("SELECT AddGeometryColumn(?, 'Geometry', ?, ?, 'XY')");
		try {
			addGeometry.bind(1, table);
			addGeometry.bind(2, srid);
			addGeometry.bind(3, geometryType);
			if (!addGeometry.step() || addGeometry.column_int(0) != 1) {
				throw new jsqlite.Exception("Cannot add a geometry column of SRID " + srid + " to " + table);
			}
		} finally {
			addGeometry.close();
		}
		Stmt createIndex = db.prepare("SELECT CreateSpatialIndex(?, 'Geometry')");
		try {
			createIndex.bind(1, table);
			createIndex.step();
		} finally {
			createIndex.close();
		}
	}

	private static String toWkt(String geometryType, List<double[]> points) {
		StringBuilder wkt = new StringBuilder(geometryType).append(geometryType.equals("POLYGON") ? "((" : "(");
		for (int i = 0; i < points.size(); i++) {
			wkt.append(i == 0 ? "" : ", ").append(points.get(i)[0]).append(' ').append(points.get(i)[1]);
		}
		return wkt.append(geometryType.equals("POLYGON") ? "))" : ")").toString();
	}

	/**
	 * The entities of the ENTITIES section, as pairs of group code and value lines. A POLYLINE
	 * takes the points of the VERTEX entities after it, up to SEQEND.
	 */
	private static List<Entity> readEntities(File dxf, String encoding)
			throws EncodingException, InvalidShapeException {
		List<Entity> entities = new ArrayList<Entity>();
		boolean inEntities = false;
		boolean sawSection = false;
		Entity entity = null;
		Entity polyline = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(dxf),
				Charset.forName(encoding).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT)))) {
			String codeLine;
			String previousValue = "";
			while ((codeLine = reader.readLine()) != null) {
				String value = reader.readLine();
				if (value == null) {
					break;
				}
				int code = Integer.parseInt(codeLine.trim());
				value = value.trim();
				if (code == 2 && previousValue.equals("SECTION")) {
					inEntities = value.equals("ENTITIES");
					sawSection = true;
				}
				if (code == 0) {
					previousValue = value;
					if (!inEntities) {
						continue;
					}
					if (value.equals("ENDSEC")) {
						inEntities = false;
						entity = null;
						continue;
					}
					if (value.equals("VERTEX") && polyline != null) {
						entity = new Entity();
						entity.type = value;
						continue;
					}
					if (value.equals("SEQEND")) {
						polyline = null;
						entity = null;
						continue;
					}
					entity = new Entity();
					entity.type = value.toUpperCase(Locale.ROOT);
					entities.add(entity);
					polyline = entity.type.equals("POLYLINE") ? entity : null;
					continue;
				}
				previousValue = "";
				if (entity == null) {
					continue;
				}
				Entity target = entity.type.equals("VERTEX") ? polyline : entity;
				switch (code) {
					case 8:
						if (target == entity) {
							entity.layer = value;
						}
						break;
					case 10:
						if (!entity.type.equals("POLYLINE")) {
							target.points.add(new double[] {Double.parseDouble(value), 0});
						}
						break;
					case 20:
						if (!entity.type.equals("POLYLINE") && !target.points.isEmpty()) {
							target.points.get(target.points.size() - 1)[1] = Double.parseDouble(value);
						}
						break;
					case 11:
						entity.end = new double[] {Double.parseDouble(value), 0};
						break;
					case 21:
						if (entity.end != null) {
							entity.end[1] = Double.parseDouble(value);
						}
						break;
					case 70:
						if (target == entity) {
							entity.flags = Integer.parseInt(value);
						}
						break;
					default:
						break;
				}
			}
		} catch (CharacterCodingException e) {
			throw new EncodingException("Cannot read " + dxf + " as " + encoding);
		} catch (IOException | RuntimeException e) {
			throw new InvalidShapeException("Cannot read " + dxf + ": " + e);
		}
		if (!sawSection) {
			throw new InvalidShapeException(dxf + " is no DXF file");
		}
		return entities;
	}

}
