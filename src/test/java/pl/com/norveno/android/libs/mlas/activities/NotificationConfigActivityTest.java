/*
 * Drives the notification settings screen in Robolectric the way a user would, and checks three
 * things. First, the defaults it shows on first open. Second, that each pick or switch toggle is
 * written straight to the stored settings that GpsQualityProperties reads back. Third, that a
 * newly built screen shows those stored values again. The first controller is destroyed before the
 * second screen is built, so the last block passes only if the values come from storage and not
 * from the old view state.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Application;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationConfigActivityTest {

    @Test
    public void storesTheNoticeSettingsTheGpsValidatorReads() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<NotificationConfigActivity> controller = Robolectric.buildActivity(NotificationConfigActivity.class).setup();
        NotificationConfigActivity screen = controller.get();
        DropDownInstantAutoComplete quality = (DropDownInstantAutoComplete) screen.findViewById(R.id.input_gps_quality);
        DropDownInstantAutoComplete maxGoto = (DropDownInstantAutoComplete) screen.findViewById(R.id.input_max_goto);
        DropDownInstantAutoComplete surveyPoint = (DropDownInstantAutoComplete) screen.findViewById(R.id.input_survey_point);
        assertEquals("Off", quality.getText().toString());
        assertEquals("Off", maxGoto.getText().toString());
        assertEquals("On", surveyPoint.getText().toString());
        assertTrue(((Switch) screen.findViewById(R.id.checkbox_vibrate)).isChecked());
        assertFalse(((Switch) screen.findViewById(R.id.checkbox_toast)).isChecked());

        // List positions are picked, not labels. Position 8 of the max-goto list is expected to
        // read "5 m" and store 5, so reordering that list changes both asserts below.
        pick(quality, 1);
        pick(maxGoto, 8);
        pick(surveyPoint, 0);
        screen.findViewById(R.id.checkbox_toast).performClick();
        screen.findViewById(R.id.checkbox_vibrate).performClick();

        assertEquals("On", quality.getText().toString());
        assertEquals("5 m", maxGoto.getText().toString());
        // No save button is pressed, so these reads show that each pick and toggle is stored at
        // once.
        assertEquals(1, GpsQualityProperties.getGpsQuality(app));
        assertEquals(5f, GpsQualityProperties.getMaxGotoDist(app), 0);
        // Picking position 0 for the survey point stores NO_VALUE_INT rather than a number.
        assertEquals(GpsQualityProperties.NO_VALUE_INT, GpsQualityProperties.getNewSurveyPoint(app));
        // Toast started off and vibrate on. After one click on each, the stored mode is expected
        // to be 2 | 4, which is 6.
        assertEquals(2 | 4, GpsQualityProperties.getNoticeMode(app));
        controller.pause().stop().destroy();

        NotificationConfigActivity again = Robolectric.buildActivity(NotificationConfigActivity.class).setup().get();
        assertEquals("5 m", ((DropDownInstantAutoComplete) again.findViewById(R.id.input_max_goto)).getText().toString());
        assertEquals("On", ((DropDownInstantAutoComplete) again.findViewById(R.id.input_gps_quality)).getText().toString());
        assertTrue(((Switch) again.findViewById(R.id.checkbox_toast)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.checkbox_vibrate)).isChecked());
    }

    /** Opens the field's list and picks the choice at the position, as a tap on it does. */
    private static void pick(DropDownInstantAutoComplete field, int position) {
        field.performClick();
        // Fails here, and not at a later assert, if a click no longer opens the list.
        assertTrue(field.isPopupShowing());
        // Calls the field's item listener directly, with null for the list and row views and the
        // position reused as the id. It works only while that listener reads no more than the
        // position or id.
        field.getOnItemClickListener().onItemClick(null, null, position, position);
        // Closes the popup so the next pick starts with no list showing.
        field.dismissDropDown();
    }
}
