/*
 * Posts tasks to the Android main looper through one Handler shared by every instance. Because of
 * that sharing, cancel removes all pending callbacks and messages on that Handler.
 */
package im.xinda.youdu.lib.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.FutureTask;

public class MainThreadExecutor implements TaskExecutor {

    private final static Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void post(Task task) {
        TimedTask timedTask = new TimedTask(task);
        handler.post(timedTask);
    }

    @Override
    public void post(FutureTask task) {
        handler.post(task);
    }

    public boolean postDelayed(Task task, long delayMillis) {
        // Delayed Task posts pass ignoreMonitor as true, so they are never registered with
        // TimeoutMonitor.
        TimedTask runnable = new TimedTask(task, true);
        return postDelayed(runnable, delayMillis);
    }

    @Override
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public boolean postDelayed(TimedTask timedTask, long delayMillis) {
        return handler.postDelayed(timedTask, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
