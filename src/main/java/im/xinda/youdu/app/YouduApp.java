/*
 * Holds the process-wide application context and runs app startup in a fixed order: native
 * libraries, logging of device and version details, the early then late initializers, the app
 * model, then saved server settings. On the main package it also registers for push on two device
 * makers and sends their stored tokens to the server. Shared static state also tracks the current
 * activity and one optional callback that is told whenever a new activity is set.
 */
package im.xinda.youdu.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mipush.sdk.MiPushClient;

import im.xinda.youdu.broadcastreceiver.HuaweiBroadcastReceiver;
import im.xinda.youdu.broadcastreceiver.XiaomiBroadcastReceiver;
import im.xinda.youdu.startup.LateInitializer;
import im.xinda.youdu.startup.EarlyInitializer;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.DeviceUtils;
import im.xinda.youdu.lib.utils.AppInfoUtils;
import im.xinda.youdu.loader.ImageLoader;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ServerSettingModel;
import im.xinda.youdu.model.TaskCallback;
import im.xinda.youdu.utils.KeyValueCache;
import im.xinda.youdu.utils.EditionUtils;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class YouduApp extends Application {

    /**
     * Stays null until onCreate runs, so getContext callers that run earlier get null; volatile
     * makes the assignment visible to other threads.
     */
    private volatile static Context appContext = null;

    static {
        // Runs once when the class is first loaded, which is before onCreate.
        System.loadLibrary("jgapi_android");
    }

    public static Context getContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        Logger.info("-----------YouduApp was created-----------");

        Logger.info("app version:" + AppInfoUtils.getVersionCode(appContext));
        Logger.info("sdk version:" + Build.VERSION.SDK_INT);
        Logger.info("device:" + Build.MANUFACTURER + " " + Build.FINGERPRINT);
        Logger.info("package name:" + AppInfoUtils.getPackageName(appContext));

        // SQLCipher needs its native libraries loaded before any encrypted database is opened, so
        // this comes ahead of the initializers and model setup.
        SQLiteDatabase.loadLibs(this);

        EarlyInitializer.init();
        LateInitializer.init();

        ModelManager.getAppModel().onAppCreate(this);

        ServerSettingModel.getInstance().setServerSettingIfExists(true);

        if (EditionUtils.isAppInternalEdition(appContext)) {
            MobclickAgent.setDebugMode(true);
        }

        // Push setup runs only when the package name matches exactly, and the maker name is
        // compared ignoring case; any other maker gets no push setup here.
        if (isYouduPackage(this)) {
            if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
                HuaweiBroadcastReceiver.requestToken(this);
            } else if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                MiPushClient.clearNotification(this, 1);
                XiaomiBroadcastReceiver.register(this);
            }
        }
        clearAbandonFile();
    }

    // Deletes the abandoned directory once; the cache flag is set only after it is really gone.
    public void clearAbandonFile() {
        try {
            boolean emptyFlag = "true".equals(KeyValueCache.get(getContext()).getAsString("clear_abandon_file"));
            if (!emptyFlag) {
                FileUtils.deleteDirectory(new File(FileUtils.abandonedDirPath));
                if (!new File(FileUtils.abandonedFilePath).exists()) {
                    Logger.info("clear finished abandon file");
                    KeyValueCache.get(getContext()).put("clear_abandon_file", "true");
                }
            }
        } catch (Exception e) {

        }
    }

    private static boolean isYouduPackage(Context context) {
        return "im.xinda.youdu".equals(context.getPackageName());
    }

    /**
     * Reads the token cached under the key for the device's maker and sends it with the device
     * IMEI and a channel label; on another package or maker it sends nothing.
     */
    public static void updatePushTokenToYouduServer() {
        Context context = getContext();
        if (!isYouduPackage(context)) {
            return;
        }
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            String token = KeyValueCache.get(context).getAsString("huawei_token");
            String imei = DeviceUtils.getImei(context);
            ServerSettingModel.getInstance().setToken(token, imei, "android_huawei");
        } else if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            String token = KeyValueCache.get(context).getAsString("xiaomi_token");
            String imei = DeviceUtils.getImei(context);
            ServerSettingModel.getInstance().setToken(token, imei, "android_xiaomi");
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops every cached image and asks for a garbage collection so memory can be reclaimed.
        ImageLoader.getInstance().clearAll();
        System.gc();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        switch (level) {
            default:
                return;
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * One strong static reference to whichever activity was set last.
     */
    private static Activity activity;
    public static TaskCallback<Activity> activityCallback;

    /**
     * Each non-null activity triggers the registered callback again; passing null clears the
     * reference without calling it.
     */
    public static void setCurrentActivity(Activity activity) {
        YouduApp.activity = activity;

        if (activityCallback != null && YouduApp.activity != null) {
            activityCallback.onFinished(YouduApp.activity);
        }
    }

    public static Activity currentActivity() {
        return activity;
    }

    /**
     * Only one callback is held, so this replaces any earlier one. It fires at once if a live,
     * non-finishing activity is already known, and again on each later setCurrentActivity until
     * clearActivityCallBack is called.
     */
    public static void currentActivityWithCallback(TaskCallback<Activity> callback) {
        activityCallback = callback;
        if (activity != null && !activity.isFinishing()) {
            activityCallback.onFinished(activity);
        }
    }

    public static void clearActivityCallBack(){
        activityCallback = null;
    }
}
