package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The map settings: where the app keeps its projects. Choosing another folder ends the screen with
 * RESULT_OK and the extras TRANSFER_PROJECTS (the folder) and TRANSFER_MOVE_DB (move rather than
 * copy); the caller then starts AppDataLocationSwitcherActivity. Every extra key of the result is
 * the name of a BundleResultsTypes constant. Back ends it with RESULT_CANCELED.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

	public enum BundleResultsTypes {
		TRANSFER_PROJECTS, TRANSFER_MOVE_DB
	}

	private EditText locationInput;
	private CheckBox moveDbCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);
		setContentView(R.layout.activity_map_settings);
		locationInput = (EditText) findViewById(R.id.settings_data_location);
		moveDbCheck = (CheckBox) findViewById(R.id.settings_move_db);
		findViewById(R.id.settings_transfer).setOnClickListener(this);

		String current = getCurrentDataLocation();
		((TextView) findViewById(R.id.settings_current_location)).setText(current);
		if (savedInstanceState == null) {
			locationInput.setText(current);
		}
	}

	/**
	 * The folder holding the projects folder.
	 */
	protected String getCurrentDataLocation() {
		return new File(AppProperties.getInstance().getProjectsPath()).getParent();
	}

	@Override
	public void onClick(View v) {
		String destination = locationInput.getText().toString().trim();
		if (destination.isEmpty() || !new File(destination).isAbsolute()) {
			locationInput.setError(getString(R.string.settings_location_invalid));
			return;
		}
		if (new File(destination).getAbsolutePath().equals(getCurrentDataLocation())) {
			locationInput.setError(getString(R.string.settings_location_same));
			return;
		}
		Intent result = new Intent();
		result.putExtra(BundleResultsTypes.TRANSFER_PROJECTS.toString(), destination);
		result.putExtra(BundleResultsTypes.TRANSFER_MOVE_DB.toString(), moveDbCheck.isChecked());
		setResult(RESULT_OK, result);
		finish();
	}
}
