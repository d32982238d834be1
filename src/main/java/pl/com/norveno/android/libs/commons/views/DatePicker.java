package pl.com.norveno.android.libs.commons.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pl.com.norveno.android.libs.R;

/**
 * A date field: a tap opens a date dialog, and the chosen date is shown in the R.string.date_format
 * pattern. It cannot be typed in.
 */
public class DatePicker extends EditText {
    private final Calendar calendar = Calendar.getInstance();

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    /**
     * The month is zero-based, as in Calendar. The text changes only with updateText.
     */
    public void setDate(int year, int month, int day) {
        calendar.clear();
        calendar.set(year, month, day);
    }

    public void updateText() {
        setText(new SimpleDateFormat(getContext().getString(R.string.date_format)).format(calendar.getTime()));
    }

    private void showDialog() {
        if (!isEnabled()) {
            return;
        }
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
                setDate(year, month, day);
                updateText();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
