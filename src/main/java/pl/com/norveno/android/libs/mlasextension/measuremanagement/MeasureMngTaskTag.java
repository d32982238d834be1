package pl.com.norveno.android.libs.mlasextension.measuremanagement;

/**
 * Which measurement management task finished.
 */
public enum MeasureMngTaskTag {
	UNZIP_TASK,
	IMPORT_TASK,
	EXPORT_TASK,
	CLEAR_LAYER_TASK
}
