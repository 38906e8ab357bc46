/*
 * Runs posted AsyncTasks one at a time, in posting order, on a single thread of its own named from
 * threadName. Each task goes through TimedTask for timeout tracking and exception logging.
 */
package im.xinda.youdu.jgapi_impl;

import im.xinda.youdu.jgapi.AsyncTask;
import im.xinda.youdu.jgapi.SerialTaskQueue;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutor;
import im.xinda.youdu.lib.concurrent.TaskExecutors;

public class SerialTaskQueueImpl extends SerialTaskQueue {

    private final TaskExecutor taskExecutor;

    public SerialTaskQueueImpl(String threadName) {
        taskExecutor = TaskExecutors.singleThread(threadName);
    }

    @Override
    public void Post(final AsyncTask task) {
        taskExecutor.post(new Task() {
            @Override
            protected void run() throws Exception {
                task.Execute();
            }
        });
    }
}
