/*
 * Shows the adapter's full list as soon as the field is tapped or gains focus, because both paths
 * call one private showList. Threshold 0 and enoughToFilter returning true let filtering run on
 * any text, including none.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * An auto-complete field that offers its whole list as soon as it is tapped or focused, before
 * anything is typed.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

    public InstantAutoComplete(Context context) {
        this(context, null);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThreshold(0);
        // This listener is set on the superclass and is not overridden here, so a later
        // setOnClickListener call replaces it.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            showList();
        }
    }

    private void showList() {
        // Filtering on the current text keeps the matching items, so empty text shows them all.
        // The visibility check keeps the drop-down from opening while the window is not shown.
        if (isEnabled() && getAdapter() != null && getWindowVisibility() == View.VISIBLE) {
            performFiltering(getText(), 0);
            showDropDown();
        }
    }
}
