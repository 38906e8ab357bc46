/*
 * Runs posted AsyncTasks on the shared GlobalConcurrent cached pool, where tasks may run in
 * parallel in no set order, with TimedTask timing and exception handling.
 */
package im.xinda.youdu.jgapi_impl;

import im.xinda.youdu.jgapi.AsyncTask;
import im.xinda.youdu.jgapi.TaskQueue;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;

public class TaskQueueImpl extends TaskQueue {

    @Override
    public void Post(final AsyncTask task) {
        TaskExecutors.global().post(new Task() {
            @Override
            protected void run() throws Exception {
                task.Execute();
            }
        });
    }
}
