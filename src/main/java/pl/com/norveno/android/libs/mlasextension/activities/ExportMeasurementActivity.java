/*
 * Checks one zip file and a server address, uploads the zip, and then marks the current project as
 * synced. onCreate disables sending when the file is absent. send cleans and stores the address,
 * then starts an UploadTask, which reads and POSTs the file off the main thread and reports back
 * through onUploaded on it. The send button stays disabled from the start of an upload until
 * onUploaded re-enables it after a failure.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Sends a measurement zip (extra filePathTag) to the measurement server: an HTTP POST of the zip
 * (application/zip) to &lt;server address&gt;/measurements, with the project in the header
 * X-Project and the file name in X-File-Name; the server answers 200 or 201. The address is the
 * setting SERVER_ADDRESS_KEY of the default preferences, edited on this screen. Once sent, the
 * project counts as synchronized and the screen closes with RESULT_OK.
 */
public class ExportMeasurementActivity extends Activity {
	public static final String FILE_PATH_TAG = "filePathTag";
	public static final String SERVER_ADDRESS_KEY = "measurement_server_address";
	public static final String UPLOAD_PATH = "/measurements";

	private File zipFile;
	private EditText serverAddress;
	private TextView status;
	private View sendButton;
	private UploadTask uploadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export_measurement);
		setTitle(R.string.export_measurement_title);
		String path = getIntent().getStringExtra(FILE_PATH_TAG);
		// A missing extra gives null, which the check below treats like a missing file.
		zipFile = path == null ? null : new File(path);
		TextView file = (TextView) findViewById(R.id.export_measurement_file);
		serverAddress = (EditText) findViewById(R.id.export_measurement_server);
		status = (TextView) findViewById(R.id.export_measurement_status);
		sendButton = findViewById(R.id.export_measurement_send);
		// Without a regular file, no address is filled in and no click listener is set.
		if (zipFile == null || !zipFile.isFile()) {
			file.setText(R.string.export_measurement_no_file);
			sendButton.setEnabled(false);
			return;
		}
		file.setText(getString(R.string.export_measurement_file, zipFile.getName(),
				Formatter.formatShortFileSize(this, zipFile.length())));
		serverAddress.setText(getServerAddress(this));
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	/**
	 * The measurement server's address as set, "" when none is.
	 */
	public static String getServerAddress(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_ADDRESS_KEY, "");
	}

	public static void setServerAddress(Context context, String address) {
		// commit writes synchronously, so the address is stored before the upload starts.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SERVER_ADDRESS_KEY, address).commit();
	}

	private void send() {
		String address = serverAddress.getText().toString().trim();
		// Only http or https addresses pass; anything else marks the field with an error and sends
		// nothing.
		if (!address.startsWith("http://") && !address.startsWith("https://")) {
			serverAddress.setError(getString(R.string.export_measurement_address_invalid));
			return;
		}
		// Every trailing slash is removed, two included, so appending UPLOAD_PATH never produces a
		// double slash.
		while (address.endsWith("/")) {
			address = address.substring(0, address.length() - 1);
		}
		// The cleaned address is stored even if the upload then fails, so the next visit starts
		// with it.
		setServerAddress(this, address);
		sendButton.setEnabled(false);
		status.setText(R.string.export_measurement_sending);
		uploadTask = new UploadTask(address + UPLOAD_PATH, AppProperties.getInstance().getCurrentProjectName());
		uploadTask.execute(zipFile);
	}

	private void onUploaded(String error) {
		uploadTask = null;
		// A closing screen shows no toast, sets no result and adds no sync mark, even if the
		// server already took the file.
		if (isFinishing()) {
			return;
		}
		if (error == null) {
			// A project is marked synced only when the answer was 200 or 201.
			MapProjectManager.markProjectSynced(this, AppProperties.getInstance().getCurrentProjectName());
			Toast.makeText(this, R.string.export_measurement_sent, Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		} else {
			status.setText(getString(R.string.export_measurement_failed, error));
			sendButton.setEnabled(true);
		}
	}

	/**
	 * POSTs the zip; the result is null when the server took it, else what went wrong.
	 */
	private class UploadTask extends AsyncTask<File, Void, String> {
		private final String url;
		private final String project;

		UploadTask(String url, String project) {
			this.url = url;
			this.project = project;
		}

		@Override
		protected String doInBackground(File... files) {
			HttpURLConnection connection = null;
			try {
				// The whole zip is read into memory so its exact length can be declared before
				// sending.
				byte[] body = FileUtils.readFileToByteArray(files[0]);
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(60000);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				// Fixed-length streaming sends that length as Content-Length and keeps the
				// connection from buffering the body a second time.
				connection.setFixedLengthStreamingMode(body.length);
				connection.setRequestProperty("Content-Type", "application/zip");
				connection.setRequestProperty("X-Project", project);
				connection.setRequestProperty("X-File-Name", files[0].getName());
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
				// Reading the code completes the request; any other answer, for example 500,
				// becomes the error "HTTP 500".
				int code = connection.getResponseCode();
				return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED ? null
						: "HTTP " + code;
			} catch (IOException e) {
				// An exception without a message is reported by its class name, so a failure never
				// comes back as null, which would mean success.
				return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
			} finally {
				if (connection != null) {
					// Runs after success, a bad answer and an exception alike.
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String error) {
			// onPostExecute runs on the main thread, where onUploaded may touch the views.
			onUploaded(error);
		}
	}
}
