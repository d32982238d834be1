package pl.com.jaldetra.caliper.bluetooth;

/**
 * The actions that BluetoothManager sends on the app's LocalBroadcastManager.
 */
public class BluetoothActions {

    /** A device was found by discovery; extra "DEVICE_EXTRA" is the BluetoothDevice. */
    public static final String ACTION_DEVICE_FOUND = "pl.com.jaldetra.caliper.bluetooth.ACTION_DEVICE_FOUND";

    /** The link to the caliper is open. */
    public static final String ACTION_CONNECTION_SUCCESS = "pl.com.jaldetra.caliper.bluetooth.ACTION_CONNECTION_SUCCESS";

    /** The link to the caliper could not be opened, or an open link dropped. */
    public static final String ACTION_CONNECTION_FAILED = "pl.com.jaldetra.caliper.bluetooth.ACTION_CONNECTION_FAILED";

    /** The caliper sent a message; extra "MESSAGE_EXTRA" is the Message. */
    public static final String ACTION_MESSAGE_RECEIVED = "pl.com.jaldetra.caliper.bluetooth.ACTION_MESSAGE_RECEIVED";
}
