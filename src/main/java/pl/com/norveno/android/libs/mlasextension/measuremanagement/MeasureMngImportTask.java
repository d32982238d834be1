/*
 * Runs a measurement import in the background. doInBackground turns each caught failure into a
 * message in info and a false result, and it deletes the input afterwards when asked, whether or
 * not the import worked. importShapefiles sorts the shapefiles by name: those matching a
 * measurement table are synced together in one call after the loop, and the rest each become a new
 * layer with metabase entries and the multimedia found beside them. Each import call gets a fresh
 * SurveyImporter. On success the map is marked for reload, and changesMapData makes the base class
 * post a layer reload.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jsqlite.EncodingException;
import jsqlite.InvalidShapeException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveySyncHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveySyncResult;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.ImporterServiceHelper;

/**
 * Imports measurements from a shapefile, or from every shapefile in a folder (an unpacked export),
 * in the project's CRS and measurement charset. A shapefile named after a measurement layer's data
 * table is synchronized into that layer (SurveyImporter.syncSurveyFeatures); any other becomes a
 * new measurement layer of that name. The multimedia folder beside the shapefiles brings the files
 * along. The input is deleted afterwards when asked.
 */
public class MeasureMngImportTask extends MeasureMngCommonTask<File> {
	private static final String TAG = MeasureMngImportTask.class.getSimpleName();

	private final boolean deleteAfterImport;

	public MeasureMngImportTask(Activity activity, MeasureMngTaskFeedback feedback, boolean deleteAfterImport) {
		super(activity, feedback, MeasureMngTaskTag.IMPORT_TASK);
		this.deleteAfterImport = deleteAfterImport;
	}

	@Override
	protected Boolean doInBackground(File... params) {
		File input = params[0];
		try {
			// Each caught failure ends at the final return false with info already set, so the
			// feedback always receives a message.
			return importShapefiles(input);
		} catch (EncodingException e) {
			info = activity.getString(R.string.measurement_import_encoding_error);
		} catch (InvalidShapeException e) {
			info = activity.getString(R.string.measurement_import_invalid_shape);
		} catch (jsqlite.Exception | SQLException | IOException | RuntimeException e) {
			Log.e(TAG, "Cannot import " + input + ": " + e);
			info = activity.getString(R.string.measurement_import_failed);
		} finally {
			// Runs after success and failure alike, so the input is gone even when nothing was
			// imported.
			if (deleteAfterImport) {
				FileUtils.deleteQuietly(input);
			}
		}
		return false;
	}

	private boolean importShapefiles(File input) throws jsqlite.Exception, SQLException, IOException,
			EncodingException, InvalidShapeException {
		// A folder is searched recursively for files ending in .shp or .SHP. Any other input is
		// taken as a single shapefile as it is, without checking its extension.
		List<File> shapefiles = new ArrayList<File>(input.isDirectory()
				? FileUtils.listFiles(input, new String[] {"shp", "SHP"}, true) : java.util.Collections.singletonList(input));
		if (shapefiles.isEmpty()) {
			info = activity.getString(R.string.measurement_import_nothing);
			return false;
		}
		MetaDatabaseHelper helper = feedback.getHelper();
		// The data table names of the measurement layers. They are used both to recognise
		// shapefiles to sync and as the targets of the sync.
		List<String> measurementTables = new ArrayList<String>();
		for (MapLayer mapLayer : QueryHelper.getMeasurementMapLayers(helper, false, false)) {
			measurementTables.add(((LayerVector) mapLayer.getLayer().getData()).getDataTableName());
		}
		// The project EPSG is passed as both the source and the target of every import, together
		// with the configured measurement charset.
		int epsg = AppProperties.getInstance().getProjectEpsg();
		String charset = AppProperties.getInstance().getMeasurementCharset();
		File localMultimedia = MultimediaStorage.getInstance().getMultimediaDir();
		AMLDatabase db = AMLDatabase.getInstance();

		List<String> imported = new ArrayList<String>();
		List<File> toSync = new ArrayList<File>();
		SurveySyncHelper measurementLayers = new SurveySyncHelper(measurementTables);
		for (File shapefile : shapefiles) {
			String name = FileHelper.getFileWithoutExtension(shapefile).getName();
			// The normalised name is what gets matched and what becomes the new table. The raw
			// file name stays as the layer title and appears in messages.
			String table = SurveyImporter.normalizeString(name);
			// Matching shapefiles are only collected here; they are synced together after the
			// loop.
			if (measurementLayers.isLayerSupported(table)) {
				toSync.add(shapefile);
				continue;
			}
			// An existing table that is not a measurement layer stops the whole import. Layers
			// already imported earlier in this loop stay imported.
			if (db.table_exists(table)) {
				info = activity.getString(R.string.measurement_import_table_exists, name);
				return false;
			}
			reportProgress(activity.getString(R.string.measurement_import_progress, name));
			if (!newImporter().importNewSurveyLayer(shapefile, table, epsg, epsg, charset)) {
				info = activity.getString(R.string.measurement_import_failed);
				return false;
			}
			// Creates the metabase entries for the new table, titled with the raw file name, only
			// after the data import has succeeded.
			ImporterServiceHelper.createVectorMetabaseEntries(db, table, name, true, epsg, helper);
			// Multimedia is looked up in a folder beside each shapefile, named by the
			// multimedia_dir string.
			copyAllMultimedia(new File(shapefile.getParentFile(), activity.getString(R.string.multimedia_dir)),
					localMultimedia);
			imported.add(name);
		}
		List<String> trimmed = new ArrayList<String>();
		if (!toSync.isEmpty()) {
			// All matching shapefiles go to one sync call. A failed result fails the task,
			// although any new layers imported above are kept.
			SurveySyncResult result = newImporter().syncSurveyFeatures(activity, helper, measurementTables,
					toSync.toArray(new File[toSync.size()]), epsg, charset, localMultimedia);
			if (!result.isSuccess()) {
				info = activity.getString(R.string.measurement_import_failed);
				return false;
			}
			for (File shapefile : toSync) {
				imported.add(FileHelper.getFileWithoutExtension(shapefile).getName());
			}
			// A null list of trimmed layers is treated as none.
			if (result.getLayersWithTrimmedAttributes() != null) {
				trimmed.addAll(result.getLayersWithTrimmedAttributes());
			}
		}
		// Reached only when every import and the sync have succeeded.
		AppProperties.getInstance().setMapNeedsReload(true);
		info = activity.getString(R.string.measurement_import_done, StringUtils.mergeItemsWithChar(imported, ','));
		if (!trimmed.isEmpty()) {
			// Trimmed attributes add a second line to the success message; they do not fail the
			// import.
			info += "\n" + activity.getString(R.string.measurement_import_trimmed, StringUtils.mergeItemsWithChar(trimmed, ','));
		}
		return true;
	}

	/**
	 * An importer with a fresh temporary folder: a finished import deletes it.
	 */
	private SurveyImporter newImporter() throws jsqlite.Exception {
		return new SurveyImporter(activity, AMLDatabase.getInstance(), new SurveyImporter.SurveyImporterFeedback() {
			@Override
			public void onImportProgress(String name) {
				// Progress from the importer is passed on as the same import-progress message the
				// loop uses.
				reportProgress(activity.getString(R.string.measurement_import_progress, name));
			}
		});
	}


	/**
	 * Copies only plain files from the top level of the imported folder and keeps any local file
	 * with the same name. A missing folder lists as null, so nothing is copied.
	 */
	private static void copyAllMultimedia(File importedDir, File localDir) throws IOException {
		File[] files = importedDir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File target = new File(localDir, files[i].getName());
			if (files[i].isFile() && !target.exists()) {
				FileUtils.copyFile(files[i], target);
			}
		}
	}

	@Override
	protected boolean changesMapData() {
		// True, so the base class posts ReloadTopLayersEvent after a successful import.
		return true;
	}
}
