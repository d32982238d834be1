package pl.com.norveno.android.libs.mlas.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.vividsolutions.jts.geom.Coordinate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.libs.mlas.MapConfigFixture;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.DoNotAskAgainWarningDialog;
import pl.com.norveno.android.libs.properties.TCloudProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.PreviewMapView;
import pl.com.norveno.android.mapview.delegates.ExtentPickerViewDelegate;
import pl.com.norveno.android.mapview.views.MapToolbarLayout;
import pl.com.norveno.android.stubs.TileServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TCloudMapPreviewActivityTest {

	private final TileServerStandIn tiles = new TileServerStandIn();
	private ActivityController<TCloudMapPreviewActivity> controller;

	@Before
	public void start() throws Exception {
		// AsyncTask work runs inline, so map setup done in tasks finishes within setup().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context context = MapConfigFixture.openSeededProject();
		tiles.start();
		// the seeded TCloud WMS of the preview map is the stand-in's
		TCloudProperties.setServerUrl(context, tiles.getBaseUrl() + "/tcloud");
		controller = Robolectric.buildActivity(TCloudMapPreviewActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stop() {
		controller.pause().destroy();
		tiles.stop();
	}

	@Test
	public void anExtentPickedWithTheFreeShapePickerGoesThroughTheWarningToTheLayerSelection() {
		TCloudMapPreviewActivity activity = controller.get();
		PreviewMapView mapView = (PreviewMapView) activity.findViewById(R.id.preview_map_view);
		MapToolbarLayout toolbar = mapView.getMapToolbarLayout();
		// accept, fit to screen, stop
		assertEquals(3, toolbar.getChildCount());

		// the whole map is larger than the import allows
		MapComponent.getInstance().setScaleIndex(1);
		toolbar.getChildAt(1).performClick();
		toolbar.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.tcloud_extent_too_large), ShadowToast.getTextOfLatestToast());
		// No started activity: the too-large extent stopped the flow before any launch.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		MapComponent.getInstance().setScaleIndex(14);
		toolbar.getChildAt(1).performClick();
		toolbar.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The warning is found by its fragment tag, and a click on its positive button stands for
		// the user's acceptance.
		DoNotAskAgainWarningDialog warning = (DoNotAskAgainWarningDialog) activity.getFragmentManager()
				.findFragmentByTag(DoNotAskAgainWarningDialog.TAG);
		((AlertDialog) warning.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TCloudLayerSelectionActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(4326, started.getIntExtra("srid", 0));
		assertTrue(started.getStringExtra("geometryWkt"), started.getStringExtra("geometryWkt").startsWith("POLYGON (("));
	}

	@Test
	public void anExtentMustBeASimplePolygonAndIsMeasuredInSquareMetres() {
		PreviewMapView mapView = (PreviewMapView) controller.get().findViewById(R.id.preview_map_view);
		ExtentPickerViewDelegate delegate = new ExtentPickerViewDelegate(mapView);
		// Coordinates are given in the map's CRS, so the side length depends on it.
		int srid = MapComponent.getInstance().getMapCrs();
		// a square of about 1 km at the equator in the map's CRS
		double side = srid == 4326 ? 0.009 : 1000;
		Coordinate a = new Coordinate(0, 0);
		// crossing edges (a bow tie) are refused
		delegate.setGeometry(new Coordinate[] {a, new Coordinate(side, side), new Coordinate(side, 0),
				new Coordinate(0, side), a});
		// The vertex order (0,0), (s,s), (s,0), (0,s) makes the edge from the first to the second
		// point cross the edge from the third to the fourth.
		assertFalse(delegate.isExtentGeometryValid());
		delegate.setGeometry(new Coordinate[] {a, new Coordinate(side, 0), new Coordinate(side, side),
				new Coordinate(0, side), a});
		// The same four points, now taken in order around the square.
		assertTrue(delegate.isExtentGeometryValid());
		// Area is in square metres whatever the CRS. In EPSG:4326, 0.009° × 111.32 km ≈ 1001.9 m a
		// side, about 1.004e6 m², which is within the 2% tolerance.
		assertEquals(1e6, delegate.getExtentGeometryArea(), 0.02e6);
		String wkt = delegate.getExtentGeometryWKT(4326);
		// In EPSG:4326 the second vertex is (0.009, 0). Starting from metres, 1000 m becomes about
		// 0.00898°, so both cases begin with "0.00".
		assertTrue(wkt, wkt.startsWith("POLYGON ((0 0, 0.00"));
		delegate.setGeometry(new Coordinate[] {a, new Coordinate(side, 0), a});
		// Three points with the first repeated enclose no area and are refused.
		assertFalse(delegate.isExtentGeometryValid());
		delegate.recycle();
	}
}
