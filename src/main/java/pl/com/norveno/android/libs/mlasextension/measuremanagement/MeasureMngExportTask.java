package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;

import java.io.File;

import pl.com.norveno.android.amldata.dataexport.ExportMeasurement;
import pl.com.norveno.android.libs.commons.zip.ZipPackerResult;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Exports the measurement layers (their data tables) as shapefiles, with the multimedia files they
 * name when asked, into a zip in the project's "exports" folder; the message of a successful end
 * names the zip.
 */
public class MeasureMngExportTask extends MeasureMngCommonTask<String> {
	public static final String EXPORT_DIR = "exports";

	private final File multimediaDir;
	private final boolean withMultimedia;

	public MeasureMngExportTask(Activity activity, MeasureMngTaskFeedback feedback, File multimediaDir,
			boolean withMultimedia) {
		super(activity, feedback, MeasureMngTaskTag.EXPORT_TASK);
		this.multimediaDir = multimediaDir;
		this.withMultimedia = withMultimedia;
	}

	@Override
	protected Boolean doInBackground(String... tables) {
		reportProgress(activity.getString(R.string.measurement_export_progress));
		File exportDir = new File(AppProperties.getInstance().getBaseFilePath(), EXPORT_DIR);
		exportDir.mkdirs();
		File zipFile = new File(exportDir, ExportMeasurement.zipName(AppProperties.getInstance().getCurrentProjectName()));
		ZipPackerResult result = ExportMeasurement.exportToZip(activity, feedback.getHelper(), tables,
				withMultimedia ? multimediaDir : null, zipFile);
		if (ZipPackerResult.SUCCESS.equals(result)) {
			info = activity.getString(R.string.measurement_export_done, zipFile.getAbsolutePath());
			return true;
		}
		info = activity.getString(R.string.measurement_export_progress_zipping_failed);
		return false;
	}
}
