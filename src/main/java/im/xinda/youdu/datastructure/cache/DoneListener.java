/*
 * Callback that a KeyedFuture calls, passing itself, once its computation has finished.
 */
package im.xinda.youdu.datastructure.cache;

public interface DoneListener {
    void onDone(KeyedFuture future) ;
}
