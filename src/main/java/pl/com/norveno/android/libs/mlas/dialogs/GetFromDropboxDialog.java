package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Stand-in for picking a file from Dropbox: Dropbox needs a sign-in to its remote service, which
 * this build has no account for, so the dialog only tells that no Dropbox account is available
 * (argument fileExtensions, String[], names the extensions that would be listed). The download
 * task is kept for the hosts that retain it over a configuration change; a finished download
 * comes back through the host's AsyncDropboxDownloadFileResult.processFinish.
 */
public class GetFromDropboxDialog extends DialogFragment {

	public static final String FILE_EXTENSIONS_KEY = "fileExtensions";

	private static GetFromDropboxDownloadFile asyncTask;

	/**
	 * The running or finished download, or null; a host retains it over a configuration change.
	 */
	public static Object getAsyncTask() {
		return asyncTask;
	}

	public static void setAsyncTaskNull() {
		asyncTask = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dropbox_title)
				.setMessage(R.string.dropbox_no_account)
				.setPositiveButton(R.string.ok, null)
				.create();
	}

	/**
	 * Downloads one Dropbox file to a local path (execute with the Dropbox path); with no account
	 * there is nothing to download from, and the result is null. A non-null result goes to the
	 * activity's processFinish.
	 */
	public static class GetFromDropboxDownloadFile extends AsyncTask<String, Void, String> {

		private AsyncDropboxDownloadFileResult activity;
		private String filePath;

		public GetFromDropboxDownloadFile(AsyncDropboxDownloadFileResult activity) {
			this.activity = activity;
			asyncTask = this;
		}

		/**
		 * The host to report to, after the old one was recreated.
		 */
		public void setActivity(AsyncDropboxDownloadFileResult activity) {
			this.activity = activity;
		}

		public String getFilePath() {
			return filePath;
		}

		@Override
		protected String doInBackground(String... dropboxPaths) {
			return null;
		}

		@Override
		protected void onPostExecute(String path) {
			filePath = path;
			if (path != null && activity != null) {
				activity.processFinish(path);
			}
		}
	}
}
