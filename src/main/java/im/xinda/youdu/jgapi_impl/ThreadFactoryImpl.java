/*
 * Starts a fresh, default-named Thread for each StartThread call and runs the task's Execute on it
 * directly, without TimedTask wrapping.
 */
package im.xinda.youdu.jgapi_impl;

import im.xinda.youdu.jgapi.AsyncTask;
import im.xinda.youdu.jgapi.ThreadFactory;

public class ThreadFactoryImpl extends ThreadFactory {

    @Override
    public void StartThread(final AsyncTask threadTask) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                threadTask.Execute();
            }
        }).start();
    }
}
