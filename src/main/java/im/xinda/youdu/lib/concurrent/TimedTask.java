/*
 * Wraps a Task as a Runnable that records start and end times, logs any exception and, when the
 * Task allows it, passes the exception to CrashHandler. Unless monitoring is ignored, it registers
 * with TimeoutMonitor on construction, and the monitor thread then polls isFinished and
 * isTimedOut. The fields are volatile so values written on the worker thread are visible to the
 * monitor thread.
 */
package im.xinda.youdu.lib.concurrent;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.utils.CrashHandler;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeoutException;

public class TimedTask implements Runnable {

    /**
     * The pattern ends in "SSS", which is milliseconds.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private final Task task;
    private volatile long startTime;
    private volatile long endTime;
    private volatile boolean started = false;
    private volatile boolean finished = false;
    private TimeoutException timeoutError;

    public TimedTask(Task task, boolean ignoreMonitor) {
        this.task = task;
        if (!ignoreMonitor) {
            // Creating the exception here captures the stack of the code that built the task,
            // which reportTimeout later logs.
            timeoutError = new TimeoutException("task timeout !");
            TimeoutMonitor.monitor(this);
        }
    }

    public TimedTask(Task task) {
        this(task, false);
    }

    @Override
    public void run() {
        try {
            startTime = System.currentTimeMillis();
            task.runTask();
        } catch (Exception e) {
            if (task.isReportToServer())
                CrashHandler.getInstance().handleException(e);
            LogUtils.error(e);
        } finally {
            endTime = System.currentTimeMillis();
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isTimedOut(long timedOut) {
        // With a 30000 ms limit: a task that started at 1000 and is still running at 32000 is
        // timed out; one that started at 1000 and ended at 20000 is not; an unstarted task (start
        // 0) never is.
        if (startTime <= 0) {
            return false;
        } else if (endTime == 0) {
            return System.currentTimeMillis() > startTime + timedOut;
        }
        return startTime + timedOut < endTime;
    }

    public void reportTimeout() {
        if (timeFormat != null)
            LogUtils.error("task start time:" + timeFormat.format(startTime));
        LogUtils.error(timeoutError);
        timeoutError = null;
    }
}
