package pl.com.norveno.android.libs.gps.data;

import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;

/**
 * The reader state a packet was read in, and whether the packet passed the quality validation.
 */
public class GpsPacketState {
	public final GpsComponentStateType stateType;
	public boolean valid = true;

	public GpsPacketState(GpsComponentStateType stateType) {
		this.stateType = stateType;
	}
}
