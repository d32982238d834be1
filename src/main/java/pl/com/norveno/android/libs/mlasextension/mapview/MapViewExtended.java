/*
 * Extends the base map view with the measurement controls. A local broadcast starts a SurveyTool
 * unless a running custom tool refuses to be replaced. The add button opens at most one
 * SurveyToolDialog, and the sync button collects the measurement table names for an upload task.
 * The constructor registers the broadcast receiver and this view on the default EventBus, and
 * recycle unregisters both. blinkGeometry reads a feature into the map CRS through SQL, zooms to
 * it and hands it to a BlinkDrawing, which a main-thread Handler steps until the drawing removes
 * itself.
 */
package pl.com.norveno.android.libs.mlasextension.mapview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dataexport.ExportMeasurementToServerTask;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyToolDialog;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngExportTask;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.mlasextension.toolbar.SearchToolbarItem;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.drawings.MapViewDrawing;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;

/**
 * The map view of the measurement screen. On "mapView:startLayerMeasurement" (extras layerName,
 * the data table, and for a recent feature pkuid with surveyIsRecnetSurvey) it starts a SurveyTool;
 * its add-measurement button opens SurveyToolDialog, its sync button (shown while the project has
 * measurements not yet sent) sends them to the measurement server, and its toolbar offers the
 * vector search. blinkGeometry zooms to a feature and blinks it.
 */
public class MapViewExtended extends MapView {
	private static final String TAG = MapViewExtended.class.getSimpleName();
	private static final String SURVEY_TOOL_DIALOG_TAG = "surveyToolDialog";
	/**
	 * The number of visible flashes. The drawing runs 2 * BLINKS ticks of BLINK_MILLIS each, so 6
	 * blinks last 12 * 400 ms = 4.8 s.
	 */
	private static final int BLINKS = 6;
	private static final long BLINK_MILLIS = 400;
	/** A point is shown this many map units (degrees for WGS 84, metres otherwise) around. */
	private static final double POINT_MARGIN_DEGREES = 0.001;
	/**
	 * Used instead of POINT_MARGIN_DEGREES when the map CRS is not EPSG 4326. A lone point then
	 * gets an extent 200 m wide, 100 m on each side.
	 */
	private static final double POINT_MARGIN_METRES = 100;

	private final View syncButton;
	/**
	 * Bound to the main looper so the blink ticks run on the UI thread, where the drawing is
	 * invalidated.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The drawing that is blinking now, or null. BlinkDrawing.stop clears it, which is how
	 * isBlinking knows the blink has ended.
	 */
	private BlinkDrawing blinkDrawing;

	private final BroadcastReceiver measurementReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String table = intent.getStringExtra("layerName");
			if (table == null) {
				return;
			}
			// pkUid stays null, which starts a new survey, unless the broadcast both flags a
			// recent survey and carries pkuid. Because hasExtra is checked first, the -1 default
			// is never returned.
			Long pkUid = intent.getBooleanExtra("surveyIsRecnetSurvey", false) && intent.hasExtra("pkuid")
					? intent.getLongExtra("pkuid", -1) : null;
			SurveyTool survey = new SurveyTool(table, pkUid);
			// The running custom tool decides whether the survey may take its place. If it
			// refuses, the user is told to finish it first and nothing starts.
			CustomMapTool running = getMapToolExecutor().getExecutingCustomTool();
			if (running != null && !running.canBeReplacedByCustomTool(survey)) {
				Toast.makeText(activity, R.string.survey_finish_current_first, Toast.LENGTH_LONG).show();
				return;
			}
			executeCustomTool(survey);
		}
	};

	public MapViewExtended(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The map program can start without the app's start screen, which registers the storage.
		if (MultimediaStorage.getInstance() == null) {
			MultimediaStorage.registerInstance(context);
		}
		findViewById(R.id.map_view_addMeasurementButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSurveyToolDialog();
			}
		});
		syncButton = findViewById(R.id.map_view_syncButton);
		syncButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMeasurements();
			}
		});
		// Paired with the unregistering in recycle. Without that pairing, a recycled view would
		// keep receiving broadcasts and bus events.
		localBroadcastManager.registerReceiver(measurementReceiver, new IntentFilter("mapView:startLayerMeasurement"));
		EventBus.getDefault().register(this);
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.map_view_ext;
	}

	@Override
	protected List<ToolbarItem> getToolbarItems() {
		return Collections.<ToolbarItem>singletonList(new SearchToolbarItem());
	}

	public void showSurveyToolDialog() {
		// Looking up the tag keeps repeated taps from stacking a second dialog while one is
		// already shown.
		if (getFragmentManager().findFragmentByTag(SURVEY_TOOL_DIALOG_TAG) == null) {
			new SurveyToolDialog().show(getFragmentManager(), SURVEY_TOOL_DIALOG_TAG);
		}
	}

	public void showProjectNeedsSyncButton() {
		syncButton.setVisibility(VISIBLE);
	}

	public void hideProjectNeedsSyncButton() {
		syncButton.setVisibility(GONE);
	}

	public boolean isMeasurementToolExecuting() {
		return getMapToolExecutor().getExecutingCustomTool() instanceof SurveyTool;
	}

	/**
	 * Takes up the survey kept in the backup file, if any.
	 */
	public void resumeUnfinishedSurvey() {
		SurveyTool tool = SurveyTool.fromBackup(getContext());
		if (tool != null) {
			executeCustomTool(tool);
		}
	}

	/**
	 * Packs all measurement layers with their multimedia and hands the zip to the upload screen.
	 */
	@SuppressWarnings("unchecked")
	public void sendMeasurements() {
		List<String> tables = new ArrayList<String>();
		try {
			// The host activity must be a TaxusOrmLiteActivity to reach the meta database; a host
			// of any other kind makes this cast throw ClassCastException.
			MetaDatabaseHelper helper = ((TaxusOrmLiteActivity<MetaDatabaseHelper>) activity).getHelper();
			for (MapLayer mapLayer : QueryHelper.getMeasurementMapLayers(helper, false, false)) {
				tables.add(((LayerVector) mapLayer.getLayer().getData()).getDataTableName());
			}
		} catch (SQLException e) {
			Toast.makeText(activity, R.string.toast_database_error, Toast.LENGTH_SHORT).show();
			return;
		}
		// The upload reads from the same export folder under the base file path that
		// MeasureMngExportTask writes its zips into.
		new ExportMeasurementToServerTask(activity, new File(AppProperties.getInstance().getBaseFilePath(),
				MeasureMngExportTask.EXPORT_DIR)).execute(tables.toArray(new String[tables.size()]));
	}

	@Subscribe
	public void onMapViewExtendedEvent(MapViewExtendedEvent event) {
		// Only RELOAD_MAP and NO_SURVEY_LAYERS are acted on here; this view ignores the other
		// event types.
		if (MapViewExtendedEvent.EventType.RELOAD_MAP.equals(event.getType())) {
			reloadMapRenderer();
		} else if (MapViewExtendedEvent.EventType.NO_SURVEY_LAYERS.equals(event.getType())) {
			Toast.makeText(activity, R.string.survey_no_measurement_layers, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Zooms to the feature of the table and makes it blink for a while.
	 */
	public void blinkGeometry(String tableName, long pkUid) {
		// Null covers a missing geometry column, a missing row, a NULL value and read errors, and
		// all of them are reported as an invalid extent.
		Geometry geometry = readGeometry(tableName, pkUid);
		if (geometry == null) {
			Toast.makeText(activity, R.string.invalid_extent, Toast.LENGTH_SHORT).show();
			return;
		}
		// Copied because expandBy changes the envelope in place, and getEnvelopeInternal returns
		// the geometry's own envelope.
		Envelope envelope = new Envelope(geometry.getEnvelopeInternal());
		// A single point has a zero-size envelope, so it is widened by the margin on each side.
		// For example, the point (500, 300) in metres becomes the extent 400..600 by 200..400.
		if (envelope.getWidth() == 0 && envelope.getHeight() == 0) {
			envelope.expandBy(mapComponent.getMapCrs() == 4326 ? POINT_MARGIN_DEGREES : POINT_MARGIN_METRES);
		}
		try {
			mapComponent.zoomToExtent(new MapExtent(envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(),
					envelope.getMaxY()));
		} catch (InvalidExtentException e) {
			Toast.makeText(activity, R.string.invalid_extent, Toast.LENGTH_SHORT).show();
			return;
		}
		// Only one feature blinks at a time: the previous drawing is stopped before the new one
		// starts.
		if (blinkDrawing != null) {
			blinkDrawing.stop();
		}
		blinkDrawing = new BlinkDrawing(geometry);
		blinkDrawing.start();
	}

	/**
	 * True while a feature blinks.
	 */
	public boolean isBlinking() {
		return blinkDrawing != null;
	}

	/**
	 * The feature in the map's CRS, or null.
	 */
	private Geometry readGeometry(String tableName, long pkUid) {
		AMLDatabase db = AMLDatabase.getInstance();
		try {
			String column = db.getGeometryColumn(tableName);
			if (column == null) {
				return null;
			}
			// Identifiers cannot be bound as parameters, so the column and table names are quoted
			// before they go into the SQL text.
			column = SurveyImporter.quoteIdentifier(column);
			// The SQL keeps the geometry when its SRID already matches the map CRS and transforms
			// it otherwise. Both placeholders are bound to the same map CRS, so the result is
			// always in that CRS.
			Stmt stmt = db.prepare("SELECT AsText(CASE WHEN SRID(" + column + ") = ? THEN " + column + " ELSE Transform("
					+ column + ", ?) END) FROM " + SurveyImporter.quoteIdentifier(tableName) + " WHERE PK_UID = ?");
			try {
				stmt.bind(1, mapComponent.getMapCrs());
				stmt.bind(2, mapComponent.getMapCrs());
				stmt.bind(3, pkUid);
				// Reads at most one row. No row, or a NULL text, gives null rather than an empty
				// geometry.
				return stmt.step() && stmt.column_string(0) != null ? new WKTReader().read(stmt.column_string(0)) : null;
			} finally {
				// Closed in finally, so the statement is released even when binding or parsing
				// throws.
				stmt.close();
			}
		} catch (jsqlite.Exception | ParseException e) {
			Log.e(TAG, "Cannot read feature " + pkUid + " of " + tableName + ": " + e.getMessage());
			return null;
		}
	}

	@Override
	public void recycle() {
		// This guard stops a second recycle from unregistering the receiver and bus subscription
		// twice.
		if (!isRecycled()) {
			localBroadcastManager.unregisterReceiver(measurementReceiver);
			EventBus.getDefault().unregister(this);
			if (blinkDrawing != null) {
				blinkDrawing.stop();
			}
		}
		super.recycle();
	}

	/**
	 * The feature drawn in red every other step, BLINKS times, then taken off the map.
	 */
	private class BlinkDrawing implements MapViewDrawing, Runnable {
		private final Geometry geometry;
		private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Counts the BLINK_MILLIS ticks since start. The feature is drawn on even steps and hidden
		 * on odd steps.
		 */
		private int step;

		BlinkDrawing(Geometry geometry) {
			this.geometry = geometry;
			stroke.setColor(Color.RED);
			stroke.setStyle(Paint.Style.STROKE);
			stroke.setStrokeWidth(6);
			fill.setColor(Color.argb(90, 255, 0, 0));
		}

		void start() {
			// The feature appears at once at step 0, and the first toggle comes BLINK_MILLIS
			// later.
			addToolDrawing(this);
			handler.postDelayed(this, BLINK_MILLIS);
		}

		/**
		 * Pending ticks are removed before the drawing is detached, so no later run can post
		 * again. The outer field is cleared only if it still holds this drawing, so stopping an
		 * older drawing cannot null a newer one.
		 */
		void stop() {
			handler.removeCallbacks(this);
			removeToolDrawing(this);
			if (blinkDrawing == this) {
				blinkDrawing = null;
			}
		}

		@Override
		public void run() {
			// The step is incremented before the test, so when BLINKS is 6 the tick that reaches
			// step 12 ends the blink instead of redrawing.
			if (++step >= 2 * BLINKS) {
				stop();
			} else {
				invalidateView();
				handler.postDelayed(this, BLINK_MILLIS);
			}
		}

		@Override
		public void drawOnMapView(Canvas canvas, MapComponent mapComponent) {
			if (step % 2 == 1) {
				return;
			}
			// Multi-part geometries are drawn part by part; a single geometry has one part, which
			// is itself.
			for (int i = 0; i < geometry.getNumGeometries(); i++) {
				Geometry part = geometry.getGeometryN(i);
				if (part instanceof Point) {
					PointF p = screen(mapComponent, part.getCoordinate());
					canvas.drawCircle(p.x, p.y, 16, fill);
					canvas.drawCircle(p.x, p.y, 16, stroke);
				} else {
					// A polygon draws only its exterior ring, so any holes are filled over. A line
					// draws its own coordinates.
					Coordinate[] ring = part instanceof Polygon ? ((Polygon) part).getExteriorRing().getCoordinates()
							: part.getCoordinates();
					Path path = new Path();
					for (int k = 0; k < ring.length; k++) {
						PointF p = screen(mapComponent, ring[k]);
						if (k == 0) {
							path.moveTo(p.x, p.y);
						} else {
							path.lineTo(p.x, p.y);
						}
					}
					// Only polygons are filled; lines get just the stroke, because filling an open
					// path would draw it as a closed area.
					if (part instanceof Polygon) {
						canvas.drawPath(path, fill);
					}
					canvas.drawPath(path, stroke);
				}
			}
		}

		private PointF screen(MapComponent mapComponent, Coordinate coordinate) {
			return mapComponent.getMapViewSettings().screenCoordsFromMapCoords(coordinate.x, coordinate.y);
		}
	}
}
