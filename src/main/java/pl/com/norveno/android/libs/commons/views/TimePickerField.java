package pl.com.norveno.android.libs.commons.views;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * A time field: a tap opens a 24-hour time dialog, and the chosen time is shown as HH:mm. It
 * cannot be typed in; it is empty until a time is set.
 */
public class TimePickerField extends EditText {
    private int hour = -1;
    private int minute;

    public TimePickerField(Context context) {
        this(context, null);
    }

    public TimePickerField(Context context, AttributeSet attrs) {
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
     * Sets a time written as H:mm or HH:mm; null, empty or unreadable text empties the field.
     */
    public void setTime(String time24) {
        hour = -1;
        if (time24 != null) {
            String[] parts = time24.trim().split(":");
            try {
                if (parts.length >= 2) {
                    int h = Integer.parseInt(parts[0]);
                    int m = Integer.parseInt(parts[1]);
                    if (h >= 0 && h < 24 && m >= 0 && m < 60) {
                        hour = h;
                        minute = m;
                    }
                }
            } catch (NumberFormatException e) {
                // left empty
            }
        }
        setText(getTimeIn24());
    }

    /**
     * The time as HH:mm, or an empty string when none is set.
     */
    public String getTimeIn24() {
        return hour < 0 ? "" : String.format(Locale.ENGLISH, "%02d:%02d", hour, minute);
    }

    private void showDialog() {
        if (!isEnabled()) {
            return;
        }
        Calendar now = Calendar.getInstance();
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                setTime(hourOfDay + ":" + minuteOfHour);
            }
        }, hour < 0 ? now.get(Calendar.HOUR_OF_DAY) : hour, hour < 0 ? now.get(Calendar.MINUTE) : minute, true).show();
    }
}
