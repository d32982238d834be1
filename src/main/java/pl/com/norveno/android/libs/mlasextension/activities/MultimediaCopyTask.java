package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies a picked or recorded file (the result intent's data) into the multimedia folder under the
 * name of the request's target file, and reports to the activity it is attached to.
 */
public class MultimediaCopyTask extends AsyncTask<Intent, Void, String> {

	public interface MultimediaCopyListener {
		/**
		 * @param errorCode null when the copy succeeded, else MultimediaHelper.ADD_FAILED
		 * @param fileName the name of the copy inside the multimedia folder
		 */
		void onFinishMultimediaCopyTask(Integer errorCode, String fileName, int requestCode);
	}

	private final ContentResolver contentResolver;
	private final File dstFile;
	private final int requestCode;
	private Activity activity;
	private Integer errorCode;

	public MultimediaCopyTask(Activity activity, File dstDir, int requestCode, Uri requestUri) {
		this.activity = activity;
		this.contentResolver = activity.getApplicationContext().getContentResolver();
		this.dstFile = new File(dstDir, new File(requestUri.getPath()).getName());
		this.requestCode = requestCode;
	}

	/**
	 * Attaches the task to the activity recreated after a configuration change.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Intent... params) {
		Uri source = params[0] == null ? null : params[0].getData();
		if (source == null) {
			errorCode = MultimediaHelper.ADD_FAILED;
			return null;
		}
		try {
			InputStream in = contentResolver.openInputStream(source);
			try {
				FileUtils.copyInputStreamToFile(in, dstFile);
			} finally {
				in.close();
			}
			return dstFile.getName();
		} catch (IOException | RuntimeException e) {
			dstFile.delete();
			errorCode = MultimediaHelper.ADD_FAILED;
			return null;
		}
	}

	@Override
	protected void onPostExecute(String fileName) {
		if (activity instanceof MultimediaCopyListener) {
			((MultimediaCopyListener) activity).onFinishMultimediaCopyTask(errorCode, fileName, requestCode);
		}
	}
}
