package pl.com.norveno.android.mapview.components;

import android.support.v4.content.LocalBroadcastManager;

import pl.com.norveno.android.libs.commons.content.StartableComponentBase;

/**
 * A startable component that talks to the map view by local broadcasts.
 */
public abstract class BroadcastingComponentBase extends StartableComponentBase {

	protected final LocalBroadcastManager localBroadcastManager;

	public BroadcastingComponentBase(LocalBroadcastManager localBroadcastManager) {
		this.localBroadcastManager = localBroadcastManager;
	}

	public LocalBroadcastManager getLocalBroadcastManager() {
		return localBroadcastManager;
	}
}
