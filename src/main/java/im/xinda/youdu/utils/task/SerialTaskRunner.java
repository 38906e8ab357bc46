/*
 * A single thread that runs queued AsyncTask2s one at a time, in compareTo order: lower priority
 * value first, then earlier enqueue time. Each enqueue stamps the task's time and rebuilds the
 * queue in sorted order. Keyed submissions also track the task by key until it completes or is
 * cancelled. Instances are made through createNamed and start their thread on construction.
 */
package im.xinda.youdu.utils.task;

import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.log.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialTaskRunner extends Thread {
    ConcurrentHashMap<String, AsyncTask2> keyedTasks = new ConcurrentHashMap<>();
    private BlockingQueue<AsyncTask2 > queue;
    private boolean logEnabled = true;

    private SerialTaskRunner() {
        queue = new LinkedBlockingQueue<>();
        start();
    }

    private SerialTaskRunner(String name) {
        queue = new LinkedBlockingQueue<>();
        setName(name);
        start();
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public static SerialTaskRunner createNamed(String name) {
        return new SerialTaskRunner(name);
    }

    /**
     * Synchronized so that two enqueues cannot interleave their drain and refill. The worker may
     * still take a task between them. For example, queued priorities 0 and 2 plus a new 1 come
     * back as 0, 1, 2.
     */
    public synchronized void enqueue(AsyncTask2 task) {
        task.setTime(System.currentTimeMillis());
        List<AsyncTask2> tasks = new ArrayList<>();

        queue.drainTo(tasks);
        tasks.add(task);
        Collections.sort(tasks);
        for (AsyncTask2 queued : tasks) {
            queue.offer(queued);
        }

    }

    /**
     * The done callback removes the key only while it still maps to this task. The key is stored
     * before the task is enqueued.
     */
    private void putKeyedTask(final String key, final AsyncTask2 task) {
        task.setCallback(new AsyncTask2.TaskDoneListener() {
            @Override
            public void onDone() {
                keyedTasks.remove(key, task);
            }
        });
        keyedTasks.put(key, task);
        enqueue(task);
    }

    private void removeTask(AsyncTask2 task, boolean interrupt) {
        queue.remove(task);
        task.cancel(interrupt);
    }

    public void cancelTask(AsyncTask2 task, boolean interrupt) {
        removeTask(task, interrupt);
    }

    /**
     * The key is removed even when nothing is mapped to it. Cancelling also fires the task's
     * callback, which removes the same entry.
     */
    public void cancelKeyed(String key, boolean interrupt) {
        AsyncTask2 task = keyedTasks.get(key);
        if (task != null)
            cancelTask(task, interrupt);

        keyedTasks.remove(key);
    }

    public void submit(AsyncTask2 task) {
        enqueue(task);
    }

    public void submitKeyed(String key, AsyncTask2 task) {
        putKeyedTask(key, task);
    }

    /**
     * Only the first priority value is used; with none given, the priority is 0. The wrapped
     * Task's runTask runs on this runner's thread.
     */
    public void submitRunnable(final Task task, int... priority) {
        int pri = 0;
        if(priority != null && priority.length > 0) {
            pri = priority[0];
        }
        AsyncTask2 task2 = new AsyncTask2<Void>(new BackgroundJob<Void>() {
            @Override
            public Void call() throws Exception {
                return execute();
            }
            Void execute() throws Exception{
                task.runTask();
                return null;
            }
        });
        task2.setPriority(pri);

        enqueue(task2);
    }

    @Override
    public void run() {
        while (true) {
            try {
                AsyncTask2 task = queue.take();
                if (task != null) {
                    // Runs inline on this thread, so a long task delays every task behind it. The
                    // job's exceptions are caught inside TaskCallable.
                    task.run();
                }
            } catch (InterruptedException e) {
                // Interrupts are logged only when logEnabled is set, and the loop carries on
                // either way.
                if (logEnabled)
                    LogUtils.error(e);
            }catch (Exception e){
                LogUtils.error(e);
            }
        }
    }
}
