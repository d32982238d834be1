package pl.com.norveno.android.mapview.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The map toolbar: a row of buttons, shown only while it has any.
 */
public class MapToolbarLayout extends LinearLayout {

	public MapToolbarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addItem(View item) {
		if (item.getParent() == null)
			addView(item);
		setVisibility(VISIBLE);
	}

	public void removeItem(View item) {
		removeView(item);
		setVisibility(getChildCount() > 0 ? VISIBLE : GONE);
	}
}
