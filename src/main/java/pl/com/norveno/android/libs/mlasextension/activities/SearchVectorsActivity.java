/*
 * Lists the selected map's visible vector layers, followed by the measurement layers. It runs a
 * LIKE search over one chosen layer's columns through a prepared SQLite statement, then stores the
 * matching primary keys in the shared record selection, with the search text as its description.
 * The spinner position is used as an index into layers, so both must keep the same order. On
 * opening, showLastSearch reruns the search kept in that selection.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.JSqliteRecordSelectionService;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.RecordSelectionService;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.activities.AttributeTableActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Searches the attribute values of a vector layer (of the selected map or a measurement layer)
 * for a text: features with the text in a searchable or visible attribute are listed. The found
 * features are kept as the record selection (RecordSelectionService), which the screen shows again
 * when opened. Tapping a feature ends the screen with RESULT_BLINK, blinkTableName and blinkPkUid,
 * for the map to zoom to it and blink it. A long press makes the feature the goto target (named in
 * the map's goto dialog) and goes back to the map.
 */
public class SearchVectorsActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {
	/**
	 * A custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), that tells the
	 * caller to blink the feature.
	 */
	public static final int RESULT_BLINK = -44;
	public static final String BLINK_TABLE_NAME = "blinkTableName";
	public static final String BLINK_PK_UID = "blinkPkUid";
	private static final String PK_COLUMN = LayerVectorAttribute.PKEY_ATTRIBUTE;
	/**
	 * Caps the rows read per search; further matches are dropped without notice, in primary-key
	 * order.
	 */
	private static final int MAX_RESULTS = 200;

	/**
	 * Index i here is position i in the spinner, because the spinner's names are built from this
	 * list in order.
	 */
	private final List<MapLayer> layers = new ArrayList<MapLayer>();
	private final RecordSelectionService selectionService = new JSqliteRecordSelectionService();
	private Spinner layerSpinner;
	private EditText searchText;
	private TextView count;
	private ArrayAdapter<AttributeTableActivity.Row> results;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_vectors);
		setTitle(R.string.search_vectors_title);
		layerSpinner = (Spinner) findViewById(R.id.search_vectors_layer);
		searchText = (EditText) findViewById(R.id.search_vectors_text);
		count = (TextView) findViewById(R.id.search_vectors_count);
		results = new ArrayAdapter<AttributeTableActivity.Row>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.search_vectors_results);
		list.setAdapter(results);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// The selected layer's data table and the row's primary key together identify the
				// feature on the map.
				data.putExtra(BLINK_TABLE_NAME, tableOf(layers.get(layerSpinner.getSelectedItemPosition())));
				data.putExtra(BLINK_PK_UID, results.getItem(position).pkUid);
				setResult(RESULT_BLINK, data);
				finish();
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The layer's general type maps to a LayerVectorType whose name must also be an
				// MLasGotoObjectType constant, or valueOf throws IllegalArgumentException.
				LayerVector layer = (LayerVector) layers.get(layerSpinner.getSelectedItemPosition()).getLayer().getData();
				MapComponent.getInstance().getGotoPointComponent().addGotoObject(layer.getDataTableName(),
						results.getItem(position).pkUid, MLasGotoObjectType.valueOf(
								LayerVector.LayerVectorType.fromGeneralLayerType(layer.getType()).name()), true);
				finish();
				return true;
			}
		});
		findViewById(R.id.search_vectors_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		List<String> names = new ArrayList<String>();
		try {
			// tableOf and search cast getData() to LayerVector, so the data of each map layer is
			// loaded below; the measurement layers are added after that loop, which therefore does
			// not load their data.
			layers.addAll(QueryHelper.getVisibleMapLayersByType(getHelper(), AppProperties.getInstance().getSelectedMapId(),
					Layer.LayerType.VECTOR));
			for (MapLayer mapLayer : layers) {
				QueryHelper.getLayerData(getHelper(), mapLayer.getLayer());
			}
			layers.addAll(QueryHelper.getMeasurementMapLayers(getHelper(), false, false));
		} catch (SQLException e) {
			Toast.makeText(this, R.string.toast_database_error, Toast.LENGTH_SHORT).show();
		}
		for (MapLayer mapLayer : layers) {
			names.add(mapLayer.getName());
		}
		ArrayAdapter<String> layerNames = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		layerNames.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		layerSpinner.setAdapter(layerNames);
		showLastSearch();
	}

	/**
	 * Shows the search the kept selection was made by again.
	 */
	private void showLastSearch() {
		RecordSelectionInfo last = selectionService.getSelection();
		// Nothing is restored without a selection or without its description, which is the text it
		// was searched by.
		if (last == null || last.description == null) {
			return;
		}
		for (int i = 0; i < layers.size(); i++) {
			// The selection names only a table, so the first layer with that data table is chosen;
			// if none matches, the screen stays empty.
			if (tableOf(layers.get(i)).equals(last.referencedTable)) {
				layerSpinner.setSelection(i);
				searchText.setText(last.description);
				search();
				return;
			}
		}
	}

	private static String tableOf(MapLayer mapLayer) {
		return ((LayerVector) mapLayer.getLayer().getData()).getDataTableName();
	}

	/**
	 * Lists the features of the picked layer with the text and keeps them as the selection.
	 */
	void search() {
		// An empty text or no layers leaves an empty list, and these early returns keep the stored
		// selection as it was.
		results.clear();
		String text = searchText.getText().toString().trim();
		if (layers.isEmpty() || text.isEmpty()) {
			count.setText("");
			return;
		}
		LayerVector layer = (LayerVector) layers.get(layerSpinner.getSelectedItemPosition()).getLayer().getData();
		List<String> columns = new ArrayList<String>();
		for (LayerVectorAttribute attribute : layer.getAttributes()) {
			// Geometry columns are skipped; any other column counts if it is searchable or
			// visible.
			if (!LayerVectorAttributeType.isGeometryAttribute(attribute.getTypeEnum())
					&& (attribute.isSearchable() || attribute.isVisible())) {
				columns.add(attribute.getColumnName());
			}
		}
		if (columns.isEmpty()) {
			count.setText(getString(R.string.search_vectors_found, 0));
			return;
		}
		StringBuilder sql = new StringBuilder("SELECT ").append(PK_COLUMN);
		StringBuilder where = new StringBuilder();
		for (String column : columns) {
			// Each column goes into the select list, to show its value, and into the WHERE clause
			// with its own placeholder. CAST AS TEXT lets numbers match too, so 1234 matches the
			// text 23.
			sql.append(", ").append(SurveyImporter.quoteIdentifier(column));
			where.append(where.length() > 0 ? " OR " : "").append("CAST(").append(SurveyImporter.quoteIdentifier(column)).append(" AS TEXT) LIKE ?");
		}
		// With two columns, the statement has two placeholders joined by OR, is sorted by the key
		// and is limited to MAX_RESULTS rows.
		sql.append(" FROM ").append(SurveyImporter.quoteIdentifier(layer.getDataTableName())).append(" WHERE ").append(where)
				.append(" ORDER BY ").append(PK_COLUMN).append(" LIMIT ").append(MAX_RESULTS);
		List<Long> found = new ArrayList<Long>();
		try {
			Stmt stmt = AMLDatabase.getInstance().prepare(sql.toString());
			try {
				for (int i = 1; i <= columns.size(); i++) {
					// Every placeholder gets the same pattern, so the text can appear anywhere in
					// a value. A % or _ the user types still acts as a LIKE wildcard, and SQLite's
					// LIKE ignores ASCII case.
					stmt.bind(i, "%" + text + "%");
				}
				while (stmt.step()) {
					StringBuilder row = new StringBuilder();
					for (int i = 1; i <= columns.size(); i++) {
						// Column 0 holds the key, so values start at index 1, in column order.
						// Null or empty values are left out, so A, empty and B show as "A | B".
						String value = stmt.column_string(i);
						if (value != null && !value.isEmpty()) {
							row.append(row.length() > 0 ? " | " : "").append(value);
						}
					}
					results.add(new AttributeTableActivity.Row(stmt.column_long(0), row.toString()));
					found.add(stmt.column_long(0));
				}
			} finally {
				stmt.close();
			}
		} catch (jsqlite.Exception e) {
			Toast.makeText(this, R.string.toast_database_error, Toast.LENGTH_SHORT).show();
			return;
		}
		count.setText(getString(R.string.search_vectors_found, found.size()));
		// The previous selection is replaced only after the query succeeds. The stored table and
		// text are what showLastSearch later matches and reruns.
		selectionService.clearSelection();
		selectionService.addSelection(new RecordSelectionInfo((Long) null, layer.getDataTableName(), PK_COLUMN,
				layer.getCrs(), null, text, null, null, null), found);
	}

}
