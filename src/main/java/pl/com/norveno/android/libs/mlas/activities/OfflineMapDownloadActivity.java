package pl.com.norveno.android.libs.mlas.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.ExtentPickerTool;
import pl.com.norveno.android.services.OfflineMapCreatorService;

/**
 * Downloads the online layers of the current map over the picked extent (extras "geometryWkt"
 * and "srid") for use without a network: shows how many tiles that takes from the map's current
 * scale on, starts OfflineMapCreatorService on request and shows its progress. Closing it also
 * closes the preview screen behind it.
 */
public class OfflineMapDownloadActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements View.OnClickListener {

	private static final String TAG = OfflineMapDownloadActivity.class.getSimpleName();
	private static final String STATE_STARTED = "started";
	private static final String STATE_TEXT = "text";

	private MapExtent mapExtent;
	private int initScale;
	private boolean started;
	private boolean finished;
	private TextView statusText;
	private ProgressBar progressBar;
	private Button actionButton;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (OfflineMapCreatorService.PROGRESS_ACTION.equals(intent.getAction())) {
				long current = intent.getLongExtra(OfflineMapCreatorService.CURRENT_TILE_PARAM, 0);
				long total = intent.getLongExtra(OfflineMapCreatorService.TOTAL_TILES_PARAM, 0);
				progressBar.setMax((int) Math.min(Integer.MAX_VALUE, total));
				progressBar.setProgress((int) Math.min(Integer.MAX_VALUE, current));
				statusText.setText(getString(R.string.offline_download_progress, current, total));
			} else if (OfflineMapCreatorService.OFFLINE_MAP_CREATED_ACTION.equals(intent.getAction())) {
				finished = true;
				statusText.setText(intent.getBooleanExtra(OfflineMapCreatorService.CREATED_SUCCESSFULLY_PARAM, false)
						? R.string.offline_download_done : R.string.offline_download_failed);
				actionButton.setText(R.string.offline_download_close);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_map_download);
		setTitle(R.string.create_offline_cache_title);
		statusText = (TextView) findViewById(R.id.offline_download_text);
		progressBar = (ProgressBar) findViewById(R.id.offline_download_progress);
		actionButton = (Button) findViewById(R.id.offline_download_button);
		actionButton.setOnClickListener(this);

		MapComponent mapComponent = MapComponent.getInstance();
		MapViewSettings settings = mapComponent.getMapViewSettings();
		initScale = mapComponent.getScaleIndex();
		mapExtent = extentInMapCrs(getIntent().getStringExtra("geometryWkt"), getIntent().getIntExtra("srid", -1),
				settings.getMapReferenceSystem().getSRID());
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
		manager.registerReceiver(receiver, new IntentFilter(OfflineMapCreatorService.PROGRESS_ACTION));
		manager.registerReceiver(receiver, new IntentFilter(OfflineMapCreatorService.OFFLINE_MAP_CREATED_ACTION));

		if (mapExtent == null) {
			statusText.setText(R.string.invalid_extent);
			finished = true;
			actionButton.setText(R.string.offline_download_close);
			return;
		}
		if (savedInstanceState != null) {
			started = savedInstanceState.getBoolean(STATE_STARTED);
			statusText.setText(savedInstanceState.getCharSequence(STATE_TEXT));
			finished = started && !OfflineMapCreatorService.isCurrentlyRunning();
		} else {
			try {
				List<MapLayer> layers = QueryHelper.getVisibleNonVectorNonRasterLayers(getHelper());
				for (MapLayer mapLayer : layers) {
					QueryHelper.getLayerData(getHelper(), mapLayer.getLayer());
				}
				long tiles = OfflineMapCreatorService.countTiles(layers, settings, mapExtent, initScale);
				statusText.setText(tiles == 0 ? getString(R.string.offline_download_nothing)
						: getString(R.string.offline_download_question, tiles, initScale));
				finished = tiles == 0;
			} catch (SQLException e) {
				Log.e(TAG, "Cannot read the online layers: " + e.getMessage());
				statusText.setText(R.string.toast_database_error);
				finished = true;
			}
		}
		actionButton.setText(finished ? R.string.offline_download_close
				: started ? R.string.offline_download_stop : R.string.offline_download_start);
	}

	/**
	 * The envelope of the WKT geometry in the map CRS, null when it cannot be read.
	 */
	static MapExtent extentInMapCrs(String geometryWkt, int srid, int mapCrs) {
		if (geometryWkt == null) {
			return null;
		}
		try {
			Geometry geometry = new WKTReader().read(geometryWkt);
			if (srid > 0 && srid != mapCrs) {
				geometry = new SRSTransformation(srid, mapCrs).getTransformation().transform(geometry);
			}
			Envelope envelope = geometry.getEnvelopeInternal();
			return envelope.isNull() ? null : new MapExtent(envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(),
					envelope.getMaxY());
		} catch (ParseException e) {
			Log.e(TAG, "Invalid extent geometry: " + e.getMessage());
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		if (finished) {
			MapComponent.getInstance().getLocalBroadcastManager()
					.sendBroadcast(new Intent(ExtentPickerTool.ACTION_FINISH_PREVIEW));
			finish();
		} else if (started) {
			OfflineMapCreatorService.stopCreatingMap();
			finished = true;
			statusText.setText(R.string.offline_download_stopped);
			actionButton.setText(R.string.offline_download_close);
		} else {
			started = true;
			Intent intent = new Intent(this, OfflineMapCreatorService.class);
			intent.setAction(OfflineMapCreatorService.CREATE_OFFLINE_MAP_ACTION);
			intent.putExtra(OfflineMapCreatorService.INIT_SCALE_PARAM, initScale);
			intent.putExtra(OfflineMapCreatorService.MAP_EXTENT_PARAM, mapExtent);
			startService(intent);
			statusText.setText(R.string.offline_download_starting);
			actionButton.setText(R.string.offline_download_stop);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(STATE_STARTED, started);
		outState.putCharSequence(STATE_TEXT, statusText.getText());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
		super.onDestroy();
	}
}
