/*
 * Wraps a BackgroundJob in a FutureTask through TaskCallable, and adds a priority and an enqueue
 * time so that queued tasks can be ordered. It also keeps a list of dependents that a scheduler
 * can check before running the task, and one callback that fires when the future finishes. Its get
 * never throws; on any failure it returns null instead.
 */
package im.xinda.youdu.utils.task;

import im.xinda.youdu.lib.log.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class AsyncTask2<V> extends FutureTask<V> implements Comparable{
    private int priority;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    private long time;//入队时间

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Sorts by ascending priority value, then by earlier enqueue time. For example, priority 0 at
     * time 5 sorts before priority 1 at time 1. The cast fails for anything that is not an
     * AsyncTask2.
     */
    @Override
    public int compareTo(Object obj) {
        int res = -1;
        AsyncTask2 o = (AsyncTask2)obj;
        if(priority < o.getPriority()){
            res = -1;
        }else if(priority > o.getPriority()){
            res = 1;
        }else{
            if(time < o.getTime()){
                res = -1;
            }else if (time > o.getTime()){
                res = 1;
            }else{
                res = 0;
            }

        }
        return res;
    }

    public interface TaskDoneListener {
        void onDone();
    }

    private TaskDoneListener callback;
    private List<AsyncTask2> dependents;

    public AsyncTask2(BackgroundJob<V> job) {
        super(new TaskCallable<V>(job));
    }

    /**
     * The list is created on first use, so getDependents returns null until this is called.
     */
    public void addDependent(AsyncTask2 task) {
        if (dependents == null) {
            dependents = new ArrayList<AsyncTask2>();
        }
        dependents.add(task);
    }

    /**
     * Returns null without blocking if the caller is already interrupted. After logging, it also
     * returns null when the wait is interrupted, the job failed, or the task was cancelled; a
     * CancellationException lands in the last catch.
     */
    @Override
    public V get() {
        V result = null;
        try {
            if (!Thread.currentThread().isInterrupted()) {
                result = super.get();
            }
        } catch (InterruptedException e) {
            LogUtils.error(e);
        } catch (ExecutionException e) {
            LogUtils.error(e);
        } catch (Exception e){
            LogUtils.error(e);
        }
        return result;
    }

    public List<AsyncTask2> getDependents() {
        return dependents;
    }

    public void setCallback(TaskDoneListener callback) {
        this.callback = callback;
    }

    /**
     * Called once the future completes or is cancelled, on whichever thread finished or cancelled
     * it.
     */
    @Override
    protected void done() {
        super.done();
        if (callback != null)
            callback.onDone();

    }

}
