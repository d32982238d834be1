/*
 * Builds a two-item chooser from the type and column stored in its arguments by newInstance, then
 * passes the tapped item back to the host activity as a new-or-existing flag. The host activity
 * must implement AddMultimediaDialogListener, because onClick casts it without a check. Type and
 * column are kept in the arguments bundle, so a dialog rebuilt by the framework, e.g. after a
 * rotation, shows the same choice.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;

/**
 * Asks whether a new photo, movie or recording is made or an existing file is added; the host
 * activity gets the answer.
 */
public class AddMultimediaDialog extends DialogFragment {
	public static final String TAG = AddMultimediaDialog.class.getSimpleName();
	private static final String MULTIMEDIA_TYPE_ARG = "multimediaType";
	private static final String MULTIMEDIA_COLUMN_ARG = "multimediaColumn";

	public interface AddMultimediaDialogListener {
		void onPickNewOrExisting(SaveSurveyActivity.MultimediaType multimediaType, String multimediaColumnName,
				boolean newMultimedia);
	}

	/**
	 * Type and column go into arguments rather than fields, because the framework recreates a
	 * fragment through its empty constructor and only the arguments come back.
	 */
	public static AddMultimediaDialog newInstance(SaveSurveyActivity.MultimediaType multimediaType, String column) {
		Bundle args = new Bundle();
		args.putSerializable(MULTIMEDIA_TYPE_ARG, multimediaType);
		args.putString(MULTIMEDIA_COLUMN_ARG, column);
		AddMultimediaDialog dialog = new AddMultimediaDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final SaveSurveyActivity.MultimediaType type =
				(SaveSurveyActivity.MultimediaType) getArguments().getSerializable(MULTIMEDIA_TYPE_ARG);
		final String column = getArguments().getString(MULTIMEDIA_COLUMN_ARG);
		int newItem;
		// Only PHOTO and MOVIE have their own label, and any other type gets the recording label.
		switch (type) {
			case PHOTO:
				newItem = R.string.multimedia_add_new_photo;
				break;
			case MOVIE:
				newItem = R.string.multimedia_add_new_movie;
				break;
			default:
				newItem = R.string.multimedia_add_new_record;
				break;
		}
		// Item 0 is always the new-item option and item 1 the existing-file option. onClick
		// depends on this order when it sends which == 0 as newMultimedia.
		String[] items = {getString(newItem), getString(R.string.multimedia_add_existing)};
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.multimedia_add_title)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((AddMultimediaDialogListener) getActivity()).onPickNewOrExisting(type, column, which == 0);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
