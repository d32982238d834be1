package pl.com.norveno.android.amldata.gotoobjects;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;

/**
 * The goto objects and the selected one, held in memory for the running process. An object of a
 * vector layer is stored as a point on its surface, read from the vector database.
 */
public class MLasGotoObjectsService {
	private static MLasGotoObjectsService instance;

	private final List<MLasGotoObject> objects = new ArrayList<MLasGotoObject>();
	private MLasGotoObjectSelection selectedObjectId;
	private int nextId = 1;

	public static synchronized MLasGotoObjectsService getInstance() {
		if (instance == null)
			instance = new MLasGotoObjectsService();
		return instance;
	}

	/**
	 * At most limit objects, oldest first.
	 */
	public static List<MLasGotoObject> getAllObjects(int limit, boolean visibleOnly) {
		MLasGotoObjectsService service = getInstance();
		List<MLasGotoObject> result = new ArrayList<MLasGotoObject>();
		synchronized (service) {
			for (MLasGotoObject object : service.objects) {
				if (result.size() < limit && (object.visible || !visibleOnly))
					result.add(object);
			}
		}
		return result;
	}

	public synchronized MLasGotoObject findObjectById(MLasGotoObjectSelection selection) {
		for (MLasGotoObject object : objects) {
			if (object.gotoObjectId == selection.id && object.type == selection.type)
				return object;
		}
		return null;
	}

	public synchronized int getMaxObjectNumber() {
		int max = 0;
		for (MLasGotoObject object : objects) {
			if (object.objectNumber != null && object.objectNumber > max)
				max = object.objectNumber;
		}
		return max;
	}

	public synchronized MLasGotoObjectSelection getSelectedObjectId() {
		return selectedObjectId;
	}

	public synchronized void setSelectedObjectId(MLasGotoObjectSelection selection) {
		selectedObjectId = selection;
	}

	public synchronized int getAllObjectsCount() {
		return objects.size();
	}

	public synchronized int getVisibleObjectsCount() {
		int count = 0;
		for (MLasGotoObject object : objects) {
			if (object.visible)
				count++;
		}
		return count;
	}

	public synchronized MLasGotoObject insertPoint(Point geometry, int srid, String description, Date created,
			boolean visible, Integer objectNumber) {
		geometry.setSRID(srid);
		return insert(MLasGotoObjectType.POINT, geometry, description, created, visible, objectNumber);
	}

	public synchronized MLasGotoObject insertNewGotoObject(MLasGotoObjectType type, String tableName, long pkuid,
			String description, Date created, boolean visible, Integer objectNumber) {
		MLasGotoObject object = insert(type, readPointOnSurface(tableName, pkuid), description, created, visible,
				objectNumber);
		object.tableName = tableName;
		object.pkuid = pkuid;
		return object;
	}

	private MLasGotoObject insert(MLasGotoObjectType type, Point geometry, String description, Date created,
			boolean visible, Integer objectNumber) {
		MLasGotoObject object = new MLasGotoObject();
		object.gotoObjectId = nextId++;
		object.type = type;
		object.geometry = geometry;
		object.description = description;
		object.created = created;
		object.visible = visible;
		object.objectNumber = objectNumber != null ? objectNumber : getMaxObjectNumber() + 1;
		objects.add(object);
		return object;
	}

	private static Point readPointOnSurface(String tableName, long pkuid) {
		Stmt stmt = null;
		try {
			stmt = AMLDatabase.getInstance().prepare("SELECT X(p), Y(p), SRID(p) FROM (SELECT PointOnSurface(Geometry) AS p FROM \""
					+ tableName + "\" WHERE PKUID = ?)");
			stmt.bind(1, pkuid);
			if (!stmt.step())
				throw new IllegalArgumentException("No object " + pkuid + " in " + tableName);
			Point point = new GeometryFactory().createPoint(new Coordinate(stmt.column_double(0), stmt.column_double(1)));
			point.setSRID(stmt.column_int(2));
			return point;
		} catch (jsqlite.Exception e) {
			throw new IllegalStateException(e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (jsqlite.Exception e) {
					// nothing more to release
				}
			}
		}
	}

	public synchronized void updateObjectDescription(MLasGotoObjectType type, int id, String description) {
		MLasGotoObject object = findObjectById(new MLasGotoObjectSelection(id, type));
		if (object != null)
			object.description = description;
	}

	public synchronized void updateObjectVisible(MLasGotoObjectSelection selection, boolean visible) {
		MLasGotoObject object = findObjectById(selection);
		if (object != null)
			object.visible = visible;
	}

	public synchronized void updateAllObjectsVisible(boolean visible) {
		for (MLasGotoObject object : objects)
			object.visible = visible;
	}

	public synchronized void deleteObject(MLasGotoObjectSelection selection) {
		MLasGotoObject object = findObjectById(selection);
		if (object != null)
			objects.remove(object);
		if (selection.equals(selectedObjectId))
			selectedObjectId = null;
	}

	public synchronized void deleteAllObjects() {
		objects.clear();
		selectedObjectId = null;
	}
}
