/*
 * Lets the user import one GeoTIFF, or every GeoTIFF of a folder, as raster layers. onCreate
 * builds the sorted file list and the form; a click starts ImportTask, which calls importGeoTiff
 * for each file in turn off the UI thread and counts successes in importedCount. importedCount is
 * both the number of files already added and the index of the next file to import, so it is saved
 * across recreation and a retry after a failure resumes at the failed file. importGeoTiff checks
 * the map, name and image before handing the image to RasterImporter, and maps each failure to a
 * string resource.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.raster.GeoTiffReader;
import pl.com.norveno.android.libs.mapdata.raster.RasterImporter;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Imports a GeoTIFF (extra selected_File_Name), or with extra import_group_of_files every GeoTIFF of
 * that folder, as raster layers of the selected map, which must be in EPSG 3857 or 2180. An image
 * must be georeferenced in the map's reference system; one whose file names no EPSG code is taken
 * to be in it. A single image's layer is named by the user, a group's by their file names. The
 * result is RESULT_OK once a layer is added; back without one asks for another file: 320 when the
 * file came from Dropbox (extra isFileImportedFromDropbox), 321 otherwise.
 */
public class AddRasterActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements View.OnClickListener {

	private static final String TAG = AddRasterActivity.class.getSimpleName();
	private static final String IMPORTED_COUNT_PARAM = "importedCount";
	/**
	 * Only maps in one of these two EPSG codes accept raster layers; importGeoTiff checks the
	 * selected map against both.
	 */
	private static final int[] RASTER_MAP_CRS = {3857, 2180};

	/**
	 * The files to import, in the order ImportTask walks them; importedCount indexes into this
	 * list.
	 */
	private List<File> files;
	private boolean group;
	private boolean fromDropbox;
	/**
	 * Files of the list added so far, which is also the index of the next file to import.
	 */
	private int importedCount;

	private EditText layerNameInput;
	private TextView errorText;
	private View progressBar;
	private Button importButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_raster);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// For a group the picked path is the folder whose GeoTIFFs are listed, otherwise the image
		// itself.
		File picked = new File(getIntent().getStringExtra(AddVectorFromFileActivity.SELECTED_FILE_NAME));
		fromDropbox = getIntent().getBooleanExtra(AddVectorFromFileActivity.IS_FILE_IMPORTED_FROM_DROPBOX, false);
		group = getIntent().getBooleanExtra(MapLayerConfigActivity.IMPORT_GROUP_OF_FILES, false);
		files = group ? listGeoTiffs(picked) : Arrays.asList(picked);
		if (savedInstanceState != null) {
			// Restored so a recreated activity neither repeats imports nor loses the RESULT_OK
			// that back returns once a layer exists.
			importedCount = savedInstanceState.getInt(IMPORTED_COUNT_PARAM);
		}

		StringBuilder names = new StringBuilder();
		for (File file : files) {
			names.append(names.length() == 0 ? "" : "\n").append(file.getName());
		}
		((TextView) findViewById(R.id.raster_file_name)).setText(names);
		layerNameInput = (EditText) findViewById(R.id.layer_name_input);
		layerNameInput.setVisibility(group ? View.GONE : View.VISIBLE);
		// The default name is set only on first creation, so after recreation the field's restored
		// text is left alone; a group needs no name because each layer is named after its file.
		if (savedInstanceState == null && !group) {
			layerNameInput.setText(FileHelper.getFileWithoutExtension(picked).getName());
		}
		errorText = (TextView) findViewById(R.id.import_error_text);
		progressBar = findViewById(R.id.progress_bar);
		importButton = (Button) findViewById(R.id.import_raster);
		importButton.setOnClickListener(this);
		// A folder with no GeoTIFF leaves nothing to import, so the button stays disabled.
		importButton.setEnabled(!files.isEmpty());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(IMPORTED_COUNT_PARAM, importedCount);
		super.onSaveInstanceState(outState);
	}

	private static List<File> listGeoTiffs(File folder) {
		File[] found = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				String lower = name.toLowerCase(Locale.ROOT);
				return lower.endsWith(".tif") || lower.endsWith(".tiff");
			}
		});
		// listFiles gives null when the path cannot be listed as a folder, which becomes an empty
		// list. Sorting keeps the order the same after recreation, which the saved importedCount
		// relies on.
		List<File> tiffs = found == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(found));
		Collections.sort(tiffs);
		return tiffs;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.import_raster) {
			// Only a single image needs a typed name; blank or whitespace-only names are refused.
			if (!group && layerNameInput.getText().toString().trim().isEmpty()) {
				layerNameInput.setError(getString(R.string.empty_value_error));
				return;
			}
			// A group passes null so that each file names its own layer.
			new ImportTask(group ? null : layerNameInput.getText().toString().trim()).execute();
		}
	}

	@Override
	public void onBackPressed() {
		// Any layer added counts as success, even when a later file of the group failed.
		if (importedCount > 0) {
			setResult(RESULT_OK);
		} else {
			setResult(fromDropbox ? MapLayerConfigActivity.CHANGE_DROPBOX_FILE
					: MapLayerConfigActivity.CHANGE_FILE);
		}
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Imports one GeoTIFF as a layer of the selected map.
	 *
	 * @return 0, or the string resource of the error
	 */
	static int importGeoTiff(MetaDatabaseHelper helper, File file, String layerName) {
		try {
			// None of these checks writes anything, so every early return leaves both databases
			// untouched.
			int mapCrs = QueryHelper.getCurrentMap(helper).getCrs();
			if (mapCrs != RASTER_MAP_CRS[0] && mapCrs != RASTER_MAP_CRS[1]) {
				return R.string.add_raster_in_3857_and_2180;
			}
			// The table name is derived from the layer name, so two layer names that normalize
			// alike collide and the second is refused.
			String tableName = VectorDatabase.getNormalizedTableName(layerName);
			if (RasterImporter.isTableNameTaken(helper, tableName)) {
				return R.string.layer_name_taken;
			}
			GeoTiffReader tiff;
			try {
				tiff = new GeoTiffReader(file);
			} catch (IOException e) {
				Log.e(TAG, "Cannot read " + file + ": " + e.getMessage());
				return R.string.raster_unreadable;
			}
			try {
				if (tiff.getExtent() == null) {
					return R.string.raster_no_georeference;
				}
				// An EPSG code of 0 means the file names none; the image is then taken to be in
				// the map's system.
				if (tiff.getEpsg() != 0 && tiff.getEpsg() != mapCrs) {
					return R.string.raster_wrong_crs;
				}
				// The map's code is stored as the raster's reference system, since the checks
				// above made them agree.
				RasterImporter.importRaster(helper, tiff, tableName, layerName, mapCrs);
				return 0;
			} finally {
				// Closed on every path, including the early returns above.
				tiff.close();
			}
		} catch (IOException | SQLException | jsqlite.Exception e) {
			Log.e(TAG, "Cannot import " + file + ": " + e.getMessage());
			return R.string.raster_import_error;
		}
	}

	private class ImportTask extends AsyncTask<Void, Void, Integer> {
		private final String layerName;
		/**
		 * Taken when the task is built on the UI thread, before doInBackground runs.
		 */
		private final MetaDatabaseHelper helper = getHelper();

		/**
		 * @param layerName the single image's layer name, null for a group
		 */
		ImportTask(String layerName) {
			this.layerName = layerName;
		}

		@Override
		protected void onPreExecute() {
			importButton.setEnabled(false);
			errorText.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Starting at importedCount skips files added by an earlier run. Example: in a group
			// of three where the second fails, importedCount stays 1, and the next click retries
			// from the second file.
			for (int i = importedCount; i < files.size(); i++) {
				File file = files.get(i);
				int error = importGeoTiff(helper, file,
						layerName != null ? layerName : FileHelper.getFileWithoutExtension(file).getName());
				if (error != 0) {
					return error;
				}
				importedCount++;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer error) {
			progressBar.setVisibility(View.GONE);
			importButton.setEnabled(true);
			// Zero means every file in the list was added.
			if (error == 0) {
				setResult(RESULT_OK);
				finish();
				return;
			}
			String message = getString(error);
			// For a group importedCount still points at the failed file, whose name is appended to
			// the message.
			AddVectorFromFileActivity.showError(AddRasterActivity.this, errorText,
					group ? message + "\n" + files.get(importedCount).getName() : message);
		}
	}
}
