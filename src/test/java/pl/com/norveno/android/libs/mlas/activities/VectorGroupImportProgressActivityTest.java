/*
 * Checks that a group vector import started from the progress screen runs in
 * VectorGroupImporterService, and that the screen can be closed only once the import ends. Each
 * test opens the seeded project and selects map 1. The test writes a one-shapefile group and
 * starts the activity with it. It takes the service intent the activity started and runs the
 * service's handler by hand in the test thread. It then checks the progress text, the new database
 * table and the intent that leads back to the map configuration screen.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Method;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.dataimport.TestShapefiles;
import pl.com.norveno.android.libs.mlas.MapConfigFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.VectorFileAndNamePair;
import pl.com.norveno.android.services.VectorGroupImporterService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VectorGroupImportProgressActivityTest {

	private Context context;
	private ActivityController<VectorGroupImportProgressActivity> controller;

	@Before
	public void openProject() {
		context = MapConfigFixture.openSeededProject();
		// Map 1 is selected before any activity is built, so the screen starts with a map already
		// chosen.
		AppProperties.getInstance().setSelectedMapId(1);
	}

	@After
	public void tearDown() {
		// After each test the activity is paused, stopped and destroyed in that order, as Android
		// would do it.
		controller.pause().stop().destroy();
	}

	@Test
	public void theImportRunsInTheServiceAndItsEndLetsTheScreenCloseIntoTheMapConfiguration() throws Exception {
		File dir = new File(context.getExternalCacheDir(), "group");
		// The shapefile holds one line feature in EPSG 2180 with a text column; its name "roads"
		// becomes the table name checked later.
		File roads = TestShapefiles.write(dir, "roads", "UTF-8", "name TEXT", "LINESTRING", 2180,
				"INSERT INTO t VALUES ('A4', GeomFromText('LINESTRING(500000 300000, 500500 300100)', 2180))");
		// The extras give the screen one file with its display name, plus the EPSG code and
		// encoding the file was written with.
		Intent intent = new Intent(context, VectorGroupImportProgressActivity.class)
				.putExtra("fileAndNamePairs", new VectorFileAndNamePair[] {new VectorFileAndNamePair(roads.getPath(), "Roads")})
				.putExtra("epsg", 2180).putExtra("encoding", "UTF-8");
		controller = Robolectric.buildActivity(VectorGroupImportProgressActivity.class, intent).setup();
		VectorGroupImportProgressActivity activity = controller.get();
		// While the import has not finished, the close button stays disabled.
		assertFalse(activity.findViewById(R.id.close).isEnabled());

		// Robolectric only records a started service and does not run it, so the test builds the
		// service from the recorded intent.
		Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(VectorGroupImporterService.class.getName(), serviceIntent.getComponent().getClassName());
		VectorGroupImporterService service = Robolectric.buildService(VectorGroupImporterService.class, serviceIntent)
				.create().get();
		// onHandleIntent is declared on the service but is not callable from here, so reflection
		// opens it and it runs synchronously.
		Method onHandleIntent = VectorGroupImporterService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		onHandleIntent.invoke(service, serviceIntent);
		// The service is destroyed by hand after its work, as its lifecycle would end.
		service.onDestroy();

		assertEquals(context.getString(R.string.tcloud_import_successful),
				((TextView) activity.findViewById(R.id.progress_text)).getText().toString());
		assertTrue(AMLDatabase.getInstance().table_exists("roads"));
		// Closing returns to MapLayerConfigActivity marked dirty; FLAG_ACTIVITY_CLEAR_TOP clears
		// the screens above that activity if it is already on the stack.
		activity.findViewById(R.id.close).performClick();
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapLayerConfigActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("isDirty", false));
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
