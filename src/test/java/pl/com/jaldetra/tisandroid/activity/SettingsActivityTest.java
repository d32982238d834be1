/*
 * Drives the settings screen under Robolectric the way a user would, then checks the values that
 * AppProperties reports afterwards. A project is opened before the activity is built. open() finds
 * a preference row by its key string, clicks that row and drains the main looper, so the
 * preference's dialog exists before the test fetches it with
 * ShadowAlertDialog.getLatestAlertDialog().
 */
package pl.com.jaldetra.tisandroid.activity;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.jaldetra.tisandroid.R;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void storesTheUserNameAndTheUnit() {
        MapProjectManager.openProject("default", 4326, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        EditTextPreference userName = (EditTextPreference) open(activity, R.string.user_name_key);
        userName.getEditText().setText("Anna Kowalska");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper runs the work the OK click posted, so the stored name is read
        // only after the dialog has closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna Kowalska", AppProperties.getInstance().getUserName());

        open(activity, R.string.unit_key);
        // Picking list entry 1 must store "i". Picking entry 0 next must store "c", which shows
        // that a choice overwrites an earlier one and not just an unset value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("i", AppProperties.getInstance().getCaliperUnit());

        open(activity, R.string.unit_key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("c", AppProperties.getInstance().getCaliperUnit());
    }

    /** Taps the preference with the given key in the settings list, as a user does. */
    private static Preference open(SettingsActivity activity, int keyId) {
        ListAdapter items = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Each adapter item is compared by the key string resolved from the resource id. The
            // first match is clicked, with its position passed both as the position and as the id.
            if (activity.getString(keyId).equals(((Preference) items.getItem(i)).getKey())) {
                activity.getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return (Preference) items.getItem(i);
            }
        }
        // When no row carries the key, the test fails with the key's text instead of returning
        // null.
        throw new AssertionError("no preference " + activity.getString(keyId));
    }
}
