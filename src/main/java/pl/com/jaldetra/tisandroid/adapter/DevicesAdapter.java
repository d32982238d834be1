/*
 * Shows a caller-owned list of Bluetooth devices in a RecyclerView, one row per entry with its
 * name and address. The adapter keeps a reference to the list, not a copy, so the count and
 * positions read it live, and the caller must notify after changing it. A row tap passes the bound
 * device object, not its position, to the listener.
 */
package pl.com.jaldetra.tisandroid.adapter;

import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.jaldetra.tisandroid.R;
import pl.com.jaldetra.tisandroid.listener.OnDeviceItemClickListener;

/**
 * One row per Bluetooth device, showing its name and address; tapping a row reports its device to
 * the listener. The list is the caller's, so the caller notifies changes.
 */
public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

    private final ArrayList<BluetoothDevice> devices;
    private final OnDeviceItemClickListener listener;

    public DevicesAdapter(ArrayList<BluetoothDevice> devices, OnDeviceItemClickListener listener) {
        this.devices = devices;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.devices_list_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Captured as final at bind time, so a tap reports this device even if the list shifts,
        // until the row is bound again.
        final BluetoothDevice device = devices.get(position);
        holder.name.setText(device.getName());
        holder.address.setText(device.getAddress());
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onDeviceItemClick(device);
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final TextView address;

        ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so each bind reuses the views instead of searching the
            // row again.
            name = itemView.findViewById(R.id.device_name);
            address = itemView.findViewById(R.id.device_address);
        }
    }
}
