package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * A field that works like a spinner: it cannot be typed in, and a tap offers its whole list (when
 * it has an adapter) and then calls the click listener set on it.
 */
public class DropDownInstantAutoComplete extends AutoCompleteTextView {

    private OnClickListener clickListener;

    public DropDownInstantAutoComplete(Context context) {
        this(context, null);
    }

    public DropDownInstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        setKeyListener(null);
        setFocusable(false);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEnabled() && getAdapter() != null) {
                    performFiltering("", 0);
                    showDropDown();
                }
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }
}
