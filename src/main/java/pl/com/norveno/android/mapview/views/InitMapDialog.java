/*
 * A dialog fragment that builds an indeterminate progress dialog carrying the map init message;
 * the fragment owns that dialog.
 */
package pl.com.norveno.android.mapview.views;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Shown while the map is loaded for the first time.
 */
public class InitMapDialog extends DialogFragment {

	/**
	 * ProgressDialog is deprecated on the platform, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(R.string.map_view_init_message));
		return dialog;
	}
}
