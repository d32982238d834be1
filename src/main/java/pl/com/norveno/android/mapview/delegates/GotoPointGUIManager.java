/*
 * Turns the goto objects of the map's goto component into markers ready to draw, and runs the goto
 * dialogs. refreshView reads every visible object, reprojects it into the map's SRID and publishes
 * a new marker list, which the goto drawing reads on each draw; it can also centre the map on the
 * selected object. A local broadcast receiver opens the description dialog or the list dialog, and
 * a long press adds a point through the goto component. The list dialog leads on to the action
 * dialog and the rename dialog, and recycle unregisters the receiver.
 */
package pl.com.norveno.android.mapview.delegates;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

/**
 * Keeps the visible goto objects in map coordinates for MapViewGotoPointDrawing, and can centre
 * the map on the selected one. It also shows the goto dialogs: the description of a new goto
 * object ("goto:showEditDialog") and the goto list ("goto:showGotoListDialog").
 */
public class GotoPointGUIManager {

	/**
	 * A goto object as drawn: its map position, number and whether it is selected.
	 */
	public static class GotoMarker {
		/**
		 * Already in the map's reference system as it was when refreshView built the marker.
		 */
		public final MapPoint mapPoint;
		/**
		 * The object number as text, or an empty string when the object has none.
		 */
		public final String label;
		public final boolean selected;

		GotoMarker(MapPoint mapPoint, String label, boolean selected) {
			this.mapPoint = mapPoint;
			this.label = label;
			this.selected = selected;
		}
	}

	private final MapView mapView;
	private final MapComponent mapComponent;
	/**
	 * Only refreshView and recycle change this field, and both replace the whole list instead of
	 * editing it. Because the field is volatile, a reader of getMarkers gets a complete list from
	 * a single refresh.
	 */
	private volatile List<GotoMarker> markers = new ArrayList<GotoMarker>();

	/**
	 * One receiver handles both actions by comparing the action string; any other action is
	 * ignored.
	 */
	private final BroadcastReceiver gotoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("goto:showEditDialog".equals(intent.getAction()))
				showEditDialog(intent);
			else if ("goto:showGotoListDialog".equals(intent.getAction()))
				showGotoListDialog();
		}
	};

	public GotoPointGUIManager(MapView mapView, MapComponent mapComponent) {
		this.mapView = mapView;
		this.mapComponent = mapComponent;
		// The receiver is registered once for each filter;
		// LocalBroadcastManager.unregisterReceiver in recycle removes it from both.
		mapComponent.getLocalBroadcastManager().registerReceiver(gotoReceiver, new IntentFilter("goto:showEditDialog"));
		mapComponent.getLocalBroadcastManager().registerReceiver(gotoReceiver, new IntentFilter("goto:showGotoListDialog"));
		// a long press on the map adds a goto point there
		mapView.setOnLongPressPointListener(new MapViewBase.OnLongPressPointListener() {
			@Override
			public void onLongPress(MotionEvent event) {
				// The touch position in screen pixels goes to the component, which adds the point
				// there and selects it.
				mapComponent.getGotoPointComponent().addScreenPointAndSelect(event.getX(), event.getY());
			}
		});
	}

	/**
	 * Returns the shared list itself, not a copy.
	 */
	public List<GotoMarker> getMarkers() {
		return markers;
	}

	/**
	 * Reloads the visible goto objects; with zoomToActive the map is centred on the selected one.
	 */
	public void refreshView(boolean zoomToActive) {
		GotoObjectMapComponent gotoComponent = mapComponent.getGotoPointComponent();
		// Without a component or an initialized map it returns early, so the previous markers stay
		// and no redraw is asked for.
		if (gotoComponent == null || !mapComponent.isInitialized())
			return;
		int mapSrid = mapComponent.getMapViewSettings().getMapReferenceSystem().getSRID();
		List<GotoMarker> newMarkers = new ArrayList<GotoMarker>();
		MapPoint selectedPoint = null;
		for (MLasGotoObject object : gotoComponent.getAllVisibleObjects()) {
			if (object.geometry == null)
				continue;
			// JTS returns one vertex here, so a point is marked at its position and a line or
			// polygon at one of its vertices.
			Coordinate c = object.geometry.getCoordinate();
			MapPoint point = new MapPoint(c.x, c.y);
			int srid = object.geometry.getSRID();
			try {
				// SRID 0 means the geometry carries no SRID, and its coordinates are used as map
				// coordinates unchanged. Any other SRID that differs from the map's is
				// transformed.
				if (srid != 0 && srid != mapSrid)
					point = new SRSTransformation(srid, mapSrid).transform(point);
			} catch (IllegalStateException e) {
				// An object whose transformation fails gets no marker.
				continue;
			}
			MLasGotoObjectSelection selection = gotoComponent.getSelection();
			// Selection is compared by object id and type, the same key that selectionOf builds.
			boolean selected = selection != null
					&& selection.equals(new MLasGotoObjectSelection(object.gotoObjectId, object.type));
			if (selected)
				selectedPoint = point;
			newMarkers.add(new GotoMarker(point, object.objectNumber != null ? String.valueOf(object.objectNumber) : "",
					selected));
		}
		// A single assignment publishes the finished list.
		markers = newMarkers;
		// The map is centred only when the selected object was visible and had a usable position.
		if (zoomToActive && selectedPoint != null)
			mapComponent.setMapCenter(selectedPoint);
		// Redraws so the goto drawing picks up the new list.
		mapView.invalidateView();
	}

	/**
	 * Adds a single-line text field with the given hint to the layout and returns it.
	 */
	private EditText field(LinearLayout layout, int hintResId) {
		EditText field = new EditText(layout.getContext());
		field.setHint(hintResId);
		field.setInputType(InputType.TYPE_CLASS_TEXT);
		layout.addView(field);
		return field;
	}

	/**
	 * Asks for the description of the goto point or object in the intent and adds it.
	 */
	private void showEditDialog(final Intent intent) {
		final GotoObjectMapComponent gotoComponent = mapComponent.getGotoPointComponent();
		Context context = mapView.getContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText description = field(layout, R.string.goto_edit_description);
		final CheckBox select = new CheckBox(context);
		select.setText(R.string.goto_edit_select);
		// The checkbox starts unchecked unless the intent asks for the new object to be selected.
		select.setChecked(intent.getBooleanExtra("SELECT_NEW_OBJECT_KEY", false));
		layout.addView(select);
		new AlertDialog.Builder(context)
				.setTitle(R.string.goto_edit_title)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = description.getText().toString().trim();
						// An empty description becomes the next object number: with a current
						// maximum of 4 the text is "5".
						if (text.isEmpty())
							text = String.valueOf(gotoComponent.getMaxObjectNumber() + 1);
						// An intent with NEW_POINT_KEY carries a new point. Otherwise it names a
						// database object by its type, table and primary key.
						if (intent.hasExtra("NEW_POINT_KEY")) {
							MapPoint mapPoint = intent.getParcelableExtra("NEW_POINT_KEY");
							Point point = new GeometryFactory().createPoint(new Coordinate(mapPoint.x, mapPoint.y));
							// Without an SRID extra, the point takes the map's CRS number.
							point.setSRID(intent.getIntExtra("NEW_POINT_SRID_KEY", mapComponent.getMapCrs()));
							gotoComponent.addGotoPoint(point, text, null, select.isChecked());
						} else {
							// A missing objectPkuid extra reads as 0.
							gotoComponent.addGotoObjectFromDb((MLasGotoObjectType) intent.getSerializableExtra("objectType"),
									intent.getStringExtra("objectTable"), intent.getLongExtra("objectPkuid", 0), text, null,
									select.isChecked());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Lists the goto objects; a picked one can be gone to (selected and centred), removed, renamed
	 * or, a point, shared.
	 */
	private void showGotoListDialog() {
		final GotoObjectMapComponent gotoComponent = mapComponent.getGotoPointComponent();
		// The list is read once, so the label index and the clicked index refer to the same
		// objects.
		final List<MLasGotoObject> objects = gotoComponent.getAllObjects();
		String[] labels = new String[objects.size()];
		for (int i = 0; i < labels.length; i++) {
			MLasGotoObject object = objects.get(i);
			// Gives labels such as "3. Camp", with the selected-object text appended to the
			// selected entry.
			labels[i] = object.objectNumber + ". " + object.description
					+ (selectionOf(object).equals(gotoComponent.getSelection())
							? " " + mapView.getContext().getString(R.string.goto_list_selected) : "");
		}
		new AlertDialog.Builder(mapView.getContext())
				.setTitle(R.string.goto_list_title)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showGotoObjectActions(selectionOf(objects.get(which)));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void showGotoObjectActions(final MLasGotoObjectSelection selection) {
		final GotoObjectMapComponent gotoComponent = mapComponent.getGotoPointComponent();
		final Context context = mapView.getContext();
		// The actions are in a fixed order: go is 0, remove is 1 and rename is 2. Share is added
		// as 3 only for points, so the final else runs only for a point.
		List<String> actions = new ArrayList<String>(Arrays.asList(context.getString(R.string.goto_list_go),
				context.getString(R.string.goto_list_remove), context.getString(R.string.goto_list_rename)));
		if (selection.type == MLasGotoObjectType.POINT)
			actions.add(context.getString(R.string.goto_list_share));
		new AlertDialog.Builder(context)
				.setItems(actions.toArray(new String[actions.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// The object is selected before the refresh so that the refresh sees
							// the new selection.
							gotoComponent.setSelection(selection);
							gotoComponent.refreshObjectsOnMap(true);
						} else if (which == 1) {
							gotoComponent.removeObject(selection);
						} else if (which == 2) {
							showRenameDialog(selection);
						} else {
							// prepareShareUrl throws GoToOutsideExtentException for a point
							// outside the extent, and a toast is shown instead of sending.
							try {
								// sent as the map's Share sends its text
								mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:send")
										.putExtra(Intent.EXTRA_TEXT, gotoComponent.prepareShareUrl(selection.id)));
							} catch (GotoObjectMapComponent.GoToOutsideExtentException e) {
								Toast.makeText(context, R.string.goto_share_outside, Toast.LENGTH_LONG).show();
							}
						}
					}
				})
				.show();
	}

	private void showRenameDialog(final MLasGotoObjectSelection selection) {
		final GotoObjectMapComponent gotoComponent = mapComponent.getGotoPointComponent();
		LinearLayout layout = new LinearLayout(mapView.getContext());
		final EditText description = field(layout, R.string.goto_edit_description);
		// The field starts with the object's current description.
		description.setText(gotoComponent.findGotoObject(selection).description);
		new AlertDialog.Builder(mapView.getContext())
				.setTitle(R.string.goto_list_rename)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is saved trimmed; unlike a new object, an empty name is not
						// replaced with a number.
						gotoComponent.setObjectDescription(selection.type, selection.id, description.getText().toString().trim());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * The key form that refreshView and the list dialog compare with the component's selection.
	 */
	private static MLasGotoObjectSelection selectionOf(MLasGotoObject object) {
		return new MLasGotoObjectSelection(object.gotoObjectId, object.type);
	}

	public void recycle() {
		mapComponent.getLocalBroadcastManager().unregisterReceiver(gotoReceiver);
		// An empty list makes the goto drawing show nothing after recycle.
		markers = new ArrayList<GotoMarker>();
	}
}
