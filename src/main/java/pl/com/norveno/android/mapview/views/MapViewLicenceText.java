package pl.com.norveno.android.mapview.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * The attribution of the shown map (HTML allowed, lines split by newlines); hidden when there is
 * none.
 */
public class MapViewLicenceText extends TextView {

	public MapViewLicenceText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMovementMethod(LinkMovementMethod.getInstance());
		setVisibility(GONE);
	}

	@SuppressWarnings("deprecation")
	public void setLicenceText(String licenceText) {
		if (StringUtils.isNullOrEmpty(licenceText) || licenceText.trim().isEmpty()) {
			setText("");
			setVisibility(GONE);
		} else {
			setText(Html.fromHtml(licenceText.trim().replace("\n", "<br/>")));
			setVisibility(VISIBLE);
		}
	}
}
