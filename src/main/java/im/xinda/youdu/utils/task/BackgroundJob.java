/*
 * A unit of background work that returns a value and may throw.
 */
package im.xinda.youdu.utils.task;

public interface BackgroundJob<V> {
    public V call() throws Exception;
}
