/*
 * A map tool that gathers vertices for one feature and hands them, with attribute values, to a
 * separate form activity. A tool is built fresh, rebuilt from a saved-instance bundle, or rebuilt
 * from the JSON backup. executeTool then fills in whatever that source left empty (the layer data
 * always, plus uuid, attributes and CRS alignment) before the tool goes live, subscribes to
 * EventBus and takes a wake lock. The vertex edits in this class (tap, GPS fix, undo, move,
 * rotate, shape, point change, clear event) rewrite the backup and redraw the map. The form's
 * result either starts the next feature, keeps the returned attributes and multimedia lists, or
 * ends the tool; finishTool undoes the subscription and the wake lock.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.ValidationError;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyDialogs;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * Records one feature of a measurement layer (its data table): the vertices come from taps on the
 * map and from GPS fixes, in the map's CRS, as many as the layer's geometry kind takes (a point
 * survey keeps one point: a new one moves it). Save validates them and opens SaveSurveyActivity
 * (request SAVE_SURVEY_REQUEST) for the attributes; once saved, the next feature starts with the
 * repeatable values, or the tool ends when an existing feature was edited. While vertices are
 * collected they are kept in the project's backup file (R.string.measure_backup_file), so that an
 * unfinished survey can be taken up after a restart; stopping the survey deletes the file.
 */
public class SurveyTool extends CustomMapToolBase implements SurveyComm, View.OnTouchListener {
	private static final String TAG = SurveyTool.class.getSimpleName();

	/**
	 * Request code passed to startActivityForResult in save; onParentActivityResult ignores any
	 * result that carries a different code.
	 */
	public static final int SAVE_SURVEY_REQUEST = 123;

	/**
	 * Keys of the instance-state bundle, written by onSaveInstanceState and read back by the
	 * bundle constructor; both sides must use the same keys.
	 */
	private static final String TABLE_PARAM = "surveyToolTable";
	private static final String PK_UID_PARAM = "surveyToolPkUid";
	private static final String UUID_PARAM = "surveyToolUuid";
	private static final String EDIT_MODE_PARAM = "surveyToolEditMode";
	private static final String COORDINATES_PARAM = "surveyToolCoordinates";
	private static final String SRID_PARAM = "surveyToolSrid";
	private static final String ATTRIBUTES_PARAM = "surveyToolAttributes";
	private static final String ATTRIBUTES_MODIFIED_PARAM = "surveyToolAttributesModified";
	private static final String REMOVER_PARAM = "surveyToolMultimediaRemover";

	private final String tableName;
	/**
	 * Null for a new feature; when set, it is the PK_UID that loadFeature and loadFeatureValues
	 * read, and it is passed on to the form.
	 */
	private final Long pkUid;
	/**
	 * Decides whether executeTool reads the stored feature and whether a successful save ends the
	 * tool instead of starting another feature.
	 */
	private boolean editMode;
	/**
	 * Passed to the form as the object uuid; null until executeTool takes it from the edited row
	 * or makes a random one, and renewed after each saved new feature.
	 */
	private String uuid;
	/**
	 * getCoordinates hands out this live list, but loadFeature and expandGeometry replace it with
	 * a new list instead of changing it in place.
	 */
	private ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
	/** The SRID of the coordinates: the map's; 0 until the tool runs. */
	private int coordinatesSrid;
	/**
	 * Null until executeTool loads them; writeBackup returns without writing while this is null.
	 */
	private ArrayList<LayerAttributeValue> attributes;
	/**
	 * Sent to the form and read back from it, so the form knows whether values were edited;
	 * cleared after a new feature is saved.
	 */
	private boolean attributesModified;
	/**
	 * Uses SurveyMultimediaRemover's key layout; its entries are added to the form's intent extras
	 * so the form sees earlier additions and removals.
	 */
	private Bundle multimediaRemoverState = new Bundle();
	/** Attribute values taken from a backup, put into the attributes once they are loaded. */
	private JSONObject backedUpValues;

	/**
	 * Set by loadLayer from the layer's geometry kind; it sets maxPoints and drives validation,
	 * rotation, extent and drawing.
	 */
	private OperationMode mode;
	/**
	 * The layer's storage CRS; it only serves as the target SRID for validation and the form,
	 * while the vertices stay in the map CRS.
	 */
	private int layerSrid;
	private Integer measuredLayerId;
	private String layerName;

	/**
	 * Taken in executeTool and handed back for release in finishTool.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * Created in executeTool, so it is null before that, which is why hapticNotify checks it.
	 */
	private HapticFeedback hapticFeedback;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint vertexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textBackgroundPaint = new Paint();

	/**
	 * A survey of the table: a new feature, or the feature of pkUid (not null) edited.
	 */
	public SurveyTool(String tableName, Long pkUid) {
		super();
		this.tableName = tableName;
		this.pkUid = pkUid;
		// The edit flag follows pkUid; coordinatesSrid stays 0, so executeTool adopts the map CRS.
		this.editMode = pkUid != null;
		initPaints();
	}

	public SurveyTool(Bundle inState) {
		super(inState);
		tableName = inState.getString(TABLE_PARAM);
		// Bundle.getLong returns 0 for a missing key, so the key is tested first to keep a new
		// survey's pkUid null.
		pkUid = inState.containsKey(PK_UID_PARAM) ? inState.getLong(PK_UID_PARAM) : null;
		uuid = inState.getString(UUID_PARAM);
		editMode = inState.getBoolean(EDIT_MODE_PARAM);
		// Coordinates travel as a flat array x0, y0, x1, y1, ...; for example {10.0, 20.0, 11.0,
		// 21.0} becomes two vertices, and a missing array yields none.
		double[] xy = inState.getDoubleArray(COORDINATES_PARAM);
		for (int i = 0; xy != null && i < xy.length; i += 2) {
			coordinates.add(new Coordinate(xy[i], xy[i + 1]));
		}
		// A bundle without this key gives 0, which executeTool treats as not set yet.
		coordinatesSrid = inState.getInt(SRID_PARAM);
		// May be null, in which case executeTool loads fresh attributes.
		attributes = inState.getParcelableArrayList(ATTRIBUTES_PARAM);
		attributesModified = inState.getBoolean(ATTRIBUTES_MODIFIED_PARAM);
		// Without a stored remover bundle, the empty default bundle stays in place.
		if (inState.getBundle(REMOVER_PARAM) != null) {
			multimediaRemoverState = inState.getBundle(REMOVER_PARAM);
		}
		initPaints();
	}

	/**
	 * The survey kept in the backup file, or null when there is none or it cannot be read.
	 */
	public static SurveyTool fromBackup(Context context) {
		File backup = getBackupFile(context);
		// A missing file, or a directory at that path, means there is no survey to resume.
		if (!backup.isFile()) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(FileUtils.readFileToString(backup, "UTF-8"));
			// Going through the public constructor makes editMode follow whether pkUid was saved.
			// uuid and srid are then set directly, so executeTool neither reloads the feature
			// geometry nor makes a new uuid.
			SurveyTool tool = new SurveyTool(json.getString("table"), json.has("pkUid") ? json.getLong("pkUid") : null);
			tool.uuid = json.getString("uuid");
			tool.coordinatesSrid = json.getInt("srid");
			// Each entry is an [x, y] pair, the same layout writeBackup produces.
			JSONArray coords = json.getJSONArray("coordinates");
			for (int i = 0; i < coords.length(); i++) {
				JSONArray xy = coords.getJSONArray(i);
				tool.coordinates.add(new Coordinate(xy.getDouble(0), xy.getDouble(1)));
			}
			// Kept aside because attributes cannot be built before the layer is read;
			// loadAttributes then prefers these over the stored row values.
			tool.backedUpValues = json.optJSONObject("attributes");
			return tool;
		} catch (IOException | JSONException e) {
			// A missing key or malformed JSON also ends here, so a damaged file gives null rather
			// than an exception.
			Log.e(TAG, "Cannot read the survey backup: " + e.getMessage());
			return null;
		}
	}

	public static File getBackupFile(Context context) {
		// The path depends only on the base file path and a resource name, so every table shares
		// one backup file.
		return new File(AppProperties.getInstance().getBaseFilePath(), context.getString(R.string.measure_backup_file));
	}

	public static void deleteBackup(Context context) {
		getBackupFile(context).delete();
	}

	private void initPaints() {
		linePaint.setColor(Color.rgb(0, 120, 215));
		linePaint.setStrokeWidth(5);
		linePaint.setStyle(Paint.Style.STROKE);
		fillPaint.setColor(Color.argb(70, 0, 120, 215));
		vertexPaint.setColor(Color.rgb(220, 30, 30));
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(36);
		textBackgroundPaint.setColor(Color.argb(200, 255, 255, 255));
	}

	private Activity getActivity() {
		return (Activity) getMapView().getContext();
	}

	@SuppressWarnings("unchecked")
	private MetaDatabaseHelper getHelper() {
		// The hosting activity must be a TaxusOrmLiteActivity with a MetaDatabaseHelper, or this
		// cast throws ClassCastException.
		return ((TaxusOrmLiteActivity<MetaDatabaseHelper>) getActivity()).getHelper();
	}

	@Override
	protected void executeTool() {
		Activity activity = getActivity();
		// The layer is read first because mode, layerSrid and measuredLayerId are needed by
		// everything below and by drawing.
		loadLayer();
		int mapSrid = getMapComponent().getMapCrs();
		// A fresh tool has 0 and simply adopts the map CRS. A restored tool whose vertices were in
		// another CRS has them reprojected through onMapChange.
		if (coordinatesSrid == 0) {
			coordinatesSrid = mapSrid;
		} else if (coordinatesSrid != mapSrid) {
			onMapChange(mapSrid);
		}
		// Only a tool without a uuid loads the edited feature, so a restored tool keeps its own
		// vertices rather than the stored ones. loadFeature reads in coordinatesSrid, which is why
		// this step follows the CRS step.
		if (uuid == null) {
			uuid = editMode ? loadFeature() : UUID.randomUUID().toString();
		}
		// Attributes restored from a bundle are kept as they are; otherwise they come from the
		// layer, the edited row or the backup values.
		if (attributes == null) {
			attributes = loadAttributes();
		}
		hapticFeedback = new HapticFeedback(activity);
		super.executeTool();
		setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource.TOUCH_POINT);
		// The guard stops a second executeTool on the same instance from registering twice, which
		// EventBus would reject.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		wakeLock = SurveyToolHelper.setWakeLock(activity, null, true);
		// The map is moved only in edit mode with vertices; a new or resumed new survey leaves the
		// view where it is.
		if (editMode && !coordinates.isEmpty()) {
			SurveyToolHelper.moveToRecentSurvey(getMapView(), coordinates);
		}
		// Attributes are loaded by now, so writeBackup no longer skips; with an empty vertex list
		// it deletes any old file.
		writeBackup();
	}

	/**
	 * Reads the measurement layer of the table: geometry kind, CRS, map layer id and name.
	 */
	private void loadLayer() {
		try {
			// Only the first measurement layer whose data table matches, ignoring case, is used.
			for (MapLayer mapLayer : QueryHelper.getMeasurementMapLayers(getHelper(), false, false)) {
				LayerVector layerVector = (LayerVector) mapLayer.getLayer().getData();
				if (layerVector.getDataTableName().equalsIgnoreCase(tableName)) {
					measuredLayerId = mapLayer.getId();
					layerName = mapLayer.getName();
					layerSrid = layerVector.getCrs();
					// The general layer type becomes a LayerVectorType and then the operation
					// mode.
					mode = OperationMode.forLayerType(LayerVector.LayerVectorType.fromGeneralLayerType(layerVector.getType()));
					return;
				}
			}
		} catch (SQLException e) {
			// Both failure paths throw, so executeTool cannot go on without layer data; a table
			// with no measurement layer counts as an illegal argument.
			throw new IllegalStateException("Cannot read the measurement layer " + tableName, e);
		}
		throw new IllegalArgumentException("No measurement layer of table " + tableName);
	}

	/**
	 * The layer's attributes (all but the geometry) with empty values, or the edited feature's, or
	 * those of the backup.
	 */
	private ArrayList<LayerAttributeValue> loadAttributes() {
		ArrayList<LayerAttributeValue> values = new ArrayList<LayerAttributeValue>();
		List<LayerVectorAttribute> layerAttributes = new ArrayList<LayerVectorAttribute>();
		try {
			LayerVector layerVector = getHelper().getDaoFor(LayerVector.class)
					.queryForEq(LayerVector.DATA_TABLE_NAME, tableName).get(0);
			for (LayerVectorAttribute attribute : layerVector.getAttributes()) {
				// Geometry columns are skipped, so the order of layerAttributes sets both the
				// SELECT order in loadFeatureValues and the order of the values list.
				if (!LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())) {
					layerAttributes.add(attribute);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot read the attributes of " + tableName, e);
		}
		// Row values are read only when editing and no backup values exist, so backup values win
		// over the stored row; a new feature gets backup values or nulls.
		String[] featureValues = editMode && backedUpValues == null ? loadFeatureValues(layerAttributes) : null;
		for (int i = 0; i < layerAttributes.size(); i++) {
			LayerVectorAttribute attribute = layerAttributes.get(i);
			List<String> dictionary = new ArrayList<String>();
			if (attribute.getDictionary() != null) {
				for (LayerVectorAttributeDict entry : attribute.getDictionary()) {
					dictionary.add(entry.getValue());
				}
			}
			// featureValues[i] belongs to attribute i because loadFeatureValues selects the
			// columns in the same order; keys missing from the backup become null through
			// optString's fallback.
			String value = featureValues != null ? featureValues[i]
					: backedUpValues != null ? backedUpValues.optString(attribute.getColumnName(), null) : null;
			// The dictionary is a plain list of entry values, and editability comes from the
			// attribute type's canBeEdited flag.
			values.add(new LayerAttributeValue(attribute.getName(), attribute.getColumnName(), value,
					attribute.getLength(), attribute.getTypeEnum(), attribute.isRequired(), attribute.isVisible(),
					attribute.isRepeatable(), attribute.getTypeEnum().canBeEdited, dictionary));
		}
		return values;
	}

	/**
	 * Reads the edited feature's vertices in the map's CRS (a polygon's ring open, the first part
	 * of a multi geometry) and returns its guid.
	 */
	private String loadFeature() {
		AMLDatabase db = AMLDatabase.getInstance();
		try {
			String geometryColumn = SurveyImporter.quoteIdentifier(db.getGeometryColumn(tableName));
			// The query returns WKT already in coordinatesSrid: a row stored in another SRID goes
			// through Transform in SQL, so no reprojection is needed in Java.
			Stmt stmt = db.prepare("SELECT AsText(CASE WHEN SRID(" + geometryColumn + ") = ? THEN " + geometryColumn
					+ " ELSE Transform(" + geometryColumn + ", ?) END), "
					+ SurveyImporter.quoteIdentifier(LayerVectorAttributeType.UUID.defaultName) + " FROM " + SurveyImporter.quoteIdentifier(tableName) + " WHERE PK_UID = ?");
			try {
				// Parameters 1 and 2 are both the target SRID (once for the comparison, once for
				// Transform); parameter 3 is the row key.
				stmt.bind(1, coordinatesSrid);
				stmt.bind(2, coordinatesSrid);
				stmt.bind(3, pkUid);
				// No row means pkUid is not in the table, which is treated as an argument error.
				if (!stmt.step()) {
					throw new IllegalArgumentException("No feature " + pkUid + " in " + tableName);
				}
				// A null geometry leaves the vertex list empty, but the guid is still read.
				if (stmt.column_string(0) != null) {
					// getGeometryN(0) takes the first part of a multi geometry and returns a
					// single geometry itself.
					Geometry geometry = new WKTReader().read(stmt.column_string(0)).getGeometryN(0);
					Coordinate[] vertices = geometry instanceof Polygon
							? ((Polygon) geometry).getExteriorRing().getCoordinates() : geometry.getCoordinates();
					// A polygon ring repeats its first point at the end, so one coordinate is
					// dropped: a square ring of 5 coordinates gives 4 vertices, while lines and
					// points keep all.
					int count = geometry instanceof Polygon ? vertices.length - 1 : vertices.length;
					coordinates = new ArrayList<Coordinate>(Arrays.asList(vertices).subList(0, count));
				}
				String guid = stmt.column_string(1);
				// A row without a guid gets a fresh random one.
				return guid != null ? guid : UUID.randomUUID().toString();
			} finally {
				stmt.close();
			}
		} catch (jsqlite.Exception | ParseException e) {
			// Both SQL and WKT errors become IllegalStateException, so executeTool stops instead
			// of running with partial data.
			throw new IllegalStateException("Cannot read feature " + pkUid + " of " + tableName, e);
		}
	}

	private String[] loadFeatureValues(List<LayerVectorAttribute> layerAttributes) {
		String[] values = new String[layerAttributes.size()];
		// With no attributes the column list would be empty and the SELECT invalid, so an empty
		// array is returned at once.
		if (layerAttributes.isEmpty()) {
			return values;
		}
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < layerAttributes.size(); i++) {
			// Columns are listed in layerAttributes order, each passed through quoteIdentifier;
			// for example attributes a and b give SELECT a, b followed by FROM and the row filter.
			sql.append(i > 0 ? ", " : "").append(SurveyImporter.quoteIdentifier(layerAttributes.get(i).getColumnName()));
		}
		sql.append(" FROM ").append(SurveyImporter.quoteIdentifier(tableName)).append(" WHERE PK_UID = ?");
		try {
			Stmt stmt = AMLDatabase.getInstance().prepare(sql.toString());
			try {
				stmt.bind(1, pkUid);
				// If the row is gone, every value stays null.
				if (stmt.step()) {
					for (int i = 0; i < values.length; i++) {
						values[i] = stmt.column_string(i);
					}
				}
			} finally {
				stmt.close();
			}
		} catch (jsqlite.Exception e) {
			throw new IllegalStateException("Cannot read feature " + pkUid + " of " + tableName, e);
		}
		return values;
	}

	@Override
	public boolean addMapToolbarItems(MapViewBase mapView) {
		MapViewBaseWithToolbar toolbarView = (MapViewBaseWithToolbar) mapView;
		// The toolbar holds, in order: GPS vertex, undo, remove all and accept; the base tool's
		// items come after them.
		addImageButtonToMapToolbar(toolbarView, null, R.drawable.survey_gps_point, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addGpsPoint();
			}
		}, null);
		addImageButtonToMapToolbar(toolbarView, null, R.drawable.map_view_undo, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeLastPoint();
			}
		}, null);
		addImageButtonToMapToolbar(toolbarView, null, R.drawable.common_trashcan, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is shown only when there is something to remove; this class clears
				// the list itself only in onMapViewExtendedEvent on REMOVE_SURVEY_COORDS.
				if (!coordinates.isEmpty()) {
					SurveyDialogs.showRemoveAllPointsDialog(getActivity());
				}
			}
		}, null);
		addImageButtonToMapToolbar(toolbarView, null, R.drawable.ic_accept_light, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		}, null);
		return super.addMapToolbarItems(mapView);
	}

	public OperationMode getOperationMode() {
		return mode;
	}

	/**
	 * The vertices so far, in getCoordinatesSrid().
	 */
	public List<Coordinate> getCoordinates() {
		// Returns the live list, not a copy; a caller's changes show up in drawing and in the next
		// backup write.
		return coordinates;
	}

	public int getCoordinatesSrid() {
		return coordinatesSrid;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * The map layer id of the measured layer.
	 */
	public Integer getMeasuredLayerId() {
		// Null until loadLayer finds the layer during executeTool.
		return measuredLayerId;
	}

	/**
	 * Whether the vertices fit the CRS of a map to switch to; if not a dialog tells so.
	 */
	public boolean isSridChangeSafe(int newSrid) {
		// The current map centre is passed along with the vertices, and SurveyToolHelper makes the
		// check and shows any dialog.
		MapPoint center = getMapComponent().getMapCenter();
		return SurveyToolHelper.isSridChangeSafe(getActivity(), new Coordinate(center.x, center.y), coordinates,
				coordinatesSrid, newSrid);
	}

	@Override
	protected void onMapChange(int newMapCrs) {
		// Nothing happens before the tool has an SRID (0) or when the CRS is unchanged; otherwise
		// the vertices are reprojected in place and the backup records the new SRID.
		if (newMapCrs != coordinatesSrid && coordinatesSrid != 0) {
			SurveyGeometryHelper.transformCoordinates(coordinates, coordinatesSrid, newMapCrs);
			coordinatesSrid = newMapCrs;
			writeBackup();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only taps add vertices; returning false leaves the event unconsumed, so the map view
		// still gets it.
		if (isTap(v, event)) {
			// The screen position becomes map coordinates, which match coordinatesSrid because
			// onMapChange keeps the vertices in the map CRS.
			MapPoint point = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(event.getX(), event.getY());
			addNewPoint(new Coordinate(point.x, point.y));
		}
		return false;
	}

	/**
	 * Adds the last GPS fix as a vertex; without one it turns GPS on and says it waits for one.
	 */
	public void addGpsPoint() {
		GpsMapComponent gps = getMapComponent().getGpsComponent();
		GpsPacketData packet = gps.getLastGpsPacket();
		// Any of three conditions blocks the fix: location off, no packet yet, or a packet the
		// validator rejects. Location is switched on only if it was off, and the user is told to
		// wait.
		if (!gps.isLocalizationEnabled() || packet == null || !GpsPacketValidator.isEligibleForDrawing(packet)) {
			if (!gps.isLocalizationEnabled()) {
				gps.setLocalizationEnabled(true);
			}
			Toast.makeText(getActivity(), R.string.gps_measurement_waiting_for_signal, Toast.LENGTH_SHORT).show();
			hapticNotify(HapticFeedback.NotificationEvents.INVALID_ACTION);
			return;
		}
		// The fix is WGS84 (SRID 4326) with x as longitude; it is reprojected unless the vertices
		// already use that CRS.
		Coordinate fix = new Coordinate(packet.longitude, packet.latitude);
		addNewPoint(coordinatesSrid == 4326 ? fix : new SRSTransformation(4326, coordinatesSrid).transform(fix));
	}

	public void removeLastPoint() {
		// Undo on an empty list does nothing; removing the last vertex makes writeBackup delete
		// the backup file.
		if (!coordinates.isEmpty()) {
			coordinates.remove(coordinates.size() - 1);
			hapticNotify(HapticFeedback.NotificationEvents.POINT_REMOVED);
			writeBackup();
			invalidateMap();
		}
	}

	/**
	 * Validates the vertices (an error is shown in a dialog) and opens the attribute form.
	 */
	public void save() {
		// Validation uses both the vertex CRS and the layer CRS, and an error stops before any
		// intent is built.
		ValidationError error = SurveyGeometryHelper.validateGeometry(mode, coordinates, coordinatesSrid, layerSrid);
		if (error != null) {
			hapticNotify(HapticFeedback.NotificationEvents.INVALID_ACTION);
			SurveyDialogs.showErrorDialog(getActivity(), error.messageResId);
			return;
		}
		Activity activity = getActivity();
		Intent intent = new Intent(activity, SaveSurveyActivity.class);
		// putExtras copies the remover's two lists to the top level of the extras, under
		// ADDED_FILES_KEY and REMOVED_FILES_KEY, the layout onParentActivityResult reads back.
		intent.putExtras(multimediaRemoverState);
		intent.putExtra("surveyTableNameKey", tableName);
		if (pkUid != null) {
			intent.putExtra("surveyPkUidKey", pkUid.longValue());
		}
		intent.putExtra("surveyOperationModeKey", mode);
		intent.putParcelableArrayListExtra("surveyLayerAttributesKey", attributes);
		intent.putExtra(SaveSurveyActivity.SAVE_SURVEY_READ_ONLY_MODE, false);
		intent.putExtra(SaveSurveyActivity.SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, attributesModified);
		// The vertices go in coordinatesSrid, with layerSrid sent separately as the target SRID.
		intent.putExtra("surveyCoordinatesKey", new ArrayList<Coordinate>(coordinates));
		intent.putExtra("surveyCoordinatesSridKey", coordinatesSrid);
		intent.putExtra("surveyObjectUuidKey", uuid);
		intent.putExtra("surveyEditModeKey", editMode);
		intent.putExtra("surveyObjectTargetSridKey", layerSrid);
		activity.startActivityForResult(intent, SAVE_SURVEY_REQUEST);
	}

	@Override
	public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
		// Other requests, a cancelled form or a missing intent are ignored and leave the survey
		// unchanged.
		if (requestCode != SAVE_SURVEY_REQUEST || resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		// -1 is the fallback when the form sent no result value.
		int result = data.getIntExtra(SaveSurveyActivity.SAVE_SURVEY_RESULT_KEY, -1);
		if (result == SaveSurveyActivity.SurveyLayerSaveResult.SAVED) {
			if (getActivity() instanceof MLasMainActivity) {
				((MLasMainActivity) getActivity()).reloadTopLayers();
			}
			// An edited feature is done after one save: the tool ends and its backup is deleted.
			if (editMode) {
				stopSurvey();
				return;
			}
			// For a new feature the tool resets for the next one: no vertices, a fresh uuid, an
			// empty multimedia record and no backup values.
			coordinates.clear();
			uuid = UUID.randomUUID().toString();
			attributesModified = false;
			multimediaRemoverState = new Bundle();
			backedUpValues = null;
			// With the repeatable flag set, the form's repeatable list becomes the attributes.
			// Otherwise they are reloaded from the layer and all start null, since backedUpValues
			// was just cleared and editMode is false.
			attributes = data.getBooleanExtra(SaveSurveyActivity.SAVE_SURVEY_REPEATABLE_KEY, false)
					? data.<LayerAttributeValue>getParcelableArrayListExtra(SaveSurveyActivity.SAVE_SURVEY_REPEATABLE_ATTRS_KEY)
					: loadAttributes();
			// The vertices were just cleared, so this deletes the backup file.
			writeBackup();
			invalidateMap();
		} else if (result == SaveSurveyActivity.SurveyLayerSaveResult.RETURNED) {
			// The form came back without saving: its attribute list replaces ours when present,
			// and the modified flag keeps its old value if none was sent.
			ArrayList<LayerAttributeValue> returned = data.getParcelableArrayListExtra("surveyLayerAttributesKey");
			if (returned != null) {
				attributes = returned;
			}
			attributesModified = data.getBooleanExtra(SaveSurveyActivity.SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY,
					attributesModified);
			// Passing the extras through a remover keeps only the two file lists in the new bundle
			// and drops every other extra; a list missing from the extras is stored empty.
			SurveyMultimediaRemover remover = new SurveyMultimediaRemover();
			remover.onRestoreState(data.getExtras());
			multimediaRemoverState = new Bundle();
			remover.onSaveInstanceState(multimediaRemoverState);
			writeBackup();
		}
	}

	/**
	 * Another survey takes this one's place only while this one has no vertices.
	 */
	@Override
	public boolean canBeReplacedByCustomTool(CustomMapTool tool) {
		// A tool that is not a survey may replace this one at any time.
		return !(tool instanceof SurveyTool) || coordinates.isEmpty();
	}

	@Override
	protected void stopCustomTool() {
		// An empty survey ends at once; with vertices the confirm dialog is shown and the tool
		// keeps running.
		if (coordinates.isEmpty()) {
			stopSurvey();
		} else {
			SurveyDialogs.confirmCancelDialog(getActivity());
		}
	}

	@Override
	public void onBackPressed() {
		stopCustomTool();
	}

	/**
	 * Ends the survey for good: its backup goes.
	 */
	private void stopSurvey() {
		// The backup is deleted before finish, so a later fromBackup finds nothing to resume.
		deleteBackup(getActivity());
		finish();
	}

	@Subscribe
	public void onMapViewExtendedEvent(MapViewExtendedEvent event) {
		if (MapViewExtendedEvent.EventType.REMOVE_SURVEY_COORDS.equals(event.getType())) {
			coordinates.clear();
			writeBackup();
			invalidateMap();
		} else if (MapViewExtendedEvent.EventType.STOP_SURVEY.equals(event.getType())) {
			stopSurvey();
		}
	}

	@Override
	protected void finishTool() {
		// Unregistering only when registered mirrors the guard in executeTool.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		// The wake lock taken in executeTool is handed back for release, and the field is cleared.
		SurveyToolHelper.setWakeLock(getActivity(), wakeLock, false);
		wakeLock = null;
		super.finishTool();
		final MapViewBase mapView = getMapView();
		if (mapView instanceof MapViewBaseWithToolbar) {
			// Toolbar views must be changed on the UI thread, so the refresh is posted there
			// through the map view.
			mapView.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((MapViewBaseWithToolbar) mapView).refreshToolbarItems();
				}
			});
		}
	}

	/**
	 * Keeps the survey in the backup file while it has vertices, else deletes the file.
	 */
	private void writeBackup() {
		// Returns without writing while there is no map view, the tool is recycled, or the
		// attributes are not loaded yet.
		if (getMapView() == null || isRecycled() || attributes == null) {
			return;
		}
		File backup = getBackupFile(getActivity());
		// An empty survey leaves no backup file, so there is nothing to offer for resuming.
		if (coordinates.isEmpty()) {
			backup.delete();
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("table", tableName);
			if (pkUid != null) {
				json.put("pkUid", pkUid.longValue());
			}
			json.put("uuid", uuid);
			// The SRID is stored with the vertices so a resumed tool under another map CRS can
			// reproject them.
			json.put("srid", coordinatesSrid);
			JSONArray coords = new JSONArray();
			for (Coordinate coordinate : coordinates) {
				coords.put(new JSONArray().put(coordinate.x).put(coordinate.y));
			}
			json.put("coordinates", coords);
			JSONObject values = new JSONObject();
			// Only non-null values are written, keyed by getAttrName; empty attributes are absent
			// from the file and load back as null.
			for (LayerAttributeValue attribute : attributes) {
				if (attribute.getAttrTextValue() != null) {
					values.put(attribute.getAttrName(), attribute.getAttrTextValue());
				}
			}
			json.put("attributes", values);
			// The whole file is rewritten on each change, and an error is only logged while the
			// survey goes on.
			FileUtils.writeStringToFile(backup, json.toString(), "UTF-8");
		} catch (JSONException | IOException e) {
			Log.e(TAG, "Cannot write the survey backup: " + e.getMessage());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		// Mode, layer SRID and layer ids are not stored here, because executeTool always reloads
		// them from the layer.
		outBundle.putString(TABLE_PARAM, tableName);
		if (pkUid != null) {
			outBundle.putLong(PK_UID_PARAM, pkUid);
		}
		outBundle.putString(UUID_PARAM, uuid);
		outBundle.putBoolean(EDIT_MODE_PARAM, editMode);
		// Vertices are flattened to x0, y0, x1, y1, ...; two vertices give an array of length 4.
		double[] xy = new double[coordinates.size() * 2];
		for (int i = 0; i < coordinates.size(); i++) {
			xy[2 * i] = coordinates.get(i).x;
			xy[2 * i + 1] = coordinates.get(i).y;
		}
		outBundle.putDoubleArray(COORDINATES_PARAM, xy);
		outBundle.putInt(SRID_PARAM, coordinatesSrid);
		outBundle.putParcelableArrayList(ATTRIBUTES_PARAM, attributes);
		outBundle.putBoolean(ATTRIBUTES_MODIFIED_PARAM, attributesModified);
		// The remover bundle is nested whole so its keys cannot clash with the tool's own.
		outBundle.putBundle(REMOVER_PARAM, multimediaRemoverState);
	}

	@Override
	public void drawOnMapView(Canvas canvas, Paint paint) {
		MapViewSettings settings = getMapComponent().getMapViewSettings();
		// Each vertex is converted to screen coordinates once, then reused for the path and the
		// dots.
		PointF[] vertices = new PointF[coordinates.size()];
		Path path = new Path();
		for (int i = 0; i < vertices.length; i++) {
			vertices[i] = settings.screenCoordsFromMapCoords(coordinates.get(i).x, coordinates.get(i).y);
			if (i == 0) {
				path.moveTo(vertices[i].x, vertices[i].y);
			} else {
				path.lineTo(vertices[i].x, vertices[i].y);
			}
		}
		// Only polygons with at least three vertices are closed and filled; the closed path then
		// also gives the outline its closing edge.
		if (mode == OperationMode.MEASURE_POLYGON && coordinates.size() > 2) {
			path.close();
			canvas.drawPath(path, fillPaint);
		}
		// Points get no line, lines and polygons get the outline, and every vertex is drawn as a
		// 10 px dot.
		if (mode != OperationMode.MEASURE_POINT) {
			canvas.drawPath(path, linePaint);
		}
		for (PointF p : vertices) {
			canvas.drawCircle(p.x, p.y, 10, vertexPaint);
		}
		// The banner shows the layer name and vertex count from R.string.survey_tool_info, centred
		// across at 20% of the canvas height on a translucent box slightly larger than the text.
		String text = String.format(Locale.ENGLISH, getActivity().getString(R.string.survey_tool_info), layerName,
				coordinates.size());
		float width = textPaint.measureText(text);
		float x = canvas.getWidth() / 2f - width / 2;
		float y = canvas.getHeight() * 0.2f;
		canvas.drawRect(x - 8, y - 38, x + width + 8, y + 12, textBackgroundPaint);
		canvas.drawText(text, x, y, textPaint);
	}

	@Override
	public void invalidateMap() {
		invalidateMapView();
	}

	@Override
	public void reloadMapButtons() {
		// The toolbar is cleared before it is refilled, so buttons are not added twice.
		clearToolbar();
		addMapToolbarItems(getMapView());
	}

	@Override
	public void setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource source) {
		setMagnifierPreviewSource(source);
	}

	/**
	 * Replaces the vertices by the shape filling the polygon's bounding box grown by expandBy map
	 * units each way.
	 */
	@Override
	public Polygon expandGeometry(GeometryShape shapeType, double expandBy, Polygon polygon) {
		// The envelope is copied before it is grown, because JTS caches the internal envelope and
		// changing it would alter the polygon's own bounds.
		Envelope envelope = new Envelope(polygon.getEnvelopeInternal());
		envelope.expandBy(expandBy);
		// For example, a box from 0 to 10 by 0 to 4 with expandBy 2 becomes -2 to 12 by -2 to 6
		// before the shape is fitted inside.
		Polygon border = (Polygon) new GeometryFactory().toGeometry(envelope);
		border.setSRID(coordinatesSrid);
		Polygon shape = SurveyGeometryHelper.expandGeometry(shapeType, coordinates, 0, border);
		Coordinate[] ring = shape.getExteriorRing().getCoordinates();
		// As in loadFeature, the ring's closing repeat of its first point is dropped, so the
		// vertices stay an open ring.
		coordinates = new ArrayList<Coordinate>(Arrays.asList(ring).subList(0, ring.length - 1));
		writeBackup();
		invalidateMap();
		return shape;
	}

	/**
	 * Moves the vertices by distance map units in the direction of angle (radians, counter-clockwise
	 * from east) and returns their new extent.
	 */
	@Override
	public Polygon moveGeometry(double distance, double angle) throws InvalidExtentException {
		// The distance is split into offsets: distance 10 at angle π/2 gives dx ≈ 0 and dy = 10, a
		// move toward +y in map units.
		SurveyGeometryHelper.moveGeometry(coordinates, distance * Math.cos(angle), distance * Math.sin(angle));
		writeBackup();
		invalidateMap();
		return getGeometryExtent();
	}

	@Override
	public void rotateGeometry(double angle) throws InvalidExtentException {
		// The rotation depends on the mode, and the result is backed up and redrawn like any other
		// edit.
		SurveyGeometryHelper.rotateGeometry(mode, coordinates, angle);
		writeBackup();
		invalidateMap();
	}

	@Override
	public Polygon getGeometryExtent() throws InvalidExtentException {
		// Worked out from the mode and the current vertices on each call; nothing is cached.
		return SurveyGeometryHelper.getGeometryExtent(mode, coordinates);
	}

	/**
	 * Puts the survey's own toolbar and magnifier back after another tool borrowed them.
	 */
	@Override
	public void restorePreviousSurveyTool() {
		restoreMapMagnifier();
		reloadMapButtons();
		invalidateMap();
	}

	@Override
	public void hapticNotify(HapticFeedback.NotificationEvents notificationEvent) {
		// The helper is null before executeTool, so early calls give no feedback.
		if (hapticFeedback != null) {
			hapticFeedback.notify(notificationEvent);
		}
	}

	/**
	 * Adds a vertex (map CRS); in a point survey it takes the place of the point there is.
	 */
	@Override
	public void addNewPoint(Coordinate newPoint) {
		// When the list already holds mode.maxPoints vertices it is emptied before the new one is
		// added: with a limit of 1, a second tap replaces the first point.
		if (coordinates.size() >= mode.maxPoints) {
			coordinates.clear();
		}
		coordinates.add(newPoint);
		hapticNotify(HapticFeedback.NotificationEvents.POINT_ADDED);
		writeBackup();
		invalidateMap();
	}

	@Override
	public void modPoint(Integer pointIdx, Coordinate modPoint) {
		// pointIdx must be a valid index, or List.set throws IndexOutOfBoundsException; the vertex
		// count never changes here.
		coordinates.set(pointIdx, modPoint);
		writeBackup();
		invalidateMap();
	}

}
