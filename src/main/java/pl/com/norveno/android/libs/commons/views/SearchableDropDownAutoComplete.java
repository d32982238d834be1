package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Filterable;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An auto-complete field over a list of values, which can be limited to the values of the list.
 */
public class SearchableDropDownAutoComplete extends InstantAutoComplete {
    private final List<String> values = new ArrayList<>();
    private boolean fromListOnly;

    public SearchableDropDownAutoComplete(Context context) {
        super(context);
    }

    public SearchableDropDownAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFromListOnly(boolean fromListOnly) {
        this.fromListOnly = fromListOnly;
    }

    /**
     * The values are taken from the adapter as it is given, before any filtering.
     */
    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        values.clear();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                values.add(String.valueOf(adapter.getItem(i)));
            }
        }
    }

    /**
     * False only when the field is limited to the list and holds text that is not one of its
     * values; empty text is valid.
     */
    public boolean isValueValid() {
        String text = getText().toString().trim();
        return !fromListOnly || text.isEmpty() || values.contains(text);
    }
}
