/*
 * Handles the keep-alive alarm. Each time it fires, it first starts KeepAliveService and then
 * calls YouduService.scheduleKeepAlive with false.
 */
package im.xinda.youdu.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.service.KeepAliveService;
import im.xinda.youdu.service.YouduService;

public class KeepAliveAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.info("received keep alive alarm");

        KeepAliveService.startKeepAlive(context, KeepAliveService.class);
        YouduService.scheduleKeepAlive(context, false);
    }
}
