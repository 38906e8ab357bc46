/*
 * Runs keyed network tasks and retries the ones that fail. submit cancels and pauses any pending
 * task whose key matches the new one, records the new task and posts it to one of four executors
 * chosen by the hash of its key text. When a task finishes, onDone drops it from the pending list.
 * If the task was not cancelled or paused and its result is not true, onDone resubmits a copy
 * after a pause, until three minutes have passed since the key's timestamp.
 */
package im.xinda.youdu.service;

import im.xinda.youdu.datastructure.cache.DoneListener;
import im.xinda.youdu.datastructure.cache.KeyedFuture;
import im.xinda.youdu.datastructure.cache.SimpleKey;
import im.xinda.youdu.lib.concurrent.CachedThreadPoolExecutor;
import im.xinda.youdu.lib.concurrent.TaskExecutor;
import im.xinda.youdu.lib.log.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class NetworkRetryManager implements DoneListener {

    private static NetworkRetryManager instance;
    private BlockingDeque<KeyedFuture> pendingTasks = new LinkedBlockingDeque<>();
    private final TaskExecutor[] workers = new TaskExecutor[4];

    private static synchronized NetworkRetryManager getInstance() {
        if (instance == null) {
            instance = new NetworkRetryManager();
        }
        return instance;
    }

    private void dispatchToWorker(KeyedFuture task) {
        // Maps the hash to slots 0 to 3; Java's % keeps the sign, so a hash of -7 gives -3, which
        // the next step turns into 1.
        int index = task.getKey().getKeyText().hashCode() % 4;
        if (index < 0) {
            index += 4;
        }
        TaskExecutor executor = workers[index];
        if (executor == null) {
            // A cached pool per slot: a retry's wait in onDone holds one of its threads, not every
            // later task of the slot, and idle threads end.
            executor = new CachedThreadPoolExecutor("NetworkRetryService_" + index);
            workers[index] = executor;
        }
        executor.post(task);
    }

    private void enqueueTask(KeyedFuture task) {
        if (task != null) {
            List<KeyedFuture> matches = null;
            for (KeyedFuture t : pendingTasks) {
                // Matching uses key.matches rather than equality, so one new task can replace
                // several pending ones.
                if (t.getKey().matches(task.getKey())) {
                    if (matches == null) {
                        matches = new ArrayList<>();
                    }
                    matches.add(t);
                }
            }
            if (matches != null) {
                for (KeyedFuture t : matches) {
                    if (!t.isCancelled() && !t.isDone()) {
                        t.cancel(false);
                    }
                    // Marking matched tasks paused stops onDone from resubmitting them, whatever
                    // their result.
                    t.setPaused(true);
                }
                pendingTasks.removeAll(matches);
            }
            task.setListener(this);
            pendingTasks.offer(task);
            dispatchToWorker(task);
        }
    }

    public static void submit(KeyedFuture task) {
        getInstance().enqueueTask(task);
    }

    private boolean isTimedOut(long time, long timeout) {
        // A timestamp in the future also counts as timed out, for example after the clock is set
        // back.
        return System.currentTimeMillis() - time > timeout || System.currentTimeMillis() < time;
    }

    @Override
    public void onDone(KeyedFuture future) {
        pendingTasks.remove(future);
        Boolean result = null;
        if (!future.isCancelled()) {
            if (future.get() instanceof Boolean) {
                result = (Boolean) future.get();
            }
            if (result == null || !result) {
                if (!future.isPaused()) {
                    SimpleKey key = future.getKey();
                    if (!isTimedOut(key.getTimestamp(), 3 * 60 * 1000)) {
                        try {
                            // Sleeps on the worker thread for 1 s when the key is at most 2 s old
                            // and 5 s otherwise, so a key that is 10 s old waits 5 s before its
                            // copy is submitted.
                            Thread.sleep(isTimedOut(key.getTimestamp(), 2 * 1000) ? 5 * 1000 : 1000);
                        } catch (Exception e) {
                        }
                        submit(future.copy());
                    } else {
                        LogUtils.error("retry task time out, time:" + key.getTimestamp() + "," + key.toString());
                    }
                }
            }
        }
    }
}
