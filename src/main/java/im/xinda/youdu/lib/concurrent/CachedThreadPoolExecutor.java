/*
 * Runs tasks on a cached pool whose threads are created as needed and named from threadName. Task
 * posts are wrapped in TimedTask, and FutureTask posts are submitted as they are.
 */
package im.xinda.youdu.lib.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CachedThreadPoolExecutor implements TaskExecutor {

    private static int poolSize = 4;
    private static int keepAliveSeconds = 30;
    private static TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final String threadName;
    private ExecutorService executor;

    public CachedThreadPoolExecutor(String threadName) {
        this.threadName = threadName;
        executor = Executors.newCachedThreadPool(NamedThreadFactory.create(this.threadName));
    }

    @Override
    public synchronized void post(Task task) {
        TimedTask timedTask = new TimedTask(task);
        // submit keeps any thrown error in a Future that is discarded here, so TimedTask's own
        // catch is where failures get logged.
        executor.submit(timedTask);
    }

    @Override
    public synchronized void post(FutureTask task) {
        executor.submit(task);
    }

    @Override
    public synchronized void cancel() {
        // shutdown lets already-submitted tasks finish but refuses new ones, so a new pool
        // replaces it. Being synchronized keeps post from reaching the old pool in between.
        executor.shutdown();
        executor = Executors.newCachedThreadPool(NamedThreadFactory.create(this.threadName));
    }
}
