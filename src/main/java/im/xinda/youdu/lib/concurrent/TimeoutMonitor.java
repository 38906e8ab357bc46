/*
 * Runs one background thread, started on the first getInstance call, that checks tracked
 * TimedTasks about every 2 seconds. Each pass drains the shared deque: a task over 30 seconds is
 * reported once and dropped, and a finished task is dropped. A task that has not started or is
 * still running is put back for the next pass.
 */
package im.xinda.youdu.lib.concurrent;

import im.xinda.youdu.lib.log.LogUtils;

import java.util.LinkedList;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class TimeoutMonitor extends Thread {

    private static TimeoutMonitor instance;
    private static BlockingDeque<TimedTask> pending = new LinkedBlockingDeque<>();

    private LinkedList<TimedTask> retryQueue;

    private TimeoutMonitor() {
        start();
    }

    public void track(TimedTask timedTask) {
        pending.offer(timedTask);
    }

    /**
     * Synchronized so that concurrent first calls start only one monitor thread.
     */
    public static synchronized TimeoutMonitor getInstance() {
        if (instance == null)
            instance = new TimeoutMonitor();
        return instance;
    }

    public static void monitor(TimedTask task) {
        getInstance().track(task);
    }

    @Override
    public void run() {
        while (true) {
            try {
                while (true) {
                    if (retryQueue != null)
                        retryQueue.clear();
                    do {
                        // take blocks while nothing is tracked, so an idle monitor waits here
                        // instead of looping.
                        TimedTask task = pending.take();
                        if (task.isTimedOut(30 * 1000)) {
                            task.reportTimeout();
                        } else if (!task.isFinished()) {
                            if (retryQueue == null)
                                retryQueue = new LinkedList<>();
                            retryQueue.offer(task);
                        }
                    } while (!pending.isEmpty());
                    if (retryQueue != null)
                        pending.addAll(retryQueue);
                    sleep(2 * 1000);
                }
            } catch (InterruptedException e) {
                LogUtils.error(e);
            }
        }
    }
}
