/*
 * Registers with Xiaomi push and handles its callbacks. registerMiPush picks an app id and key by
 * package name and registers only when both are non-empty. When registration reports back,
 * onReceiveRegisterResult saves the registration id under "xiaomi_token", and uploadXiaomiToken
 * sends that saved value to LoginServerSetting tagged "android_xiaomi". Tapping a notification
 * records a push wakeup and opens the default activity; the pass-through and arrival callbacks
 * only log.
 */
package im.xinda.youdu.broadcastreceiver;

import android.content.Context;
import android.util.Pair;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.AppSession;
import im.xinda.youdu.graphics.DefaultActivityLauncher;
import im.xinda.youdu.item.PushConfigInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.PackageUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.LoginServerSetting;
import im.xinda.youdu.stats.WakeupCache;
import im.xinda.youdu.utils.Preferences;

public class XiaomiBroadcastReceiver extends PushMessageReceiver {
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        LogUtils.info("BroadcastReceiver onReceivePassThroughMessage");
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        LogUtils.info("BroadcastReceiver onNotificationMessageClicked");
        WakeupCache.getInstance().onPushWakeup();
        DefaultActivityLauncher.instance.launchDefaultActivity(context);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        LogUtils.info("BroadcastReceiver onNotificationMessageArrived");
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        // The token comes from MiPushClient.getRegId rather than from the message, so the content
        // of the result message is not inspected.
        String token = MiPushClient.getRegId(context);
        if (token != null) {
            LogUtils.info("onReqId push:success");

            Preferences.getInstance(context).putString("xiaomi_token", token);

            uploadXiaomiToken(context);
        } else {
            LogUtils.info("onReqId push:fail");
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        LogUtils.info("onReqId push:fail");
    }

    /**
     * Returns the pair (appId, appKey). The two listed package names map to fixed strings, and any
     * other package takes both values from the current session's Xiaomi config.
     */
    private static Pair<String, String> getMiPushCredentials(Context context) {
        String packageName = PackageUtils.getPackageName(context);

        String appId, appKey;

        if ("im.xinda.youdu".equals(packageName)) {
            appId = "MIPUSH_APP_ID";
            appKey = "MIPUSH_APP_KEY";
        } else if ("im.xinda.youdu.internal".equals(packageName)) {
            appId = "MIPUSH_INTERNAL_APP_ID";
            appKey = "MIPUSH_INTERNAL_APP_KEY";
        } else {
            PushConfigInfo pushConfigInfo = null;

            // With no session, or a session that has no Xiaomi config, pushConfigInfo stays null
            // and both values become empty strings.
            AppSession appSession = AppContext.instance.getSession();

            if (appSession != null) {
                pushConfigInfo = appSession.getXiaomiConfig();
            }

            appId = pushConfigInfo == null ? "" : pushConfigInfo.getAppId();
            appKey = pushConfigInfo == null ? "" : pushConfigInfo.getAppKey();
        }

        return new Pair<>(appId, appKey);
    }

    public static void registerMiPush(Context context) {
        Pair<String, String> pair = getMiPushCredentials(context);

        // An empty id or key, as happens when the session config is missing, skips registerPush
        // entirely, so no token will arrive for that run.
        if (!StringUtils.isEmpty(pair.first) && !StringUtils.isEmpty(pair.second)) {
            MiPushClient.registerPush(context, pair.first, pair.second);
        }
    }

    public static void uploadXiaomiToken(Context context) {
        LoginServerSetting.getInstance().setToken(Preferences.getInstance(context).getString("xiaomi_token"), "android_xiaomi");
    }
}
