/*
 * An image button whose image and activated flag follow the GPS component's state and whether
 * location is enabled. It shows the off image until updateState is first called.
 */
package pl.com.norveno.android.mapview.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.mlas.R;

/**
 * The GPS on/off button; its image tells the state: off, searching, fix, or error.
 */
public class GpsButtonView extends ImageButton {

	public GpsButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.map_view_gps_off);
	}

	public void updateState(GpsComponentStateType state, boolean locationEnabled) {
		int image;
		// Disabled location outranks any state, so even a fix shows the off image. Any state not
		// named here shows the searching image.
		if (!locationEnabled || state == GpsComponentStateType.NOT_SEARCHING)
			image = R.drawable.map_view_gps_off;
		else if (state == GpsComponentStateType.FIX)
			image = R.drawable.map_view_gps_fix;
		else if (state == GpsComponentStateType.NMEA_ERROR)
			image = R.drawable.map_view_gps_error;
		else
			image = R.drawable.map_view_gps_searching;
		setImageResource(image);
		// The activated flag follows only the location flag, even when the state is an error.
		setActivated(locationEnabled);
	}
}
