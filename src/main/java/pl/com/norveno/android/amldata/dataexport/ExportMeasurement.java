/*
 * Runs the export as an AsyncTask. onPreExecute shows a non-cancelable indeterminate dialog,
 * doInBackground builds the zip's path and borrows the ORMLite meta helper for exportToZip, and
 * onPostExecute passes the result to onZipPackerFinish, which closes the dialog. outZipFile is set
 * on the worker thread and read afterwards on the UI thread. exportToZip stages every table's
 * shapefiles and media in a fresh cache folder, packs that folder and deletes it whatever the
 * outcome.
 */
package pl.com.norveno.android.amldata.dataexport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jsqlite.AttributeMaxLength;
import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.zip.ZipPacker;
import pl.com.norveno.android.libs.commons.zip.ZipPackerResult;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Exports the measurement layers whose data tables are given to execute() into one zip in the
 * output folder, with the multimedia files they name, while a progress dialog shows; then
 * onZipPackerFinish gets the result and the zip's path.
 * <p>
 * The zip holds one shapefile set per layer, named after its data table, in the layer's CRS (the
 * project's), and the folder R.string.multimedia_dir with the files: the layout the measurement
 * import reads.
 */
public abstract class ExportMeasurement extends AsyncTask<String, Void, ZipPackerResult> {
	private static final String TAG = ExportMeasurement.class.getSimpleName();

	protected final Context context;
	private final File outputMediaDir;
	private ProgressDialog progressDialog;
	private String outZipFile;

	public ExportMeasurement(Context context, File outputMediaDir) {
		this.context = context;
		this.outputMediaDir = outputMediaDir;
	}

	@Override
	protected void onPreExecute() {
		// ProgressDialog.show needs a live window, so a plain Context or a finishing Activity gets
		// no dialog; the dismiss step then finds null and does nothing.
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			progressDialog = ProgressDialog.show(context, null, context.getString(R.string.measurement_export_progress),
					true, false);
		}
	}

	@Override
	protected ZipPackerResult doInBackground(String... tables) {
		// The result of mkdirs is not checked; a folder that already exists is fine.
		outputMediaDir.mkdirs();
		File zip = new File(outputMediaDir, zipName(AppProperties.getInstance().getCurrentProjectName()));
		// Kept in a field because AsyncTask runs onPostExecute only after doInBackground returns,
		// and it needs this path.
		outZipFile = zip.getAbsolutePath();
		// Every getHelper call is paired with the releaseHelper call in the finally block, so the
		// helper's reference count drops even when the export throws.
		MetaDatabaseHelper helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
		try {
			File multimediaDir = new File(AppProperties.getInstance().getBaseFilePath(),
					context.getString(R.string.multimedia_dir));
			return exportToZip(context, helper, tables, multimediaDir, zip);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@Override
	protected void onPostExecute(ZipPackerResult result) {
		onZipPackerFinish(result, outZipFile);
	}

	/**
	 * Called on the UI thread with the result and the zip's path; closes the progress dialog.
	 */
	public void onZipPackerFinish(ZipPackerResult result, String outZipFile) {
		// Subclasses that override this must call super, or the dialog stays on screen.
		dismissProgressDialog();
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Clearing the field makes any later call do nothing.
			progressDialog = null;
		}
	}

	/**
	 * "&lt;project&gt;_measurements_&lt;yyyyMMdd_HHmmss&gt;.zip".
	 */
	public static String zipName(String projectName) {
		return projectName + "_measurements_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date())
				+ ".zip";
	}

	/**
	 * Writes the layers of the data tables as shapefiles (without PK_UID) and, when multimediaDir
	 * is given, the multimedia files their rows name, into the zip.
	 */
	public static ZipPackerResult exportToZip(Context context, MetaDatabaseHelper helper, String[] tables,
			File multimediaDir, File zipFile) {
		// System.nanoTime gives each export its own staging folder under the app cache.
		File work = new File(context.getCacheDir(), "measurementexport/" + System.nanoTime());
		try {
			// The folder is not made here; FileUtils.copyFile creates the parent folders, so a zip
			// without media files has no multimedia folder.
			File mediaOut = new File(work, context.getString(R.string.multimedia_dir));
			work.mkdirs();
			for (String table : tables) {
				List<LayerVector> layers = helper.getDaoFor(LayerVector.class).queryForEq(LayerVector.DATA_TABLE_NAME, table);
				// One table without a layer fails the whole export with FAILED, and nothing is
				// packed.
				if (layers.isEmpty()) {
					throw new SQLException("No measurement layer of table " + table);
				}
				// Only the first layer found for the table is used; the shapefile base is
				// work/<table>, so its files take the table's name.
				exportTable(layers.get(0), new File(work, table));
				if (multimediaDir != null) {
					copyMultimedia(layers.get(0), multimediaDir, mediaOut);
				}
			}
			return ZipPacker.pack(work, zipFile);
		} catch (SQLException | jsqlite.Exception | IOException e) {
			Log.e(TAG, "Cannot export the measurements: " + e.getMessage());
			return ZipPackerResult.FAILED;
		} finally {
			// Runs after both success and failure, removing the staging files once the zip is
			// written or abandoned.
			FileUtils.deleteQuietly(work);
		}
	}

	private static void exportTable(LayerVector layer, File shapeBase) throws jsqlite.Exception {
		AMLDatabase db = AMLDatabase.getInstance();
		String table = layer.getDataTableName();
		String geometryColumn = db.getGeometryColumn(table);
		List<AttributeMaxLength> lengths = new ArrayList<AttributeMaxLength>();
		String geometryType = null;
		for (LayerVectorAttribute attribute : layer.getAttributes()) {
			LayerVectorAttributeType type = attribute.getTypeEnum();
			if (LayerVectorAttributeType.isGeometryAttribute(type)) {
				geometryType = LayerVectorAttributeValue.getAttributeDbType(type);
			} else if (attribute.getLength() > 0) {
				lengths.add(new AttributeMaxLength(attribute.getColumnName(), attribute.getLength(),
						LayerVectorAttributeType.getDbfType(type)));
			}
		}
		// Without a geometry attribute, the geometry type comes from the layer's general type
		// instead.
		if (geometryType == null) {
			geometryType = LayerVectorAttributeValue.getAttributeDbType(LayerVectorAttributeType
					.geometryAttributeFromVectorType(LayerVector.LayerVectorType.fromGeneralLayerType(layer.getType())));
		}
		// The rows go out through a view without PK_UID, which the import gives each row anew.
		StringBuilder columns = new StringBuilder();
		Stmt info = db.prepare("SELECT name FROM pragma_table_info(?)");
		try {
			info.bind(1, table);
			// Columns keep the table's order; PK_UID is skipped whatever its case.
			while (info.step()) {
				String column = info.column_string(0);
				if (!LayerVectorAttribute.PKEY_ATTRIBUTE.equalsIgnoreCase(column)) {
					columns.append(columns.length() > 0 ? ", " : "").append(SurveyImporter.quoteIdentifier(column));
				}
			}
		} finally {
			info.close();
		}
		String view = "measurement_export";
		// Dropping the view first clears one left by an earlier export; "main." makes the view
		// read the data table rather than a temp object of the same name.
		db.exec("DROP VIEW IF EXISTS temp." + view + "; CREATE TEMP VIEW " + view + " AS SELECT " + columns + " FROM main."
				+ SurveyImporter.quoteIdentifier(table), null);
		try {
			db.dumpShp(view, geometryColumn, shapeBase.getPath(), AppProperties.getInstance().getMeasurementCharset(),
					geometryType, lengths.toArray(new AttributeMaxLength[lengths.size()]));
		} finally {
			// The view is dropped even when dumpShp throws, so the next export starts clean.
			db.exec("DROP VIEW IF EXISTS temp." + view, null);
		}
	}

	private static void copyMultimedia(LayerVector layer, File multimediaDir, File mediaOut)
			throws jsqlite.Exception, IOException {
		for (LayerVectorAttribute attribute : layer.getAttributes()) {
			if (!LayerVectorAttributeType.isMultimediaAttribute(attribute.getTypeEnum())) {
				continue;
			}
			// One query per multimedia attribute, reading that column from every row of the table.
			Stmt names = AMLDatabase.getInstance().prepare("SELECT " + SurveyImporter.quoteIdentifier(attribute.getColumnName()) + " FROM "
					+ SurveyImporter.quoteIdentifier(layer.getDataTableName()));
			try {
				while (names.step()) {
					// A value holds file names separated by ';', so "a.jpg;b.jpg" gives two
					// copies; empty parts and names that are not files in multimediaDir are
					// skipped.
					for (String name : StringUtils.splitStringByChar(names.column_string(0), ';')) {
						File file = new File(multimediaDir, name);
						if (!name.isEmpty() && file.isFile()) {
							// Each file keeps its relative name under the zip's multimedia folder.
							FileUtils.copyFile(file, new File(mediaOut, name));
						}
					}
				}
			} finally {
				names.close();
			}
		}
	}

}
