/*
 * Application entry point that initialises the shared AppContext in the main process only and
 * connects it to the UI through a set of callback objects. onCreate stores a static application
 * context first and returns early in other processes. In the main process it then hands AppContext
 * an ActivityHost, registers client, service, event, UI and session callbacks, logs version and
 * device details, applies server settings, starts vendor push and deletes the decryption and
 * temporary folders in the background. The class also keeps the current Activity in static state,
 * with a map of listeners that are told whenever a live activity becomes current; removals are
 * only flagged in the map and purged on the next add.
 */
package im.xinda.youdu.ui.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import im.xinda.youdu.app.ActivityHost;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.AppSession;
import im.xinda.youdu.app.ClientCallback;
import im.xinda.youdu.app.EventNotifier;
import im.xinda.youdu.app.ServiceCallback;
import im.xinda.youdu.app.UiCallback;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.item.ImmediateEventInfo;
import im.xinda.youdu.item.PushConfigInfo;
import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.PackageUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.PushManager;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.activities.UserActivity;
import im.xinda.youdu.ui.config.ClientConfig;
import im.xinda.youdu.ui.adapter.ChatAdapter2;
import im.xinda.youdu.ui.adapter.ChatMessageAdapter;
import im.xinda.youdu.ui.dialog.BaseDialog;
import im.xinda.youdu.ui.dialog.CountdownDialog;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.navigation.ErrorDialogHelper;
import im.xinda.youdu.ui.navigation.UpgradeManager;
import im.xinda.youdu.ui.service.NotificationService;
import im.xinda.youdu.ui.widget.ApkDownloadNotifier;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.CommonUiUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YouduApp extends MultiDexApplication {

    /**
     * volatile, so the value written in onCreate is visible to reads on other threads; it is null
     * before onCreate.
     */
    private static volatile Context appContext = null;

    public static Context getAppContext() {
        return YouduApp.appContext;
    }

    public static Context getContext() {
        return getAppContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the main-process check, so getAppContext works in every process.
        appContext = this;

        // Every other process skips AppContext setup, the listeners, push init and the folder
        // cleanup.
        if (!isMainProcess(this)) {
            return;
        }
        AppContext.instance.init(this, new ActivityHost() {
            @NotNull
            @Override
            public String getAppName() {
                // Internal builds show a different application name.
                return getString(AppCommonUtils.isInternalBuild(AppContext.instance.getContext())
                        ? R.string.app_name_internal : R.string.app_name);
            }

            @NotNull
            @Override
            public Application getApplication() {
                // Relies on onCreate having already stored this instance as the static context.
                return (YouduApp) YouduApp.getAppContext();
            }

            @Nullable
            @Override
            public Activity getCurrentActivity() {
                return YouduApp.getCurrentActivity();
            }

            @Override
            public void addCallback(@NonNull ResultCallback<Activity> cb) {
                YouduApp.addCallback(cb);
            }

            @Override
            public void removeCallback(@NonNull ResultCallback<Activity> cb) {
                YouduApp.removeCallback(cb);
            }
        });
        registerEventListeners();
        LogUtils.info("-----------YouduApp was created-----------");
        LogUtils.info("app version:" + PackageUtils.getVersionCode(appContext));
        LogUtils.info("sdk version:" + android.os.Build.VERSION.SDK_INT);
        LogUtils.info("device:" + Build.MANUFACTURER + " " + Build.FINGERPRINT);
        LogUtils.info("package name:" + PackageUtils.getPackageName(appContext));
        NotificationService.notificationsCleared = false;
        SettingsModel.getInstance().applyServerSetting(new boolean[]{true});
        PushManager.INSTANCE.initVendorPush(this);

        ResourceUtils.init(getAppContext());

        // Deletion runs asynchronously, so onCreate does not wait for the folders to be removed.
        FileUtils.deleteRecursiveAsync(new File(FileUtils.getPath(FileUtils.PathType.Decryption)));
        FileUtils.deleteRecursiveAsync(new File(FileUtils.getPath(FileUtils.PathType.Tmp)));

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can already be loaded there.
        MultiDex.install(this);
    }

    /**
     * True only when a running process has this process id and a name equal to the package name,
     * which is the default name of the main process. A missing ActivityManager or process list
     * gives false, so initialisation is skipped in that case.
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos != null) {
            String mainProcessName = context.getPackageName();
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Registers the bridges through which AppContext reaches UI code: navigation and dialogs, call
     * and notification handling, incoming events, upgrade actions, span clicks and session
     * configuration.
     */
    private void registerEventListeners() {
        AppContext.instance.setClientCallback(new ClientCallback() {
            @Override
            public void onWipe(ArrayList<WipeInfo> wipeInfoList) {
                ActivityLauncher.openWipeData(getAppContext(), wipeInfoList);
            }

            @Override
            public void onEnterPassword() {
                ActivityLauncher.openEnterPsw(getAppContext());
            }

            @Override
            public void showConfirmDialog(@NonNull Activity activity, @NonNull String message) {
                // The dialog can be closed only through its button; confirming opens login with a
                // wipe check unless the given activity is already the login screen.
                BaseDialog countdown = new CountdownDialog(activity)
                        .setMessage(message)
                        .setPositiveText(ResourceUtils.getString(R.string.determine))
                        .setListener((confirm) -> {
                            if (!(activity instanceof LoginActivity)) {
                                ActivityLauncher.openLoginWithWipeCheck((Context) activity);
                            }
                        });
                countdown.setCancelable(false);
                countdown.setCanceledOnTouchOutside(false);
                countdown.show();
            }

            @Override
            public void showError(int title, String message, @NonNull String technicalDetails) {
                // A non-empty technicalDetails selects the variant that also shows those details;
                // both variants target whatever activity is current at that moment.
                if (technicalDetails.isEmpty()) {
                    ErrorDialogHelper.getInstance(YouduApp.getCurrentActivity()).showError(title, message);
                } else {
                    ErrorDialogHelper.getInstance(YouduApp.getCurrentActivity()).showErrorDetail(technicalDetails, title, message);
                }
            }

            @Override
            public void onCreatePassword() {
                ActivityLauncher.openCreatePsw(getAppContext(), 2);
            }

            @Override
            public void onCacheReset() {
                // Labels and tags held in static UI state are reloaded after the cache reset.
                ChatAdapter2.initLabels();
                ChatMessageAdapter.loadLabels();
                UserActivity.TagHolder.reset();
            }

            @Override
            public void showTip(@NonNull String message) {
                Activity activity = getCurrentActivity();
                // Tips need a BaseActivity; when no such activity is current, the message is
                // dropped.
                if (activity != null && activity instanceof BaseActivity) {
                    ((BaseActivity) activity).showTip(message, false);
                }
            }

            @Override
            public void onImageCacheClear(@NotNull String filePath) {
                ImageLoader.getInstance().clearCache(filePath);
            }
        });

        AppContext.instance.setServiceCallback(new ServiceCallback() {
            @Override
            public void onGotoConference(@NonNull String callId, long statusTime, boolean rtc) {
                ActivityLauncher.gotoConference(callId, statusTime);
            }

            @Override
            public void onAppForeground() {
                // Coming to the foreground removes the call notification and releases the
                // ringtone, but leaves the float window alone.
                NotificationService.getInstance().cancelCallNotification();
                NotificationService.getInstance().releaseRingtone();
            }

            @Override
            public void onCallHidden() {
                // A hang-up stops the call: its ring, its notification and its float window.
                NotificationService.getInstance().cancelCallNotification();
                NotificationService.getInstance().stopRingtone();
                NotificationService.getInstance().hideFloatWindow();
            }

            @Override
            public void onCallReset() {
                NotificationService.getInstance().resetFloatWindow();
            }
        });

        AppContext.instance.setEventNotifier(new EventNotifier() {
            @Override
            public void onImmediateEvent(@NonNull ImmediateEventInfo event) {
                NotificationService.getInstance().showImmediateEvent(event);
            }

            @Override
            public void onAppNotice(@NonNull AppNotice notice, @NonNull String appIcon) {
                // The badge is refreshed for every notice; a notification appears only when the
                // tip is non-empty and the count is positive.
                NotificationService.getInstance().refreshBadge();
                if (!StringUtils.isEmpty(notice.getTip()) && notice.getCount() > 0) {
                    NotificationService.getInstance().showAppNotice(notice, appIcon);
                }
            }

            @Override
            public void onMessage(@NonNull MessageInfo message) {
                NotificationService.getInstance().onMessage(message);
            }

            @Override
            public void onSessionCancelled(@NonNull String sessionId) {
                NotificationService.getInstance().cancelSessionNotification(sessionId);
            }

            @Override
            public void onNotificationsReset() {
                NotificationService.getInstance().resetNotifications();
            }

            @Override
            public void sendAnnouncement(String gid, String title, String content) {
                NotificationService.getInstance().showSystemNotice(title, content);
            }

            @NotNull
            @Override
            public String getCurrentSessionId() {
                // Read from NotificationService's static field, so it reflects whatever that
                // service last stored.
                return NotificationService.currentSessionId;
            }
        });

        AppContext.instance.setUiCallback(new UiCallback() {
            @Override
            public void onUpgradeCheck() {
                // Turns automatic upgrade checks off.
                UpgradeManager.getInstance().setAutoCheck(false);
            }

            @Override
            public void onDownloadUpdate(String version, String url) {
                ApkDownloadNotifier.downloadUpdate(version, url);
            }
        });

        AppContext.instance.setSpanClickListener((context, view, span) ->
                CommonUiUtils.instance.onSpanClick(context, view, span));

        AppContext.instance.setAppSession(new AppSession() {

            @NotNull
            @Override
            public Bitmap getDefaultAvatar() {
                // The cast requires this drawable resource to be a bitmap drawable.
                return ((BitmapDrawable) android.support.v4.content.ContextCompat.getDrawable(getAppContext(), R.drawable.a10)).getBitmap();
            }

            @NotNull
            @Override
            public ContactInfo getContactInfo() {
                // The session values below are read from ClientConfig on each call.
                return ClientConfig.instance.getServerSettings();
            }

            @NotNull
            @Override
            public PushConfigInfo getXiaomiConfig() {
                return ClientConfig.instance.getXiaomiCredentials();
            }

            @NotNull
            @Override
            public PushConfigInfo getHuaweiConfig() {
                return ClientConfig.instance.getHuaweiCredentials();
            }

            @NotNull
            @Override
            public PushConfigInfo getMeizuConfig() {
                return ClientConfig.instance.getMeizuCredentials();
            }

            @Override
            public boolean isAssistantVisible() {
                // ClientConfig stores both of these settings in negative form, so they are
                // inverted here.
                return !ClientConfig.instance.isAssistantHidden();
            }

            @Override
            public boolean isLoginAccountEditable() {
                return !ClientConfig.instance.isLoginAccountOnly();
            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtils.info("onLowMemory");
        // Drops the image loader's memory cache, then asks the VM to collect garbage; onTrimMemory
        // below only logs the level.
        ImageLoader.getInstance().clearMemory();
        System.gc();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LogUtils.info("onTrimMemory " + level);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Changed only through setCurrentActivity; it may be null or a finishing activity, which both
     * notifyCallbacks and addCallback skip.
     */
    private static Activity currentActivity;
    /**
     * Maps each listener to a removed flag: false means active, and true means removeCallback was
     * called and the entry waits for cleanupCallbacks.
     */
    public static Map<ResultCallback<Activity>, Boolean> activityCallbacks = new HashMap<>();

    private static void cleanupCallbacks() {
        // Builds a fresh map of active entries and swaps it in instead of removing from the old
        // one, so a notifyCallbacks loop still walking the old map is left intact.
        Map<ResultCallback<Activity>, Boolean> callbacks = new HashMap<>();

        for (Map.Entry<ResultCallback<Activity>, Boolean> entry : activityCallbacks.entrySet()) {
            if (entry == null || entry.getValue()) {
                continue;
            }
            callbacks.put(entry.getKey(), entry.getValue());
        }
        activityCallbacks = callbacks;
    }

    private static void notifyCallbacks(Activity activity) {
        // Nothing is delivered for a null or finishing activity.
        if (activity != null && !activity.isFinishing()) {
            for (Map.Entry<ResultCallback<Activity>, Boolean> entry : activityCallbacks.entrySet()) {
                // Entries flagged by removeCallback are skipped here but stay in the map until the
                // next addCallback.
                if (entry == null || entry.getValue()) {
                    continue;
                }
                entry.getKey().onResult(activity);
            }
        }
    }

    public static void setCurrentActivity(Activity activity) {
        // The field is set before notifying, so listeners that call getCurrentActivity see the new
        // value.
        currentActivity = activity;
        notifyCallbacks(currentActivity);
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void addCallback(ResultCallback<Activity> callback) {
        // Purges flagged entries first, so the map does not keep removed listeners; a listener
        // removed earlier is simply added again as active.
        cleanupCallbacks();
        activityCallbacks.put(callback, false);
        // A new listener hears about the current live activity at once instead of waiting for the
        // next change.
        Activity activity = currentActivity;
        if (activity != null && !activity.isFinishing()) {
            callback.onResult(activity);
        }
    }

    public static void removeCallback(ResultCallback<Activity> callback) {
        // Only flags the entry: putting a new value for an existing key is not a structural change
        // to a HashMap, so this can run from inside onResult while notifyCallbacks iterates.
        // Unknown callbacks are ignored.
        if (activityCallbacks.containsKey(callback)) {
            activityCallbacks.put(callback, true);
        }
    }

}
