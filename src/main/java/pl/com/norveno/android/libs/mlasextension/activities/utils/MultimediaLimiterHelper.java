package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.app.Activity;
import android.widget.Toast;

import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddMultimediaDialog;

/**
 * Lets a multimedia attribute hold at most MAX_ITEMS files.
 */
public class MultimediaLimiterHelper {
	public static final int MAX_ITEMS = 10;

	/**
	 * Shows AddMultimediaDialog for the attribute, or a toast when it already has MAX_ITEMS files.
	 */
	public static void showAddMultimediaDialogIfAllowed(Activity activity, LayerAttributeValue attribute) {
		if (StringUtils.splitStringByChar(attribute.getAttrTextValue(), ';').size() >= MAX_ITEMS) {
			Toast.makeText(activity, activity.getString(R.string.multimedia_limit_reached, MAX_ITEMS),
					Toast.LENGTH_SHORT).show();
			return;
		}
		AddMultimediaDialog.newInstance(SaveSurveyActivity.MultimediaType.findType(attribute.getAttrType()),
				attribute.getAttrName()).show(activity.getFragmentManager(), AddMultimediaDialog.TAG);
	}
}
