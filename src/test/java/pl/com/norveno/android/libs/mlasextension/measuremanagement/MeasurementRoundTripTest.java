package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.MeasurementMap;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.ExportMeasurementActivity;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.stubs.MeasurementServerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeasurementRoundTripTest {
    /**
     * Set by each test. A second MeasurementMap.start in the same test replaces it only after the
     * first map is finished.
     */
    private MeasurementMap map;
    private MeasurementServerStandIn server;

    /**
     * Runs after every test, passed or failed, so no map activity or server is carried into the
     * next test. The null checks cover a test that fails before starting either one.
     */
    @After
    public void finish() {
        if (map != null) {
            map.finish();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void layersExportedToAZipAreImportedIntoAnEmptyProjectClearedAndTheZipIsSent() throws Exception {
        map = MeasurementMap.start("default");
        // The photo column must exist before the insert below names it.
        addPhotoAttribute();
        map.addMeasurementLayer("roads", "MULTILINESTRING");
        // Inserts two point features, one with a photo file name and one with NULL, and a road
        // with three vertices, all in SRID 4326. The guids are what the later reimport matches on.
        AMLDatabase.getInstance().exec("INSERT INTO invent (guid, add_date, species, diameter, photo, Geometry) VALUES"
                + " ('g-1', '2024-05-17 10:00:00', 'Oak', 34.5, 'oak.jpg', MakePoint(21.02, 52.24, 4326)),"
                + " ('g-2', '2024-05-17 10:05:00', 'Pine', 28, NULL, MakePoint(21.03, 52.25, 4326));"
                + " INSERT INTO roads (guid, add_date, name, Geometry) VALUES ('r-1', '2024-05-17 11:00:00', 'Track',"
                + " GeomFromText('MULTILINESTRING((21.01 52.23, 21.02 52.24, 21.03 52.24))', 4326))", null);
        // Puts the file named in the photo column of g-1 into the multimedia folder, so the export
        // can pack it as multimedia/oak.jpg.
        FileUtils.writeByteArrayToFile(new File(MultimediaStorage.getInstance().getMultimediaDir(), "oak.jpg"),
                new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2});

        // exported from the map screen's export dialog, with the multimedia
        map.activity.onExportLayersPicked(new String[] {"invent", "roads"}, true);
        // Lets the export finish on the main looper before its output folder is listed.
        MeasurementMap.idle();
        File[] exported = new File(AppProperties.getInstance().getBaseFilePath(), MeasureMngExportTask.EXPORT_DIR).listFiles();
        // Exactly one zip is expected, so the export folder must hold nothing else when the test
        // runs.
        assertEquals(1, exported.length);
        List<String> entries = entries(exported[0]);
        assertTrue(entries.containsAll(Arrays.asList("invent.shp", "invent.shx", "invent.dbf", "roads.shp", "roads.shx",
                "roads.dbf", "multimedia/oak.jpg")));
        // Copies the zip into the application's cache folder before the first map closes. The
        // import, the reimport and the upload all use this copy.
        File zip = new File(map.app.getCacheDir(), exported[0].getName());
        FileUtils.copyFile(exported[0], zip);
        map.finish();

        // a new project has the invent layer empty and no roads layer
        map = MeasurementMap.start("empty");
        // Repeated for the new project so that its invent layer has the photo column before the
        // import fills it.
        addPhotoAttribute();
        assertEquals(0, MeasurementMap.count("invent"));
        map.activity.onFilePicked(zip);
        MeasurementMap.idle();
        // The done message is formatted with an empty argument and matched only as a prefix, so
        // the text the import fills in is not checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(map.activity.getString(R.string.measurement_import_done, "")));
        // Two layers now: invent and roads, which the import created.
        assertEquals(2, map.drawer().getLayers().size());
        assertEquals(2, MeasurementMap.count("invent"));
        // Traces one row: the species, the diameter 34.5, the photo name and the point's X all
        // come back as they were exported.
        assertEquals("Oak|34.5|oak.jpg|21.02", MeasurementMap.first(
                "SELECT species || '|' || diameter || '|' || photo || '|' || X(Geometry) FROM invent WHERE guid = 'g-1'"));
        assertEquals(1, MeasurementMap.count("roads"));
        // The road keeps its MULTILINESTRING type and all three vertices.
        assertEquals("Track|MULTILINESTRING|3", MeasurementMap.first(
                "SELECT name || '|' || GeometryType(Geometry) || '|' || ST_NPoints(Geometry) FROM roads"));
        // The photo was unpacked from the multimedia entry of the zip into this project's
        // multimedia folder.
        File photo = new File(MultimediaStorage.getInstance().getMultimediaDir(), "oak.jpg");
        assertTrue(photo.isFile());
        assertFalse(new File(zip.getPath()).length() == 0);

        // importing the same features again changes the rows with their guids, it adds none
        AMLDatabase.getInstance().exec("UPDATE invent SET species = 'Birch' WHERE guid = 'g-1'", null);
        map.activity.onFilePicked(zip);
        MeasurementMap.idle();
        assertEquals(2, MeasurementMap.count("invent"));
        assertEquals(1, MeasurementMap.count("roads"));
        assertEquals("Oak", MeasurementMap.first("SELECT species FROM invent WHERE guid = 'g-1'"));

        // cleared: the features and their multimedia go, the layers stay
        map.activity.onLayersToClearPicked(Arrays.asList("invent", "roads"));
        MeasurementMap.idle();
        assertEquals(0, MeasurementMap.count("invent"));
        assertEquals(0, MeasurementMap.count("roads"));
        assertFalse(photo.exists());
        assertEquals(2, map.drawer().getLayers().size());

        // the zip is sent to the measurement server
        server = new MeasurementServerStandIn();
        server.start(0);
        // The activity gets the zip path through the filePathTag extra, the same extra the sync
        // button sets in the second test.
        ActivityController<ExportMeasurementActivity> upload = Robolectric.buildActivity(ExportMeasurementActivity.class,
                new Intent(map.app, ExportMeasurementActivity.class).putExtra("filePathTag", zip.getPath())).setup();
        send(upload.get(), server.getAddress());
        // A successful upload finishes the activity.
        assertTrue(upload.get().isFinishing());
        upload.pause().stop().destroy();
        assertEquals(1, server.getUploads().size());
        // The upload carries the name of the project open at that time, "empty", and the exact
        // bytes of the zip.
        assertEquals("empty", server.getUploads().get(0).project);
        assertArrayEquals(FileUtils.readFileToByteArray(zip), server.getUploads().get(0).zip);
    }

    @Test
    public void theSyncButtonPacksTheMeasurementsForTheServerAndARefusalKeepsThemUnsent() throws Exception {
        map = MeasurementMap.start("default");
        AMLDatabase.getInstance().exec("INSERT INTO invent (guid, add_date, species, Geometry)"
                + " VALUES ('g-1', '2024-05-17 10:00:00', 'Oak', MakePoint(21.02, 52.24, 4326))", null);
        // Pausing and resuming lets the screen pick up the inserted row before the visibility of
        // the sync button is checked.
        map.pauseAndResume();
        View sync = map.activity.findViewById(R.id.map_view_syncButton);
        assertEquals(View.VISIBLE, sync.getVisibility());

        sync.performClick();
        MeasurementMap.idle();
        // The sync click sends nothing itself; it starts ExportMeasurementActivity with the path
        // of the packed zip.
        Intent next = shadowOf(map.activity).getNextStartedActivity();
        assertEquals(ExportMeasurementActivity.class.getName(), next.getComponent().getClassName());
        File zip = new File(next.getStringExtra("filePathTag"));
        assertTrue(entries(zip).containsAll(Arrays.asList("invent.shp", "invent.dbf")));

        server = new MeasurementServerStandIn();
        server.start(0);
        server.refuse();
        ActivityController<ExportMeasurementActivity> upload = Robolectric.buildActivity(ExportMeasurementActivity.class,
                next).setup();
        EditText address = (EditText) upload.get().findViewById(R.id.export_measurement_server);
        // No address is stored yet, so the field starts empty. Sending with it sets an error on
        // the field instead of contacting the server.
        assertEquals("", address.getText().toString());
        upload.get().findViewById(R.id.export_measurement_send).performClick();
        assertEquals(upload.get().getString(R.string.export_measurement_address_invalid), address.getError().toString());

        send(upload.get(), server.getAddress());
        assertFalse(upload.get().isFinishing());
        // A refused upload keeps the activity open, shows the HTTP status and leaves the project
        // marked as needing sync.
        assertEquals(upload.get().getString(R.string.export_measurement_failed, "HTTP 503"),
                ((TextView) upload.get().findViewById(R.id.export_measurement_status)).getText().toString());
        assertTrue(MapProjectManager.projectNeedsSync(map.app, "default"));
        upload.pause().stop().destroy();

        // sent: the address stays set and the button goes
        server.stop();
        server = new MeasurementServerStandIn();
        server.start(0);
        upload = Robolectric.buildActivity(ExportMeasurementActivity.class, next).setup();
        send(upload.get(), server.getAddress());
        assertTrue(upload.get().isFinishing());
        upload.pause().stop().destroy();
        assertEquals(1, server.getUploads().size());
        // The address of a successful send is stored for the next upload.
        assertEquals(server.getAddress(), ExportMeasurementActivity.getServerAddress(map.app));
        map.pauseAndResume();
        // After the successful send, the resumed map hides the sync button.
        assertEquals(View.GONE, sync.getVisibility());
    }

    /**
     * Types the address, presses send and then drains the main looper, so the upload result is
     * handled before the caller asserts.
     */
    private void send(ExportMeasurementActivity upload, String address) {
        ((EditText) upload.findViewById(R.id.export_measurement_server)).setText(address);
        upload.findViewById(R.id.export_measurement_send).performClick();
        MeasurementMap.idle();
    }

    /** A photo attribute of the invent layer, as the layer editor adds one. */
    private void addPhotoAttribute() throws Exception {
        // The attribute row goes into the helper's database for layer 1, and the matching column
        // goes into the invent table through AMLDatabase. Both are written, one to each database.
        map.helper().getWritableDatabase().execSQL("INSERT INTO layer_vector_attribute (layer_vector_id, column_name, name,"
                + " type, length, order_key, visible, editable) VALUES (1, 'photo', 'Photo', 'PHOTO', 254, 11, 1, 1)");
        AMLDatabase.getInstance().exec("ALTER TABLE invent ADD COLUMN photo TEXT", null);
    }

    /**
     * Returns the entry names sorted. The ZipFile is closed in finally even if reading the entries
     * throws.
     */
    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<String>();
        ZipFile file = new ZipFile(zip);
        try {
            for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements(); ) {
                names.add(e.nextElement().getName());
            }
        } finally {
            file.close();
        }
        Collections.sort(names);
        return names;
    }
}
