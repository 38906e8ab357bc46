/*
 * A lazily created singleton thread that takes AsyncTask2s from a queue and hands each one to a
 * cached thread pool. The constructor starts the thread. A task with dependents runs only once all
 * of them are done. If any dependent is cancelled, the task is cancelled instead; otherwise it
 * goes back to the tail of the queue to be checked again. Keyed submissions also map the key to
 * the task until it finishes, so callers can ask whether work for that key is still outstanding.
 */
package im.xinda.youdu.utils.task;

import im.xinda.youdu.lib.concurrent.NamedThreadFactory;
import im.xinda.youdu.lib.log.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BackgroundTaskManager extends Thread {
    private static BackgroundTaskManager instance;

    private int corePoolSize = 4;// 核心线程数
    private int keepAliveTime = 30;// 该参数表示存活时间：
    private TimeUnit keepAliveUnit = TimeUnit.SECONDS;// 该参数的单位
    private final LinkedBlockingQueue<Runnable> runnableQueue = new LinkedBlockingQueue<>();
    private BlockingQueue<AsyncTask2 > pendingTasks;

    private final ExecutorService pool;
    private AsyncTask2<Object> currentTask;

    ConcurrentHashMap<String, AsyncTask2> keyedTasks = new ConcurrentHashMap<>();


    private BackgroundTaskManager() {
        pendingTasks = new LinkedBlockingQueue<>();
        // A cached pool creates threads as needed, so every ready task starts without waiting for
        // a free worker.
        pool = Executors.newCachedThreadPool(NamedThreadFactory.create("OperationManager"));

        // Starting here means the dispatch loop is running by the time getInstance first returns.
        this.start();
    }

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null)
            instance = new BackgroundTaskManager();
        return instance;
    }

    public void enqueue(AsyncTask2 task) {
        pendingTasks.offer(task);
    }

    /**
     * The callback removes the key only while it still maps to this task, so a newer task under
     * the same key is not dropped when an older one finishes. It replaces any callback the task
     * already had.
     */
    private void putKeyedTask(final String key, final AsyncTask2 task) {
        task.setCallback(new AsyncTask2.TaskDoneListener() {
            @Override
            public void onDone() {
                keyedTasks.remove(key, task);
            }
        });
        pendingTasks.offer(task);
        keyedTasks.put(key, task);
    }

    /**
     * cancel(false) leaves an already running job uninterrupted, and it still fires the task's
     * done callback.
     */
    private void removeTask(AsyncTask2 task) {
        pendingTasks.remove(task);
        task.cancel(false);
    }

    public static void cancelTask(AsyncTask2 task) {
        getInstance().removeTask(task);
    }

    public static boolean hasKeyedTask(String key) {
        return getInstance().keyedTasks.containsKey(key);
    }

    public static void submitTask(AsyncTask2 task) {
        getInstance().enqueue(task);
    }

    public static void submitKeyedTask(String key, AsyncTask2 task) {
        getInstance().putKeyedTask(key, task);
    }

    @Override
    public void run() {
        while (true) {
            try {
                currentTask = pendingTasks.take();
                if (currentTask.getDependents() == null || currentTask.getDependents().isEmpty()) {
                    pool.execute(currentTask);
                } else {
                    boolean allDone = true;
                    boolean cancelled = false;
                    // A dependent that is done because it was cancelled is caught by the
                    // isCancelled check, which ends the scan at once.
                    for (AsyncTask2 dependent : currentTask.getDependents()) {
                        if (!dependent.isDone()) {
                            allDone = false;
                        }
                        if (dependent.isCancelled()) {
                            cancelled = true;
                            break;
                        }
                    }
                    if (allDone && !cancelled) {
                        pool.execute(currentTask);
                    } else if (!cancelled) {
                        // A task that is not ready is re-queued at the tail and examined again on
                        // a later pass.
                        pendingTasks.offer(currentTask);
                    }
                    if (cancelled) {
                        // Cancelling fires the done callback, which clears any keyed entry for
                        // this task.
                        currentTask.cancel(false);
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt is only logged, so this loop never exits.
                LogUtils.error(e);
            }
        }
    }
}
