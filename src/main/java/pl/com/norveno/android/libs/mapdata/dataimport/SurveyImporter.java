/*
 * Imports ESRI shapefiles into a scratch SpatiaLite database in the app's external cache, then
 * copies the rows into the main vector database. There are two paths: syncSurveyFeatures loads
 * several shapefiles into existing measurement layers through SurveySyncHelper, and
 * importNewSurveyLayer turns one shapefile into a new geometry table. Both follow the same order.
 * They open the scratch file, import, add and fill any missing general columns, and close it. They
 * then attach it to the main database, copy inside one transaction, commit or roll back, detach,
 * and delete the scratch directory. The scratch path is the one piece of state both methods share.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import android.content.Context;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jsqlite.Constants;
import jsqlite.EncodingException;
import jsqlite.InvalidShapeException;
import jsqlite.InvalidShapeExceptionMultigeometry;
import jsqlite.Stmt;
import jsqlite.TableResult;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;

public class SurveyImporter {

    /**
     * String.matches must match the whole name, so "2road" matches and "road2" does not.
     */
    private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";
    private static final String TEMP_DIR_NAME = "surveyimporter";
    private static final String TEMP_DB_NAME = "vectors_temp.sqlite";
    private static final String SHP_FILE_EXT = ".shp";
    private static final String TAG = SurveyImporter.class.getSimpleName();

    /**
     * May be null, in which case progress reports are dropped.
     */
    private final SurveyImporterFeedback feedback;

    /**
     * One fixed path is reused by every import on this instance. Its parent directory is what
     * cleanUp deletes.
     */
    private File tempDbFile;

    private VectorDatabase mainVectorDb;

    /**
     * Builds <external cache>/surveyimporter/vectors_temp.sqlite, deletes any leftover directory,
     * then recreates it empty. Only this constructor recreates the directory, so later
     * openOrCreate calls rely on it still existing.
     */
    public SurveyImporter(final Context context, VectorDatabase mainDb, SurveyImporterFeedback feedback) throws jsqlite.Exception {
        this.mainVectorDb = mainDb;
        this.feedback = feedback;
        tempDbFile = new File(context.getExternalCacheDir(), TEMP_DIR_NAME);
        tempDbFile = new File(tempDbFile, TEMP_DB_NAME);
        cleanUp();
        if (!tempDbFile.getParentFile().exists()) tempDbFile.getParentFile().mkdirs();
    }

    /**
     * Deletes the whole scratch directory, including the scratch database and anything else placed
     * beside it.
     */
    public void cleanUp() {
        if (tempDbFile.getParentFile().exists())
            FileHelper.deleteDirectoryWithContent(tempDbFile.getParentFile());
    }

    /**
     * A null or empty array returns success with a null list. Database failures return
     * success=false. Encoding and shape exceptions from the import step propagate to the caller
     * before the main database is touched. On success, the result lists the layers whose
     * attributes the sync helper reported as trimmed.
     */
    public SurveySyncResult syncSurveyFeatures(Context context, MetaDatabaseHelper metaDatabaseHelper, List<String> supportedLayersNames, File[] shpFilesToSync, int appCrs, String encoding, File localMultimediaPath)
            throws EncodingException, InvalidShapeException {
        if (shpFilesToSync == null || shpFilesToSync.length == 0)
            return new SurveySyncResult(true, null);

        boolean error = false;
        SurveySyncHelper syncHelper = new SurveySyncHelper(supportedLayersNames);
        Map<String, List<LayerVectorAttribute>> shpLayerAttributes = new HashMap<>();
        VectorDatabase tempDatabase = new VectorDatabase();
        try {
            tempDatabase.openOrCreate(tempDbFile.getAbsolutePath(), Constants.SQLITE_OPEN_READWRITE);
            try {
                for (File shpFile : shpFilesToSync) {
                    // The table name comes from the file name without its extension. For example,
                    // "1road.shp" gives a name prefixed with "v", so it no longer starts with a
                    // digit.
                    String layerTableName = normalizeString(FileHelper.getFileWithoutExtension(shpFile).getName());
                    // Shapefiles for layers the helper does not support are skipped without any
                    // report.
                    if (!syncHelper.isLayerSupported(layerTableName)) continue;

                    // check shx and dbf files exist
                    if (!(new File(shpFile.getParentFile(), shpFile.getName().replace(SHP_FILE_EXT, ".shx")).exists()
                            && new File(shpFile.getParentFile(), shpFile.getName().replace(SHP_FILE_EXT, ".dbf")).exists())) {
                        // Both companion files must sit beside the .shp; without them the file is
                        // skipped silently.
                        continue;
                    }

                    updateProgress(layerTableName);
                    // Imported with appCrs as the source SRID. importNewSurveyLayer uses the
                    // caller's shpSrid instead.
                    tempDatabase.importShapefile(shpFile, layerTableName, appCrs, encoding);
                    List<LayerVectorAttribute> attributes = new LayerAttributeExtractor().getVectorLayerAttributes(layerTableName, tempDatabase, false);
                    // Must run before the fill step, because the UPDATE there writes general
                    // columns that may not exist until they are added here.
                    boolean addedNewAttr = addGenericMeasurementAttributes(tempDatabase, layerTableName, attributes);
                    fillGeneralAttributesForSyncSurvey(tempDatabase, layerTableName);
                    if (addedNewAttr) {
                        // The list is re-read only when columns were added, so that it contains
                        // them.
                        attributes = new LayerAttributeExtractor().getVectorLayerAttributes(layerTableName, tempDatabase, false);
                    }
                    // take length and type of each attribute from the measurement layer definition

                    updateLengths(layerTableName, metaDatabaseHelper , attributes);

                    // Keyed by normalized table name, so two files that normalize to the same name
                    // leave only the later attribute list.
                    shpLayerAttributes.put(layerTableName, attributes);
                }
            } finally {
                tempDatabase.close();
            }
        } catch (EncodingException | InvalidShapeException e) {
            // Rethrown unchanged so the caller can tell a bad shapefile apart from a database
            // failure.
            throw e;
        } catch (jsqlite.Exception | SQLException e) {
            e.printStackTrace();
            error = true;
        }
        // Nothing was written to the main database yet, so deleting the scratch directory is
        // enough.
        if (error) {
            cleanUp();
            return new SurveySyncResult(false, null);
        }

        List<String> layersWithTrimmedAttributes = new ArrayList<>();
        // now copy to main database
        boolean rollBack = false;
        try {
            // Attaching lets the sync helper read the scratch tables through the main connection.
            // The single transaction makes all layers and the multimedia check succeed or fail
            // together.
            mainVectorDb.attach_other_db(tempDbFile.getAbsolutePath());
            mainVectorDb.beginTransaction();
            for (String layerName : shpLayerAttributes.keySet()) {
                boolean trimmedAttributes = syncHelper.sync(context, mainVectorDb, layerName, shpLayerAttributes.get(layerName));
                if (trimmedAttributes)
                    layersWithTrimmedAttributes.add(layerName);
            }
            // synchronize multimedia
            syncHelper.validateMultimedia(mainVectorDb, shpLayerAttributes,
                    new File(shpFilesToSync[0].getParentFile(), context.getString(R.string.multimedia_dir)),
                    localMultimediaPath);
        } catch (jsqlite.Exception | SQLException e) {
            e.printStackTrace();
            rollBack = true;
        } finally {
            // The returns inside this finally decide the result. A rollback keeps the scratch
            // directory, while a commit deletes it. A failed commit, rollback or detach also
            // returns success=false.
            try {
                if (rollBack) {
                    mainVectorDb.rollbackTransaction();
                    mainVectorDb.detach_other_db();
                    return new SurveySyncResult(false, null);
                } else {
                    mainVectorDb.commitTransaction();
                    mainVectorDb.detach_other_db();
                    cleanUp();
                }
            } catch (jsqlite.Exception e) {
                e.printStackTrace();
                return new SurveySyncResult(false, null);
            }
        }
        return new SurveySyncResult(true, layersWithTrimmedAttributes);
    }

    /**
     * Diacritics are removed and whitespace and case normalized. The digit test runs on the raw
     * input, so a leading digit always gains the "v" prefix.
     */
    public static String normalizeString(String string) {
        String normalized = StringUtils.normalizeWhitespaceAndCapitalization(
                StringUtils.removeDiacriticalMarks(string));
        // prepend a letter to names starting with a digit
        if (string.matches(STARTS_WITH_DIGIT_PATTERN))
            normalized = "v" + normalized;

        return normalized;
    }

    /**
     * Finds measurement layers whose data table matches layerName, ignoring case. For each column
     * whose name matches, again ignoring case, it copies length and type onto the shapefile
     * attribute. Columns with no match keep the values read from the shapefile.
     */
    private void updateLengths(String layerName, MetaDatabaseHelper databaseHelper, List<LayerVectorAttribute> attributes) throws SQLException {
        for (Layer layer : QueryHelper.getMeasurementLayersWithData(databaseHelper)) {
            if (((LayerVector)layer.getData()).getDataTableName().equalsIgnoreCase(layerName)) {
                for (LayerVectorAttribute layerAttribute : ((LayerVector)layer.getData()).getAttributes()) {
                    for (LayerVectorAttribute shpAttribute : attributes) {
                        if (shpAttribute.getColumnName().equalsIgnoreCase(layerAttribute.getColumnName())) {
                            shpAttribute.setLength(layerAttribute.getLength());
                            shpAttribute.setType(layerAttribute.getType());
                        }
                    }
                }
            }
        }
    }

    /**
     * Imports into the scratch database in the shapefile's own SRID, then creates a new table in
     * the main database in appCrs and copies the rows with reprojection. Returns false on database
     * failure. Shape and encoding errors, including multi-part geometry, are thrown.
     */
    public boolean importNewSurveyLayer(File shpFile, String layerTableName, int shpSrid, int appCrs, String encoding) throws EncodingException, InvalidShapeException {
        List<LayerVectorAttribute> attributes = null;
        // first import shp to temporary database
        boolean error = false;
        VectorDatabase tempDatabase = new VectorDatabase();
        try {
            try {
                tempDatabase.openOrCreate(tempDbFile.getAbsolutePath(), Constants.SQLITE_OPEN_READWRITE);
                tempDatabase.importShapefile(shpFile, layerTableName, shpSrid, encoding);
                attributes = new LayerAttributeExtractor().getVectorLayerAttributes(layerTableName, tempDatabase, false);
                boolean addedNewAttr = addGenericMeasurementAttributes(tempDatabase, layerTableName, attributes);
                // For a new survey, MOD_DATE is blanked and CREATE_DATE is stamped, unlike the
                // sync path.
                fillGeneralAttributesForNewSurvey(tempDatabase, layerTableName);
                if (addedNewAttr) {
                    attributes = new LayerAttributeExtractor().getVectorLayerAttributes(layerTableName, tempDatabase, false);
                }
            } finally {
                tempDatabase.close();
            }
        } catch (InvalidShapeException | EncodingException e) {
            throw e;
        } catch (SQLException | jsqlite.Exception e) {
            e.printStackTrace();
            error = true;
        }
        if (error) {
            cleanUp();
            return false;
        }

        // now copy to main database
        boolean rollBack = false;
        try {
            // Runs before attach and table creation, so a layer with multi-part features never
            // reaches the main database. The scratch directory is deleted before rethrowing.
            checkMultiGeometry(layerTableName);
            mainVectorDb.attach_other_db(tempDbFile.getAbsolutePath());
            mainVectorDb.beginTransaction();
            createGeometryTable(mainVectorDb, layerTableName, appCrs, attributes);
            // Index 0 is the SELECT list with geometry conversion and index 1 is the plain column
            // list. They are passed insert list first, then select list.
            String[] columns = prepareColumnsString(attributes, appCrs);
            mainVectorDb.copy_table_from_attached_db(layerTableName, columns[1], columns[0]);
        }  catch (InvalidShapeExceptionMultigeometry e) {
            cleanUp();
            throw e;
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
            rollBack = true;
        } finally {
            try {
                if (rollBack) {
                    mainVectorDb.rollbackTransaction();
                    mainVectorDb.detach_other_db();
                    return false;
                } else {
                    mainVectorDb.commitTransaction();
                    mainVectorDb.detach_other_db();
                    cleanUp();
                }
            } catch (jsqlite.Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the largest part count in the scratch table's "Geometry" column. A value above 1
     * throws. An empty table yields NULL, and Integer.valueOf(null) throws NumberFormatException,
     * which is caught, so the check passes.
     */
    private void checkMultiGeometry(String layerTableName) throws InvalidShapeExceptionMultigeometry {
        VectorDatabase tempDatabase;
        TableResult res = new TableResult(1);
        tempDatabase = new VectorDatabase();
        try {
            tempDatabase.open(tempDbFile.getAbsolutePath(), Constants.SQLITE_OPEN_READWRITE);
            // On failure the result stays empty, and firstElement below then throws
            // NoSuchElementException.
            tempDatabase.exec("SELECT MAX(NumGeometries(Geometry)) FROM " + quoteIdentifier(layerTableName), res);
        } catch (jsqlite.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                tempDatabase.close();
            } catch (jsqlite.Exception e) {
                e.printStackTrace();
            }
        }

        String result = res.rows.firstElement()[0];

        try {
            if (Integer.valueOf(result) > 1) {
                throw new InvalidShapeExceptionMultigeometry();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds matching SELECT and INSERT column lists in attribute order. For example, with
     * [Geometry POINT, NAME] and appCrs 4326, the select list is
     * Transform(CastToXY(CastToSingle("Geometry")),4326),"NAME" and the insert list is
     * "Geometry","NAME". Points become single XY geometries. Every other geometry type becomes a
     * multi XY geometry.
     */
    private String[] prepareColumnsString(List<LayerVectorAttribute> attributes, int appCrs) {
        StringBuilder selectColumnsString = new StringBuilder();
        StringBuilder insertColumnsString = new StringBuilder();
        for (int i = 0; i < attributes.size(); i++) {
            if (LayerVectorAttributeType.isGeometryAttribute(attributes.get(i).getTypeEnum())) {
                selectColumnsString.append("Transform(");
                if (attributes.get(i).getTypeEnum().equals(LayerVectorAttributeType.POINT)) {
                    selectColumnsString.append(String.format("CastToXY(CastToSingle(%1$s))",
                            quoteIdentifier(attributes.get(i).getColumnName())));
                } else {
                    selectColumnsString.append(String.format("CastToMulti(CastToXY(%1$s))",
                            quoteIdentifier(attributes.get(i).getColumnName())));
                }
                selectColumnsString.append(',').append(appCrs).append(')');
            } else {
                selectColumnsString.append(quoteIdentifier(attributes.get(i).getColumnName()));
            }
            insertColumnsString.append(quoteIdentifier(attributes.get(i).getColumnName()));
            // Commas are only placed between items, so there is no trailing comma.
            if (i < attributes.size() - 1) {
                selectColumnsString.append(',');
                insertColumnsString.append(',');
            }
        }
        return new String[] {selectColumnsString.toString(), insertColumnsString.toString() };
    }

    /**
     * Runs CREATE TABLE, AddGeometryColumn and CreateSpatialIndex as a single exec. Only the first
     * geometry attribute becomes the registered 2D geometry column. Any later geometry attribute
     * is added as a plain column. At least one geometry attribute is required; otherwise
     * geometryAttribute stays null and the append below throws NullPointerException.
     */
    public void createGeometryTable(VectorDatabase db, String tableName, int appCrs, List<LayerVectorAttribute> attributes)
            throws jsqlite.Exception {
        final StringBuilder stringBuilder = new StringBuilder();
        // PK_UID is always added first. The fill methods key their per-row updates on it.
        stringBuilder.append("CREATE TABLE ").append(quoteIdentifier(tableName)).append(" ('PK_UID' INTEGER PRIMARY KEY AUTOINCREMENT");
        LayerVectorAttribute geometryAttribute = null;
        for (LayerVectorAttribute attribute : attributes) {
            if (geometryAttribute == null && LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())) {
                geometryAttribute = attribute;
            } else {
                stringBuilder.append(',')
                        .append(quoteIdentifier(attribute.getColumnName()))
                        .append(' ')
                        .append(LayerVectorAttributeValue.getAttributeDbType(attribute.getTypeEnum()));
            }
        }
        stringBuilder.append("); ");
        //geometry
        stringBuilder.append("SELECT AddGeometryColumn('")
                .append(escapeLiteral(tableName))
                .append("', '")
                .append(escapeLiteral(geometryAttribute.getColumnName()))
                .append("', ")
                .append(appCrs)
                .append(", '")
                .append(LayerVectorAttributeValue.getAttributeDbType(geometryAttribute.getTypeEnum()))
                .append("', 2, 0); ");
        //index
        stringBuilder.append("SELECT CreateSpatialIndex('").append(escapeLiteral(tableName))
                .append("', '")
                .append(escapeLiteral(geometryAttribute.getColumnName()))
                .append("');");
        String query = stringBuilder.toString();
        db.exec(query, null);
    }

    /**
     * Doubles inner double quotes, so a"b becomes "a""b", which is safe to use as an SQL
     * identifier.
     */
    public static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Doubles single quotes for use inside '...' literals, so O'Neil becomes O''Neil.
     */
    private static String escapeLiteral(String value) {
        return value.replace("'", "''");
    }

    /**
     * Maps multi line and multi polygon types to their single forms. Every other type is returned
     * unchanged.
     */
    private  LayerVectorAttributeType simplifyGeometryType(LayerVectorAttributeType typeEnum) {
        if (typeEnum == LayerVectorAttributeType.MULTILINESTRING) {
            typeEnum = LayerVectorAttributeType.LINESTRING;
        } else if (typeEnum == LayerVectorAttributeType.MULTIPOLYGON) {
            typeEnum = LayerVectorAttributeType.POLYGON;
        }
        return typeEnum;
    }

    /**
     * Checks every general attribute type against the column types in the list, matching by type
     * rather than by column name. Each missing one is added under its default name. The passed
     * list is not updated, so callers re-read it when this returns true.
     */
    private boolean addGenericMeasurementAttributes(VectorDatabase database, String layerTableName, List<LayerVectorAttribute> attributes)
            throws jsqlite.Exception, SQLException {
        List<LayerVectorAttributeType> newAttrs = new ArrayList<>();
        for (LayerVectorAttributeType genericAttribute : LayerVectorAttributeType.getGeneralAttributes()) {
            boolean found = false;
            for (LayerVectorAttribute attr : attributes) {
                if (genericAttribute.equals(attr.getTypeEnum())) {
                    // general attribute found in shp
                    found = true;
                    break;
                }
            }
            if (!found) { // add generic attribute to internal table if it is not included in shapefile
                newAttrs.add(genericAttribute);
                database.add_column_to_table(layerTableName, genericAttribute.defaultName, getSimpleAttributeDbType(genericAttribute));
            }
        }
        return !newAttrs.isEmpty();
    }

    /**
     * SQLite's ADD COLUMN cannot add a UNIQUE constraint, so it is stripped from the type string.
     */
    private static String getSimpleAttributeDbType(LayerVectorAttributeType genericAttribute) {
        return LayerVectorAttributeValue.getAttributeDbType(genericAttribute).replace("UNIQUE", "");
    }

    /**
     * CREATE_DATE is computed once, so every row shares it. The UUID is bound separately for each
     * row, so each empty or NULL UUID gets its own new value, while existing UUIDs are kept. USER
     * is set only where it is empty.
     */
    private void fillGeneralAttributesForNewSurvey(final VectorDatabase db, String layerTableName) throws jsqlite.Exception {
        String createDate = LayerVectorAttributeValue.getAttributeValue(
                LayerVectorAttributeType.CREATE_DATE, null);
        StringBuilder updateQuery = new StringBuilder();
        updateQuery.append("UPDATE ").append(quoteIdentifier(layerTableName))
                .append(" SET ")
                .append(LayerVectorAttributeType.MOD_DATE.defaultName)
                .append(" = ''")
                .append(", ")
                .append(prepareGeneralUpdateIfNullOrEmpty(LayerVectorAttributeType.USER))
                .append(", ")
                .append(LayerVectorAttributeType.CREATE_DATE.defaultName)
                .append(" = '").append(createDate).append("'")
                .append(", ")
                .append(LayerVectorAttributeType.UUID.defaultName)
                .append(" = CASE WHEN ")
                .append(prepareEmptyCheck(LayerVectorAttributeType.UUID))
                .append(" THEN ? ELSE ")
                .append(LayerVectorAttributeType.UUID.defaultName)
                .append(" END ")
                .append(" WHERE PK_UID = ?");
        Stmt stmt = db.prepare(updateQuery.toString());
        Stmt getAllStmt = db.prepare("SELECT PK_UID FROM " + quoteIdentifier(layerTableName));
        try {
            // Walks the keys with a second statement and runs the UPDATE once per row. reset makes
            // the prepared UPDATE reusable for the next bind.
            while (getAllStmt.step()) {
                int id = getAllStmt.column_int(0);
                stmt.bind(1, LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.UUID, null));
                stmt.bind(2, id);
                stmt.step();
                stmt.reset();
            }
        } finally {
            getAllStmt.close();
            stmt.close();
        }
    }

    /**
     * Same per-row pass as the new-survey variant, but MOD_DATE is stamped with the current value
     * and CREATE_DATE is left untouched.
     */
    private void fillGeneralAttributesForSyncSurvey(final VectorDatabase db, String layerTableName) throws jsqlite.Exception {
        StringBuilder updateQuery = new StringBuilder();
        updateQuery.append("UPDATE ").append(quoteIdentifier(layerTableName))
                .append(" SET ").append(LayerVectorAttributeType.MOD_DATE.defaultName)
                .append(" = '").append(LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.MOD_DATE, null)).append("'")
                .append(", ")
                .append(prepareGeneralUpdateIfNullOrEmpty(LayerVectorAttributeType.USER))
                .append(", ")
                .append(LayerVectorAttributeType.UUID.defaultName)
                .append(" = CASE WHEN ")
                .append(prepareEmptyCheck(LayerVectorAttributeType.UUID))
                .append(" THEN ? ELSE ")
                .append(LayerVectorAttributeType.UUID.defaultName)
                .append(" END ")
                .append(" WHERE PK_UID = ?");
        Stmt stmt = db.prepare(updateQuery.toString());
        Stmt getAllStmt = db.prepare("SELECT PK_UID FROM " + quoteIdentifier(layerTableName));
        try {
            while (getAllStmt.step()) {
                int id = getAllStmt.column_int(0);
                stmt.bind(1, LayerVectorAttributeValue.getAttributeValue(LayerVectorAttributeType.UUID, null));
                stmt.bind(2, id);
                stmt.step();
                stmt.reset();
            }
        } finally {
            getAllStmt.close();
            stmt.close();
        }
    }

    /**
     * Produces "COL = CASE WHEN <empty check> THEN 'value' ELSE COL END". The value is computed
     * once when the SQL is built, so every updated row gets the same one.
     */
    private String prepareGeneralUpdateIfNullOrEmpty(LayerVectorAttributeType attributeType) {
        return new StringBuilder()
                .append(attributeType.defaultName)
                .append(" = CASE WHEN ")
                .append(prepareEmptyCheck(attributeType))
                .append(" THEN '")
                .append(LayerVectorAttributeValue.getAttributeValue(attributeType, null))
                .append("' ELSE ").append(attributeType.defaultName)
                .append(" END ")
                .toString();
    }

    /**
     * The IS NULL term is needed because Length(trim(NULL)) is NULL rather than 0, so NULL would
     * not be caught by the first test.
     */
    private String prepareEmptyCheck(LayerVectorAttributeType attributeType) {
        return new StringBuilder()
                .append("Length(trim(").append(attributeType.defaultName).append("))==0 OR ")
                .append(attributeType.defaultName).append(" IS NULL")
                .toString();
    }

    /**
     * Called once per accepted shapefile, before its import, with the normalized table name rather
     * than the file name.
     */
    private void updateProgress(String fileName) {
        if (feedback != null) {
            feedback.onImportProgress(fileName);
        }
    }

    /**
     * Receives the normalized table name just before each shapefile is imported during a sync.
     */
    public interface SurveyImporterFeedback {

        void onImportProgress(String name);
    }
}
