/*
 * Runs on each keep-alive wakeup: doWakefulWork records the wakeup in WakeupCache and then calls
 * reloginIfNeeded, which posts a task to the main thread. That task does nothing unless the last
 * account is authed. It then reads the client's connect state and either asks ReloginHelper to log
 * in again or, when the state is 3, tells the client that a keep-alive alarm fired.
 */
package im.xinda.youdu.service;

import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.model.ApiClient2;
import im.xinda.youdu.stats.WakeupCache;
import im.xinda.youdu.utils.ReloginHelper;

public class KeepAliveService extends WakefulIntentService {


    public KeepAliveService() {
        super("KeepAliveService");
    }

    @Override
    protected void doWakefulWork(final Intent intent) {

        WakeupCache.getInstance().onServiceWakeup();
        reloginIfNeeded();

    }

    /**
     * Starts the given keep-alive service, which handles the intent on its worker thread.
     */
    public static void startKeepAlive(Context context, Class<? extends WakefulIntentService> serviceClass) {
        context.startService(new Intent(context, serviceClass));
    }

    public static void reloginIfNeeded() {
        TaskExecutors.mainThread().post(new Task() {
            @Override
            public void run() throws Exception {
                if (LogUtils.debugEnabled) {
                    LogUtils.debug("start to relogin if needed");
                }
                ApiClient2 apiClient = ApiClient2.getInstance();
                if (apiClient.getLastAccountInfo().IsAuthed()) {
                    int connectState = apiClient.getConnectState();
                    LogUtils.info("connect state:" + connectState);
                    if (connectState != 3) {
                        ReloginHelper.getInstance().relogin();
                    } else {
                        ApiClient2.getInstance().notifyKeepAliveAlarm();
                    }
                }
            }
        });
    }
}
