/*
 * Shows an indeterminate progress dialog that the activity's fragment manager keeps under TAG,
 * through static helpers that add, update or remove it. showDialog swaps out any fragment already
 * under TAG, showOrUpdate reuses a live one, and hideDialog removes it. The message lives in
 * progressInfo: setProgressInfo writes it, onCreateDialog puts it on the ProgressDialog, and
 * onSaveInstanceState keeps it across recreation.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * An indeterminate progress dialog with a message. The static helpers keep at most one of them
 * under TAG in the activity's fragment manager.
 */
public class ProgressInfoDialogFragment extends DialogFragment {

    public static final String TAG = ProgressInfoDialogFragment.class.getSimpleName();

    private static final String PROGRESS_INFO_KEY = "progressInfo";

    private String progressInfo;

    public void setProgressInfo(String progressInfo) {
        this.progressInfo = progressInfo;
        // Before onCreateDialog has run, getDialog() gives null, so on a new fragment the message
        // is only stored in the field for onCreateDialog to use. On a shown fragment the visible
        // text changes at once.
        Dialog dialog = getDialog();
        if (dialog instanceof ProgressDialog) {
            ((ProgressDialog) dialog).setMessage(progressInfo);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated fragment starts with the field empty, so the message saved by
        // onSaveInstanceState is read back here. On first creation the value from setProgressInfo
        // stays.
        if (savedInstanceState != null) {
            progressInfo = savedInstanceState.getString(PROGRESS_INFO_KEY);
        }
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(progressInfo);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PROGRESS_INFO_KEY, progressInfo);
    }

    /**
     * Replaces any dialog under TAG with a new, not cancelable one showing the message.
     */
    public static void showDialog(Activity activity, String message) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment current = fm.findFragmentByTag(TAG);
        if (current != null) {
            // Removal and addition share one transaction, so TAG never ends up holding two
            // dialogs.
            transaction.remove(current);
        }
        ProgressInfoDialogFragment dialog = new ProgressInfoDialogFragment();
        dialog.setCancelable(false);
        dialog.setProgressInfo(message);
        transaction.add(dialog, TAG);
        // commitAllowingStateLoss does not throw after the activity has saved its state, but the
        // change can then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Changes the message of the dialog under TAG, or shows a new one when there is none.
     */
    public static void showOrUpdate(Activity activity, String message) {
        Fragment current = activity.getFragmentManager().findFragmentByTag(TAG);
        // A fragment under TAG of another type goes to showDialog, which removes it.
        if (current instanceof ProgressInfoDialogFragment) {
            ((ProgressInfoDialogFragment) current).setProgressInfo(message);
        } else {
            showDialog(activity, message);
        }
    }

    public static void hideDialog(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        Fragment current = fm.findFragmentByTag(TAG);
        if (current != null) {
            fm.beginTransaction().remove(current).commitAllowingStateLoss();
        }
    }
}
