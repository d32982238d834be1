package pl.com.norveno.android.libs.mlas.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The rows of a vector layer's table (extras attr_table_name, attr_table_title), one line each
 * with its attribute values. Tapping a row ends the screen with
 * MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT and the row's bounding box in the selected map's CRS (zoomExtent), plus blinkTableName and blinkPkUid.
 */
public class AttributeTableActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements AdapterView.OnItemClickListener {
	private static final String TAG = AttributeTableActivity.class.getSimpleName();
	public static final String TABLE_TITLE_PARAM = "attr_table_title";
	public static final String TABLE_NAME_PARAM = "attr_table_name";
	public static final String BLINK_TABLE_NAME = "blinkTableName";
	public static final String BLINK_PK_UID = "blinkPkUid";
	/** The key of the rows: every table of the vector database has one, PK_UID or not. */
	private static final String PK_COLUMN = "ROWID";

	/**
	 * A point's box is widened by this many map units (degrees for WGS 84, metres otherwise) each
	 * way, so there is something to zoom to.
	 */
	private static final double POINT_MARGIN_DEGREES = 0.001;
	private static final double POINT_MARGIN_METRES = 100;

	/**
	 * Set once in onCreate; read by both the loader task and getRowExtent.
	 */
	private String tableName;
	private ArrayAdapter<Row> adapter;

	/** One listed feature: its ROWID and the text shown. */
	public static class Row {
		public final long pkUid;
		final String text;

		public Row(long pkUid, String text) {
			this.pkUid = pkUid;
			this.text = text;
		}

		@Override
		public String toString() {
			// ArrayAdapter shows each item through toString, so this text is the list line.
			return text;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attribute_table);
		tableName = getIntent().getStringExtra(TABLE_NAME_PARAM);
		String title = getIntent().getStringExtra(TABLE_TITLE_PARAM);
		setTitle(title != null ? title : tableName);

		adapter = new ArrayAdapter<Row>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.attribute_table_rows);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// The empty view shows while loading, and stays when the read fails or the table has no
		// rows.
		list.setEmptyView(findViewById(R.id.attribute_table_empty));
		new RowLoaderTask().execute();
	}

	private class RowLoaderTask extends AsyncTask<Void, Void, List<Row>> {
		/**
		 * Stays "" if the read fails before the column list is built.
		 */
		private String header = "";

		@Override
		protected List<Row> doInBackground(Void... params) {
			List<Row> rows = new ArrayList<Row>();
			AMLDatabase database = AMLDatabase.getInstance();
			try {
				// Case-insensitive, so a geometry column listed as "Geometry" still excludes
				// "GEOMETRY" from table_info.
				Set<String> geometryColumns = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
				geometryColumns.addAll(database.getGeometryColumns(tableName));
				List<String> columns = new ArrayList<String>();
				Stmt info = database.prepare("PRAGMA table_info(" + SurveyImporter.quoteIdentifier(tableName) + ")");
				try {
					while (info.step()) {
						String column = info.column_string(1);
						// the INTEGER PRIMARY KEY (PK_UID, block_id, ...) is the ROWID listed first
						if (info.column_int(5) == 0 && !geometryColumns.contains(column)) {
							columns.add(column);
						}
					}
				} finally {
					info.close();
				}
				// ROWID is result column 0, and columns.get(i - 1) is result column i.
				StringBuilder select = new StringBuilder("SELECT ").append(PK_COLUMN);
				StringBuilder headerText = new StringBuilder(PK_COLUMN);
				for (String column : columns) {
					select.append(", ").append(SurveyImporter.quoteIdentifier(column));
					headerText.append(" | ").append(column);
				}
				header = headerText.toString();
				Stmt stmt = database.prepare(select.append(" FROM ").append(SurveyImporter.quoteIdentifier(tableName))
						.append(" ORDER BY ").append(PK_COLUMN).toString());
				try {
					while (stmt.step()) {
						long pkUid = stmt.column_long(0);
						StringBuilder text = new StringBuilder(String.valueOf(pkUid));
						for (int i = 1; i <= columns.size(); i++) {
							String value = stmt.column_string(i);
							// SQL NULL is shown as an empty cell between the separators.
							text.append(" | ").append(value == null ? "" : value);
						}
						rows.add(new Row(pkUid, text.toString()));
					}
				} finally {
					stmt.close();
				}
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Cannot read the rows of " + tableName + ": " + e.getMessage());
			}
			return rows;
		}

		@Override
		protected void onPostExecute(List<Row> rows) {
			((TextView) findViewById(R.id.attribute_table_header)).setText(header);
			adapter.clear();
			adapter.addAll(rows);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Row row = adapter.getItem(position);
		MapExtent extent = null;
		try {
			extent = getRowExtent(row.pkUid);
		} catch (SQLException e) {
			Log.e(TAG, "Cannot read the extent of row " + row.pkUid + ": " + e.getMessage());
		}
		// Null covers rows without geometry and read errors; both get the same toast.
		if (extent == null || extent.isInvalid()) {
			Toast.makeText(this, R.string.empty_extent, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent result = new Intent();
		result.putExtra(MapLayerConfigActivity.ZOOM_EXTENT, extent);
		result.putExtra(BLINK_TABLE_NAME, tableName);
		result.putExtra(BLINK_PK_UID, row.pkUid);
		setResult(MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT, result);
		finish();
	}

	/**
	 * The row's bounding box in the selected map's CRS; null when the row has no geometry.
	 */
	MapExtent getRowExtent(long pkUid) throws SQLException {
		LayerVector layerVector = getHelper().getDaoFor(LayerVector.class).queryBuilder().where()
				.eq(LayerVector.DATA_TABLE_NAME, tableName).queryForFirst();
		int mapCrs = AppProperties.getInstance().getSelectedMapCrs();
		AMLDatabase database = AMLDatabase.getInstance();
		try {
			String geometry = SurveyImporter.quoteIdentifier(database.getGeometryColumn(tableName));
			// A transform happens only when the layer's CRS is known and differs from the map's.
			boolean transform = layerVector != null && layerVector.getCrs() != mapCrs;
			if (transform) {
				geometry = "Transform(" + geometry + ", ?)";
			}
			Stmt stmt = database.prepare("SELECT MbrMinX(g), MbrMinY(g), MbrMaxX(g), MbrMaxY(g) FROM (SELECT "
					+ geometry + " AS g FROM " + SurveyImporter.quoteIdentifier(tableName) + " WHERE " + PK_COLUMN + " = ?)");
			try {
				// With a transform, the SRID is parameter 1 and ROWID is parameter 2; otherwise
				// ROWID is parameter 1.
				int pos = 1;
				if (transform) {
					stmt.bind(pos++, mapCrs);
				}
				stmt.bind(pos, pkUid);
				// No matching row, or a NULL geometry that makes MbrMinX NULL, gives no extent.
				if (!stmt.step() || stmt.column_string(0) == null) {
					return null;
				}
				double minX = stmt.column_double(0);
				double minY = stmt.column_double(1);
				double maxX = stmt.column_double(2);
				double maxY = stmt.column_double(3);
				// A zero-size box is a point. In metres, (500000, 300000) becomes 499900 to 500100
				// and 299900 to 300100.
				if (minX == maxX && minY == maxY) {
					double margin = mapCrs == SpatialReferenceSystem.WGS84.srid ? POINT_MARGIN_DEGREES : POINT_MARGIN_METRES;
					return new MapExtent(minX - margin, minY - margin, maxX + margin, maxY + margin);
				}
				return new MapExtent(minX, minY, maxX, maxY);
			} finally {
				stmt.close();
			}
		} catch (jsqlite.Exception e) {
			// Wrapped so that onItemClick handles database and spatial errors in one catch.
			throw new SQLException("Cannot read the extent of row " + pkUid, e);
		}
	}

}
