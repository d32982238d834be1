/*
 * Checks that MLasGotoObjectsService keeps goto points and the selected one in the
 * mlas_goto_object table of the project's vector database. The test starts from an empty table and
 * inserts a point in EPSG:2180 with a quoted description and the flag true, then a point in 4326
 * with the flag false. It selects the first point, then checks the stored rows with raw SQL and
 * through the service's lookups, counts, updates and delete.
 */
package pl.com.norveno.android.amldata.gotoobjects;

import android.app.Application;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MLasGotoObjectsServiceTest {

    @Test
    public void keepsGotoPointsAndTheSelectionInTheVectorDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MapProjectManager.openProject("default", 4326, app, MapProjectManager.NO_LISTENER);
        AMLDatabase.initInstance(app);
        MLasGotoObjectsService service = MLasGotoObjectsService.getInstance();
        // Clears earlier rows so that object numbers start at 1 and the counts below hold.
        service.deleteAllObjects();

        // The description holds both an apostrophe and double quotes, and the raw read below
        // checks it comes back unchanged.
        MLasGotoObject oak = service.insertPoint(point(639000.5, 486000.25), 2180, "Oak's \"corner\"", new Date(), true, null);
        MLasGotoObject pine = service.insertPoint(point(21.0, 52.0), 4326, "Pine", new Date(), false, null);
        MLasGotoObjectSelection oakSelection = new MLasGotoObjectSelection(oak.gotoObjectId, MLasGotoObjectType.POINT);
        service.setSelectedObjectId(oakSelection);

        Stmt stmt = AMLDatabase.getInstance().prepare(
                "SELECT description, x, y, srid, object_number, selected FROM mlas_goto_object ORDER BY goto_id");
        assertTrue(stmt.step());
        assertEquals("Oak's \"corner\"", stmt.column_string(0));
        assertEquals(639000.5, stmt.column_double(1), 0);
        assertEquals(486000.25, stmt.column_double(2), 0);
        assertEquals(2180, stmt.column_int(3));
        // Object numbers follow insert order: 1 for oak and 2 for pine, so getMaxObjectNumber
        // later gives 2.
        assertEquals(1, stmt.column_int(4));
        // The selected column is 1 for oak, the point chosen with setSelectedObjectId.
        assertEquals(1, stmt.column_int(5));
        assertTrue(stmt.step());
        assertEquals(2, stmt.column_int(4));
        stmt.close();

        assertEquals(oakSelection, service.getSelectedObjectId());
        MLasGotoObject read = service.findObjectById(oakSelection);
        // The geometry read back carries SRID 2180, although the point built by point() had none.
        assertEquals(2180, read.geometry.getSRID());
        assertEquals(639000.5, read.geometry.getX(), 0);
        assertEquals(2, MLasGotoObjectsService.getAllObjects(3, false).size());
        // With true only oak comes back, the point inserted with the true flag. With first
        // argument 1 the last call returns a single object.
        List<MLasGotoObject> visible = MLasGotoObjectsService.getAllObjects(3, true);
        assertEquals(1, visible.size());
        assertEquals("Oak's \"corner\"", visible.get(0).description);
        assertEquals(1, MLasGotoObjectsService.getAllObjects(1, false).size());
        assertEquals(2, service.getMaxObjectNumber());

        service.updateObjectVisible(new MLasGotoObjectSelection(pine.gotoObjectId, MLasGotoObjectType.POINT), true);
        service.updateObjectDescription(MLasGotoObjectType.POINT, pine.gotoObjectId, "Old pine");
        // After pine is updated with true, the visible count rises from 1 to 2.
        assertEquals(2, service.getVisibleObjectsCount());
        assertEquals("Old pine", service.findObjectById(new MLasGotoObjectSelection(pine.gotoObjectId, MLasGotoObjectType.POINT)).description);

        service.deleteObject(oakSelection);
        // Deleting the selected object also clears the selection.
        assertNull(service.getSelectedObjectId());
        assertEquals(1, service.getAllObjectsCount());
        // The same id with type LINE finds nothing, so the type is part of the lookup.
        assertNull(service.findObjectById(new MLasGotoObjectSelection(pine.gotoObjectId, MLasGotoObjectType.LINE)));
    }

    /**
     * Builds a plain point without an SRID; insertPoint is given the SRID as a separate argument.
     */
    private static Point point(double x, double y) {
        return new GeometryFactory().createPoint(new Coordinate(x, y));
    }
}
