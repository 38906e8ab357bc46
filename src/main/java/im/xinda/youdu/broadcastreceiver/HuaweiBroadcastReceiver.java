/*
 * Handles Huawei push callbacks: it stores the push token, reports it to the login server
 * settings, and wakes the app when a push message arrives. onToken saves the token in Preferences
 * under "huawei_token". uploadHuaweiToken then reads that saved value back and passes it to
 * LoginServerSetting tagged "android_huawei", so the token must be saved before the upload runs.
 * The static tokenReported flag is shared by every instance in the process.
 */
package im.xinda.youdu.broadcastreceiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.model.LoginServerSetting;
import im.xinda.youdu.model.PushManager;
import im.xinda.youdu.service.YouduService;
import im.xinda.youdu.stats.WakeupCache;
import im.xinda.youdu.utils.Preferences;

public class HuaweiBroadcastReceiver extends PushReceiver {
    @Override
    public void onToken(Context context, String token, Bundle extras) {
        String belongId = extras.getString("belongId");
        if (LogUtils.debugEnabled) {
            LogUtils.debug("onToken belongId:" + belongId);
        }

        LogUtils.info("onToken push:success");

        // After the first non-null token is handled, later tokens, even different ones, are
        // neither saved nor uploaded until tokenReported is set back to false.
        if (!tokenReported) {
            // A null token leaves the flag false, so a later onToken call can still report.
            if (token != null) {
                LogUtils.info("token length:" + token.length());

                Preferences.getInstance(context).putString("huawei_token", token);

                uploadHuaweiToken(context);

                tokenReported = true;
            }
        }
    }

    @Override
    public void onPushState(Context context, boolean pushState) {
    }

    @Override
    public boolean onPushMsg(Context context, byte[] bytes, Bundle extra) {
            LogUtils.info("BroadcastReceiver onPushMsg");
        // The wakeup is recorded before YouduService starts; the message bytes themselves are not
        // read here.
        WakeupCache.getInstance().onPushWakeup();
        context.startService(new Intent(context, YouduService.class));
            return false;
    }

    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
            LogUtils.info("BroadcastReceiver onEvent");
            super.onEvent(context, event, extras);
    }
    public static boolean tokenReported = false;

    public static void  initPushService(Context context){
        PushManager.INSTANCE.initHuaweiSdk(context);
    }

    public static void uploadHuaweiToken(Context context) {
        LoginServerSetting.getInstance().setToken(Preferences.getInstance(context).getString("huawei_token"), "android_huawei");
    }
}
