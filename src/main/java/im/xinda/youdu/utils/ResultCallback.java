package im.xinda.youdu.utils;

/**
 * Receives the result of an asynchronous call.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
