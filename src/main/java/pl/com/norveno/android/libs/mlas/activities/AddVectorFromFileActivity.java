/*
 * Collects a layer name, source EPSG code and encoding for one vector file, then imports it off
 * the UI thread and adds its layers to the selected map. Picks from the EPSG and encoding dialogs
 * arrive through onEPSGPicked and onEncodingPicked, which also fill defaults and restore saved
 * picks, so each field and its form text change together. importFile does the work under the
 * AMLDatabase lock in two nested transactions, the vector database's and the meta database's, and
 * turns each failure into a string resource that ImportTask shows through showError, which
 * AddRasterActivity shares.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import jsqlite.EncodingException;
import jsqlite.InvalidShapeException;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.encoding.EncodingLastChoicePersister;
import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.dataimport.DxfImporter;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.AllSupportedEPSGPickerDialog;
import pl.com.norveno.android.libs.mlas.dialogs.EncodingPickerDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.ImporterServiceHelper;

/**
 * Imports one vector file (extra selected_File_Name) into the vector database and onto the selected
 * map: a shapefile as one layer, a DXF file as one layer per kind of geometry it holds. The user
 * names the layer and picks the file's EPSG code and encoding (both default to the last pick). The
 * result is RESULT_OK once the layer is added; back asks for another file: 320 when the file came
 * from Dropbox (extra isFileImportedFromDropbox), 321 otherwise.
 */
public class AddVectorFromFileActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements View.OnClickListener,
		EncodingPickerDialog.OnEncodingPickedHandler, BaseEPSGPickerDialog.OnEPSGPickedHandler {

	/**
	 * These intent extra keys are also read by AddRasterActivity.
	 */
	public static final String SELECTED_FILE_NAME = "selected_File_Name";
	public static final String IS_FILE_IMPORTED_FROM_DROPBOX = "isFileImportedFromDropbox";

	private static final String TAG = AddVectorFromFileActivity.class.getSimpleName();
	private static final String DXF_EXTENSION = "dxf";
	private static final String SELECTED_EPSG_PARAM = "selectedEpsg";
	private static final String SELECTED_ENCODING_PARAM = "selectedEncoding";
	private static final String DIALOG_TAG = "dialog";

	private File file;
	private boolean fromDropbox;
	/**
	 * Null until a code is picked or defaulted; validate refuses to import while it is null.
	 */
	private Integer selectedEpsg;
	private String selectedEncoding;

	private EditText layerNameInput;
	private DropDownInstantAutoComplete selectEpsg;
	private DropDownInstantAutoComplete selectEncoding;
	private TextView errorText;
	private View progressBar;
	private Button importButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_vector_from_file);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		file = new File(getIntent().getStringExtra(SELECTED_FILE_NAME));
		fromDropbox = getIntent().getBooleanExtra(IS_FILE_IMPORTED_FROM_DROPBOX, false);

		((TextView) findViewById(R.id.vector_file_name)).setText(file.getName());
		layerNameInput = (EditText) findViewById(R.id.layer_name_input);
		selectEpsg = (DropDownInstantAutoComplete) findViewById(R.id.selectEpsg);
		selectEpsg.setOnClickListener(this);
		selectEncoding = (DropDownInstantAutoComplete) findViewById(R.id.selectEncoding);
		selectEncoding.setOnClickListener(this);
		errorText = (TextView) findViewById(R.id.import_error_text);
		progressBar = findViewById(R.id.progress_bar);
		importButton = (Button) findViewById(R.id.import_vector);
		importButton.setOnClickListener(this);

		// First creation fills defaults; a recreated activity restores only the picks held in
		// fields.
		if (savedInstanceState == null) {
			layerNameInput.setText(FileHelper.getFileWithoutExtension(file).getName());
			setDefaultFormInputs();
		} else {
			// Checked by key because getInt would give 0 for an absent code, which is not a pick.
			if (savedInstanceState.containsKey(SELECTED_EPSG_PARAM)) {
				onEPSGPicked(savedInstanceState.getInt(SELECTED_EPSG_PARAM));
			}
			if (savedInstanceState.getString(SELECTED_ENCODING_PARAM) != null) {
				onEncodingPicked(savedInstanceState.getString(SELECTED_ENCODING_PARAM));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (selectedEpsg != null) {
			outState.putInt(SELECTED_EPSG_PARAM, selectedEpsg);
		}
		if (selectedEncoding != null) {
			outState.putString(SELECTED_ENCODING_PARAM, selectedEncoding);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * The EPSG code and encoding picked last for imports, or else the resource default EPSG code and
	 * the measurement charset.
	 */
	private void setDefaultFormInputs() {
		// The last picked encoding wins; only when none was saved does the measurement charset
		// apply.
		String encoding = EncodingLastChoicePersister.getLastPickedEncodingCode(this);
		if (encoding == null) {
			encoding = AppProperties.getInstance().getMeasurementCharset();
		}
		// An empty encoding leaves none selected, so validate asks the user to pick one.
		if (!StringUtils.isNullOrEmpty(encoding)) {
			onEncodingPicked(encoding);
		}
		String epsg = EPSGLastChoicePersister.getLastPickedEPSGCodeForAll(this);
		if (epsg == null) {
			epsg = getString(R.string.default_epsg);
		}
		try {
			// A default that is not a number is logged and left unset, and validate then asks for
			// a code.
			onEPSGPicked(Integer.parseInt(epsg));
		} catch (NumberFormatException e) {
			Log.w(TAG, "Not an EPSG code: " + epsg);
		}
	}

	@Override
	public void onEPSGPicked(int epsg) {
		selectedEpsg = epsg;
		selectEpsg.setText(getString(R.string.source_epsg_prefix) + " " + epsg);
		// Clears the error that validate may have set on the field.
		selectEpsg.setError(null);
	}

	@Override
	public void onEncodingPicked(String encoding) {
		selectedEncoding = encoding;
		selectEncoding.setText(encoding);
		selectEncoding.setError(null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.selectEpsg) {
			new AllSupportedEPSGPickerDialog().show(getFragmentManager(), DIALOG_TAG);
		} else if (v.getId() == R.id.selectEncoding) {
			new EncodingPickerDialog().show(getFragmentManager(), DIALOG_TAG);
		} else if (v.getId() == R.id.import_vector && validate()) {
			new ImportTask(layerNameInput.getText().toString().trim(), selectedEpsg, selectedEncoding).execute();
		}
	}

	/**
	 * All three checks run even after one fails, so every missing field shows its error at once.
	 */
	private boolean validate() {
		boolean ok = true;
		if (layerNameInput.getText().toString().trim().isEmpty()) {
			layerNameInput.setError(getString(R.string.empty_value_error));
			ok = false;
		}
		if (selectedEpsg == null) {
			selectEpsg.setError(getString(R.string.dialog_pick_epsg));
			ok = false;
		}
		if (selectedEncoding == null) {
			selectEncoding.setError(getString(R.string.dialog_pick_encoding));
			ok = false;
		}
		return ok;
	}

	@Override
	public void onBackPressed() {
		// Success finishes with RESULT_OK from ImportTask, so back always returns a change-file
		// code.
		setResult(fromDropbox ? MapLayerConfigActivity.CHANGE_DROPBOX_FILE : MapLayerConfigActivity.CHANGE_FILE);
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
	 * Imports the file and adds its layer (or layers) to the selected map, all or nothing.
	 *
	 * @return 0, or the string resource of the error
	 */
	static int importFile(final MetaDatabaseHelper helper, final File file, final String layerName, final int epsg,
			final String encoding) {
		final AMLDatabase db = AMLDatabase.getInstance();
		final String table = VectorDatabase.getNormalizedTableName(layerName);
		// Compared ignoring case, so a .DXF file counts too.
		final boolean dxf = DXF_EXTENSION.equalsIgnoreCase(FileHelper.getExtensionOfFile(file));
		// Held through the name checks and both transactions, and released in the finally block on
		// every path, including the early returns.
		AMLDatabase.acquireLock();
		try {
			// A DXF import may create several tables, so every name it could use is checked; one
			// taken name refuses the whole import before anything is written.
			for (String name : dxf ? DxfImporter.getTableNames(table) : new String[] {table}) {
				if (db.table_exists(name)) {
					return R.string.layer_name_taken;
				}
			}
			db.beginTransaction();
			try {
				// The meta database transaction runs inside the vector one; an exception from the
				// callable rolls back the meta entries and lands in the catch below, which rolls
				// back the vector database too.
				TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws SQLException {
						try {
							if (dxf) {
								for (String created : DxfImporter.importDxf(db, file, table, epsg, encoding)) {
									ImporterServiceHelper.createVectorMetabaseEntries(db, created,
											layerName + created.substring(table.length()), false, epsg, helper);
								}
							} else {
								if (!db.importShapefile(file, table, epsg, encoding)) {
									// A false result becomes InvalidShapeException so the catch
									// below maps it to the shape error message.
									throw new InvalidShapeException("The .shx or .dbf file of " + file + " is missing");
								}
								ImporterServiceHelper.createVectorMetabaseEntries(db, table, layerName, false, epsg, helper);
							}
							// Like VectorGroupImporterService: the vector database commits first.
							db.commitTransaction();
						} catch (jsqlite.Exception e) {
							// Wrapping lets TransactionManager roll back the meta database, as
							// call may throw only SQLException; the original stays reachable as
							// the cause.
							throw new SQLException(e);
						}
						return null;
					}
				});
				// Reached only after both databases committed.
				return 0;
			} catch (SQLException e) {
				Log.e(TAG, "Cannot import " + file + ": " + e.getMessage());
				db.rollbackTransaction();
				// The whole cause chain is searched, so a specific message is found however deeply
				// its cause was wrapped; an InvalidShapeException wrapped by the SQLException
				// above is found one step down.
				for (Throwable cause = e; cause != null; cause = cause.getCause()) {
					if (cause instanceof EncodingException) {
						return R.string.add_vector_file_encoding_error;
					}
					if (cause instanceof InvalidShapeException) {
						return R.string.add_vector_file_shape_error;
					}
				}
				return R.string.add_vector_file_error;
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Cannot import " + file + ": " + e.getMessage());
			return R.string.add_vector_file_error;
		} finally {
			AMLDatabase.releaseLock();
		}
	}

	private class ImportTask extends AsyncTask<Void, Void, Integer> {
		private final String layerName;
		private final int epsg;
		private final String encoding;
		/**
		 * Taken when the task is built on the UI thread, before doInBackground runs.
		 */
		private final MetaDatabaseHelper helper = getHelper();

		ImportTask(String layerName, int epsg, String encoding) {
			this.layerName = layerName;
			this.epsg = epsg;
			this.encoding = encoding;
		}

		@Override
		protected void onPreExecute() {
			importButton.setEnabled(false);
			errorText.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return importFile(helper, file, layerName, epsg, encoding);
		}

		@Override
		protected void onPostExecute(Integer error) {
			progressBar.setVisibility(View.GONE);
			importButton.setEnabled(true);
			if (error == 0) {
				setResult(RESULT_OK);
				finish();
				return;
			}
			showError(AddVectorFromFileActivity.this, errorText, getString(error));
		}
	}

	/**
	 * Shows the message both in the form, where it stays until the next import starts, and as a
	 * long toast.
	 */
	static void showError(Context context, TextView errorText, String error) {
		errorText.setText(error);
		errorText.setVisibility(View.VISIBLE);
		Toast.makeText(context, error, Toast.LENGTH_LONG).show();
	}
}
