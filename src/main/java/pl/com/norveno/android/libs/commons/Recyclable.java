package pl.com.norveno.android.libs.commons;

/**
 * An object holding resources (listeners, receivers, tasks) that must be released explicitly once
 * it is no longer used.
 */
public interface Recyclable {

    /**
     * Releases the held resources. Calling it again has no further effect.
     */
    void recycle();

    /**
     * @return true once {@link #recycle()} has been called
     */
    boolean isRecycled();
}
