package pl.com.norveno.android.libs.features;

/**
 * Whether a feature of the app is offered. Sent in intents, so it is Serializable as every enum.
 */
public enum AppFeatureState {
	ENABLED, DISABLED
}
