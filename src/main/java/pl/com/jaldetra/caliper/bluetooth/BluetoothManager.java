package pl.com.jaldetra.caliper.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import pl.com.jaldetra.caliper.messaging.Message;
import pl.com.jaldetra.caliper.messaging.MessageFactory;

/**
 * The app's one Classic Bluetooth link to the caliper (RFCOMM, serial port profile) and the search
 * for calipers. Every event goes out on the app's LocalBroadcastManager as an action of
 * BluetoothActions. Frames from the caliper that MessageFactory cannot read are skipped.
 * initialize must be called before anything else.
 */
public class BluetoothManager {

    private static final String TAG = "BluetoothManager";

    /** The serial port profile. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final int REQUEST_ENABLE_BLUETOOTH = 1701;

    private static Context context;
    private static Link link;
    private static boolean searching;
    /** Addresses found since the search started, so each device is reported once. */
    private static final Set<String> foundAddresses = new HashSet<String>();

    /**
     * Registered on the app context while a search is on: reports each found device, and starts
     * discovery once an adapter that was off reports STATE_ON.
     */
    private static final BroadcastReceiver searchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if ((device != null) && foundAddresses.add(device.getAddress())) {
                    Intent found = new Intent(BluetoothActions.ACTION_DEVICE_FOUND);
                    found.putExtra("DEVICE_EXTRA", device);
                    broadcast(found);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                    && (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                    == BluetoothAdapter.STATE_ON)) {
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            }
        }
    };

    /**
     * Keeps the application context. It may be called off the main thread.
     */
    public static void initialize(Context context) {
        BluetoothManager.context = context.getApplicationContext();
    }

    public static boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return (adapter != null) && adapter.isEnabled();
    }

    /**
     * Asks the user to switch Bluetooth on when it is off. With discover, also searches for
     * devices (once the adapter is on) and reports each one as ACTION_DEVICE_FOUND, until cancel.
     * Does nothing on a device without Bluetooth.
     */
    public static synchronized void connect(Activity activity, boolean discover) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (!adapter.isEnabled()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    REQUEST_ENABLE_BLUETOOTH);
        }
        if (discover) {
            if (!searching) {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                context.registerReceiver(searchReceiver, filter);
                searching = true;
            }
            foundAddresses.clear();
            if (adapter.isEnabled()) {
                adapter.startDiscovery();
            }
        }
    }

    /**
     * Opens the link to the device with the given MAC address on a worker thread, closing any link
     * that is open. Reports ACTION_CONNECTION_SUCCESS or ACTION_CONNECTION_FAILED; then each
     * message from the caliper as ACTION_MESSAGE_RECEIVED, and ACTION_CONNECTION_FAILED when the
     * link drops.
     */
    public static synchronized void connectToDevice(String mac) {
        if (link != null) {
            link.close();
        }
        link = new Link(mac);
        link.start();
    }

    /**
     * Writes the message's frame on the calling thread. It is dropped when no link is open; a
     * failed write closes the link, which reports ACTION_CONNECTION_FAILED.
     */
    public static void sendMessage(Message message) {
        Link current;
        synchronized (BluetoothManager.class) {
            current = link;
        }
        if (current != null) {
            current.write(MessageFactory.encode(message));
        }
    }

    /**
     * Stops the search and closes the link, without reporting anything.
     */
    public static synchronized void cancel() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        if (searching) {
            context.unregisterReceiver(searchReceiver);
            searching = false;
        }
        if (link != null) {
            link.close();
            link = null;
        }
    }

    private static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * One link: connects, then reads frames until the link drops or close is called.
     */
    private static class Link extends Thread {

        private final String mac;
        private volatile BluetoothSocket socket;
        private volatile boolean closed;

        Link(String mac) {
            super("caliper link");
            this.mac = mac;
        }

        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                finish();
                return;
            }
            try {
                // A running discovery slows the connection down.
                adapter.cancelDiscovery();
                socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            } catch (IOException | IllegalArgumentException e) {
                // IllegalArgumentException: not a MAC address.
                Log.w(TAG, "cannot connect to " + mac, e);
                finish();
                return;
            }
            if (closed) {
                closeSocket();
                return;
            }
            broadcast(new Intent(BluetoothActions.ACTION_CONNECTION_SUCCESS));
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                String frame;
                while ((frame = reader.readLine()) != null) {
                    Message message = MessageFactory.decode(frame);
                    if (message == null) {
                        Log.w(TAG, "malformed frame skipped: " + frame);
                    } else if (!closed) {
                        Intent received = new Intent(BluetoothActions.ACTION_MESSAGE_RECEIVED);
                        received.putExtra("MESSAGE_EXTRA", message);
                        broadcast(received);
                    }
                }
            } catch (IOException e) {
                // The link dropped, or close was called.
            }
            finish();
        }

        void write(String frame) {
            BluetoothSocket current = socket;
            if ((current == null) || !current.isConnected()) {
                return;
            }
            try {
                current.getOutputStream().write(frame.getBytes("US-ASCII"));
            } catch (IOException e) {
                Log.w(TAG, "cannot write to " + mac, e);
                closeSocket();
                // The reader may not notice a closed socket by itself.
                interrupt();
            }
        }

        void close() {
            closed = true;
            closeSocket();
            interrupt();
        }

        /**
         * Closes the socket and reports the failure unless close was called.
         */
        private void finish() {
            closeSocket();
            if (!closed) {
                broadcast(new Intent(BluetoothActions.ACTION_CONNECTION_FAILED));
            }
        }

        private void closeSocket() {
            BluetoothSocket current = socket;
            if (current != null) {
                try {
                    current.close();
                } catch (IOException e) {
                    Log.w(TAG, "cannot close the link to " + mac, e);
                }
            }
        }
    }
}
