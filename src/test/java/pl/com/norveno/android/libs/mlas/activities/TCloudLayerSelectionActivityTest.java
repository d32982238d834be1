package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.TCloudProperties;
import pl.com.norveno.android.stubs.TCloudServerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TCloudLayerSelectionActivityTest {

	private static final String EXTENT = "POLYGON((20.98 52.18, 21.02 52.18, 21.02 52.23, 20.98 52.23, 20.98 52.18))";
	private final TCloudServerStandIn server = new TCloudServerStandIn();

	@Before
	public void start() throws Exception {
		// Runs AsyncTask work on the calling thread, so the list request completes during open().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server.start();
		TCloudProperties.setServerUrl(RuntimeEnvironment.getApplication(), server.getServerUrl());
	}

	@After
	public void stop() {
		server.stop();
	}

	private TCloudLayerSelectionActivity open() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, TCloudLayerSelectionActivity.class);
		intent.putExtra("geometryWkt", EXTENT);
		intent.putExtra("srid", 4326);
		TCloudLayerSelectionActivity activity = Robolectric.buildActivity(TCloudLayerSelectionActivity.class, intent)
				.setup().get();
		// Runs the results posted back to the main thread, so the list or the error is shown by
		// the time open() returns.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void chosenLayersGoToTheImportWithThePackageAddressAndTheExtent() {
		TCloudLayerSelectionActivity activity = open();
		ListView layers = (ListView) activity.findViewById(R.id.tcloud_layers_list);
		assertEquals(3, layers.getCount());
		// The list shows display names while the import receives ids: "Roads" at position 0 is
		// sent as "roads".
		assertEquals("Roads", layers.getItemAtPosition(0));
		layers.setItemChecked(0, true);
		layers.setItemChecked(1, true);
		activity.findViewById(R.id.tcloud_layers_import).performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TCloudImportActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(server.getServerUrl() + "/osm/package", started.getStringExtra("dataDownloadUrl"));
		// Ids follow the checked positions in list order, 0 then 1.
		assertArrayEquals(new String[] {"roads", "forest"}, started.getStringArrayExtra("layersList"));
		// Extent and SRID are passed through unchanged from the intent built in open().
		assertEquals(EXTENT, started.getStringExtra("geometryWkt"));
		assertEquals(4326, started.getIntExtra("srid", 0));
	}

	@Test
	public void aStoppedServerGivesTheErrorMessageAndARetry() {
		// Stopping the server before open() makes the first request fail; stop() in teardown still
		// runs afterwards.
		server.stop();
		TCloudLayerSelectionActivity activity = open();
		assertEquals(activity.getString(R.string.tcloud_server_error),
				((TextView) activity.findViewById(R.id.tcloud_layers_status)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tcloud_layers_retry).getVisibility());
		// Import stays disabled while no list has loaded.
		assertEquals(false, activity.findViewById(R.id.tcloud_layers_import).isEnabled());
	}
}
