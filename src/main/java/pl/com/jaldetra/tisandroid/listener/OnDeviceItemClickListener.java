/*
 * Callback for a click on a Bluetooth device item, passing the clicked device.
 */
package pl.com.jaldetra.tisandroid.listener;

import android.bluetooth.BluetoothDevice;

public interface OnDeviceItemClickListener {

    public void onDeviceItemClick(BluetoothDevice device);

}
