/*
 * Adapts a BackgroundJob to Callable. Any exception goes to CrashHandler and the log, and the call
 * returns null, so the wrapping future completes normally instead of failing.
 */
package im.xinda.youdu.utils.task;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.utils.CrashHandler;

import java.util.concurrent.Callable;

public class TaskCallable<V> implements Callable<V> {

    private final BackgroundJob<V> task;

    public TaskCallable(BackgroundJob<V> task) {
        this.task = task;
    }

    @Override
    public V call() {
        try {
            return task.call();
        } catch (Exception e) {
            CrashHandler.getInstance().handleException(e);
            LogUtils.error(e);
        }
        return null;
    }
}
