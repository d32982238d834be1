package pl.com.norveno.android.libs.commons.views;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Marks the view with the error message while its text is empty, and clears the error otherwise.
 */
public class EmptyTextWatcher implements TextWatcher {

    private final TextView view;
    private final String errorMessage;

    public EmptyTextWatcher(TextView view, String errorMessage) {
        this.view = view;
        this.errorMessage = errorMessage;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        view.setError(s.length() == 0 ? errorMessage : null);
    }
}
