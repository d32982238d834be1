/*
 * Sets up the shared project state for the map configuration tests. openSeededProject opens the
 * default project and its databases. openDefaultProject builds on it: it strips map 1 of its
 * layers, selects that map and makes AsyncTasks run inline. The add methods then put fresh layers
 * on map 1 through putOnMap. Each of them takes a MetaDatabaseHelper the caller already holds, and
 * idle runs whatever the code under test posted to the main looper.
 */
package pl.com.norveno.android.libs.mlas;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The seeded project with map 1 selected and emptied, and layers put on it for the map configuration
 * tests.
 */
public class MapConfigFixture {
    /**
     * Every layer these helpers add goes to the map with this id, and openDefaultProject selects
     * it.
     */
    public static final int MAP_ID = 1;

    /**
     * Opens the seeded default project with the application context, as StartActivity does in the
     * background on a fresh install, and returns that context.
     */
    public static Application openSeededProject() {
        Application context = RuntimeEnvironment.getApplication();
        MapProjectManager.openProject("default", 4326, context, MapProjectManager.NO_LISTENER);
        AMLDatabase.initInstance(context);
        MetaDatabaseHelper.createFromAssets(context);
        return context;
    }

    public static Context openDefaultProject() {
        Context context = openSeededProject();
        // The tests put their own layers on map 1, which starts without the seeded ones.
        SQLiteDatabase meta = SQLiteDatabase.openDatabase(AppProperties.getInstance().getMetaDbPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        String[] map = {String.valueOf(MAP_ID)};
        // Deletion runs from the leaves up: vector data first, then layers, then the map_layer
        // links. Both earlier subqueries find their rows through map_layer, so removing the links
        // first would leave those rows in place.
        meta.delete("layer_vector", "id IN (SELECT layer_data_id FROM layer WHERE id IN"
                + " (SELECT layer_id FROM map_layer WHERE map_id = ?))", map);
        meta.delete("layer", "id IN (SELECT layer_id FROM map_layer WHERE map_id = ?)", map);
        meta.delete("map_layer", "map_id = ?", map);
        meta.close();
        AppProperties.getInstance().setSelectedMapId(MAP_ID);
        AppProperties.getInstance().setSelectedMapCrs(4326);
        // With this executor each AsyncTask's background work runs inline on the calling thread;
        // tests still call idle for what gets posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return context;
    }

    public static void idle() {
        // Robolectric's paused looper runs nothing posted to the main thread until it is idled;
        // this runs every task that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A point table in the vector database with one row per label, at (20 + i, 50 + i), and its
     * read-only vector layer on map 1 with a simple style.
     */
    public static MapLayer addPointLayer(MetaDatabaseHelper helper, String table, String... labels) throws Exception {
        AMLDatabase database = AMLDatabase.getInstance();
        // The table gets an autoincrement key plus a label column; AddGeometryColumn then
        // registers a 2D POINT column named Geometry in EPSG:4326, so the inserts below must use
        // the same SRID.
        database.exec("CREATE TABLE \"" + table + "\" (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT)", null);
        database.exec("SELECT AddGeometryColumn('" + table + "', 'Geometry', 4326, 'POINT', 'XY')", null);
        // Row i lies at (20 + i, 50 + i): labels "a", "b" give the points (20, 50) and (21, 51).
        for (int i = 0; i < labels.length; i++) {
            // One statement is prepared, bound, stepped and closed for each row.
            Stmt insert = database.prepare("INSERT INTO \"" + table + "\" (label, Geometry) VALUES (?, MakePoint(?, ?, 4326))");
            insert.bind(1, labels[i]);
            insert.bind(2, 20.0 + i);
            insert.bind(3, 50.0 + i);
            insert.step();
            insert.close();
        }
        LayerVector layerVector = new LayerVector();
        layerVector.setDataTableName(table);
        layerVector.setType(LayerVector.LayerVectorType.POINT.toString());
        layerVector.setCrs(4326);
        helper.getDaoFor(LayerVector.class).create(layerVector);
        Layer layer = layerVector.createCorrespondingLayer(helper, table);
        MapLayer mapLayer = putOnMap(helper, layer);
        // putOnMap has already inserted the MapLayer, so the style set afterwards has to be
        // written back with an update.
        mapLayer.setStyle(SldHelper.createSimpleStyleForLayer(LayerVector.LayerVectorType.POINT, helper));
        helper.getDaoFor(MapLayer.class).update(mapLayer);
        return mapLayer;
    }

    /**
     * A layer of another type (RASTER, WMS) without data rows, on map 1.
     */
    public static MapLayer addLayer(MetaDatabaseHelper helper, Layer.LayerType type, String name) throws Exception {
        Layer layer = new Layer();
        layer.setType(type.toString());
        layer.setName(name);
        layer.setLayerDataId(-1);
        helper.getDaoFor(Layer.class).create(layer);
        return putOnMap(helper, layer);
    }

    public static MapLayer putOnMap(MetaDatabaseHelper helper, Layer layer) throws Exception {
        Dao<MapLayer, Integer> dao = helper.getDaoFor(MapLayer.class);
        MapLayer mapLayer = new MapLayer();
        mapLayer.setLayer(layer);
        // Map 1 must already exist in the meta database; otherwise queryForId gives null.
        mapLayer.setMap(helper.getDaoFor(Map.class).queryForId(MAP_ID));
        mapLayer.setName(layer.getName());
        // The order key comes from QueryHelper for map 1 and this layer's type, so it depends on
        // both the map and the type.
        mapLayer.setOrderKey(QueryHelper.getNextOrderKey(helper, MAP_ID, layer.getType()));
        // The MapLayer is returned as inserted; a caller that changes it must update it itself, as
        // addPointLayer does.
        dao.create(mapLayer);
        return mapLayer;
    }
}
