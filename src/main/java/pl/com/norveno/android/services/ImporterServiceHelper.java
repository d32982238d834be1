/*
 * Registers an imported vector table in the metadata database so it appears as a layer on the map.
 * Before anything is written, it reads the table's attributes, requires a geometry column and runs
 * a one-row SELECT on those columns. It then stores a LayerVector, its corresponding Layer, one
 * LayerVectorAttribute row per column, and finally a MapLayer with a generated simple style.
 * GeoPackage layers use the project EPSG code, are editable and skip the geometry statistics; the
 * other layers keep their own CRS and are attached to the current map.
 */
package pl.com.norveno.android.services;

import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.dataimport.LayerAttributeExtractor;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

/**
 * Helper class used when importing vector layers
 */
public class ImporterServiceHelper {
    private static final String TAG = ImporterServiceHelper.class.getSimpleName();

    /**
     * Creates metabase entries for a vector table: the vector layer, its attributes,
     * the corresponding Layer entry and a MapLayer entry with a generated style.
     *
     * @param layerDb         opened database
     * @param layerName       name of the layer in metabase (not related with name in database)
     * @param isLayerInGpkg   {@code true} for an editable layer stored in the project CRS
     *
     * @throws jsqlite.Exception
     * @throws SQLException
     */
    public static void createVectorMetabaseEntries(VectorDatabase layerDb, String actualLayerDbName, String layerName,
                                                   boolean isLayerInGpkg, int layerCRS, MetaDatabaseHelper metaDatabaseHelper) throws jsqlite.Exception, SQLException {
        LayerVector workVectorLayer = new LayerVector();

        // A GeoPackage layer always takes the project EPSG code and ignores layerCRS; any other
        // layer keeps the CRS passed in.
        workVectorLayer.setCrs(isLayerInGpkg ? AppProperties.getInstance().getProjectEpsg() : layerCRS);
        workVectorLayer.setDataTableName(actualLayerDbName);

        workVectorLayer.setEditable(isLayerInGpkg);
        // The average point count and size are read from the source table only for non-GeoPackage
        // layers, so editable layers are stored without them.
        if (!isLayerInGpkg) {
            workVectorLayer.setAvgGeometryPoints(layerDb.getAvgGeomPointNum(actualLayerDbName));
            workVectorLayer.setAvgGeometrySize(layerDb.getAvgGeomSize(actualLayerDbName));
        }

        LayerAttributeExtractor layerAttributeExtractor = new LayerAttributeExtractor();
        // The third argument is true for non-GeoPackage layers, so the two import kinds are
        // extracted differently.
        List<LayerVectorAttribute> loadedLayerAttributes = layerAttributeExtractor.getVectorLayerAttributes(actualLayerDbName, layerDb, !isLayerInGpkg);

        Dao<LayerVectorAttribute, Integer> layerAttributeDao = metaDatabaseHelper.getDaoFor(LayerVectorAttribute.class);
        // This throws IllegalArgumentException if no attribute has the geometry column name,
        // including when the list is empty. Because it runs before the validation SELECT, that
        // SELECT never sees an empty column list.
        String geometryType = getLayerGeometryType(actualLayerDbName, loadedLayerAttributes);
        workVectorLayer.setType(geometryType);

        // dry run on selecting needed columns, before the first metabase insert
        layerDb.exec(selectForValidationColumnNames(loadedLayerAttributes, actualLayerDbName), null);

        Dao<LayerVector, Integer> layerDao = metaDatabaseHelper.getDaoFor(LayerVector.class);
        // After this create the LayerVector has been stored, so every attribute row saved below
        // refers to a persisted vector layer.
        layerDao.create(workVectorLayer);

        Layer originalLayer = workVectorLayer.createCorrespondingLayer(metaDatabaseHelper, actualLayerDbName);
        for (LayerVectorAttribute lva : loadedLayerAttributes) {
            // General attributes are hidden, while all other columns keep their extracted
            // visibility.
            if (LayerVectorAttributeType.isGeneralAttribute(lva)) {
                lva.setVisible(false);
            }
            // Any length set by the extractor is replaced by the default length for the
            // attribute's type.
            lva.setLength(LayerVectorAttributeValue.getAttributeDefaultLength(lva.getTypeEnum()));
            lva.setLayerVector(workVectorLayer);
            layerAttributeDao.create(lva);
        }

        // If generating or serializing the style fails, the error is only logged and the MapLayer
        // is saved with a null style; the import itself carries on.
        Style defaultLayerStyle = null;
        try {
            defaultLayerStyle = SldHelper.createSimpleStyleForLayer(
                    LayerVector.LayerVectorType.fromGeneralLayerType(workVectorLayer.getType()), metaDatabaseHelper);
        } catch (SQLException e) {
            Log.e(TAG, "Cannot generate style due to error: " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Cannot serialize generated style due to error: " + e.getMessage());
        }

        Map currentMap = QueryHelper.getCurrentMap(metaDatabaseHelper);
        MapLayer mapLayer = new MapLayer();
        // A GeoPackage layer gets no map set and uses the measurements order-key preparation. Any
        // other layer is tied to the current map and prepared among that map's VECTOR layers. Both
        // branches then give the new layer order key 1.
        if (isLayerInGpkg) {
            QueryHelper.prepareFirstOrderKeyForMeasurements(metaDatabaseHelper);
            mapLayer.setOrderKey(1);
        } else {
            mapLayer.setMap(currentMap);
            QueryHelper.prepareFirstOrderKey(metaDatabaseHelper, currentMap.getId(), Layer.LayerType.VECTOR.toString());
            mapLayer.setOrderKey(1);
        }
        mapLayer.setName(layerName);
        mapLayer.setStyle(defaultLayerStyle);
        mapLayer.setLayer(originalLayer);

        Dao<MapLayer, Integer> mapLayerDao = metaDatabaseHelper.getDaoFor(MapLayer.class);
        mapLayerDao.create(mapLayer);
    }

    /**
     * Returns the type string of the first attribute whose column name equals GEOMETRY_ATTRIBUTE.
     * That string also becomes the LayerVector type, from which the default style is chosen.
     */
    private static String getLayerGeometryType(String actualLayerDbName, List<LayerVectorAttribute> loadedLayerAttributes) {
        for (LayerVectorAttribute lva : loadedLayerAttributes) {
            if (LayerVectorAttribute.GEOMETRY_ATTRIBUTE.equals(lva.getColumnName())) {
                return lva.getType();
            }
        }
        throw new IllegalArgumentException("Layer " + actualLayerDbName + " needs to have Geometry column");
    }

    /**
     * Builds a select on all attribute column names (limited to one row) for check purpose
     */
    private static String selectForValidationColumnNames(List<LayerVectorAttribute> loadedLayerAttributes, String actualLayerDbName) {
        // Column names are joined with commas and no trailing comma. For example, columns id, name
        // and geom in table roads give "SELECT id,name,geom FROM roads LIMIT 1;". Names are
        // inserted exactly as stored, with no quoting.
        StringBuilder columnBuilder = new StringBuilder();
        columnBuilder.append("SELECT ");

        for (int i = 0; i < loadedLayerAttributes.size(); i++) {
            columnBuilder.append(loadedLayerAttributes.get(i).getColumnName());
            if (i < loadedLayerAttributes.size() - 1) {
                columnBuilder.append(',');
            }
        }

        columnBuilder.append(" FROM " + actualLayerDbName + " LIMIT 1;");

        return columnBuilder.toString();
    }

}
