package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

/**
 * A component with a start/stop life cycle. startComponent and stopComponent act only on a change
 * of state, so repeated calls are harmless; subclasses put their work in the two instance hooks.
 */
public abstract class StartableComponentBase {

	private boolean started = false;

	public synchronized void startComponent(Context context) {
		if (!started) {
			started = true;
			startComponentInstance(context);
		}
	}

	public synchronized void stopComponent() {
		if (started) {
			stopComponentInstance();
			started = false;
		}
	}

	public boolean isStartedComponent() {
		return started;
	}

	protected void startComponentInstance(Context context) {
	}

	protected void stopComponentInstance() {
	}
}
