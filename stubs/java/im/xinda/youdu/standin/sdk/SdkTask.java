/*
 * Stand-in for the IM SDK's native task object (jgapi.AsyncTask): work the stand-in SDK hands to
 * the platform's MainLoop or TaskQueue, as the native SDK posted its tasks there.
 */
package im.xinda.youdu.standin.sdk;

import im.xinda.youdu.jgapi.AsyncTask;

final class SdkTask extends AsyncTask {

    private final Runnable work;

    SdkTask(Runnable work) {
        this.work = work;
    }

    @Override
    public void Execute() {
        work.run();
    }
}
