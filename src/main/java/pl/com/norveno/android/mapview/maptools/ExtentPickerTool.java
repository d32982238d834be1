/*
 * Lets the user outline an area on the map as a polygon of draggable vertices, held in map
 * coordinates and drawn by an ExtentPickerViewDelegate. When the tool runs, the polygon comes from
 * saved state or is built as a scaled-down copy of the current map extent, optionally moved to a
 * given centre. Touch events then pick the vertex near the finger and drag it, and an option keeps
 * the shape an axis-aligned rectangle. The accept button checks validity and area and broadcasts
 * the polygon as WKT in WGS84; fit-to-screen and a change of map CRS both rebuild the polygon.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.delegates.ExtentPickerViewDelegate;

public class ExtentPickerTool extends CustomMapToolBase implements View.OnTouchListener {

    public static final String EXTENT_GEOMETRY_WKT_PARAM = "geometryWkt";
    public static final String GEOMETRY_SRID_PARAM = "geometrySrid";
    public static final String CENTER_POINT_PARAM = "centerPoint";
    public static final String ACTION_FINISH_PREVIEW = "extentPicker:finishPreview";

    /**
     * Vertex count of the starting rectangle; the array holds one extra slot for the closing
     * point.
     */
    private static final int POLYGON_POINTS = 4;
    /**
     * Marks that no vertex is being dragged; it must be checked before the index is used on the
     * array.
     */
    protected static final int INVALID_POINT_IDX = -1;

    /**
     * Bundle key for the CRS the vertices were made in, so a restored tool can tell whether the
     * CRS has changed since.
     */
    private static final String PREVIOUS_MAP_CRS = "previousMapCrs";

    private static final double MAX_EXTENT_AREA = 20000000000d; // 100km * 200km
    /**
     * Points original coords, last one is equal to the first
     */
    protected Coordinate[] movablePointsCoords;
    /**
     * Index of the vertex being dragged, set on touch-down and reset on touch-up.
     */
    protected int currentlyTouchedPointIndex = INVALID_POINT_IDX;
    private ExtentPickerViewDelegate viewDelegate;
    private static final String FIXED_SHAPE_PARAM = "fixedShape";
    private boolean fixedRectangleShape;
    private static final String GEOMETRY_PARAM = "geometry";
    /**
     * Optional centre for the initial rectangle; when it is null, the rectangle stays where the
     * scaled map extent puts it.
     */
    private MapPoint centerPoint;
    protected float touchingPointThreshold;// distance between finger and point that is accepted as button press
    protected static final float TOUCHING_THRESHOLD_DP = 40;

    /**
     * CRS the vertices are expressed in, compared against the new one in onMapChange.
     */
    private int mapCrs;

    public ExtentPickerTool(Bundle inState) {
        super(inState);

        // Restored vertices are new Coordinate objects, so the closing point is not the same
        // object as the first until updateExtentGeometry links them again.
        Parcelable[] pts = inState.getParcelableArray(GEOMETRY_PARAM);
        if(pts != null) {
            movablePointsCoords = new Coordinate[pts.length];
            for(int idx =0; idx < pts.length; idx++ ){
                MapPoint p = (MapPoint)pts[idx];
                movablePointsCoords[idx] = new Coordinate(p.x, p.y);
            }
        }
        if(inState.containsKey(CENTER_POINT_PARAM)) {
            centerPoint = inState.getParcelable(CENTER_POINT_PARAM);
        }
        fixedRectangleShape = inState.getBoolean(FIXED_SHAPE_PARAM, false);
        // A missing key yields 0.
        mapCrs = inState.getInt(PREVIOUS_MAP_CRS);
    }

    public ExtentPickerTool(boolean fixedRectangleShape) {
        super();
        this.fixedRectangleShape = fixedRectangleShape;
        // A new tool assumes the currently selected map CRS.
        mapCrs = AppProperties.getInstance().getSelectedMapCrs();
    }

    public ExtentPickerTool() {
        this(false);
    }

    public ExtentPickerTool(MapPoint centerPoint, boolean fixedRectangleShape) {
        this(fixedRectangleShape);
        this.centerPoint = centerPoint;
    }

    public ExtentPickerTool(MapPoint centerPoint) {
        this(centerPoint, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // Saves every slot, including the closing one; the array must already exist, so this
        // relies on the polygon having been built.
        MapPoint[] pts = new MapPoint[movablePointsCoords.length];
        for(int i=0; i < pts.length; i++) {
            pts[i] = new MapPoint(movablePointsCoords[i].x, movablePointsCoords[i].y);
        }
        outBundle.putParcelableArray(GEOMETRY_PARAM, pts);
        outBundle.putBoolean(FIXED_SHAPE_PARAM, fixedRectangleShape);
        if(centerPoint != null) {
            outBundle.putParcelable(CENTER_POINT_PARAM, centerPoint);
        }
        outBundle.putInt(PREVIOUS_MAP_CRS, mapCrs);
    }

    /**
     * Adds all items of GUI to the Toolbar in the upper part of the {@link MapViewBase}.
     *
     * @param mapView
     *            The {@link MapViewBase} where the Toolbar should be shown.
     */
    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {
        // Clearing first keeps repeated calls from stacking duplicate buttons.
        clearToolbar();

        // Buttons end up in the order accept, fit to screen, then the stop button added by the
        // superclass.
        addImageButtonToMapToolbar((MapViewBaseWithToolbar) getMapView(),
                null,
                R.drawable.ic_accept_light, true,
                new View.OnClickListener() {

                    public void onClick(View v) {
                        extentSelected();
                    }
                },
                null);

        addImageButtonToMapToolbar((MapViewBaseWithToolbar) getMapView(),
                null,
                R.drawable.ic_fit_to_screen, true,
                new View.OnClickListener() {

                    public void onClick(View v) {
                        fitToScreen();
                    }
                },
                null);

        return super.addMapToolbarItems(mapView);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void finishTool() {
        // The base cleanup runs before the finish-preview broadcast is sent.
        super.finishTool();

        getMapComponent().getLocalBroadcastManager().sendBroadcast(new Intent(ACTION_FINISH_PREVIEW));
    }

    @Override
    protected void executeTool() {
        // The superclass adds the toolbar first; the touch threshold and the delegate are set up
        // afterwards, and initLayer needs the delegate to be present already.
        super.executeTool();
        // Converts 40 dp to pixels, which gives 80 pixels at a display density of 2.0.
        touchingPointThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOUCHING_THRESHOLD_DP, getMapView().getContext().getResources().getDisplayMetrics());
        viewDelegate = new ExtentPickerViewDelegate(getMapView());
        initLayer();
    }

    protected void initLayer() {
        // Vertices restored from saved state are kept; a polygon is built only when there is none.
        if(movablePointsCoords == null) {
            MapExtent mapExtent = MapComponent.getInstance().getMapViewSettings().getMapExtent();
            // Scaled by 0.5 from the map view settings' extent, then moved to centerPoint when one
            // was given.
            MapExtent extent =  mapExtent.multiplyBy(0.5);
            if (centerPoint != null) {
                extent = extent.moveTo(centerPoint);
            }
            movableCoordsFromExtent(extent);
        }
        updateExtentGeometry();
    }

    protected void updateExtentGeometry() {
        // Makes the last slot the same object as the first, so moving vertex 0 also moves the
        // closing point and the ring stays closed.
        movablePointsCoords[movablePointsCoords.length-1] = movablePointsCoords[0];
        viewDelegate.setGeometry(movablePointsCoords);
    }

    private void movableCoordsFromExtent(MapExtent extent) {
        // Corners go bottom-left, bottom-right, top-right, top-left when y grows upward, so
        // neighbouring indices share one axis value, which moveSelectedPointTo relies on. Slot 4
        // stays null until updateExtentGeometry fills it.
        movablePointsCoords = new Coordinate[POLYGON_POINTS+1];
        movablePointsCoords[0] = new Coordinate(extent.getMinX(), extent.getMinY());
        movablePointsCoords[1] = new Coordinate(extent.getMaxX(), extent.getMinY());
        movablePointsCoords[2] = new Coordinate(extent.getMaxX(), extent.getMaxY());
        movablePointsCoords[3] = new Coordinate(extent.getMinX(), extent.getMaxY());
    }

    @Override
    protected void recycleTool() {
        super.recycleTool();
        if(viewDelegate != null) {
            viewDelegate.recycle();
        }
    }

    /**
     * Euclidean distance in screen pixels; for example, (0, 0) to (3, 4) gives 5.
     */
    protected static float distance(PointF p1, PointF p2) {
        return (float) Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y));

    }

    private void fitToScreen() {
        // Dropping the vertices makes initLayer build a new rectangle from the current map extent,
        // drawn by a new delegate that replaces the recycled one.
        movablePointsCoords = null;
        if (viewDelegate != null) {
            viewDelegate.recycle();
        }
        viewDelegate = new ExtentPickerViewDelegate(getMapView());
        initLayer();
        invalidateMapView();
    }

    private void extentSelected() {

        // The checks run in order, invalid geometry first and then area against MAX_EXTENT_AREA;
        // either failure shows a toast and returns without broadcasting.
        if(!viewDelegate.isExtentGeometryValid()) {
            Toast.makeText(getMapView().getContext(), R.string.tcloud_extent_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        if(viewDelegate.getExtentGeometryArea() > MAX_EXTENT_AREA) {
            Toast.makeText(getMapView().getContext(), R.string.tcloud_extent_too_large, Toast.LENGTH_SHORT).show();
            return;
        }
        // The tool keeps running after this; it only broadcasts, always in WGS84 whatever the map
        // CRS.
        String geometryWKT =viewDelegate.getExtentGeometryWKT(SpatialReferenceSystem.WGS84.srid);
        Intent extentPickedIntent = new Intent("mapView:extentPicked");
        extentPickedIntent.putExtra(EXTENT_GEOMETRY_WKT_PARAM, geometryWKT);
        extentPickedIntent.putExtra(GEOMETRY_SRID_PARAM, SpatialReferenceSystem.WGS84.srid);
        getMapComponent().getLocalBroadcastManager().sendBroadcast(extentPickedIntent);
    }

    private void moveSelectedPointTo(MapPoint realTargetPoint){
        // In rectangle mode the two neighbours move with the dragged corner: the one sharing its x
        // takes the new x, and the other takes the new y. Example: dragging corner 0 of the
        // starting rectangle to (a, b) sets corner 3's x to a and corner 1's y to b, and corner 2
        // stays where it is.
        if (fixedRectangleShape) {
            // Last real vertex index, which is 3 for a rectangle because the final slot is the
            // closing copy; the neighbour indices wrap between 0 and this value.
            int maxIndex = movablePointsCoords.length - 2;
            int idxLeft = currentlyTouchedPointIndex == 0 ? maxIndex : currentlyTouchedPointIndex-1;
            int idxRight = currentlyTouchedPointIndex == maxIndex ? 0 : currentlyTouchedPointIndex+1;
            int idxRelatedVertex1 = movablePointsCoords[currentlyTouchedPointIndex].x == movablePointsCoords[idxLeft].x ? idxLeft : idxRight;
            int idxRelatedVertex2 = idxRelatedVertex1 == idxLeft ? idxRight : idxLeft;


            movablePointsCoords[idxRelatedVertex1].x = realTargetPoint.x;
            movablePointsCoords[idxRelatedVertex2].y = realTargetPoint.y;
        }

        // When index 0 moves, the closing slot moves too, because both slots hold the same object.
        movablePointsCoords[currentlyTouchedPointIndex].x = realTargetPoint.x;
        movablePointsCoords[currentlyTouchedPointIndex].y = realTargetPoint.y;
        updateExtentGeometry();
        getMapView().invalidateView();
    }

    @Override
    protected void onMapChange(int newMapCrs) {
        // The vertices are map coordinates in the old CRS, so a CRS change discards them and
        // rebuilds the polygon from the new extent; an unchanged CRS keeps them.
        if(newMapCrs != mapCrs) {
            mapCrs = newMapCrs;
            fitToScreen();
        }
        super.onMapChange(newMapCrs);
    }

    public boolean onTouch(View v, MotionEvent event) {
        boolean eventProcessed = true;

        MapViewSettings mapViewSettings = getMapComponent().getMapViewSettings();

        if (1 == event.getPointerCount() && event.getAction() == MotionEvent.ACTION_DOWN) {
            PointF touchPoint = new PointF(event.getX(), event.getY());
            currentlyTouchedPointIndex = INVALID_POINT_IDX;
            // The closing slot is skipped, so vertex 0 is tested only once; the first vertex
            // within the threshold wins, not the nearest one.
            for (int i = 0; i < movablePointsCoords.length - 1; i++) {
                final PointF coordScreenPoint = mapViewSettings.screenCoordsFromMapCoords(
                        movablePointsCoords[i].x, movablePointsCoords[i].y);
                if (distance(coordScreenPoint, touchPoint) < touchingPointThreshold) {
                    currentlyTouchedPointIndex = i;
                    viewDelegate.setSelectedPoint(i);
                    // The event is consumed only on a hit, so a touch-down away from every vertex
                    // returns false and is left to other handlers.
                    return true;
                }
            }
            eventProcessed = false;
        } else if (currentlyTouchedPointIndex != INVALID_POINT_IDX && MotionEvent.ACTION_MOVE == event.getAction()) {
            MapPoint realPoint = mapViewSettings.mapCoordsFromScreenCoords(event.getX(), event.getY());
            moveSelectedPointTo(realPoint);
        } else if(currentlyTouchedPointIndex != INVALID_POINT_IDX && MotionEvent.ACTION_UP == event.getAction()){
            // Lifting the finger ends the drag and clears the delegate's highlight.
            currentlyTouchedPointIndex = INVALID_POINT_IDX;
            viewDelegate.clearSelection();
        }
        else {
            eventProcessed = false;
        }
        return eventProcessed;
    }
}
