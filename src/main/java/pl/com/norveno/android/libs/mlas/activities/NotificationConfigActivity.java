/*
 * Shows and saves the GPS notice settings for this screen: three switches for the notice modes and
 * three drop-downs of preset values. onCreate reads each stored value from the
 * GpsQualityProperties.PREFS_NAME preferences and puts it on screen before attaching any listener,
 * so filling in the widgets writes nothing back. The switches share the single int key noticeMode,
 * and onCheckedChanged flips that switch's bit in it. Each drop-down gets an OnAlertValueSelected
 * built with the same file name and key that its setIntValue or setFloatValue call reads.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.utils.GpsAlertValue;
import pl.com.norveno.android.libs.mlas.activities.utils.OnAlertValueSelected;
import pl.com.norveno.android.libs.mlas.activities.utils.PredefinedValuesAdapter;

/**
 * Screen for the GPS notice settings. Every value is read from and written to the
 * GpsQualityProperties.PREFS_NAME preferences file, so the keys here must match whatever reads
 * that file.
 */
public class NotificationConfigActivity extends Activity implements
        CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_config);

        String gpsNoticeOff = getString(R.string.gps_notice_off_value);

        // ACTIONBAR
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // NOTICE MODE (bit flags: 1 = vibrate, 2 = beep, 4 = popup)
        int currentNotificationModes = getNotificationModes();

        // Each switch's state comes from its bit in the stored value; with no stored value the
        // default 3 turns vibrate (3 & 1 == 1) and beep (3 & 2 == 2) on and popup (3 & 4 == 0)
        // off.
        Switch checkboxVibrate = (Switch) findViewById(R.id.checkbox_vibrate);
        checkboxVibrate.setChecked(isSet(currentNotificationModes, 1));
        // The listener is attached only after setChecked, because setChecked would otherwise call
        // onCheckedChanged and flip the stored bit while the screen is only being filled in.
        checkboxVibrate.setOnCheckedChangeListener(this);

        Switch checkboxBeep = (Switch) findViewById(R.id.checkbox_beep);
        checkboxBeep.setChecked(isSet(currentNotificationModes, 2));
        checkboxBeep.setOnCheckedChangeListener(this);

        Switch checkboxToast = (Switch) findViewById(R.id.checkbox_toast);
        checkboxToast.setChecked(isSet(currentNotificationModes, 4));
        checkboxToast.setOnCheckedChangeListener(this);

        // POINT MODE
        PredefinedValuesAdapter<Integer> surveyPointValueAdapter = new PredefinedValuesAdapter<Integer>(
            NotificationConfigActivity.this,
            Arrays.asList(new GpsAlertValue<Integer>(GpsQualityProperties.NO_VALUE_INT, gpsNoticeOff),
                new GpsAlertValue<Integer>(1, getString(R.string.gps_notice_on_value))));

        // GPS QUALITY MODE
        PredefinedValuesAdapter<Integer> gpsQualityModeAdapter = new PredefinedValuesAdapter<Integer>(
            NotificationConfigActivity.this,
            Arrays.asList(new GpsAlertValue<Integer>(GpsQualityProperties.NO_VALUE_INT, gpsNoticeOff),
                new GpsAlertValue<Integer>(1, getString(R.string.gps_notice_on_value))));

        // WAYPOINT MAX DISTANCE MODE
        PredefinedValuesAdapter<Float> maxGotoAdapter = new PredefinedValuesAdapter<Float>(
            NotificationConfigActivity.this,
            Arrays.asList(
                new GpsAlertValue<Float>(GpsQualityProperties.NO_VALUE_FLOAT, gpsNoticeOff),
                new GpsAlertValue<Float>((float) 0.025d, "2,5 cm"),
                new GpsAlertValue<Float>((float) 0.05d, "5 cm"),
                new GpsAlertValue<Float>((float) 0.1d, "10 cm"),
                new GpsAlertValue<Float>((float) 0.2d, "20 cm"),
                new GpsAlertValue<Float>((float) 0.5d, "50 cm"),
                new GpsAlertValue<Float>((float) 1d, "1 m"),
                new GpsAlertValue<Float>((float) 2d, "2 m"),
                new GpsAlertValue<Float>((float) 5d, "5 m"),
                new GpsAlertValue<Float>((float) 10d, "10 m"),
                new GpsAlertValue<Float>((float) 20d, "20 m"),
                new GpsAlertValue<Float>((float) 50d, "50 m"),
                new GpsAlertValue<Float>((float) 5000d, "5 km")
            )
        );

        // SET INPUTS
        DropDownInstantAutoComplete gpsQualityMode;

        // Each drop-down is wired in the same order: adapter, then the stored value shown through
        // that adapter, then the selection listener for the same key.
        DropDownInstantAutoComplete waypointMaxDistanceMode = (DropDownInstantAutoComplete) findViewById(R.id.input_max_goto);
        waypointMaxDistanceMode.setAdapter(maxGotoAdapter);
        // No default is passed, so a missing maxGotoDist falls back to NO_VALUE_FLOAT, which is
        // the value of the off entry in maxGotoAdapter.
        setFloatValue("maxGotoDist", waypointMaxDistanceMode, maxGotoAdapter);
        waypointMaxDistanceMode.setOnItemClickListener(new OnAlertValueSelected<Float>(GpsQualityProperties.PREFS_NAME, waypointMaxDistanceMode, "maxGotoDist"));

        DropDownInstantAutoComplete pointMode = (DropDownInstantAutoComplete) findViewById(R.id.input_survey_point);
        pointMode.setAdapter(surveyPointValueAdapter);
        // The point-notice drop-down defaults to 1, the on entry, while the GPS quality drop-down
        // below defaults to NO_VALUE_INT, the off entry.
        setIntValue("newSurveyPoint", pointMode, surveyPointValueAdapter, 1);
        pointMode.setOnItemClickListener(new OnAlertValueSelected<Integer>(GpsQualityProperties.PREFS_NAME, pointMode, "newSurveyPoint"));

        gpsQualityMode = (DropDownInstantAutoComplete) findViewById(R.id.input_gps_quality);
        gpsQualityMode.setAdapter(gpsQualityModeAdapter);
        setIntValue("gpsQuality", gpsQualityMode, gpsQualityModeAdapter, GpsQualityProperties.NO_VALUE_INT);
        gpsQualityMode.setOnItemClickListener(new OnAlertValueSelected<Integer>(GpsQualityProperties.PREFS_NAME, gpsQualityMode, "gpsQuality"));

        // Both group layouts contain a view with the id settings_separator_item_title, so each
        // title is looked up inside its own group rather than on the whole activity.
        View surveyView = findViewById(R.id.survey_group);
        TextView  surveyViewTitle = (TextView) surveyView.findViewById(R.id.settings_separator_item_title);
        surveyViewTitle.setText(getString(R.string.gps_notice_header_survey));

        View gotoView = findViewById(R.id.goto_group);
        TextView  gotoViewTitle = (TextView) gotoView.findViewById(R.id.settings_separator_item_title);
        gotoViewTitle.setText(getString(R.string.gps_notice_header_goto));
    }

    /**
     * Bit set of the active notice modes, with 3 (vibrate and beep) when the key is missing.
     */
    private int getNotificationModes() {
        return getSharedPreferences(GpsQualityProperties.PREFS_NAME, MODE_PRIVATE)
            .getInt("noticeMode", 3);
    }

    /**
     * Reads the int stored under key, marks it as the adapter's selected value and shows the
     * adapter's display text for it in textView.
     */
    private void setIntValue(String key, TextView textView, PredefinedValuesAdapter<Integer> adapter, int defaultValue) {
        SharedPreferences prefs = getSharedPreferences(GpsQualityProperties.PREFS_NAME, MODE_PRIVATE);
        int value = prefs.getInt(key, defaultValue);
        adapter.setSelectedValue(value);
        textView.setText(adapter.getDisplayValueForSelectedValue());
    }

    /**
     * Float version of setIntValue, using NO_VALUE_FLOAT as the default.
     */
    private void setFloatValue(String key, TextView textView, PredefinedValuesAdapter<Float> adapter) {
        SharedPreferences prefs = getSharedPreferences(GpsQualityProperties.PREFS_NAME, MODE_PRIVATE);
        float value = prefs.getFloat(key, GpsQualityProperties.NO_VALUE_FLOAT);
        adapter.setSelectedValue(value);
        textView.setText(adapter.getDisplayValueForSelectedValue());
    }

    /**
     * True only when every bit of mode is present in baseValue, for example isSet(5, 4) is true
     * and isSet(5, 2) is false.
     */
    private boolean isSet(int baseValue, int mode) {
        return (baseValue & mode) == mode;
    }

    /**
     * Called for any of the three switches. It reads the stored mode again instead of keeping a
     * copy, so the result depends on the stored bits still matching the switches.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SharedPreferences prefs = getSharedPreferences(GpsQualityProperties.PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Toggle the flag belonging to the changed switch
        int currentMode = getNotificationModes();
        // XOR flips one bit, for example a stored 3 with beep toggled becomes 3 ^ 2 = 1. A switch
        // with any other id leaves the editor empty.
        if (compoundButton.getId() == R.id.checkbox_vibrate) {
            editor.putInt("noticeMode",
                (currentMode ^ 1));
        } else if (compoundButton.getId() == R.id.checkbox_beep) {
            editor.putInt("noticeMode",
                (currentMode ^ 2));
        } else if (compoundButton.getId() == R.id.checkbox_toast) {
            editor.putInt("noticeMode",
                (currentMode ^ 4));
        }

        // apply writes asynchronously, and later reads through getSharedPreferences already see
        // the new value.
        editor.apply();
    }

    private boolean hasVibrator() {
        final Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        return v.hasVibrator();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        // The Up button gives the same result as the back key, and every other item is left to the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
