/*
 * Runs posted tasks in submission order on a single thread named from threadName. Task posts get
 * TimedTask monitoring and exception handling, while FutureTask posts are submitted unwrapped.
 */
package im.xinda.youdu.lib.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class SingleThreadExecutor implements TaskExecutor {

    private final ExecutorService executor;

    public SingleThreadExecutor(String threadName) {
        executor = Executors.newSingleThreadExecutor(NamedThreadFactory.create(threadName));
    }

    @Override
    public void post(Task task) {
        TimedTask timedTask = new TimedTask(task);
        executor.submit(timedTask);
    }

    @Override
    public void post(FutureTask task) {
        executor.submit(task);
    }

    @Override
    public void cancel() {
    }
}
