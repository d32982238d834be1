package pl.com.jaldetra.tisandroid.activity.preferences;

import android.app.Application;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.jaldetra.caliper.bluetooth.BluetoothManager;
import pl.com.jaldetra.caliper.stubs.CaliperStandIn;
import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.activity.SettingsActivity;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicePreferenceTest {

    private CaliperStandIn caliper;

    @After
    public void tearDown() throws Exception {
        BluetoothManager.cancel();
        if (caliper != null) {
            caliper.stop();
        }
    }

    @Test
    public void listsTheCaliperFoundByDiscoveryAndStoresTheTappedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MapProjectManager.openProject("default", 4326, app, MapProjectManager.NO_LISTENER);
        BluetoothManager.initialize(app);
        caliper = new CaliperStandIn(app);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        tap(activity, R.string.device_key);
        // The announcement comes only after the tap has opened the dialog. Idling the main looper
        // then runs whatever the announcement posted to the UI thread, before the list is read.
        assertTrue(caliper.announce());
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.devices_list);
        // Exactly one row means the single announced caliper was listed once, with no duplicate
        // entry.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(CaliperStandIn.NAME, ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals(CaliperStandIn.ADDRESS, ((TextView) row.findViewById(R.id.device_address)).getText().toString());

        row.performClick();
        // Idling runs the click handler's posted work, so the stored address can be read right
        // afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CaliperStandIn.ADDRESS, AppProperties.getInstance().getCaliperMacAddress());
    }

    /** Taps the preference with the given key in the settings list, as a user does. */
    private static void tap(SettingsActivity activity, int keyId) {
        // The root adapter yields the Preference objects in list order, so index i is also the
        // position that is clicked on the list view.
        ListAdapter items = activity.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(keyId).equals(((Preference) items.getItem(i)).getKey())) {
                // The position is also passed as the item id, and the view argument is left null.
                activity.getListView().performItemClick(null, i, i);
                // Idling lets the preference's click handling, such as opening its dialog, finish
                // before the caller goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails loudly when the key is not on the screen, instead of returning as if the tap had
        // happened.
        throw new AssertionError("no preference " + activity.getString(keyId));
    }
}
