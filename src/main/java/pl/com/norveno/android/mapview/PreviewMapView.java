package pl.com.norveno.android.mapview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.mapview.maptools.ExtentPickerTool;

/**
 * The map of the preview screens where an extent is picked (offline download, TCloud import). An
 * extent picked with the picker tool ("mapView:extentPicked") goes to the ExtentPickerDelegate.
 * While no tool runs, the toolbar button starts the picker again, and a long press starts it
 * around the pressed point.
 */
public class PreviewMapView extends MapViewBaseWithToolbar {

	/**
	 * What the hosting screen does with the picker.
	 */
	public static abstract class ExtentPickerDelegate {
		public abstract void startExtentPickerTool();

		public abstract void startExtentPickerToolFor(MapPoint point);

		/**
		 * @param geometryWkt the picked polygon
		 * @param srid its reference system (WGS84 from the picker tools)
		 */
		public abstract void handleExtentPicked(String geometryWkt, int srid);
	}

	private ExtentPickerDelegate extentPickerDelegate;

	private final BroadcastReceiver extentPickedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (extentPickerDelegate != null) {
				extentPickerDelegate.handleExtentPicked(
						intent.getStringExtra(ExtentPickerTool.EXTENT_GEOMETRY_WKT_PARAM),
						intent.getIntExtra(ExtentPickerTool.GEOMETRY_SRID_PARAM, -1));
			}
		}
	};

	private final class PickExtentItem extends ToolbarItem implements MapToolStarter {
		PickExtentItem() {
			super(R.drawable.preview_pick_extent, R.string.preview_pick_extent);
		}

		@Override
		public void startMapTool(MapComponent parentComponent) {
			if (extentPickerDelegate != null) {
				extentPickerDelegate.startExtentPickerTool();
			}
		}
	}

	public PreviewMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		localBroadcastManager.registerReceiver(extentPickedReceiver, new IntentFilter("mapView:extentPicked"));
		setOnLongPressPointListener(new OnLongPressPointListener() {
			@Override
			public void onLongPress(MotionEvent event) {
				if (extentPickerDelegate != null) {
					extentPickerDelegate.startExtentPickerToolFor(
							mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(event.getX(), event.getY()));
				}
			}
		});
	}

	public void setExtentPickerDelegate(ExtentPickerDelegate extentPickerDelegate) {
		this.extentPickerDelegate = extentPickerDelegate;
	}

	@Override
	protected List<ToolbarItem> getToolbarItems() {
		return Collections.<ToolbarItem>singletonList(new PickExtentItem());
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.preview_map_view;
	}

	@Override
	public void recycle() {
		localBroadcastManager.unregisterReceiver(extentPickedReceiver);
		super.recycle();
	}
}
