/*
 * Action names and extra keys shared by SynchronizationService's start intent and broadcasts and
 * by whatever sends or receives them, so both sides use identical strings.
 */
package pl.com.jaldetra.tisandroid.sync;

public class SynchronizationTags {
    public static final String ACTION_FINISHED = "actionFinished";
    public static final String ACTION_PROGRESS = "actionProgress";
    public static final String KEY_FINISH_RESULT = "actionFinishResultKey";
    public static final String KEY_FINISH_RESULT_MESSAGE = "actionFinishResultMessageKey";
    public static final String KEY_PROGRESS_STATE = "progressStateKey";
    public static final String KEY_SERVICE_START_OPTION = "serviceStartOption";

}
