package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;
import android.os.AsyncTask;

import org.greenrobot.eventbus.EventBus;

import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;

/**
 * A measurement management task: it runs in the background, reports its progress as messages and
 * its end (success and a message) to its feedback; a task that changed the features drawn on the
 * map posts MLasMainActivity.ReloadTopLayersEvent. After a configuration change the task is
 * handed to the new activity and feedback with attach().
 */
public abstract class MeasureMngCommonTask<Params> extends AsyncTask<Params, String, Boolean> {

	private final MeasureMngTaskTag tag;
	protected Activity activity;
	protected MeasureMngTaskFeedback feedback;
	/** The message the end is reported with. */
	protected String info;
	private boolean finished;

	protected MeasureMngCommonTask(Activity activity, MeasureMngTaskFeedback feedback, MeasureMngTaskTag tag) {
		this.activity = activity;
		this.feedback = feedback;
		this.tag = tag;
	}

	public MeasureMngTaskTag getTag() {
		return tag;
	}

	/**
	 * Points the task at a new activity and feedback.
	 */
	public void attach(Activity activity, MeasureMngTaskFeedback feedback) {
		this.activity = activity;
		this.feedback = feedback;
	}

	public boolean isFinished() {
		return finished;
	}

	protected void reportProgress(String message) {
		publishProgress(message);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		if (feedback != null) {
			feedback.onTaskProgressChange(values[0]);
		}
	}

	/**
	 * Whether the task changes the features drawn on the map when it succeeds.
	 */
	protected boolean changesMapData() {
		return false;
	}

	@Override
	protected void onPostExecute(Boolean successful) {
		finished = true;
		if (successful && changesMapData()) {
			EventBus.getDefault().post(new MLasMainActivity.ReloadTopLayersEvent());
		}
		if (feedback != null) {
			feedback.onTaskFinish(tag, successful, info);
		}
	}
}
