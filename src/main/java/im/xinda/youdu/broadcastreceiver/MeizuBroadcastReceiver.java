/*
 * Stores and uploads the Meizu push id, and turns a push message into a service start. The id
 * passes through Preferences, which both onReceive and uploadMeizuToken use, so it must be stored
 * before the upload reads it back.
 */
package im.xinda.youdu.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.AppSession;
import im.xinda.youdu.item.PushConfigInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.LoginServerSetting;
import im.xinda.youdu.service.YouduService;
import im.xinda.youdu.stats.WakeupCache;
import im.xinda.youdu.utils.Preferences;

/**
 * Receives Meizu push callbacks: a registration result carries the push id, which is stored and
 * uploaded like the Huawei and Xiaomi tokens; a message wakes the service. No Meizu push SDK is
 * in the build, so registerMeizuPush only checks the credentials of the session.
 */
public class MeizuBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_REGISTER = "com.meizu.flyme.push.intent.REGISTER.FEEDBACK";
    public static final String ACTION_MESSAGE = "com.meizu.flyme.push.intent.MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The push id arrives in the "registration_id" extra. A missing extra counts as a failed
        // registration, and nothing is stored or uploaded.
        if (ACTION_REGISTER.equals(action)) {
            String pushId = intent.getStringExtra("registration_id");
            if (pushId != null) {
                LogUtils.info("meizu register push:success");
                // Stored first because uploadMeizuToken reads the id back from Preferences instead
                // of taking it as an argument.
                Preferences.getInstance(context).putString("meizu_token", pushId);
                uploadMeizuToken(context);
            } else {
                LogUtils.info("meizu register push:fail");
            }
        } else if (ACTION_MESSAGE.equals(action)) {
            LogUtils.info("BroadcastReceiver onMessage");
            // The wakeup is recorded before the service starts, which marks this start as one
            // caused by push.
            WakeupCache.getInstance().onPushWakeup();
            context.startService(new Intent(context, YouduService.class));
        }
    }

    public static void registerMeizuPush(Context context) {
        AppSession appSession = AppContext.instance.getSession();
        PushConfigInfo config = appSession == null ? null : appSession.getMeizuConfig();
        // Any missing piece (no session, no Meizu config, an empty app id or an empty key) ends
        // the call before anything is logged.
        if (config == null || StringUtils.isEmpty(config.getAppId()) || StringUtils.isEmpty(config.getAppKey())) {
            return;
        }
        LogUtils.info("meizu push register, appId:" + config.getAppId());
    }

    public static void uploadMeizuToken(Context context) {
        // The token is sent with the type "android_meizu", which tells the server which push
        // channel it belongs to.
        LoginServerSetting.getInstance().setToken(Preferences.getInstance(context).getString("meizu_token"), "android_meizu");
    }
}
