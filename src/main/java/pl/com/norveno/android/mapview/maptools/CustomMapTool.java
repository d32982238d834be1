package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;

import pl.com.norveno.android.mapview.MapViewBase;

/**
 * A tool the user works with on the map (measuring, picking an extent, ...). One runs at a time.
 */
public interface CustomMapTool {

	/**
	 * May the given tool finish this one and take its place?
	 */
	boolean canBeReplacedByCustomTool(CustomMapTool tool);

	/**
	 * @return true if items were added to the map toolbar
	 */
	boolean addMapToolbarItems(MapViewBase mapView);

	MapToolStatus getStatus();

	void drawOnMapView(Canvas canvas, Paint paint);

	void onParentActivityResult(int requestCode, int resultCode, Intent data);

	void onBackPressed();
}
