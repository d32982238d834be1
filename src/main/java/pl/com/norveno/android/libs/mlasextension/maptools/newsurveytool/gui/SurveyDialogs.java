/*
 * Static helpers that show Android alert dialogs for the survey tool. The two confirmation dialogs
 * act only by posting an event on the default EventBus when the user confirms. Their negative
 * buttons have no listener, so they just close the dialog.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtendedEvent;

public class SurveyDialogs {

    public static void showRemoveAllPointsDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_action_warning);
        builder.setTitle(context.getString(R.string.gps_measurment_remove_all_points_warning));
        builder.setMessage(R.string.gps_measurment_remove_all_points_confirmation);

        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing is removed here; the REMOVE_SURVEY_COORDS event carries the request to
                // whatever subscribes on the default bus.
                EventBus.getDefault().post(new MapViewExtendedEvent(MapViewExtendedEvent.EventType.REMOVE_SURVEY_COORDS));
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    public static void confirmCancelDialog(Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.common_warning);
        dialog.setIcon(R.drawable.ic_action_warning);
        dialog.setMessage(R.string.gps_measurment_save_layer_cancel_confirm_message);
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The STOP_SURVEY event is sent only on Yes; No posts nothing.
                EventBus.getDefault().post(new MapViewExtendedEvent(MapViewExtendedEvent.EventType.STOP_SURVEY));
            }
        });
        dialog.setNegativeButton(R.string.no, null);
        dialog.create();
        dialog.show();
    }

    /**
     * Takes a string resource id for the message; the single OK button only closes the dialog.
     */
    public static void showErrorDialog(Context context, int errorResId) {
        new AlertDialog.Builder(context)
                .setMessage(errorResId)
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    /**
     * Takes ready text rather than a resource id, and, unlike showErrorDialog, adds the warning
     * title and icon.
     */
    public static void showGeometryOutOfSridBoundsDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.common_warning)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .show();
    }
}
