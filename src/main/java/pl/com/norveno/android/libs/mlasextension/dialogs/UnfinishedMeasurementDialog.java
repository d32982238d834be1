/*
 * Reads the survey backup with SurveyTool.fromBackup while the dialog is built and words the
 * message from it. The message gives the backup's table name and number of coordinates, or an
 * unreadable notice when fromBackup gives null. Discarding deletes the backup. Resuming is offered
 * only for a readable backup and asks the map view to take the survey up again.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;

/**
 * Offers to take up the survey left in the backup file (e.g. when the app was closed during it)
 * or to drop it. The host's map view must be a MapViewExtended.
 */
public class UnfinishedMeasurementDialog extends DialogFragment {
	public static final String TAG = UnfinishedMeasurementDialog.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		SurveyTool backup = SurveyTool.fromBackup(getActivity());
		String message = backup == null ? getString(R.string.survey_unfinished_unreadable)
				: getString(R.string.survey_unfinished_message, backup.getTableName(), backup.getCoordinates().size());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_action_warning)
				.setTitle(R.string.survey_unfinished_title)
				.setMessage(message)
				.setNegativeButton(R.string.survey_unfinished_discard, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SurveyTool.deleteBackup(getActivity());
					}
				});
		// An unreadable backup gets no resume button, so discarding is the only choice left.
		if (backup != null) {
			builder.setPositiveButton(R.string.survey_unfinished_resume, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// If the view is missing or is not a MapViewExtended, the tap does nothing.
					View mapView = getActivity().findViewById(R.id.mapView);
					if (mapView instanceof MapViewExtended) {
						((MapViewExtended) mapView).resumeUnfinishedSurvey();
					}
				}
			});
		}
		// Not cancelable, so Back or a tap outside cannot close the dialog without a button
		// choice.
		setCancelable(false);
		return builder.create();
	}
}
