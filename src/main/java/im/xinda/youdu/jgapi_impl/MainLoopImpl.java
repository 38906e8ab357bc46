/*
 * Runs AsyncTask callbacks on the Android main thread by wrapping each one in a Task for
 * MainThreadExecutor. Exceptions from Execute are then caught and logged by TimedTask.
 */
package im.xinda.youdu.jgapi_impl;

import im.xinda.youdu.jgapi.AsyncTask;
import im.xinda.youdu.jgapi.MainLoop;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;

public class MainLoopImpl extends MainLoop {


    @Override
    public void Post(final AsyncTask task) {
        TaskExecutors.mainThread().post(new Task() {
            @Override
            protected void run() throws Exception {
                task.Execute();
            }
        });
    }

    @Override
    public void PostDelayed(final AsyncTask task, int aMsecs) {
        // This path goes through postDelayed(Task, long), which skips TimeoutMonitor registration;
        // the int delay widens to a long of milliseconds.
        TaskExecutors.mainThread().postDelayed(new Task() {
            @Override
            protected void run() throws Exception {
                task.Execute();
            }
        }, aMsecs);
    }
}
