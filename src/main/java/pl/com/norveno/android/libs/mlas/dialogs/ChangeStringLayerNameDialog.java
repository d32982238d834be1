package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Asks for a new name of a layer that is not stored yet (arguments layerIdentifier and
 * oldLayerName). A non-empty name goes to the host activity, which implements
 * OnLayerNameChangeListener, together with the identifier.
 */
public class ChangeStringLayerNameDialog extends DialogFragment {

	public static final String LAYER_IDENTIFIER_KEY = "layerIdentifier";
	public static final String OLD_LAYER_NAME_KEY = "oldLayerName";

	public interface OnLayerNameChangeListener {
		void onLayerNameChanged(String identifier, String newName);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText nameInput = new EditText(getActivity());
		nameInput.setId(R.id.layer_name_input);
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		nameInput.setSingleLine(true);
		if (savedInstanceState == null) {
			nameInput.setText(getArguments().getString(OLD_LAYER_NAME_KEY));
			nameInput.setSelection(nameInput.getText().length());
		}
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.change_layer_name_title)
				.setView(nameInput)
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(R.string.cancel, null)
				.create();
		// The OK button is bound after show, so an empty name keeps the dialog open.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String name = nameInput.getText().toString().trim();
						if (name.isEmpty()) {
							nameInput.setError(getString(R.string.empty_value_error));
							return;
						}
						((OnLayerNameChangeListener) getActivity()).onLayerNameChanged(
								getArguments().getString(LAYER_IDENTIFIER_KEY), name);
						dismiss();
					}
				});
			}
		});
		return dialog;
	}
}
