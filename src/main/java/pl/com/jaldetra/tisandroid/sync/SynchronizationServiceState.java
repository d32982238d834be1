package pl.com.jaldetra.tisandroid.sync;

/**
 * The last state of SynchronizationService. success and message mean something only when the
 * status is FINISHED.
 */
public class SynchronizationServiceState {

    public enum Status {
        IDLE,
        IN_PROGRESS,
        FINISHED
    }

    public final Status status;
    public final boolean success;
    public final String message;

    public SynchronizationServiceState(Status status, boolean success, String message) {
        this.status = status;
        this.success = success;
        this.message = message;
    }

    @Override
    public String toString() {
        return "SynchronizationServiceState{status=" + status + ", success=" + success
                + ", message=" + message + "}";
    }
}
