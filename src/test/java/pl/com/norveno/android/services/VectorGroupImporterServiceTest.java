/*
 * Runs VectorGroupImporterService on shapefiles written by TestShapefiles and records the status
 * events it posts on the default EventBus. A good group becomes one data table per file plus
 * visible vector layers of map 1, with one event per file and a final successful one. A group with
 * a bad file ends with an unsuccessful FINISHED event, and no table or layer row is left even for
 * the good file. Setup writes two EPSG 2180 shapefiles and registers the test for events; teardown
 * unregisters it.
 */
package pl.com.norveno.android.services;

import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.dataimport.TestShapefiles;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;
import pl.com.norveno.android.libs.properties.AppProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VectorGroupImporterServiceTest {

	/**
	 * EventBus posts on the posting thread by default and the service is called directly, so every
	 * event is in this list before importGroup returns.
	 */
	private final List<VectorGroupImporterService.ImportStatusEvent> events =
			new ArrayList<VectorGroupImporterService.ImportStatusEvent>();
	private Context context;
	private File dir;

	@Before
	public void openProject() throws Exception {
		context = MapConfigFixture.openSeededProject();
		// Selects map 1 of the seeded project, whose layers the first test reads.
		AppProperties.getInstance().setSelectedMapId(1);
		dir = new File(context.getExternalCacheDir(), "group");
		TestShapefiles.write(dir, "roads", "UTF-8", "name TEXT", "LINESTRING", 2180,
				"INSERT INTO t VALUES ('A4', GeomFromText('LINESTRING(500000 300000, 500500 300100)', 2180))");
		TestShapefiles.write(dir, "stands", "UTF-8", "age INTEGER", "POLYGON", 2180,
				"INSERT INTO t VALUES (80, GeomFromText('POLYGON((500000 300000, 500100 300000, 500100 300100,"
						+ " 500000 300000))', 2180))");
		EventBus.getDefault().register(this);
	}

	@After
	public void unregister() {
		EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void onImportStatusEvent(VectorGroupImporterService.ImportStatusEvent event) {
		events.add(event);
	}

	@Test
	public void aGroupOfShapefilesBecomesLayersOfTheCurrentMapWithProgressOnTheWay() throws Exception {
		importGroup(new VectorFileAndNamePair(new File(dir, "roads.shp").getPath(), "Roads"),
				new VectorFileAndNamePair(new File(dir, "stands.shp").getPath(), "Forest stands"));

		// Two progress events, one naming each file in the order given, then the final result.
		assertEquals(3, events.size());
		assertTrue(events.get(0).getStatusMessage().contains("Roads"));
		assertTrue(events.get(1).getStatusMessage().contains("Forest stands"));
		assertTrue(events.get(2).isImportSuccessful());
		assertTrue(AMLDatabase.getInstance().table_exists("roads"));
		// Table names come from the display names in lower case with spaces as underscores, so
		// "Forest stands" becomes forest_stands.
		assertTrue(AMLDatabase.getInstance().table_exists("forest_stands"));
		MetaDatabaseHelper helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		try {
			List<MapLayer> vectors = QueryHelper.getVisibleMapLayersByType(helper, 1, Layer.LayerType.VECTOR);
			// The later import comes first among the visible vector layers.
			assertEquals("Forest stands", vectors.get(0).getName());
			assertEquals("Roads", vectors.get(1).getName());
			// getLayerData loads the layer's data row, so getData can then be cast to LayerVector.
			QueryHelper.getLayerData(helper, vectors.get(0).getLayer());
			assertEquals("POLYGON", ((LayerVector) vectors.get(0).getLayer().getData()).getType());
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@Test
	public void aBadShapefileFailsTheWholeGroup() throws Exception {
		File broken = new File(dir, "broken.shp");
		// The .shp holds three arbitrary bytes, and its .shx and .dbf companions are empty files.
		FileOutputStream out = new FileOutputStream(broken);
		out.write(new byte[] {1, 2, 3});
		out.close();
		new File(dir, "broken.shx").createNewFile();
		new File(dir, "broken.dbf").createNewFile();

		importGroup(new VectorFileAndNamePair(new File(dir, "roads.shp").getPath(), "Roads"),
				new VectorFileAndNamePair(broken.getPath(), "Broken"));

		VectorGroupImporterService.ImportStatusEvent last = events.get(events.size() - 1);
		assertEquals(VectorGroupImporterService.ImportStatusEvent.StatusType.FINISHED, last.getStatusType());
		assertFalse(last.isImportSuccessful());
		// The roads table from the first file is gone as well, and no LayerVector row refers to
		// it.
		assertFalse(AMLDatabase.getInstance().table_exists("roads"));
		MetaDatabaseHelper helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		try {
			assertEquals(0, helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", "roads").size());
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Creates the service through Robolectric, then calls onHandleIntent directly on the test
	 * thread before destroying it, so all the work and its events finish inside this call.
	 */
	private void importGroup(VectorFileAndNamePair... pairs) {
		Intent intent = new Intent(context, VectorGroupImporterService.class)
				.putExtra("fileAndNamePairs", pairs).putExtra("epsg", 2180).putExtra("encoding", "UTF-8");
		VectorGroupImporterService service = Robolectric.buildService(VectorGroupImporterService.class, intent)
				.create().get();
		service.onHandleIntent(intent);
		service.onDestroy();
	}
}
