/*
 * Shows the GPS component's last packet as labelled lines in one TextView, refreshed on resume and
 * whenever the component calls onDataChanged. The start and stop callbacks do nothing.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Page of the GPS status screen with the last fix: state, latitude, longitude, altitude, accuracy
 * and time. Argument "gpsActive" (absent = true) false shows that GPS is off.
 */
public class GpsStatusTextFragment extends Fragment implements GpsMapComponent.GpsDataChangedListener {

	private TextView text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gps_status_text, container, false);
		text = (TextView) view.findViewById(R.id.gps_status_text);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		onDataChanged(MapComponent.getInstance().getGpsComponent());
	}

	@Override
	public void onDataChanged(GpsMapComponent gpsComponent) {
		// Data may arrive before the view exists or after the fragment is detached; both cases
		// return without touching the view.
		if (text == null || getActivity() == null)
			return;
		// Without arguments, GPS counts as active.
		if (getArguments() != null && !getArguments().getBoolean("gpsActive", true)) {
			text.setText(R.string.gps_status_off);
			return;
		}
		GpsPacketData packet = gpsComponent.getLastGpsPacket();
		if (packet == null) {
			text.setText(R.string.gps_status_no_fix);
			return;
		}
		StringBuilder sb = new StringBuilder();
		line(sb, R.string.gps_status_state, packet.state.stateType.name());
		// Values use Locale.US, so the decimal separator is a point in any locale: latitude
		// 52.1234567 prints as "52.1234567°". The time uses the device's default date-time format.
		line(sb, R.string.gps_status_latitude, String.format(Locale.US, "%.7f°", packet.latitude));
		line(sb, R.string.gps_status_longitude, String.format(Locale.US, "%.7f°", packet.longitude));
		line(sb, R.string.gps_status_altitude, String.format(Locale.US, "%.1f m", packet.altitude));
		// Accuracy is optional; when it has no value, its line is left out.
		if (packet.accuracy != null)
			line(sb, R.string.gps_status_accuracy, String.format(Locale.US, "%.1f m", packet.accuracy));
		line(sb, R.string.gps_status_time, DateFormat.getDateTimeInstance().format(new Date(packet.locationTime)));
		// trim removes the newline that line() adds after the last entry.
		text.setText(sb.toString().trim());
	}

	private void line(StringBuilder sb, int labelResId, String value) {
		// Each entry is "label: value" followed by a newline.
		sb.append(getString(labelResId)).append(": ").append(value).append('\n');
	}

	@Override
	public void onStartUpdatingGps() {
	}

	@Override
	public void onStopUpdatingGps() {
	}
}
