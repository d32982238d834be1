/*
 * Checks the offline map preview on its own, with AsyncTasks run inline and a seeded project open.
 * Two toolbar clicks at scale index 12 must start the download screen with the picked polygon as
 * WKT in EPSG:4326. A finish-preview broadcast on MapComponent's local broadcast manager must then
 * finish the preview.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.libs.mlas.MapConfigFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.PreviewMapView;
import pl.com.norveno.android.mapview.views.MapToolbarLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapPreviewActivityTest {

	@Test
	public void thePickedRectangleGoesToTheDownloadAndItsFinishClosesThePreview() {
		// Makes AsyncTask work run on the calling thread, so loading completes within setup and
		// the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context context = MapConfigFixture.openSeededProject();
		ActivityController<OfflineMapPreviewActivity> controller = Robolectric
				.buildActivity(OfflineMapPreviewActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		OfflineMapPreviewActivity activity = controller.get();
		MapToolbarLayout toolbar = ((PreviewMapView) activity.findViewById(R.id.preview_map_view)).getMapToolbarLayout();

		MapComponent.getInstance().setScaleIndex(12);
		// Toolbar buttons are addressed by child position, so reordering them breaks these clicks.
		toolbar.getChildAt(1).performClick();
		toolbar.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(OfflineMapDownloadActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(4326, started.getIntExtra("srid", 0));
		// Only the prefix is checked, since the coordinates depend on the view and the scale.
		assertTrue(started.getStringExtra("geometryWkt").startsWith("POLYGON (("));

		MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("extentPicker:finishPreview"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		controller.pause().destroy();
	}
}
