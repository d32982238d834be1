/*
 * Adds a handle at the midpoint of each polygon edge to the extent picker; dragging a handle
 * inserts a new vertex there, so the shape can gain corners beyond the starting four. The
 * midpoints live in their own array and are drawn by a separate FreeshapeExtentPickerViewDelegate.
 * They are rebuilt whenever a vertex is inserted and recomputed in place whenever a vertex moves.
 * Touch handling tries the parent's vertices first, then the handles, and otherwise passes the
 * event to the parent.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.delegates.FreeshapeExtentPickerViewDelegate;

public class FreeshapeExtentPickerTool extends ExtentPickerTool {

    /**
     * One midpoint per edge, including the closing edge back to vertex 0, so its length is one
     * less than that of the vertex array.
     */
    private Coordinate[] extensionPointsCoords;
    /**
     * Separate from the parent's private delegate; this one draws only the handles.
     */
    private FreeshapeExtentPickerViewDelegate viewDelegate;
    private int currentlyTouchedExtensionPointIdx = INVALID_POINT_IDX;

    public FreeshapeExtentPickerTool(Bundle inState) {
        super(inState);
    }

    public FreeshapeExtentPickerTool(MapPoint centerPoint, boolean fixedRectangleShape) {
        super(centerPoint, fixedRectangleShape);
        // A free shape and a fixed rectangle exclude each other, so the superclass is built first
        // and then the constructor throws.
        if(fixedRectangleShape) throw new IllegalArgumentException("Cannot instantiate freeshape extent picker fixed as rectangle");
    }

    public FreeshapeExtentPickerTool(boolean fixedRectangleShape) {
        // Always passes false to the superclass, then rejects true.
        super(false);
        if(fixedRectangleShape) throw new IllegalArgumentException("Cannot instantiate freeshape extent picker fixed as rectangle");
    }

    public FreeshapeExtentPickerTool() {
        this(false);
    }

    public FreeshapeExtentPickerTool(MapPoint centerPoint) {
        this(centerPoint, false);
    }

    @Override
    protected void initLayer() {
        // The parent builds the vertices first, and the midpoints are computed from them.
        super.initLayer();

        if(viewDelegate != null) {
            viewDelegate.recycle();
        }
        viewDelegate = new FreeshapeExtentPickerViewDelegate(getMapView());
        updateExtensionPoints();
    }

    private void updateExtensionPoints(){
        // Example: for the square (0,0), (10,0), (10,10), (0,10) closed back to (0,0), the handles
        // are (5,0), (10,5), (5,10) and (0,5).
        extensionPointsCoords = new Coordinate[movablePointsCoords.length - 1];
        for(int i=1; i< movablePointsCoords.length; i++){
            Coordinate mc1 = movablePointsCoords[i-1];
            Coordinate mc2 = movablePointsCoords[i];
            extensionPointsCoords[i-1] =  new Coordinate((mc1.x + mc2.x)*0.5, (mc1.y + mc2.y)*0.5);
        }
        viewDelegate.updatePoints(extensionPointsCoords);
    }

    private void redrawExtensionPoints(){
        // Updates the existing objects instead of allocating new ones, which requires the vertex
        // count not to have changed since the array was built.
        for(int i=1; i< movablePointsCoords.length; i++){
            Coordinate mc1 = movablePointsCoords[i-1];
            Coordinate mc2 = movablePointsCoords[i];
            extensionPointsCoords[i-1].x = (mc1.x + mc2.x)*0.5;
            extensionPointsCoords[i-1].y = (mc1.y + mc2.y)*0.5;
        }
        viewDelegate.updatePoints(extensionPointsCoords);
    }

    private void addMovablePointAtIndex(int vertexIndex) {
        Coordinate[] newMovablePoints = new Coordinate[movablePointsCoords.length+1];
        // Example: with five slots and vertexIndex 1, slots 0 and 1 are copied, the handle goes
        // into slot 2, and old slots 2 to 4 shift to 3 to 5, so the closing copy stays last.
        System.arraycopy(movablePointsCoords, 0, newMovablePoints, 0, vertexIndex+1);
        // The handle's Coordinate object itself becomes the vertex; updateExtensionPoints then
        // allocates new handles, so no object stays shared.
        newMovablePoints[vertexIndex+1] = extensionPointsCoords[vertexIndex];
        System.arraycopy(movablePointsCoords, vertexIndex+1, newMovablePoints, vertexIndex+2, movablePointsCoords.length - (vertexIndex+1));
        movablePointsCoords = newMovablePoints;
        // The new vertex becomes the one being dragged, so the following move events go through
        // the parent's vertex drag.
        currentlyTouchedPointIndex = vertexIndex+1;
        currentlyTouchedExtensionPointIdx = INVALID_POINT_IDX;
        updateExtensionPoints();
        updateExtentGeometry();
    }

    @Override
    protected void recycleTool() {
        super.recycleTool();
        if(viewDelegate != null) {
            viewDelegate.recycle();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean eventProcessed = true;
        MapViewSettings mapViewSettings = getMapComponent().getMapViewSettings();
        if (1 == event.getPointerCount() && event.getAction() == MotionEvent.ACTION_DOWN) {
            // A vertex hit takes priority over the midpoint handles, and drops a handle touched before.
            currentlyTouchedExtensionPointIdx = INVALID_POINT_IDX;
            if(super.onTouch(v, event)){
                return eventProcessed;
            }

            PointF touchPoint = new PointF(event.getX(), event.getY());
            for (int i = 0; i < extensionPointsCoords.length; i++) {
                final PointF coordScreenPoint = mapViewSettings.screenCoordsFromMapCoords(
                        extensionPointsCoords[i].x, extensionPointsCoords[i].y);
                if (distance(coordScreenPoint, touchPoint) < touchingPointThreshold) {
                    currentlyTouchedExtensionPointIdx = i;
                    viewDelegate.setSelectedPoint(i);
                    return eventProcessed;
                }
            }
            eventProcessed = super.onTouch(v, event);
        } else if (currentlyTouchedExtensionPointIdx != INVALID_POINT_IDX && MotionEvent.ACTION_MOVE == event.getAction()) {
            // The first move after grabbing a handle only inserts the vertex, and dragging starts
            // with the next move.
            addMovablePointAtIndex(currentlyTouchedExtensionPointIdx);
        } else if (currentlyTouchedPointIndex != INVALID_POINT_IDX && MotionEvent.ACTION_MOVE == event.getAction()) {
            // The parent returns true here because a vertex is selected, and the handles are then
            // moved to follow that vertex.
            if(super.onTouch(v, event)) {
                redrawExtensionPoints();
                return eventProcessed;
            } else {
                return false;
            }
        } else {
            // Up events and all other events go to the parent, which clears any vertex selection
            // on up.
            eventProcessed = super.onTouch(v, event);
        }
        return eventProcessed;
    }

}
