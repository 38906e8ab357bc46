/*
 * A sticky Android service that offers no binding and, when created, arms a wakeup alarm that
 * sends a broadcast to KeepAliveAlarmReceiver. scheduleKeepAlive chooses the alarm call by API
 * level and is public and static, so it can be called with any context.
 */
package im.xinda.youdu.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import im.xinda.youdu.broadcastreceiver.KeepAliveAlarmReceiver;
import im.xinda.youdu.lib.log.LogUtils;

public class YouduService extends Service {
    public YouduService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again and re-arms the alarm.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.info("youdu service is created");
        scheduleKeepAlive(this, true);
    }

    public static void scheduleKeepAlive(Context context, boolean wakeup) {
        // Below KitKat nothing is scheduled unless wakeup is true; from KitKat on the flag is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || wakeup) {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                Intent broadcastIntent = new Intent(context, KeepAliveAlarmReceiver.class);
                // The same receiver intent and request code 0 are used on every call, so a new
                // call replaces the alarm already set instead of adding another.
                PendingIntent pendingBroadcastIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (LogUtils.debugEnabled) {
                        LogUtils.debug("setExactAndAllowWhileIdle");
                    }
                    // From Marshmallow on, one exact alarm that may fire in idle mode, 10 minutes
                    // ahead; KitKat up to Marshmallow gets one exact alarm 5 minutes ahead; older
                    // versions get a repeating alarm every 3 minutes.
                    manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 600000L, pendingBroadcastIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (LogUtils.debugEnabled) {
                        LogUtils.debug("setExact");
                    }
                    manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 300000L, pendingBroadcastIntent);
                } else {
                    manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180000L, 180000L, pendingBroadcastIntent);
                }
            }
        }
    }
}
