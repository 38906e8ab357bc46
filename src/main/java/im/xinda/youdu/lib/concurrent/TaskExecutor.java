package im.xinda.youdu.lib.concurrent;

import java.util.concurrent.FutureTask;

/**
 * Common interface for the main-thread, global and single-thread executors.
 */
public interface TaskExecutor {

    void post(Task task);

    void post(FutureTask task);

    void cancel();

    /**
     * Same as {@link #post(Task)}.
     */
    default void execute(Task task) {
        post(task);
    }

    /**
     * Same as {@link #post(FutureTask)}.
     */
    default void execute(FutureTask task) {
        post(task);
    }
}
