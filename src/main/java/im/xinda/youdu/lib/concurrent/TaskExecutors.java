/*
 * Hands out executors: one shared main-thread executor, one shared cached pool named
 * GlobalConcurrent, and a new single-thread executor, with its own thread, on every singleThread
 * call.
 */
package im.xinda.youdu.lib.concurrent;

import android.os.Looper;

public class TaskExecutors {

    private final static MainThreadExecutor mainThread = new MainThreadExecutor();
    private static CachedThreadPoolExecutor globalExecutor = new CachedThreadPoolExecutor("GlobalConcurrent");


    public static MainThreadExecutor mainThread() {
        return mainThread;
    }


    public static TaskExecutor global() {
        return globalExecutor;
    }

    public static TaskExecutor singleThread(String threadName) {
        return new SingleThreadExecutor(threadName);
    }


    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
}
