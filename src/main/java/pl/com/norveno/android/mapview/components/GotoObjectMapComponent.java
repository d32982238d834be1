/*
 * Manages goto objects kept by MLasGotoObjectsService and the one currently selected.
 * addScreenPointAndSelect, addRealCoords and addGotoObject do not insert anything: they check the
 * object limit and broadcast a request for an edit dialog, or for the goto list dialog when full.
 * addGotoPoint and addGotoObjectFromDb perform the actual inserts. The selection is held both in a
 * field and in the service, and the mutating methods broadcast mapView:refreshGoto, some also
 * invalidating the map view. isActive follows the start and stop calls.
 */
package pl.com.norveno.android.mapview.components;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Point;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectsService;
import pl.com.norveno.android.geo.MapUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

public class GotoObjectMapComponent extends BroadcastingComponentBase implements MapViewComponent {
    private static final String TAG = GotoObjectMapComponent.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * This cap is enforced by checkIfNewObjectCanBeAdded and is also passed as the list limit to
     * getAllObjects.
     */
    private static final int MAX_GOTO_OBJECTS_LIMIT = 3;

    /**
     * Local copy of the selection, where null means nothing is selected. refreshSelectedObjectId
     * reloads it from the service.
     */
    private MLasGotoObjectSelection selection;
    private final MapComponent mapComponent;
    private boolean isActive;
    private final MLasGotoObjectsService gotoObjectService;

    public GotoObjectMapComponent(MapComponent mapComponent) {
        super(mapComponent.getLocalBroadcastManager());
        this.selection = null;
        this.isActive = false;
        this.mapComponent = mapComponent;
        gotoObjectService = MLasGotoObjectsService.getInstance();
    }

    @Override
    public boolean isComponentActive() {
        return isActive;
    }

    public String prepareShareUrl(int objectId) throws GoToOutsideExtentException {
        String url;
        try {
            MLasGotoObject gotoPoint = gotoObjectService.findObjectById(
                    new MLasGotoObjectSelection(objectId, MLasGotoObjectType.POINT));
            // No goto point of that id: there is nothing to share.
            if (gotoPoint == null) {
                return "";
            }

            if (!MapUtils.isPointInsideExtent(gotoPoint.geometry,
                    SpatialReferenceSystem.WGS84.getFullExtent())) {
                throw new GoToOutsideExtentException();
            }

            // Only the description is URL-encoded; the coordinate part is appended as plain double
            // text.
            String urlDescription = URLEncoder.encode(gotoPoint.description, "UTF-8");
            Coordinate c = gotoPoint.geometry.getCoordinate();
            url = String.format(Locale.getDefault(),
                    mapComponent.getAppContext().getString(R.string.goto_share_url),
                    urlDescription + "@" + c.y + "," + c.x);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Returning empty url because cannot encode: " + e.getMessage());
            url = "";
        }
        return url;
    }

    private void invalidateMapView() {
        mapComponent.invalidateMapView();
    }

    @Override
    protected void startComponentInstance(Context context){
        // isActive is set before the base start runs, so it already reads true during that call.
        isActive = true;
        super.startComponentInstance(context);
    }

    @Override
    public void stopComponentInstance() {
        // isActive turns false before the base stop runs.
        isActive = false;
        super.stopComponentInstance();
    }

    public MLasGotoObjectSelection getSelection() {
        return selection;
    }

    public int getMaxObjectNumber() {
        return gotoObjectService.getMaxObjectNumber();
    }

    public int getMaxGotoObjectsLimit() {
        return MAX_GOTO_OBJECTS_LIMIT;
    }

    public void refreshObjectsOnMap(boolean zoomToActive){
        // zoomToActive is true only in the two insert methods; every other refresh passes false.
        Intent intent = new Intent("mapView:refreshGoto");
        intent.putExtra("mapView:zoomToActive", zoomToActive);
        mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
    }

    public List<MLasGotoObject> getAllObjects(){
        // The cached selection is refreshed first, so it matches the service state when the list
        // is returned.
        refreshSelectedObjectId();
        return MLasGotoObjectsService.getAllObjects(getMaxGotoObjectsLimit(), false);
    }

    public List<MLasGotoObject> getAllVisibleObjects(){
        refreshSelectedObjectId();
        // This differs from getAllObjects only in the true flag passed to the service.
        return MLasGotoObjectsService.getAllObjects(getMaxGotoObjectsLimit(), true);
    }

    public void refreshSelectedObjectId() {
        selection = gotoObjectService.getSelectedObjectId();
    }

    /**
     * Returns false when the limit is reached. On success, only the edit dialog has been requested
     * and nothing is inserted yet, but a refresh is still broadcast.
     */
    public boolean addScreenPointAndSelect(float mapScreenX, float mapScreenY) {
        boolean result = false;
        if (addGotoPointOnScreen(mapScreenX, mapScreenY)) {
            refreshObjectsOnMap(false);
            result = true;
        }
        return result;
    }

    public boolean checkIfNewObjectCanBeAdded(){
        boolean result = true;
        // At the limit, the toast is posted to the main looper, so it is shown on the UI thread
        // whichever thread calls this.
        if (gotoObjectService.getAllObjectsCount() >= getMaxGotoObjectsLimit()) {
            Handler handler = new Handler(mapComponent.getAppContext().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mapComponent.getAppContext(),
                            R.string.goto_point_tool_warning_cannot_add_more_points, Toast.LENGTH_LONG).show();
                }
            });
            result = false;
        }
        return result;
    }

    /**
     * Does not insert anything. It hands the point, its SRID and the select flag to the edit
     * dialog by broadcast, and when the limit is reached it requests the goto list dialog instead
     * and returns false.
     */
    private boolean addGotoPointFromMap(MapPoint mapPoint, int epsg, boolean selectNewPoint) {


        if (mapPoint == null) {
            throw new IllegalArgumentException("Map location cannot be a null reference.");
        }

        if (!checkIfNewObjectCanBeAdded()) {
            // This uses the MapComponent singleton's broadcast manager, not the mapComponent
            // field.
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("goto:showGotoListDialog"));
            return false;
        }

        Intent intent = new Intent("goto:showEditDialog");
        intent.putExtra("NEW_POINT_KEY", mapPoint);
        intent.putExtra("NEW_POINT_SRID_KEY", epsg);
        intent.putExtra("SELECT_NEW_OBJECT_KEY", selectNewPoint);
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
        return true;
    }

    private boolean addGotoPointOnScreen(float screenX, float screenY) {
        // Screen coordinates are converted with the current view settings and tagged with the
        // selected map's CRS, and the new point is marked for selection.
        MapPoint mapPoint = mapComponent.getMapViewSettings().mapCoordsFromScreenCoords(screenX, screenY);
        return addGotoPointFromMap(mapPoint, AppProperties.getInstance().getSelectedMapCrs(), true);
    }

    /**
     * Same flow as addGotoPointFromMap, but for an existing database object identified by table,
     * PKUID and type.
     */
    public void addGotoObject(String objectTable, long objectPkuid, MLasGotoObjectType objectType, boolean selectNewObject) {
        if(!checkIfNewObjectCanBeAdded()){
            MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("goto:showGotoListDialog"));
            return;
        }
        Intent intent = new Intent("goto:showEditDialog");
        intent.putExtra("objectTable", objectTable);
        intent.putExtra("objectPkuid", objectPkuid);
        intent.putExtra("SELECT_NEW_OBJECT_KEY", selectNewObject);
        intent.putExtra("objectType", objectType);
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * Performs the insert, taking the SRID from the geometry itself. It selects the new point if
     * asked, then broadcasts with zoomToActive true.
     */
    public void addGotoPoint(Point geometry, String description, Integer objectNumber, boolean selectNewPoint) {

        Date now = new Date();
        MLasGotoObject gotoPoint = gotoObjectService
                .insertPoint(geometry, geometry.getSRID(), description, now, true, objectNumber);
        if (selectNewPoint) {
            setSelection(new MLasGotoObjectSelection(gotoPoint.gotoObjectId, MLasGotoObjectType.POINT));
        }
        refreshObjectsOnMap(true);
    }

    public void addGotoObjectFromDb(MLasGotoObjectType geometryType, String tableName, long PKUID,
                                    String description, Integer objectNumber, boolean selectNewObject){
        Date now = new Date();
        MLasGotoObject gotoObject = gotoObjectService
                .insertNewGotoObject(geometryType, tableName, PKUID, description, now, true, objectNumber);
        if (selectNewObject) {
            setSelection(new MLasGotoObjectSelection(gotoObject.gotoObjectId, gotoObject.type));
        }
        refreshObjectsOnMap(true);
    }

    public int getVisibleObjectCount() {
        return gotoObjectService != null ? gotoObjectService.getVisibleObjectsCount() : 0;
    }

    public void setObjectDescription(MLasGotoObjectType geometryType, int id, String description){
        // Besides the refresh broadcast, the map view is invalidated directly.
        gotoObjectService.updateObjectDescription(geometryType, id, description);
        refreshObjectsOnMap(false);
        invalidateMapView();
    }

    public void removeAllObjects() {
        // After deleting everything, the local selection is cleared.
        gotoObjectService.deleteAllObjects();
        selection = null;
        refreshObjectsOnMap(false);
    }

    public boolean removeObject(MLasGotoObjectSelection selectObjectToRemove) {
        // Always returns true and broadcasts a refresh after the delete.
        if (selection != null && selection.equals(selectObjectToRemove)) {
            setSelection(null);
        }
        gotoObjectService.deleteObject(selectObjectToRemove);
        refreshObjectsOnMap(false);
        return true;
    }

    public MLasGotoObject findGotoObject(MLasGotoObjectSelection selectedObject){
        return gotoObjectService.findObjectById(selectedObject);
    }

    public void setSelection(MLasGotoObjectSelection selectedObject){
        // Null and a selection equal to the current one are ignored, so repeating a select causes
        // no broadcast. Otherwise the selection is stored in the service and the field, a hidden
        // object is made visible, and then a refresh is sent.
        if (selectedObject == null || (selection != null && selectedObject.equals(selection))) {
            return;
        }

        gotoObjectService.setSelectedObjectId(selectedObject);
        selection = selectedObject;

        MLasGotoObject gotoObject = findGotoObject(selection);
        if (gotoObject != null && !gotoObject.visible){
            // Showing an object through setObjectVisibility with true leaves the selection as it
            // is.
            setObjectVisibility(selectedObject, true);
        }
        refreshObjectsOnMap(false);

    }

    public void setObjectVisibility(MLasGotoObjectSelection selectedObject, boolean visibility) {
        // Hiding the selected object clears the selection both in the service and locally. Showing
        // an object never changes the selection.
        if (!visibility){
            if (selection != null && selection.equals(selectedObject)) {
                gotoObjectService.setSelectedObjectId(null);
                selection = null;
            }
        }
        gotoObjectService.updateObjectVisible(selectedObject, visibility);
        refreshObjectsOnMap(false);
        invalidateMapView();
    }

    public boolean addRealCoords(int epsg, double x, double y){
        MapPoint mapPoint = new MapPoint(x, y);
        // x and y are taken in the epsg CRS, and the new point is not selected.
        return addGotoPointFromMap(mapPoint, epsg, false);
    }

    /**
     * Counts every stored object, whether visible or not, as the limit check does.
     */
    public int getGotoObjectsCount(){
        return gotoObjectService.getAllObjectsCount();
    }

    public void setAllObjectsVisibility(boolean visibility) {
        gotoObjectService.updateAllObjectsVisible(visibility);
        // Hiding all objects also clears the selection, while showing all keeps it.
        if (!visibility){
            gotoObjectService.setSelectedObjectId(null);
            selection = null;
        }
        refreshObjectsOnMap(false);
        invalidateMapView();
    }

    /**
     * Checked exception thrown by prepareShareUrl when the goto point lies outside the WGS84 full
     * extent.
     */
    public static class GoToOutsideExtentException extends Exception{

    }
}
