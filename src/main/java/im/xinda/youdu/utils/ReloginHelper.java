/*
 * Lazily created singleton that checks the active network through ConnectivityManager and
 * remembers its type name. start posts the current reachability to NotificationCenter observers.
 * relogin falls back to start when offline; when online it schedules a relogin on the main thread
 * for an authenticated account.
 */
package im.xinda.youdu.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.model.ApiClient2;

/**
 * Watches the network for the SDK connection: start() reads the current network and posts
 * "kNetworkChangedNotification" with its reachability; relogin() asks the SDK to log in again
 * when the network is up.
 */
public class ReloginHelper {

    private static ReloginHelper instance;

    /**
     * Type name of the network seen by the last check, e.g. "WIFI" or "MOBILE", or "none"; updated
     * on every check.
     */
    private String networkName = "none";

    public static synchronized ReloginHelper getInstance() {
        if (instance == null) {
            instance = new ReloginHelper();
        }
        return instance;
    }

    public String getNetworkName() {
        return networkName;
    }

    private boolean checkNetwork() {
        Context context = AppContext.instance.getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only a connected network counts; one that is still connecting is unreachable.
        boolean reachable = info != null && info.isConnected();
        networkName = reachable ? info.getTypeName() : "none";
        return reachable;
    }

    public void start() {
        final boolean reachable = checkNetwork();
        NotificationCenter.post("kNetworkChangedNotification", reachable);
    }

    public void relogin() {
        // Offline: start checks again and posts that result instead of trying to log in.
        if (!checkNetwork()) {
            start();
            return;
        }
        TaskExecutors.mainThread().post(new Task() {
            @Override
            public void run() throws Exception {
                // Checked when the task runs, so an account logged out in the meantime is skipped.
                if (ApiClient2.getInstance().getLastAccountInfo().IsAuthed()) {
                    LogUtils.info("relogin on " + networkName);
                    ApiClient2.getInstance().relogin();
                }
            }
        });
    }
}
