package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * What a measurement management task reports to, on the UI thread, and the meta database it uses.
 */
public interface MeasureMngTaskFeedback {

	void onTaskProgressChange(String information);

	/**
	 * @param info a message for the user; for a successful UNZIP_TASK the unpacked folder
	 */
	void onTaskFinish(MeasureMngTaskTag tag, boolean isSuccessful, String info);

	MetaDatabaseHelper getHelper();
}
