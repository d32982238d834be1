// Stands in for the Bluetooth caliper device, which no build machine has: it plays the caliper for
// runs and tests over Robolectric's Bluetooth shadows.
package pl.com.jaldetra.caliper.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

import pl.com.jaldetra.caliper.messaging.Message;
import pl.com.jaldetra.caliper.messaging.MessageFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * A caliper named NAME at ADDRESS. Creating it switches the shadow adapter on; announce() makes
 * it found by a running discovery; it answers each configuration frame the app sends with a
 * confirmation and keeps the last one (getConfiguration); sendReading sends a reading. Its link
 * is the shadow RFCOMM socket: the socket's input feeder carries the caliper's frames to the app
 * and its output sink the app's frames to the caliper. The shadows give every device that one socket, so there is one stand-in at a time.
 *
 * Usage: {@code new CaliperStandIn(context)}, let the app discover it ({@code announce()}) or
 * connect to {@code ADDRESS}, {@code sendReading(23.5, 1)}, and {@code stop()} at the end.
 */
public class CaliperStandIn {

    public static final String ADDRESS = "00:12:6F:CA:11:01";
    public static final String NAME = "Caliper";

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private final BluetoothDevice device;
    private final OutputStream toApp;
    private final BufferedReader fromApp;
    private final Thread responder;
    private volatile Message configuration;

    public CaliperStandIn(Context context) throws IOException {
        this.context = context.getApplicationContext();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        toApp = shadowOf(socket).getInputStreamFeeder();
        fromApp = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink(), "US-ASCII"));
        responder = new Thread(new Runnable() {

            @Override
            public void run() {
                answer();
            }
        }, "caliper stand-in");
        responder.start();
    }

    /**
     * Sends ACTION_FOUND for this caliper if the adapter is discovering, as a caliper in range
     * would be found.
     *
     * @return whether it was sent
     */
    public boolean announce() {
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            return false;
        }
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        found.putExtra(BluetoothDevice.EXTRA_NAME, NAME);
        context.sendBroadcast(found);
        return true;
    }

    /**
     * Sends one reading, as a press of the caliper's button does; readings of one press share its
     * push number.
     */
    public void sendReading(double value, int pushNo) throws IOException {
        send(MessageFactory.createSurveyMessage(value, pushNo));
    }

    /**
     * The last configuration the app sent, or null.
     */
    public Message getConfiguration() {
        return configuration;
    }

    /**
     * Switches the caliper off: it stops answering and its link ends, as the app sees a drop.
     */
    public void stop() throws IOException {
        responder.interrupt();
        toApp.close();
    }

    private synchronized void send(Message message) throws IOException {
        toApp.write(MessageFactory.encode(message).getBytes("US-ASCII"));
        toApp.flush();
    }

    /**
     * Reads the app's frames until stop, confirming each configuration.
     */
    private void answer() {
        try {
            String frame;
            while ((frame = fromApp.readLine()) != null) {
                Message message = MessageFactory.decode(frame);
                if ((message != null) && (message.getType() == Message.Type.CONFIGURATION)) {
                    configuration = message;
                    send(MessageFactory.createConfirmationMessage());
                }
            }
        } catch (IOException e) {
            // stopped, or the app's side is gone
        }
    }
}
