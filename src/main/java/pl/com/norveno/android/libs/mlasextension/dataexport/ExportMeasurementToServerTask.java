/*
 * Handles the end of zipping an exported measurement: on SUCCESS it opens
 * ExportMeasurementActivity with the zip file path as an extra, and on FAILED it shows a long
 * toast.
 */
package pl.com.norveno.android.libs.mlasextension.dataexport;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;

import pl.com.norveno.android.amldata.dataexport.ExportMeasurement;
import pl.com.norveno.android.libs.commons.zip.ZipPackerResult;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.ExportMeasurementActivity;

public class ExportMeasurementToServerTask extends ExportMeasurement {

	public ExportMeasurementToServerTask(Context context, File outputMediaDir) {
		super(context, outputMediaDir);
	}
	
	@Override
	public void onZipPackerFinish(ZipPackerResult result, String outZipFile)
	{
		if( ZipPackerResult.SUCCESS.equals(result) )
		{
			Intent exportActivityIntent = new Intent(context, ExportMeasurementActivity.class);
			exportActivityIntent.putExtra(ExportMeasurementActivity.FILE_PATH_TAG, outZipFile);
			context.startActivity(exportActivityIntent);
		}
		else if( ZipPackerResult.FAILED.equals(result) )
		{
			Toast.makeText(context, R.string.measurement_export_progress_zipping_failed, Toast.LENGTH_LONG).show();
		}
		
		// Reached after either branch and for any other result value, so the progress dialog is
		// closed in every case.
		dismissProgressDialog();
	}

}
