package pl.com.norveno.android.libs.mlasextension.mapview;

/**
 * A host of the map that can tell whether a survey is being recorded on it.
 */
public interface MeasurementAwareActivity {

	boolean isMeasurementToolExecuting();
}
