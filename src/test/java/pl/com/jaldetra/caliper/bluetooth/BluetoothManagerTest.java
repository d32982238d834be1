package pl.com.jaldetra.caliper.bluetooth;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pl.com.jaldetra.caliper.messaging.Message;
import pl.com.jaldetra.caliper.messaging.MessageFactory;
import pl.com.jaldetra.caliper.stubs.CaliperStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

    /**
     * Filled on the main thread as broadcasts are delivered; next() removes from the front, so
     * broadcasts are checked in the order they arrived.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Queues every intent it gets, whatever filter matched.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private CaliperStandIn caliper;

    @After
    public void tearDown() throws Exception {
        BluetoothManager.cancel();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        if (caliper != null) {
            caliper.stop();
        }
    }

    @Test
    public void connectsConfiguresAndReceivesReadingsFromTheCaliper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothManager.initialize(app);
        caliper = new CaliperStandIn(app);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(app);
        // One receiver under three filters, so success, failure and message broadcasts all go into
        // the same queue.
        broadcastManager.registerReceiver(receiver, new IntentFilter(BluetoothActions.ACTION_CONNECTION_SUCCESS));
        broadcastManager.registerReceiver(receiver, new IntentFilter(BluetoothActions.ACTION_CONNECTION_FAILED));
        broadcastManager.registerReceiver(receiver, new IntentFilter(BluetoothActions.ACTION_MESSAGE_RECEIVED));

        BluetoothManager.connectToDevice(CaliperStandIn.ADDRESS);
        assertEquals(BluetoothActions.ACTION_CONNECTION_SUCCESS, next().getAction());

        BluetoothManager.sendMessage(MessageFactory.createConfigurationMessage('i', 'b'));
        assertEquals(Message.Type.CONFIGURATION_CONFIRMATION, nextMessage().getType());

        caliper.sendReading(23.5, 4);
        Message reading = nextMessage();
        assertEquals(Message.Type.SURVEY, reading.getType());
        assertEquals(23.5, reading.getValue(), 0);
        assertEquals(4, reading.getDecimalPushNo());

        caliper.stop();
        assertEquals(BluetoothActions.ACTION_CONNECTION_FAILED, next().getAction());
    }

    /**
     * Fails unless the next broadcast is a received message, then returns the Message carried
     * under the MESSAGE_EXTRA key.
     */
    private Message nextMessage() throws InterruptedException {
        Intent intent = next();
        assertEquals(BluetoothActions.ACTION_MESSAGE_RECEIVED, intent.getAction());
        return intent.getParcelableExtra("MESSAGE_EXTRA");
    }

    /** Waits up to 5 s for the next broadcast, delivering the main thread's messages meanwhile. */
    private Intent next() throws InterruptedException {
        // 500 rounds of 10 ms give the 5 s limit; idling the main looper each round lets
        // LocalBroadcastManager, which delivers on the main thread, hand over pending broadcasts.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!received.isEmpty()) {
                return received.remove(0);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast within 5 s");
    }
}
