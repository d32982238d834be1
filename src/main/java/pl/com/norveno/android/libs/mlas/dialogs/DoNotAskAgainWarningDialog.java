package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;

import pl.com.norveno.android.libs.mlas.R;

/**
 * A warning with a "don't ask again" box. OK broadcasts "doNotAskAgainDialogKey" (extra
 * "extraData", the Bundle given) on the app's LocalBroadcastManager, the one MapComponent hands
 * out, and keeps the box's choice under the key given, which shouldBeShown reads. Arguments:
 * "dialogTitle", "warningMsg", "saveChoiceKey", "extraData", "showCancelButton".
 */
public class DoNotAskAgainWarningDialog extends DialogFragment {

	public static final String TAG = DoNotAskAgainWarningDialog.class.getSimpleName();
	public static final String ACTION_CONFIRMED = "doNotAskAgainDialogKey";
	private static final String PREFS = "pl.com.norveno.android.libs.mlas.doNotAskAgain";

	/**
	 * False once the user asked not to see the warning of the key again.
	 */
	public static boolean shouldBeShown(Context context, String prefKey) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(prefKey, true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final CheckBox doNotAskAgain = new CheckBox(getActivity());
		doNotAskAgain.setText(R.string.do_not_ask_again);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(args.getString("dialogTitle"))
				.setMessage(args.getString("warningMsg"))
				.setView(doNotAskAgain)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Context context = getActivity().getApplicationContext();
						String key = args.getString("saveChoiceKey");
						if (key != null) {
							context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
									.putBoolean(key, !doNotAskAgain.isChecked()).apply();
						}
						Intent intent = new Intent(ACTION_CONFIRMED);
						intent.putExtra("extraData", args.getBundle("extraData"));
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				});
		if (args.getBoolean("showCancelButton", false)) {
			builder.setNegativeButton(R.string.cancel, null);
		}
		return builder.create();
	}
}
