/*
 * Exercises the drawer that lists measurement layers on a map started fresh before each test and
 * finished after it. Adding a layer goes through the layer editor, whose result is fed back to the
 * map activity; the new layer must then be listed, get its table and accept a survey. Editing,
 * deleting, zooming, opening the attribute table and opening the style screen are reached through
 * layerAction, which taps a row and then picks an action by its position in the dialog that opens.
 * The management dialog runs export, remove and import, each through its own dialog, and a file
 * exported first is imported back last. Database rows and files are seeded directly so that each
 * effect can be checked in the tables, on disk and in the toasts.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.activities.AttributeTableActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlasextension.MeasurementMap;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorScreen;
import pl.com.norveno.android.libs.mlasextension.dialogs.DeleteMeasurementLayerFragment;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasureManagementDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasurementExportDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.RemoveMeasurementsDialog;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MeasurementListFragmentTest {
    private MeasurementMap map;
    private MeasurementListFragment drawer;

    @Before
    public void startTheMap() {
        map = MeasurementMap.start();
        drawer = map.drawer();
    }

    @After
    public void finishTheMap() {
        map.finish();
    }

    @Test
    public void aLayerIsAddedWithTheLayerEditorAndListed() throws Exception {
        // Clicking "add" starts the editor for a result, which is captured here instead of being
        // shown.
        drawer.getView().findViewById(R.id.measurement_list_add).performClick();
        ShadowActivity.IntentForResult add = shadowOf(map.activity).getNextStartedActivityForResult();
        assertEquals(LayerEditorActivity.class.getName(), add.intent.getComponent().getClassName());
        // The default is true, so this passes only when the intent explicitly sets the extra to
        // false, which means create mode.
        assertFalse(add.intent.getBooleanExtra(LayerEditorActivity.LAYER_EDIT_MODE_KEY, true));
        assertNotNull(add.intent.getStringArrayListExtra(LayerEditorActivity.PROJECT_NAMES));

        // Robolectric records started activities without running them, so the editor is built from
        // the captured intent.
        ActivityController<LayerEditorActivity> editor = Robolectric.buildActivity(LayerEditorActivity.class, add.intent).setup();
        ((EditText) editor.get().findViewById(R.id.layer_editor_layer_name)).setText("Roads");
        ((EditText) editor.get().findViewById(R.id.layer_editor_layer_group)).setText("Survey");
        // Picks the layer type at position 1 of the editor's picker.
        LayerEditorScreen.pickLayerType(editor.get(), 1);
        // "30" is the length for the string attribute; the integer attribute is given none.
        LayerEditorScreen.addAttribute(editor.get(), "Note", LayerEditorScreen.STRING, "30");
        LayerEditorScreen.addAttribute(editor.get(), "Count", LayerEditorScreen.INTEGER, null);
        LayerEditorScreen.saveForm(editor.get());
        assertTrue(editor.get().isFinishing());
        editor.pause().stop().destroy();

        // Hands the editor's result code back to the map activity as if the editor had returned,
        // with no data.
        shadowOf(map.activity).receiveResult(add.intent, shadowOf(editor.get()).getResultCode(), null);
        MeasurementMap.idle();
        // The list now holds "invent" and the new layer; the test expects the table name
        // "survey_roads", built from the group and the name in lower case.
        assertEquals(2, drawer.getLayers().size());
        assertTrue(AMLDatabase.getInstance().table_exists("survey_roads"));

        // a survey of the new layer takes a typed note
        map.startSurvey("survey_roads");
        // Two taps 40 px apart at the middle of the map, then accept opens the form.
        map.tap(map.mapView.getWidth() / 2f, map.mapView.getHeight() / 2f);
        map.tap(map.mapView.getWidth() / 2f + 40, map.mapView.getHeight() / 2f);
        map.toolbarButton(R.drawable.ic_accept_light).performClick();
        // The typed value "Gravel" must land in the "note" column made from the "Note" attribute.
        map.saveSurveyForm("Gravel");
        assertEquals("Gravel", MeasurementMap.first("SELECT note FROM survey_roads"));
    }

    @Test
    public void aLayerIsEditedFromItsRow() throws Exception {
        // Action 2 in the row's dialog opens the editor in edit mode.
        ShadowActivity.IntentForResult edit = layerAction(0, 2);
        assertEquals(LayerEditorActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertTrue(edit.intent.getBooleanExtra(LayerEditorActivity.LAYER_EDIT_MODE_KEY, false));
        // Both the single id and the id list name layer 1, the only layer.
        assertEquals(1, edit.intent.getIntExtra(LayerEditorActivity.LAYER_ID, -1));
        assertEquals(Arrays.asList(1), edit.intent.getIntegerArrayListExtra(LayerEditorActivity.LAYER_IDS));

        ActivityController<LayerEditorActivity> editor = Robolectric.buildActivity(LayerEditorActivity.class, edit.intent).setup();
        LayerEditorScreen.addAttribute(editor.get(), "Note", LayerEditorScreen.STRING, "30");
        LayerEditorScreen.saveForm(editor.get());
        assertTrue(editor.get().isFinishing());
        editor.pause().stop().destroy();
        // Saving the edit adds the new attribute to the layer's table as the column "note".
        assertTrue(AMLDatabase.getInstance().column_exists_in_table("invent", "note"));
    }

    @Test
    public void aLayerIsDeletedWithItsFeaturesAndTheirMultimedia() throws Exception {
        // Registers a PHOTO attribute for layer 1, adds the matching column and a row that names
        // "oak.jpg", and writes that file so the delete can be shown to remove it.
        map.helper().getWritableDatabase().execSQL("INSERT INTO layer_vector_attribute (layer_vector_id, column_name, name,"
                + " type, length, order_key, visible, editable) VALUES (1, 'photo', 'Photo', 'PHOTO', 254, 11, 1, 1)");
        AMLDatabase.getInstance().exec("ALTER TABLE invent ADD COLUMN photo TEXT; INSERT INTO invent (guid, photo,"
                + " Geometry) VALUES ('g-1', 'oak.jpg', MakePoint(21.02, 52.24, 4326))", null);
        File photo = new File(MultimediaStorage.getInstance().getMultimediaDir(), "oak.jpg");
        FileUtils.writeByteArrayToFile(photo, new byte[] {1, 2, 3});

        // Action 4 shows the delete dialog fragment instead of starting an activity, so it is
        // found by its tag.
        layerAction(0, 4);
        DeleteMeasurementLayerFragment delete = (DeleteMeasurementLayerFragment) map.activity.getFragmentManager()
                .findFragmentByTag(DeleteMeasurementLayerFragment.DIALOG_TAG);
        delete.getView().findViewById(R.id.ok).performClick();
        MeasurementMap.idle();

        // Deleting must empty the list, drop the table, remove the photo file and remove the
        // MapLayer record with id 1.
        assertTrue(drawer.getLayers().isEmpty());
        assertFalse(AMLDatabase.getInstance().table_exists("invent"));
        assertFalse(photo.exists());
        assertEquals(0, map.helper().getDaoFor(MapLayer.class).queryForEq(MapLayer.ID, 1).size());
    }

    @Test
    public void theManagementDialogExportsRemovesAndImportsThroughItsDialogs() throws Exception {
        // One row, so that the export has content and the remove dialog shows a count of 1.
        AMLDatabase.getInstance().exec("INSERT INTO invent (guid, add_date, species, Geometry)"
                + " VALUES ('g-1', '2024-05-17 10:00:00', 'Oak', MakePoint(21.02, 52.24, 4326))", null);
        drawer.getView().findViewById(R.id.measurement_list_manage).performClick();
        MeasurementMap.idle();
        MeasureManagementDialog management = (MeasureManagementDialog) map.activity.getFragmentManager()
                .findFragmentByTag(MeasureManagementDialog.TAG);
        ListView options = (ListView) management.getDialog().findViewById(R.id.data_dialog_list);
        // Three options; the test uses position 0 for import, 1 for export and 2 for remove.
        assertEquals(3, options.getAdapter().getCount());

        shadowOf(options).performItemClick(1);
        MeasurementMap.idle();
        AlertDialog export = (AlertDialog) ((DialogFragment) map.activity.getFragmentManager()
                .findFragmentByTag(MeasurementExportDialog.TAG)).getDialog();
        // Selects the first layer in the export list before confirming.
        shadowOf(export).clickOnItem(0);
        export.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeasurementMap.idle();
        // Exactly one archive must appear in the "exports" folder under the base path, and the
        // toast must name its absolute path.
        File[] zips = new File(AppProperties.getInstance().getBaseFilePath(), "exports").listFiles();
        assertEquals(1, zips.length);
        assertEquals(map.activity.getString(R.string.measurement_export_done, zips[0].getAbsolutePath()),
                ShadowToast.getTextOfLatestToast());

        shadowOf(options).performItemClick(2);
        MeasurementMap.idle();
        RemoveMeasurementsDialog remove = (RemoveMeasurementsDialog) map.activity.getFragmentManager()
                .findFragmentByTag(RemoveMeasurementsDialog.TAG);
        // Each entry shows the table name followed by its row count in brackets.
        assertEquals("invent (1)", remove.getListView().getAdapter().getItem(0));
        // The entry must be checked first; the positive button removes only checked layers.
        remove.getListView().setItemChecked(0, true);
        ((AlertDialog) remove.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeasurementMap.idle();
        assertEquals(0, MeasurementMap.count("invent"));
        assertEquals(map.activity.getString(R.string.measurement_remove_done), ShadowToast.getTextOfLatestToast());

        // Points the file picker's remembered folder at the export folder, so the archive is
        // listed when the picker opens; commit() writes it before the picker reads it.
        PreferenceManager.getDefaultSharedPreferences(map.activity).edit()
                .putString("newFilePickerLastFolder", zips[0].getParent()).commit();
        shadowOf(options).performItemClick(0);
        MeasurementMap.idle();
        DialogFragment picker = (DialogFragment) map.activity.getFragmentManager()
                .findFragmentByTag(NewFilePickerDialog.class.getSimpleName());
        // The picker is limited to zip and shp files.
        assertArrayEquals(new String[] {"zip", "shp"}, picker.getArguments().getStringArray("filterExtensions"));
        // The file list is the first child of the dialog's custom view; the test expects the
        // archive at position 1.
        ListView files = (ListView) ((ViewGroup) picker.getDialog().findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(zips[0].getName(), files.getAdapter().getItem(1));
        shadowOf(files).performItemClick(1);
        MeasurementMap.idle();
        // Importing the archive brings back the one row that was removed.
        assertEquals(1, MeasurementMap.count("invent"));
    }

    @Test
    public void aRowZoomsToItsLayerAndTheAttributeTableAndStyleAreOpened() throws Exception {
        AMLDatabase.getInstance().exec("INSERT INTO invent (guid, Geometry) VALUES ('g-1', MakePoint(21.02, 52.24, 4326)),"
                + " ('g-2', MakePoint(21.04, 52.25, 4326))", null);
        // Action 0 zooms to the layer: the points span 21.02–21.04 and 52.24–52.25, so the centre
        // is expected at 21.03, 52.245 within 0.002.
        layerAction(0, 0);
        MapPoint centre = map.mapComponent.getMapCenter();
        assertEquals(21.03, centre.x, 0.002);
        assertEquals(52.245, centre.y, 0.002);

        // Action 1 opens the attribute table for "invent".
        ShadowActivity.IntentForResult table = layerAction(0, 1);
        assertEquals(AttributeTableActivity.class.getName(), table.intent.getComponent().getClassName());
        assertEquals("invent", table.intent.getStringExtra(AttributeTableActivity.TABLE_NAME_PARAM));
        // A zoom result with the extent 21.039–21.041 by 52.249–52.251 must centre the map on its
        // midpoint, 21.04, 52.25.
        shadowOf(map.activity).receiveResult(table.intent, MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT, new Intent()
                .putExtra(MapLayerConfigActivity.ZOOM_EXTENT, new MapExtent(21.039, 52.249, 21.041, 52.251)));
        MeasurementMap.idle();
        centre = map.mapComponent.getMapCenter();
        assertEquals(21.04, centre.x, 1e-4);
        assertEquals(52.25, centre.y, 1e-4);

        // Action 3 opens the style screen for layer 1; an OK result must leave the list still
        // holding its one layer.
        ShadowActivity.IntentForResult style = layerAction(0, 3);
        assertEquals(LayerStyleActivity.class.getName(), style.intent.getComponent().getClassName());
        assertEquals(1, style.intent.getIntExtra(LayerStyleActivity.MAP_LAYER_ID_PARAM, -1));
        shadowOf(map.activity).receiveResult(style.intent, Activity.RESULT_OK, null);
        MeasurementMap.idle();
        assertEquals(1, drawer.getLayers().size());
    }

    /** Taps the layer's row and the action at this position; returns the screen it starts, if any. */
    private ShadowActivity.IntentForResult layerAction(int row, int action) {
        // Idles after the row tap so the action dialog exists, and after the action pick so its
        // work has run.
        ListView list = (ListView) drawer.getView().findViewById(R.id.measurement_list);
        shadowOf(list).performItemClick(row);
        MeasurementMap.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        MeasurementMap.idle();
        // Runs pending fragment transactions so that dialog fragments the action shows can be
        // found by their tag.
        map.activity.getFragmentManager().executePendingTransactions();
        // Returns null when the action started no activity.
        return shadowOf(map.activity).getNextStartedActivityForResult();
    }
}
