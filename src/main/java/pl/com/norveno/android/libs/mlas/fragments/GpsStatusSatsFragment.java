package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Page of the GPS status screen with the satellites of the last fix. Argument
 * "satelliteShowingMode": 0 the rover's satellites, 1 those of an advanced receiver's base (no
 * reader reports them yet); "gpsActive" (absent = true) false shows that GPS is off.
 */
public class GpsStatusSatsFragment extends Fragment implements GpsMapComponent.GpsDataChangedListener {

	private TextView text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gps_status_sats, container, false);
		text = (TextView) view.findViewById(R.id.gps_status_sats);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		onDataChanged(MapComponent.getInstance().getGpsComponent());
	}

	@Override
	public void onDataChanged(GpsMapComponent gpsComponent) {
		if (text == null || getActivity() == null)
			return;
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		if (!args.getBoolean("gpsActive", true)) {
			text.setText(R.string.gps_status_off);
			return;
		}
		GpsPacketData packet = gpsComponent.getLastGpsPacket();
		if (args.getInt("satelliteShowingMode", 0) == 0 && packet != null && packet.satellites != null) {
			text.setText(getString(R.string.gps_status_satellites_used, packet.satellites));
		} else {
			text.setText(R.string.gps_status_no_satellites);
		}
	}

	@Override
	public void onStartUpdatingGps() {
	}

	@Override
	public void onStopUpdatingGps() {
	}
}
