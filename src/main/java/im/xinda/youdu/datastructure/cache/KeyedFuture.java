/*
 * Wraps a KeyedTask in a FutureTask through TaskCallable, exposes the task's key, and tells an
 * optional DoneListener when the future completes. Completion covers normal end, a thrown
 * exception and cancellation. The listener is read only at that moment, so it must be set before
 * the task finishes. The paused flag is only stored here for callers to read. The type parameter
 * named Boolean is a generic variable, not java.lang.Boolean.
 */
package im.xinda.youdu.datastructure.cache;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.utils.task.TaskCallable;

import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;

public class KeyedFuture<Boolean> extends FutureTask<Boolean> {
    private KeyedTask<Boolean> task ;
    private DoneListener listener ;
    private boolean paused ;

    public KeyedFuture(KeyedTask task) {
        super(new TaskCallable(task));
        this.task = task ;
    }

    public SimpleKey getKey() {
        return task.getKey() ;
    }

    public void setListener(DoneListener listener) {
        this.listener = listener ;
    }

    /**
     * Builds a fresh, unstarted future around the same task, so finished work can be run again.
     * The listener and paused flag are not carried over, so the caller must set them again.
     */
    public KeyedFuture<Boolean> copy(){
        KeyedFuture<Boolean> copy ;
        copy = new KeyedFuture<>(task) ;
        return copy ;
    }

    /**
     * Returns null instead of throwing in each of these cases: the current thread is already
     * interrupted, the wait is interrupted, the future was cancelled, or the task threw. Each
     * failure is only logged, so a null result cannot be told apart from these failures.
     */
    @Override
    public Boolean get() {
        Boolean result = null;
        try {
            if(!Thread.currentThread().isInterrupted()){
                result = super.get();
            }
        } catch (InterruptedException e) {
            LogUtils.error(e);
        } catch (CancellationException e) {
            LogUtils.error(e);
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return result ;
    }

    @Override
    protected void done() {
        // The listener runs on whichever thread completed or cancelled the future, after
        // FutureTask's own hook.
        super.done();
        if(listener!=null){
            listener.onDone(this);
        }
    }

    public boolean isPaused() {
        return paused ;
    }

    public void setPaused(boolean paused) {
        this.paused = paused ;
    }
}
