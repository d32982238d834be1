package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Picks a file from the Dropbox account whose access token is the setting ACCESS_TOKEN_KEY of the
 * default preferences: lists the account's files with the extensions of the argument
 * fileExtensions (String[]) and downloads the picked one, with the files beside it that share its
 * name (a shapefile's .shx, .dbf, .prj), into the app's cache. The local path comes back through
 * the host's AsyncDropboxDownloadFileResult.processFinish. Without a token it only tells that no
 * Dropbox account is available.
 */
public class GetFromDropboxDialog extends DialogFragment {

	public static final String FILE_EXTENSIONS_KEY = "fileExtensions";
	public static final String ACCESS_TOKEN_KEY = "dropbox_access_token";

	/**
	 * The Dropbox SDK's transport; a host that can't reach the Dropbox service hands in its own.
	 */
	public static HttpRequestor transport = StandardHttpRequestor.INSTANCE;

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

	private static DbxClientV2 client(Context context) {
		String token = PreferenceManager.getDefaultSharedPreferences(context).getString(ACCESS_TOKEN_KEY, "");
		if (token.isEmpty())
			return null;
		return new DbxClientV2(DbxRequestConfig.newBuilder(context.getPackageName())
				.withHttpRequestor(transport).build(), token);
	}

	private static List<FileMetadata> listFiles(DbxClientV2 client, String folder, boolean recursive) throws DbxException {
		List<FileMetadata> files = new ArrayList<>();
		ListFolderResult result = client.files().listFolderBuilder(folder).withRecursive(recursive).start();
		while (true) {
			for (Metadata entry : result.getEntries())
				if (entry instanceof FileMetadata)
					files.add((FileMetadata) entry);
			if (!result.getHasMore())
				return files;
			result = client.files().listFolderContinue(result.getCursor());
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final DbxClientV2 client = client(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.dropbox_title);
		if (client == null) {
			return builder.setMessage(R.string.dropbox_no_account).setPositiveButton(R.string.ok, null).create();
		}
		final ArrayAdapter<String> paths = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
		final Context context = getActivity().getApplicationContext();
		final String[] extensions = getArguments().getStringArray(FILE_EXTENSIONS_KEY);
		new AsyncTask<Void, Void, List<String>>() {
			@Override
			protected List<String> doInBackground(Void... params) {
				List<String> found = new ArrayList<>();
				try {
					for (FileMetadata file : listFiles(client, "", true))
						for (String extension : extensions)
							if (file.getName().toLowerCase().endsWith("." + extension.toLowerCase()))
								found.add(file.getPathDisplay());
				} catch (DbxException e) {
					return null;
				}
				return found;
			}

			@Override
			protected void onPostExecute(List<String> found) {
				if (found == null || found.isEmpty())
					Toast.makeText(context, found == null ? R.string.dropbox_error : R.string.dropbox_no_files, Toast.LENGTH_LONG).show();
				else
					paths.addAll(found);
			}
		}.execute();
		return builder.setAdapter(paths, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new GetFromDropboxDownloadFile((AsyncDropboxDownloadFileResult) getActivity(), client,
						new File(context.getExternalCacheDir(), "dropbox"), context).execute(paths.getItem(which));
			}
		}).setNegativeButton(R.string.cancel, null).create();
	}

	/**
	 * Downloads one Dropbox file, with the files of its folder that share its name, to a local
	 * folder (execute with the Dropbox path). The local path of the file goes to the activity's
	 * processFinish; a failed download is told in a toast.
	 */
	public static class GetFromDropboxDownloadFile extends AsyncTask<String, Void, String> {

		private AsyncDropboxDownloadFileResult activity;
		private final DbxClientV2 client;
		private final File folder;
		private final Context context;
		private String filePath;

		public GetFromDropboxDownloadFile(AsyncDropboxDownloadFileResult activity, DbxClientV2 client, File folder, Context context) {
			this.activity = activity;
			this.client = client;
			this.folder = folder;
			this.context = context;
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
			String path = dropboxPaths[0];
			String name = path.substring(path.lastIndexOf('/') + 1);
			String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
			folder.mkdirs();
			try {
				for (FileMetadata file : listFiles(client, path.substring(0, path.lastIndexOf('/')), false)) {
					if (!file.getName().equalsIgnoreCase(name) && !file.getName().startsWith(base + "."))
						continue;
					try (OutputStream out = new FileOutputStream(new File(folder, file.getName()))) {
						client.files().download(file.getPathDisplay()).download(out);
					}
				}
			} catch (DbxException | IOException e) {
				return null;
			}
			File local = new File(folder, name);
			return local.isFile() ? local.getPath() : null;
		}

		@Override
		protected void onPostExecute(String path) {
			filePath = path;
			if (path == null) {
				Toast.makeText(context, R.string.dropbox_error, Toast.LENGTH_LONG).show();
			} else if (activity != null) {
				activity.processFinish(path);
			}
		}
	}
}
