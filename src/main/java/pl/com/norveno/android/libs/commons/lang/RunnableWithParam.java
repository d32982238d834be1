package pl.com.norveno.android.libs.commons.lang;

/**
 * A {@link Runnable} that carries one value given at construction, so an anonymous subclass can
 * use it in {@link #run()} through {@link #param} without a final local variable.
 *
 * @param <T> type of the carried value
 */
public abstract class RunnableWithParam<T> implements Runnable {

    /** The value passed to the constructor. */
    protected final T param;

    public RunnableWithParam(T param) {
        this.param = param;
    }
}
