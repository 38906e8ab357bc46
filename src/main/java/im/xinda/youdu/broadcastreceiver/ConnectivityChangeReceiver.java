/*
 * Checks whether a relogin is needed each time network connectivity changes, choosing one of two
 * paths by API level. Below Android N the connectivity broadcast reaches onReceive, which calls
 * KeepAliveService.reloginIfNeeded. From N on, registerNetworkCallback has to be called to attach
 * a ConnectivityManager callback, and that callback makes the same call both when a network
 * appears and when one is lost. Both paths test SDK_INT against N in opposite directions, so on a
 * given device only one of them acts.
 */
package im.xinda.youdu.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.service.KeepAliveService;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // From API 24 on, changes are handled by the callback in registerNetworkCallback
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            LogUtils.info("receive Connectivity Change in process:" + android.os.Process.myPid() + " thread:" + Thread.currentThread().getId());

            KeepAliveService.reloginIfNeeded();
        }
    }

    public static void registerNetworkCallback(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Nothing is added to the builder, so the request is not narrowed to one transport
            // such as Wi-Fi or cellular.
            NetworkRequest request = new NetworkRequest.Builder().build();

            // The callback is anonymous and no reference to it is kept, so it cannot be
            // unregistered later.
            connMgr.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    LogUtils.info("receive Connectivity Change in process:" + android.os.Process.myPid() + " thread:" + Thread.currentThread().getId() + ",onAvailable");

                    KeepAliveService.reloginIfNeeded();
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    LogUtils.info("receive Connectivity Change in process:" + android.os.Process.myPid() + " thread:" + Thread.currentThread().getId() + ",onLost");

                    KeepAliveService.reloginIfNeeded();
                }
            });
        }
    }
}
