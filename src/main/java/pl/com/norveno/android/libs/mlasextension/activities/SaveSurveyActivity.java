/*
 * Shows the attribute form for one survey object, takes typed values, attachments, a GPS fix and
 * Bluetooth caliper readings, and saves the object through SurveyToolHelper. loadAttributes fills
 * the fields from the intent extras or a saved bundle. createViews then inflates one row per
 * visible attribute into attributeViews. Before any save, return, state save or multimedia screen,
 * readAttributeFields copies the typed text back into layerAttributes. Multimedia flows through
 * multimediaRequest, onActivityResult and MultimediaCopyTask into the attribute's ';' list, and
 * multimediaRemover records added and removed files across every round trip. The caller gets SAVED
 * or RETURNED through setResult.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.askerov.dynamicgrid.DynamicGridView;

import pl.com.jaldetra.caliper.bluetooth.BluetoothActions;
import pl.com.jaldetra.caliper.messaging.Message;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.utils.MultimediaLimiterHelper;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddMultimediaDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMultimediaRemover;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Acts as the add-multimedia dialog listener and as the copy-task callback. It is also the
 * attribute listener the inflated rows call, and a TextWatcher whose onTextChanged marks the form
 * modified.
 */
public class SaveSurveyActivity extends OrmLiteBaseActivity<MetaDatabaseHelper>
		implements AddMultimediaDialog.AddMultimediaDialogListener, TextWatcher, SurveyAttributesListener,
		MultimediaCopyTask.MultimediaCopyListener {

	private static final char DEGREE_CHAR = '\u00b0';
	/**
	 * Set to true in the result only when a new survey with a repeatable attribute was saved.
	 * SAVE_SURVEY_REPEATABLE_ATTRS_KEY then carries the attributes with their non-repeatable
	 * values cleared.
	 */
	public static final String SAVE_SURVEY_REPEATABLE_KEY = "saveSurveyRepeatableKey";
	public static final String SAVE_SURVEY_REPEATABLE_ATTRS_KEY = "saveSurveyRepeatableAttrsKey";
	public final static int SAVE_SURVEY_REQUEST = 123;
	public final static String SAVE_SURVEY_RESULT_KEY = "saveSurveyResultKey";
	public final static String SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY = "saveSurveyAttributesModifiedKey";
	/**
	 * In read-only mode the coordinates, uuid, SRIDs, edit flag and modification flag are not
	 * loaded, the menu is hidden, and back sets no result.
	 */
	public final static String SAVE_SURVEY_READ_ONLY_MODE = "saveSurveyReadOnlyMode";

	/**
	 * Handed over through onRetainNonConfigurationInstance and reattached in onCreate, so a copy
	 * running during rotation reports to the new instance.
	 */
	private MultimediaCopyTask multimediaCopyTask = null;

	/**
	 * Keyed by attribute name; only attributes shown on screen have an entry, and
	 * readAttributeFields reads only these.
	 */
	protected HashMap<String, View> attributeViews;

	protected OperationMode operationMode;
	protected ArrayList<LayerAttributeValue> layerAttributes;
	/**
	 * Given in coordsSrid. GPS fixes are inserted at index 0 as (longitude, latitude), so get(0)
	 * is always the newest fix.
	 */
	protected ArrayList<Coordinate> coordinates;
	protected int coordsSrid;
	protected String uuid;
	/**
	 * Set when an existing survey is edited. Edit mode returns no repeatable attributes and stops
	 * the last caliper row from saving on its own.
	 */
	protected boolean editMode;
	protected boolean attributesModified;
	protected String layerTableName;
	protected int measurementSrid;
	/**
	 * Stays 0 when the bundle lacks its key, because loadAttributes assigns it only when the key
	 * is present.
	 */
	protected long pkUid;
	protected SurveyMultimediaRemover multimediaRemover;
	private static final String TAG = SaveSurveyActivity.class.getSimpleName();
	private DynamicGridView dynamicGridView;
	public static final String SAVE_SURVEY_MULTIMEDIA_REQUEST = "saveSurveyRequest";
	/**
	 * Holds the target Uri and the column for a pending capture or pick; success and failure both
	 * reset it to null.
	 */
	protected MultimediaObjectRequest multimediaRequest;
	/**
	 * Assigned only in createViews, and only to true, when a shown attribute is repeatable.
	 */
	protected boolean repeatable;
	protected boolean readOnlyMode;

	/**
	 * Non-null while the user waits for a GPS fix after pressing save; the location listener saves
	 * on a fix only while it is set.
	 */
	ProgressDialog progress;

	/**
	 * Caliper rows in layout order; updateCaliperValue writes into them one by one.
	 */
	protected ArrayList<View> caliperAttributeViews;
	protected int currentCaliperRow = -1;

	/**
	 * Push number of the reading last written; a higher one moves the input to the next row.
	 */
	protected int lastCaliperPushNo = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_save_survey);

		setTitle(R.string.gps_measurment_save_layer_dialog_title);
		attributeViews = new HashMap<String, View>();
		caliperAttributeViews = new ArrayList<View>();

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// A saved bundle wins over the intent extras; onSaveInstanceState writes the same keys
		// loadAttributes reads.
		loadAttributes(savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
		// attributesModified is kept and restored around createViews, so anything createViews sets
		// while filling the views is discarded.
		final boolean attrMod = this.attributesModified;
		createViews((LinearLayout) findViewById(R.id.attributes_list_view));
		this.attributesModified = attrMod;

		// A copy task still running from the previous instance is reattached so its result reaches
		// this activity.
		final Object task = getLastNonConfigurationInstance();
		if(task != null) {
			this.multimediaCopyTask = (MultimediaCopyTask) task;
			multimediaCopyTask.setActivity(this);
		}
		// Must be set before onResume registers the local receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());

		super.onCreate(savedInstanceState);

		// Cleared again in onPause.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// A form given its coordinates (a tapped geometry, an edited survey) keeps them; only one
		// without waits for the GPS fix.
		if (coordinates != null && !coordinates.isEmpty()) {
			return;
		}
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationListener = new GPSLocationListener();
			// Asks for updates at most every 5000 ms and 10 m.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
		} else {
			// No listener is registered on this path, so locationListener stays null.
			showGPSEnableDialog();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance(){
		return multimediaCopyTask;
	}

	/**
	 * The keys must match those that onSaveInstanceState and callers write; missing booleans and
	 * ints default to false and 0.
	 */
	protected void loadAttributes(Bundle attrs){
		// LoadAttributes
		this.readOnlyMode = attrs.getBoolean(SAVE_SURVEY_READ_ONLY_MODE,false);
		this.layerTableName = attrs.getString("surveyTableNameKey");
		if(attrs.containsKey("surveyPkUidKey")){
			this.pkUid = attrs.getLong("surveyPkUidKey");
		}
		this.operationMode = (OperationMode) attrs.getSerializable("surveyOperationModeKey");
		this.layerAttributes = attrs.getParcelableArrayList("surveyLayerAttributesKey");
		this.multimediaRequest = attrs.getParcelable(SAVE_SURVEY_MULTIMEDIA_REQUEST);

		if(!this.readOnlyMode){
			this.attributesModified = attrs.getBoolean(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, false);
			this.coordinates = (ArrayList<Coordinate>) attrs.getSerializable("surveyCoordinatesKey");
			this.coordsSrid = attrs.getInt("surveyCoordinatesSridKey");
			this.uuid = attrs.getString("surveyObjectUuidKey");
			this.editMode = attrs.getBoolean("surveyEditModeKey");
			this.measurementSrid = attrs.getInt("surveyObjectTargetSridKey");
		}

		// Created fresh on each load and restored from the same bundle, so the added and removed
		// file lists survive rotation and the trips through other screens.
		this.multimediaRemover = new SurveyMultimediaRemover();
		this.multimediaRemover.onRestoreState(attrs);
	}

	private void showGPSEnableDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getApplicationContext()
				.getString(R.string.gps_measurment_disabled));
		alertDialogBuilder
				.setMessage(getApplicationContext().getString(R.string.gps_measurment_turn_on))
				.setCancelable(false)
				.setPositiveButton(getApplicationContext().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent callGPSSettingIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(callGPSSettingIntent);
							}
						});
		alertDialogBuilder.setNegativeButton(getApplicationContext().getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	LocationListener locationListener;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_survey_menu, menu);
		// Returning false hides the menu, so read-only mode has no save action.
		return !readOnlyMode;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retValue = true;
		final int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
		} else if (itemId == R.id.action_save_survey) {
			saveSurvey();
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	@Override
	public void onBackPressed() {
		// Back first closes the grid if it is open; only a second back leaves the screen.
		// A form without attributes has no grid.
		if(dynamicGridView != null && dynamicGridView.getVisibility() == View.VISIBLE) {
			dynamicGridView.setVisibility(View.GONE);
		} else {
			// Outside read-only mode the typed values, RETURNED, the modification flag and the
			// remover state go back to the caller, so unsaved input is not lost. In read-only mode
			// super.onBackPressed finishes with no result set.
			if(!this.readOnlyMode){
				SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putParcelableArrayList("surveyLayerAttributesKey", layerAttributes);
				b.putInt(SAVE_SURVEY_RESULT_KEY, SurveyLayerSaveResult.RETURNED);
				b.putBoolean(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, this.attributesModified);
				this.multimediaRemover.onSaveInstanceState(b);
				intent.putExtras(b);
				this.setResult(RESULT_OK, intent);
				this.finish();
			}
			super.onBackPressed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Reads the views first so text typed since the last read is stored; every key is written,
		// even those that loadAttributes skips in read-only mode.
		SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
		outState.putString("surveyTableNameKey", layerTableName);
		outState.putLong("surveyPkUidKey", pkUid);
		outState.putSerializable("surveyOperationModeKey", operationMode);
		outState.putParcelableArrayList("surveyLayerAttributesKey", layerAttributes);
		outState.putSerializable("surveyCoordinatesKey", coordinates);
		outState.putInt("surveyCoordinatesSridKey", coordsSrid);
		outState.putString("surveyObjectUuidKey", uuid);
		outState.putBoolean("surveyEditModeKey", editMode);
		outState.putBoolean(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, attributesModified);
		outState.putInt("surveyObjectTargetSridKey", measurementSrid);
		outState.putBoolean(SAVE_SURVEY_READ_ONLY_MODE, readOnlyMode);
		outState.putParcelable(SAVE_SURVEY_MULTIMEDIA_REQUEST, multimediaRequest);
		this.multimediaRemover.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// super restores the widget state first, and refreshValues then writes layerAttributes
		// into the views, so the attribute values take effect last.
		super.onRestoreInstanceState(savedInstanceState);
		refreshValues();
	}

	private void refreshValues() {
		SurveyAttributesViewHelper.refreshValuesInViews(this, attributeViews, layerAttributes);
	}

	/**
	 * Returns early when there are no attributes, leaving dynamicGridView null and the length and
	 * area labels as the layout defines them. Rows are read-only when the form or the attribute is
	 * not editable.
	 */
	protected void createViews(final LinearLayout layout) {
		if(layerAttributes == null || layerAttributes.size() == 0){
			return;
		}
		for (LayerAttributeValue attr : layerAttributes) {
			// Show only visible attributes
			if(attr.getAttrType().visible && attr.isVisible()){
				View inflatedAttribute = SurveyAttributesViewHelper.inflateAttribute(this, attr, this.readOnlyMode || !attr.isEditable());
				this.attributeViews.put(attr.getAttrName(), inflatedAttribute);

				// The inflated row's id marks it as a caliper row.
				if(inflatedAttribute.getId() == R.id.save_survey_caliper_row) {
					caliperAttributeViews.add(inflatedAttribute);
				}

				layout.addView(inflatedAttribute);
				if(attr.isRepeatable()){
					repeatable = true;
				}
			}
		}

		prepareDimensionsRow((TextView)findViewById(R.id.survey_length), (TextView)findViewById(R.id.survey_area));

		// A long press starts grid edit mode, moving an item stops it, and a tap hides the grid.
		dynamicGridView = (DynamicGridView) findViewById(R.id.dynamic_grid);
		dynamicGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				dynamicGridView.startEditMode(position);
				return true;
			}

		});

		dynamicGridView.setOnDragListener(new DynamicGridView.OnDragListener() {
			@Override
			public void onDragStarted(int position) {
			}

			@Override
			public void onDragPositionsChanged(int oldPosition, int newPosition) {
				dynamicGridView.stopEditMode();
			}

		});

		dynamicGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dynamicGridView.setVisibility(View.GONE);
			}
		});
	}
	private static final int SEC_TO_MINUTE = 60;
	private static final int MIN_TO_HOUR = 60;

	/**
	 * For a polygon, the area is shown and the code falls through to the length. A line shows only
	 * its length. A point shows its first coordinate converted to measurementSrid, with labels
	 * reused as latitude and longitude, or as y and x.
	 */
	private void prepareDimensionsRow(TextView lineLengthLabel,TextView polygonAreaLabel){
		if(operationMode == null || coordinates == null || coordinates.isEmpty()){
			lineLengthLabel.setVisibility(View.GONE);
			polygonAreaLabel.setVisibility(View.GONE);
			return;
		}
		final Coordinate measurePoint;
		switch (operationMode) {
			case MEASURE_POLYGON: {
				polygonAreaLabel.setVisibility(View.VISIBLE);
				// calcArea measures in the SRID that the prepared geometry carries.
				final Geometry polygon = SurveyGeometryHelper.prepareGeometry(operationMode, coordinates, true, coordsSrid);
				polygonAreaLabel.setText(String.format(getString(R.string.gps_measurment_polygon_area),
						MeasureHelper.
						getAreaWithUnit(
								this,
								calcArea(polygon),
								AreaUnits.SQ_METER)));
			}
			// Polygons show their length as well
			case MEASURE_LINE:
				lineLengthLabel.setText(
						String.format(getString(R.string.gps_measurment_line_lenght),
														MeasureHelper.
															getLengthWithUnit(
																this,
																calcLength(coordinates, coordsSrid),
																LengthUnits.METER)));
				break;
			case MEASURE_POINT: {
				measurePoint = coordinates.get(0);
				// The point is transformed only when the SRIDs differ, using the project's proj4
				// definition.
				final Coordinate measurePointTransformedWgs = this.measurementSrid != this.coordsSrid ?
						new SRSTransformation(
								this.coordsSrid,
								AppProperties.getInstance().getProjectProj4Def(),
								this.measurementSrid)
								.getTransformation()
								.transform(measurePoint) : measurePoint;
				polygonAreaLabel.setVisibility(View.VISIBLE);
				// With WGS84 the length label shows latitude and the area label shows longitude in
				// degrees, minutes and seconds plus the hemisphere letter. Other systems put y in
				// the area label and x in the length label.
				final boolean isWgs84 = this.measurementSrid == SpatialReferenceSystem.WGS84.srid;
				if (isWgs84)
					lineLengthLabel.setText(
							String.format(
									Locale.ENGLISH,
									getString(R.string.gps_measurment_point_wgs_panel_lat),
									convertDecimalToDegreeString(measurePointTransformedWgs.y) + (measurePointTransformedWgs.y >= 0 ? "N" : "S")));
				else {
					// Keeps at most two decimals, e.g. 512345.678 becomes "512345.68".
					final DecimalFormat format = new DecimalFormat("#.##");
					polygonAreaLabel.setText(
							String.format(
									Locale.ENGLISH,
									getString(R.string.gps_measurment_point_pl_panel_y),
									format.format(measurePointTransformedWgs.y)));
					lineLengthLabel.setText(
							String.format(
									Locale.ENGLISH,
									getString(R.string.gps_measurment_point_pl_panel_x),
									format.format(measurePointTransformedWgs.x)));
					// Returns so the WGS longitude text below does not overwrite the y label.
					return;
				}
				polygonAreaLabel.setText(
						String.format(
								Locale.ENGLISH,
								getString(R.string.gps_measurment_point_wgs_panel_lon),
								convertDecimalToDegreeString(measurePointTransformedWgs.x) + (measurePointTransformedWgs.x >= 0 ? "E" : "W")));
			}
			break;
		}
	}

	/**
	 * Drops the sign, which the caller turns into N/S or E/W. E.g. 52.5125: degrees 52, minutes
	 * int(3150.75 % 60) = 30, seconds 189045 % 60 = 45, giving 52°30'45.00". "%.2f" uses the
	 * default locale, so the decimal mark may be a comma.
	 */
	private String convertDecimalToDegreeString(double value) {
		final double absolute = Math.abs(value);
		final int degrees = (int)absolute;
		final int minutes = (int) ((absolute*MIN_TO_HOUR) % MIN_TO_HOUR);
		final float seconds = (float) ((absolute*SEC_TO_MINUTE * MIN_TO_HOUR) % MIN_TO_HOUR);

		return degrees + String.valueOf(DEGREE_CHAR) + minutes + '\'' + String.format("%.2f", seconds) + '\"';
	}

	private double calcLength(final List<Coordinate> coordinates, final int coordinatesSrid) {
		return MeasureHelper.measureLineLength(coordinates, coordinatesSrid);
	}

	private double calcArea(final Geometry polygon) {
		return MeasureHelper.measurePolygonArea(polygon, polygon.getSRID());
	}

	/**
	 * Linear search by exact name; the first match wins, and a name not in the list throws
	 * IllegalArgumentException, so callers need the column to exist.
	 */
	private LayerAttributeValue findAttributeByName(String columnName) {
		for (LayerAttributeValue attribute : layerAttributes) {
			if (attribute.getAttrName().equals(columnName)) {
				return attribute;
			}
		}
		throw new IllegalArgumentException("No such attribute: " + columnName);
	}

	/**
	 * Released in onDestroy.
	 */
	private MediaPlayer player;

	/**
	 * With no coordinates yet, it opens the waiting dialog and returns; the GPS listener calls it
	 * again when a fix arrives. Otherwise it stops location updates, reads and validates the
	 * fields, and either saves or signals the error.
	 */
	protected void saveSurvey() {
		if(coordinates ==  null || coordinates.isEmpty()) {
			showProgressDialog();
			return;
		}
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if(locationListener != null) {
			lm.removeUpdates(locationListener);
		}
		SurveyAttributesViewHelper.readAttributeFields(this.attributeViews,this.layerAttributes);
		boolean isValid = SurveyAttributesViewHelper.validateFields(this.attributeViews,this.layerAttributes);
		if(isValid) {
			player = MediaPlayer.create(this,R.raw.success);
			player.start();

			SurveyAttributesViewHelper.readAttributeFields(this.attributeViews,this.layerAttributes);

			boolean successSaveSurvey = SurveyToolHelper.saveSurvey(this.operationMode, this.layerTableName, this.uuid, this.layerAttributes, this.coordinates,
					this.measurementSrid, this.coordsSrid, this.editMode);
			if(!successSaveSurvey){
				Toast.makeText(this, R.string.cannot_save, Toast.LENGTH_SHORT).show();
				return;
			} else {
				// The remover's pending changes are applied only after a successful save, so
				// abandoning the form leaves the files alone.
				this.multimediaRemover.removeRemovedFiles();
				Intent data = new Intent();
				data.putExtra(SAVE_SURVEY_RESULT_KEY, SurveyLayerSaveResult.SAVED);

				// Clears the non-repeatable values in place and returns the same list to the
				// caller, which then holds only what should carry over to the next new survey.
				if(repeatable && !editMode) {
					data.putExtra(SAVE_SURVEY_REPEATABLE_KEY, repeatable);
					clearNonRepeatableAttributes(layerAttributes);
					data.putParcelableArrayListExtra(SAVE_SURVEY_REPEATABLE_ATTRS_KEY, layerAttributes);
				}
				this.setResult(RESULT_OK, data);
				this.finish();
			}
		} else {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Pattern: no delay, 500 ms on, 250 ms off, 500 ms on; -1 means no repeat.
			v.vibrate(new long[] {0, 500, 250, 500}, -1);
			player = MediaPlayer.create(this,R.raw.error);
			player.start();
		}
	}

	private void showProgressDialog(){
		progress = new ProgressDialog(this);
		progress.setTitle(getApplicationContext().getString(R.string.gps_measurement_waiting_for_signal));
		progress.setMessage(getApplicationContext().getString(R.string.gps_measurement_waiting_for_signal));
		// Back cannot close the dialog; only the Cancel button can.
		progress.setCancelable(false);
		progress.setButton(ProgressDialog.BUTTON_NEGATIVE, getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// A cancelled wait saves nothing when the fix arrives.
				progress = null;
			}
		});
		progress.show();
	}

	@Override
	protected void onDestroy() {
		if(player != null) {
			player.release();
		}
		// Stops the updates so the listener does not outlive the activity.
		if(locationListener != null) {
			((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	/**
	 * Only onLocationChanged acts; the provider callbacks do nothing.
	 */
	private class GPSLocationListener implements LocationListener {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {
			if(coordinates == null) {
				coordinates = new ArrayList<>();
			}
			// Each fix goes to the front of the list as x = longitude, y = latitude, so point mode
			// reads the newest one.
			coordinates.add(0, new Coordinate(location.getLongitude(), location.getLatitude()));
			// A fix that arrives before save was pressed is only stored.
			if(progress != null) {
				progress.dismiss();
				saveSurvey();
			}
		}

	}

	/**
	 * The SURVEY_ID attribute and repeatable attributes keep their values; every other attribute
	 * gets an empty string.
	 */
	private void clearNonRepeatableAttributes(ArrayList<LayerAttributeValue> layerAttributes) {
		for(LayerAttributeValue attr : layerAttributes) {
			if(!attr.getAttrType().equals(LayerVectorAttributeType.SURVEY_ID) && !attr.isRepeatable()) {
				attr.setAttrTextValue("");
			}
		}
	}

	/**
	 * SAVED follows a successful save; RETURNED follows back with the edited attributes.
	 */
	public static final class SurveyLayerSaveResult {

		public static final int SAVED = 0;
		public static final int RETURNED = 2;
	}

	@Override
	public void openMultimediaAttribute(LayerAttributeValue layerAttributeValue) {
		SurveyAttributesViewHelper.readAttributeFields(this.attributeViews, this.layerAttributes);
		Intent intent = new Intent(this, AttributeMultimediaActivity.class);

		Bundle bundle = new Bundle();
		bundle.putBoolean(SAVE_SURVEY_READ_ONLY_MODE,this.readOnlyMode);
		bundle.putSerializable(AttributeMultimediaActivity.MULTIMEDIA_TYPE_KEY, MultimediaType.findType(
				layerAttributeValue.getAttrType()));
		bundle.putString("multimediaObjectUuid", uuid);
		bundle.putString(AttributeMultimediaActivity.MULTIMEDIA_ITEMS_KEY, layerAttributeValue.getAttrTextValue());
		bundle.putString(AttributeMultimediaActivity.MULTIMEDIA_ATTR_NAME_KEY, layerAttributeValue.getAttrName());
		bundle.putString(AttributeMultimediaActivity.MULTIMEDIA_ATTR_DESCRIPTION_KEY, layerAttributeValue.getAttrDescription());
		bundle.putBoolean(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, this.attributesModified);
		this.multimediaRemover.onSaveInstanceState(bundle);

		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}


	@Override
	public void addNewMultimediaItem(LayerAttributeValue layerAttributeValue) {
		// The limiter decides whether the add dialog appears; its choice arrives in
		// onPickNewOrExisting.
		MultimediaLimiterHelper.showAddMultimediaDialogIfAllowed(this,layerAttributeValue);
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Several actions reach this receiver, but only a received message of type SURVEY is acted on.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(BluetoothActions.ACTION_MESSAGE_RECEIVED)){
				Message msg = intent.getParcelableExtra("MESSAGE_EXTRA");
				if(msg.getType().equals(Message.Type.SURVEY)) {
					updateCaliperValue(msg.getValue(), msg.getDecimalPushNo());
				}
			}
		}
	};

	@Override
	protected void onResume() {
		// Registered here and unregistered in onPause, so caliper readings are applied only while
		// the form is in the foreground.
		registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		broadcastManager.registerReceiver(receiver, new IntentFilter(BluetoothActions.ACTION_CONNECTION_SUCCESS));
		broadcastManager.registerReceiver(receiver, new IntentFilter(BluetoothActions.ACTION_CONNECTION_FAILED));
		broadcastManager.registerReceiver(receiver, new IntentFilter(BluetoothActions.ACTION_MESSAGE_RECEIVED));

		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		broadcastManager.unregisterReceiver(receiver);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Makes sure the database singleton exists before any result is applied.
		if(AMLDatabase.getInstance() == null) {
			AMLDatabase.initInstance(getApplicationContext());
		}
		if(resultCode == RESULT_OK && requestCode == 1) {
			// The returned item list is joined with ';' into the attribute value, and the form is
			// rebuilt to show it.
			ArrayList<String> newItems = data.getStringArrayListExtra(AttributeMultimediaActivity.MULTIMEDIA_ITEMS_KEY);
			String itemsString = StringUtils.mergeItemsWithChar(newItems, ';');
			final String multimediaAttrName = data.getStringExtra(AttributeMultimediaActivity.MULTIMEDIA_ATTR_NAME_KEY);
			findAttributeByName(multimediaAttrName).setAttrTextValue(itemsString);
			refreshViews();
			// The remover takes the state returned by the multimedia screen, which may have added
			// or removed files.
			this.multimediaRemover.onRestoreState(data.getExtras());
			if(data.hasExtra(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY)) {
				this.attributesModified = data.getBooleanExtra(SAVE_SURVEY_ATTRIBUTES_MODIFIED_KEY, true);
			}
		} else if(requestCode == MultimediaHelper.RECORD_SOUND_REQUEST) {
			if(RESULT_OK == resultCode && multimediaRequest != null) {
				this.multimediaCopyTask = new MultimediaCopyTask(
						this,
						MultimediaStorage.getInstance().getMultimediaDir(),
						requestCode,
						this.multimediaRequest.multimediaRequestUri);
				multimediaCopyTask.execute(data);
			} else {
				showToastOnMultimediaResultFailed(requestCode);
			}
		} else if(requestCode == MultimediaHelper.TAKE_MOVIE_REQUEST || requestCode == MultimediaHelper.TAKE_PHOTO_REQUEST) {
			// The file was written directly to the requested location
			if(RESULT_OK == resultCode && multimediaRequest != null) {
				// Only the file name is stored; updateMultimediaAttributeFromRequest checks that
				// it exists in the multimedia directory.
				File dstFile = new File(this.multimediaRequest.multimediaRequestUri.getPath());
				updateMultimediaAttributeFromRequest(dstFile.getName(), requestCode);
				refreshViews();
				multimediaRemover.addAddedFile(dstFile.getName());
				this.attributesModified = true;
				this.multimediaRequest = null;
			} else {
				showToastOnMultimediaResultFailed(requestCode);
			}
		} else if(requestCode == MultimediaHelper.PICK_MOVIE_REQUEST || requestCode == MultimediaHelper.PICK_PHOTO_REQUEST
				|| requestCode == MultimediaHelper.PICK_SOUND_REQUEST) {
			if(RESULT_OK == resultCode && multimediaRequest != null) {
				multimediaCopyTask = new MultimediaCopyTask(
						this,
						MultimediaStorage.getInstance().getMultimediaDir(),
						requestCode,
						this.multimediaRequest.multimediaRequestUri);
				multimediaCopyTask.execute(data);
			} else {
				showToastOnMultimediaResultFailed(requestCode);
			}
		}
	}

	/**
	 * A failure also drops the pending request, so a later result cannot reuse it.
	 */
	private void showToastOnMultimediaResultFailed(final int requestCode) {
		MultimediaHelper.showToastOnResultFailed(this,requestCode);
		this.multimediaRequest = null;
	}

	/**
	 * Needs multimediaRequest to be set. The name is appended to the column's ';' list, e.g.
	 * "a.jpg" plus "b.jpg" gives "a.jpg;b.jpg". A missing file gives the failure toast and changes
	 * nothing.
	 */
	private void updateMultimediaAttributeFromRequest(final String filePath, int requestCode) {
		File dstFile = new File(MultimediaStorage.getInstance().getMultimediaDir(), filePath);
		if (dstFile.exists() == false) {
			showToastOnMultimediaResultFailed(requestCode);
		} else {
			String attrValue = findAttributeByName(this.multimediaRequest.multimediaColumn).getAttrTextValue();
			ArrayList<String> itemsList = StringUtils.splitStringByChar(attrValue, ';');
			if (itemsList.add(filePath) == false) {
				MultimediaHelper.showToastOnResultFailed(this, MultimediaHelper.ADD_FAILED);
			}
			findAttributeByName(this.multimediaRequest.multimediaColumn).setAttrTextValue(StringUtils.mergeItemsWithChar(itemsList, ';'));
		}
	}

	@Override
	public void onFinishMultimediaCopyTask(Integer errorCode, String fileName, int requestCode) {
		if(errorCode != null) {
			MultimediaHelper.showToastOnResultFailed(this,errorCode);
		} else if (StringUtils.isNullOrEmpty(fileName)){
			showToastOnMultimediaResultFailed(requestCode);
		} else  {
			updateMultimediaAttributeFromRequest(fileName, requestCode);

			multimediaRemover.addAddedFile(fileName);
			refreshViews();
			this.attributesModified = true;
			this.multimediaRequest = null;
		}
	}

	/**
	 * Views are rebuilt from layerAttributes, so the text typed into the old views is read into it
	 * first, and the caliper rows are collected anew.
	 */
	private void refreshViews() {
		SurveyAttributesViewHelper.readAttributeFields(this.attributeViews, this.layerAttributes);
		caliperAttributeViews.clear();
		final LinearLayout attributesContainer = (LinearLayout)findViewById(R.id.attributes_list_view);
		attributesContainer.removeAllViews();
		createViews(attributesContainer);
	}

	/**
	 * Maps each multimedia kind to its attribute type; findType searches the values in order and
	 * throws for any other type.
	 */
	public static enum MultimediaType {
		PHOTO(LayerVectorAttributeType.PHOTO),
		MOVIE(LayerVectorAttributeType.MOVIE),
		RECORD(LayerVectorAttributeType.RECORD);

		public final LayerVectorAttributeType viewType;

		MultimediaType(final LayerVectorAttributeType viewType) {
			this.viewType = viewType;
		}

		public static MultimediaType findType(final LayerVectorAttributeType viewType) {
			for(final MultimediaType current : MultimediaType.values()) {
				if(current.viewType == viewType) {
					return current;
				}
			}
			throw new IllegalArgumentException(viewType + " is not multimedia view");
		}
	}

	/*
	 * Multimedia add dialog. Listener
	 */
	@Override
	public void onPickNewOrExisting(
			SaveSurveyActivity.MultimediaType multimediaType,
			String multimediaColumnName,
			boolean newMultimedia) {
		if(newMultimedia) {
			// Stores the Uri the helper returns, with the target column, for onActivityResult to
			// use.
			this.multimediaRequest = new MultimediaObjectRequest(
					MultimediaHelper.createNewMultimedia(this, this.uuid, multimediaType),
					multimediaColumnName);
		} else {
			this.multimediaRequest = new MultimediaObjectRequest(
					MultimediaHelper.addExistingMultimedia(this, this.uuid, multimediaType),
					multimediaColumnName);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any change in a watched field marks the form modified, which is why onCreate masks the
		// changes made while building the form.
		this.attributesModified = true;
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	/**
	 * With three caliper rows and pushes 5, 5, 6, 7: the first 5 sets row 0, the second 5
	 * overwrites row 0, 6 moves to row 1 and 7 to row 2. On the last row, higher pushes stay
	 * there. Each value written to the last row saves the survey, unless in edit mode.
	 */
	private void updateCaliperValue(double value, int pushNo) {
		if(caliperAttributeViews.isEmpty()) {
			return;
		}
		// This holds only before the first caliper value arrives; after that, currentCaliperRow is
		// never -1 again.
		if(currentCaliperRow == -1 && lastCaliperPushNo == 0) {
			currentCaliperRow = 0;
			lastCaliperPushNo = pushNo;
		}
		if(pushNo > lastCaliperPushNo) {
			if(currentCaliperRow < caliperAttributeViews.size() - 1) {
				currentCaliperRow = currentCaliperRow + 1;
			}
			lastCaliperPushNo = pushNo;
		}
		View attributeView = caliperAttributeViews.get(currentCaliperRow);
		((EditText)attributeView.findViewById(R.id.survey_attribute_edit_caliper_value)).setText(
				String.valueOf(value));
		if(currentCaliperRow == caliperAttributeViews.size() - 1 && !editMode) {
			saveSurvey();
		}
	}

	/**
	 * Null when the form has no attributes, because createViews returns before looking the grid
	 * up.
	 */
	public DynamicGridView getDynamicGridView() {
		return dynamicGridView;
	}
}
