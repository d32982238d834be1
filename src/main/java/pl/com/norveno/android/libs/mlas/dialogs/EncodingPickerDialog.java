package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import pl.com.norveno.android.libs.commons.encoding.EncodingLastChoicePersister;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Lists the character encodings an imported file's text may be in. The pick is stored as the last
 * one and goes to the host activity, which implements OnEncodingPickedHandler.
 */
public class EncodingPickerDialog extends DialogFragment {

	public interface OnEncodingPickedHandler {
		void onEncodingPicked(String encoding);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String[] encodings = getResources().getStringArray(R.array.import_encodings);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_pick_encoding)
				.setItems(encodings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EncodingLastChoicePersister.setLastPickedCode(getActivity(), encodings[which]);
						((OnEncodingPickedHandler) getActivity()).onEncodingPicked(encodings[which]);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
