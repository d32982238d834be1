/*
 * Lets the user pick a Bluetooth caliper from a discovery list and stores its MAC address. The
 * constructor shows the stored address from AppProperties as the summary. Each time the dialog
 * opens, the list view is built, the local receiver is registered and BluetoothManager is
 * cancelled and asked to connect. Each found-device broadcast appends to devices and refreshes the
 * adapter. Tapping a device records its address and dismisses the dialog. Closing the dialog
 * unregisters the receiver, empties the list and writes the address to AppProperties and the
 * preference store.
 */
package pl.com.jaldetra.tisandroid.activity.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.ArrayList;

import pl.com.jaldetra.caliper.bluetooth.BluetoothActions;
import pl.com.jaldetra.caliper.bluetooth.BluetoothManager;
import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.adapter.DevicesAdapter;
import pl.com.jaldetra.tisandroid.listener.OnDeviceItemClickListener;
import pl.com.norveno.android.libs.properties.AppProperties;

public class DevicePreference extends DialogPreference {

    /**
     * The address that onDialogClosed saves; it starts as the stored value, so closing without a
     * tap saves that value again.
     */
    private String address = "";
    private LocalBroadcastManager broadcastManager;
    private RecyclerView recyclerView;
    private DevicesAdapter adapter;
    private ArrayList<BluetoothDevice> devices;
    private ProgressBar progressBar;
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothActions.ACTION_DEVICE_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra("DEVICE_EXTRA");
                // Each broadcast appends without a duplicate check, so a device reported twice is
                // listed twice.
                devices.add(device);
                adapter.notifyDataSetChanged();
            } else if (action.equals(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    public DevicePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        broadcastManager = LocalBroadcastManager.getInstance(context);
        devices = new ArrayList<BluetoothDevice>();
        address = AppProperties.getInstance().getCaliperMacAddress();
        setSummary(address);
    }

    @Override
    protected View onCreateDialogView() {
        // DialogPreference rebuilds this view on every opening, so the receiver is registered here
        // and unregistered in onDialogClosed once per dialog.
        View view = View.inflate(getContext(),R.layout.dialog_devices,null);
        recyclerView = view.findViewById(R.id.devices_list);
        progressBar = view.findViewById(R.id.progress_bar);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new DevicesAdapter(devices,new OnDeviceItemClickListener() {

            @Override
            public void onDeviceItemClick(BluetoothDevice device) {
                // Only the summary and field change here; the value is written out when the dialog
                // closes.
                getDialog().dismiss();
                setSummary(device.getAddress());
                address = device.getAddress();
            }
        });
        recyclerView.setAdapter(adapter);
        broadcastManager.registerReceiver(receiver,new IntentFilter(BluetoothActions.ACTION_DEVICE_FOUND));
        // cancel() is called before connect(); the cast needs this preference to be hosted by an
        // Activity context.
        BluetoothManager.cancel();
        BluetoothManager.connect((Activity)getContext(), true);

        return view;
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        AlertDialog alertDialog = (AlertDialog) getDialog();
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // With the positive button hidden, a choice can only be made by tapping a device, though
        // the negative button still closes the dialog.
        positiveButton.setVisibility(View.GONE);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        broadcastManager.unregisterReceiver(receiver);
        devices.clear();
        // Saves whatever the button result was, so a negative close also persists the current
        // address.
        AppProperties.getInstance().setCaliperMacAddress(address);
        persistString(address);
        super.onDialogClosed(positiveResult);
    }
}
