/*
 * Keeps one model per signed-in account and drives the app's session lifecycle around it.
 * getAppModel lazily builds a ModelManagerImpl for the current account and caches it under a
 * "buin_gid" key. The singleton AppModelManager receives ApiClient2 events through its
 * SessionCallback and passes them to the account model or to NotificationCenter posts. Kick-out
 * and login-failure events that arrive with no screen in front are saved to Preferences as
 * unhandled, and restoreState replays them the next time an activity resumes. The same resume path
 * also flips the background flag, starts push, triggers syncing and checks the server's wipe list,
 * which can erase local data for the listed accounts.
 */
package im.xinda.youdu.model;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;

import com.alibaba.fastjson.JSONArray;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.app.ClientCallback;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.AppLifecycle;
import im.xinda.youdu.app.AppLifecycleHook;
import im.xinda.youdu.broadcastreceiver.ConnectivityChangeReceiver;
import im.xinda.youdu.graphics.SessionPrefs;
import im.xinda.youdu.item.WipeInfo;
import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.jgapi.MsgReadInfo;
import im.xinda.youdu.jgapi.NoticeInfo;
import im.xinda.youdu.jgapi.PushMsgInfo;
import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.jgapi.ServInfo;
import im.xinda.youdu.jgapi.TransmitInfo;
import im.xinda.youdu.jgapi.UserState;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.concurrent.TimedTask;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.DeviceUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.service.KeepAliveService;
import im.xinda.youdu.service.YouduService;
import im.xinda.youdu.stats.FileCache;
import im.xinda.youdu.stats.StatsReporter;
import im.xinda.youdu.stats.StatsTracker;
import im.xinda.youdu.stats.WakeupCache;
import im.xinda.youdu.storage.AccountInfo2;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.CrashHandler;
import im.xinda.youdu.utils.Preferences;
import im.xinda.youdu.utils.ReloginHelper;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mixes static state shared by every caller (the per-account model cache, the current account and
 * its key) with instance state owned by the singleton (push, background, network and wipe-check
 * fields).
 */
public final class AppModelManager {

    /**
     * Created lazily by getInstance with double-checked locking; volatile so a thread reading it
     * outside the lock sees a fully built instance.
     */
    private static volatile AppModelManager instance = null;
    /**
     * Per-account models keyed by the string buildCacheKey produces, e.g. buin 10 and gid 42 give
     * "10_42"; wipeUserData removes entries using the same format.
     */
    private static HashMap<String, ModelManagerImpl> appModels = new HashMap<>();
    /**
     * Account the next getAppModel call keys on; replaced through setAccount, which also resets
     * cacheKey.
     */
    private static AccountInfo2 currentAccount;
    /**
     * Set true by the first foreground transition in setBackground once a device id is stored; the
     * lifecycle's isStarted reports it.
     */
    public static boolean initialized = false;
    /**
     * Memoized key for currentAccount; null means it is rebuilt on the next getAppModel.
     */
    private static String cacheKey;

    /**
     * Returns the model for the current account, creating and caching it on first use. The lookup
     * runs under the class lock, which wipeUserData also takes when removing entries, so a removal
     * and a recreation for the same key cannot interleave. With no account set yet, it falls back
     * to the stored account in the login server setting.
     */
    public static ModelManagerImpl getAppModel() {

        synchronized (AppModelManager.class) {

            if (currentAccount == null) {
                setAccount(LoginServerSetting.getInstance().getStorage());
            }

            cacheKey = buildCacheKey();
            // Recreates the map instead of failing if it was ever nulled.
            if (appModels == null) {
                LogUtils.error("appModelMgrs is null");
                appModels = new HashMap<String, ModelManagerImpl>();
            }
            ModelManagerImpl model = appModels.get(cacheKey);
            // A missing entry, including one removed by a wipe, is rebuilt from scratch for the
            // current account.
            if (model == null) {
                model = new ModelManagerImpl(currentAccount);
                appModels.put(cacheKey, model);
            }

            return model;
        }
    }

    /**
     * Drops every cached model without taking the class lock; the next getAppModel builds a fresh
     * one for the current account.
     */
    public static void clearAppModels() {
        if (null != appModels) {
            appModels.clear();
        }
    }

    /**
     * Recomputes only after setAccount has cleared the key; otherwise the memoized value is
     * returned even if the account object's fields have changed in place.
     */
    private static String buildCacheKey() {
        if (cacheKey == null) {
            cacheKey = currentAccount.getBuin() + "_" + currentAccount.getGid();
        }
        return cacheKey;
    }

    /**
     * Makes initPush run at most once per foreground stretch; setBackground(true) clears it so the
     * next return can start push again.
     */
    private boolean pushInitialized = false;
    private boolean dataLoaded = false;
    /**
     * True until the first restoreState that passes both handled checks, which then syncs and
     * checks the wipe list once for this instance.
     */
    private boolean firstRestore = true;
    public boolean synced = false;

    /**
     * Single listener registered with ApiClient2 in the constructor; restoreState also calls it
     * directly to replay saved events.
     */
    private SessionCallback callback = new SessionCallback();

    /**
     * Time in ms when the current foreground stretch began, or 0 while in the background; used to
     * report how long the app stayed in front.
     */
    private long backgroundStartTime = 0;

    /**
     * Last reachability seen by onNetworkChanged; starting false means the first reachable notice
     * is never skipped.
     */
    private boolean networkReachable = false;

    /**
     * Registers this instance as the API listener and as a notification target, then starts the
     * relogin helper; getInstance runs this exactly once.
     */
    private AppModelManager() {
        ApiClient2.getInstance().setListener(callback);
        NotificationCenter.register(this);
        ReloginHelper.getInstance().start();
    }

    public static AppModelManager getInstance() {
        if (instance == null) {
            synchronized (AppModelManager.class) {
                if (instance == null) {
                    instance = new AppModelManager();
                }
            }
        }
        return instance;
    }

    /**
     * Clearing the memoized key makes the next getAppModel look up, or create, the model for this
     * account instead of the previous one.
     */
    public static void setAccount(AccountInfo2 account) {
        currentAccount = account;
        cacheKey = null;
    }

    /**
     * Must run on the main thread, otherwise it throws IllegalStateException. It only fills an
     * empty current account, and only from a last account the API reports as authenticated, so an
     * account already set is never overwritten.
     */
    public static void restoreAccount() {
        if (!TaskExecutors.isMainThread()) {
            throw new IllegalStateException("call Api NOT in main thread");
        }

        if (currentAccount == null) {
            AccountInfo info = ApiClient2.getInstance().getLastAccountInfo();
            if (info.IsAuthed()) {
                setAccount(new AccountInfo2(info));
            }
        }
    }


    /**
     * Process start-up: resets the stats caches, installs crash handling, starts the background
     * service and restores the last authenticated account. It then installs the lifecycle bridge,
     * the activity callbacks and the network callback before touching the account model. The last
     * two calls go through getAppModel, so they create the account model if none exists yet.
     */
    public void onAppCreate(Context context) {
        FileCache.reset();
        WakeupCache.reset();
        CrashHandler.getInstance().init(context);
        context.startService(new Intent(context, YouduService.class));
        AccountInfo info = ApiClient2.getInstance().getLastAccountInfo();
        if (LogUtils.debugEnabled) {
            LogUtils.debug("YouduApp onAppCreate:" + info.GetBuin() + "," + info.GetGid());

        }
        // Only an authenticated last account seeds currentAccount here; otherwise getAppModel
        // later falls back to the same storage on its own.
        if (info.IsAuthed()) {
            setAccount(LoginServerSetting.getInstance().getStorage());
        }

        // isRunning is the inverse of the persisted background flag, so it reflects the last
        // setBackground call even in a new process before any activity runs.
        AppContext.instance.setLifecycle(new AppLifecycle() {
            @Override
            public void handleLogout() {
                SettingsModel.getInstance().logout();
            }

            @Override
            public boolean isStarted() {
                return initialized;
            }

            @Override
            public boolean isRunning() {
                return !isRunningInBackground();
            }
        });
        // initPush calls this hook, and the hook is what starts vendor push.
        AppContext.instance.setLifecycleHook(new AppLifecycleHook() {
            @Override
            public void init() {
                PushManager.INSTANCE.startVendorPush();
            }
        });
        // Each screen coming to the front replays pending state; the last one leaving marks the app
        // as in the background.
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Runs on every resume, including switches between the app's own screens, so
                // restoreState must tolerate being called repeatedly.
                restoreState();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Checked on every stop because stopping one activity while another of the app's
                // screens is in front must not count as leaving.
                if (!AppCommonUtils.isAppInForeground()) {
                    setBackground(activity, true);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        ConnectivityChangeReceiver.registerNetworkCallback(context);
        // Both cleanup calls run on every app creation; the null argument means no completion
        // callback.
        getAppModel().getDataManager().getStorage().deleteThumbnailsOnce();

        getAppModel().getAttachmentImpl().clearOldCacheFiles(null);
    }

    /**
     * Does nothing when no hook has been installed; onAppCreate installs one.
     */
    private void initPush() {
        AppLifecycleHook hook = AppContext.instance.getLifecycleHook();
        if (hook != null) {
            hook.init();
        }
    }

    /**
     * An unhandled kick-out takes priority over an unhandled login failure, and the foreground
     * bookkeeping runs only when both are handled. Each replayed callback either shows its prompt,
     * which marks it handled, or saves the event as unhandled again. Both checks treat a missing
     * flag as handled, so nothing is replayed on a fresh install.
     */
    public void restoreState() {
        boolean isKickoutHandled = isKickoutHandled();
        if (LogUtils.debugEnabled) {
            LogUtils.debug("Restore: isKickOutHandled:" + isKickoutHandled);
        }
        // 如果被踢没有处理
        if (!isKickoutHandled) {
            AccountInfo info = ApiClient2.getInstance().getLastAccountInfo();
            JSONObject kickout = getKickoutInfo();
            // The defaults of -1 and an empty message survive when nothing was saved or a field is
            // missing, and showKickoutDialog then shows the generic prompt.
            int reason = -1;
            String message = "";

            if (kickout != null) {
                try {
                    reason = kickout.getInt("reason");
                    message = kickout.getString("message");
                } catch (Exception e) {
                    LogUtils.error(e);
                }

            }
            callback.onKickOut(info.GetGid(), reason, message);
        } else {
            boolean isLoginFailedHandled = isLoginFailedHandled();
            if (LogUtils.debugEnabled) {
                LogUtils.debug("Restore: isLoginFailedHandled:" + isLoginFailedHandled);
            }
            if (!isLoginFailedHandled) {
                // errorInfo still holds the last unhandled failure, because saveLoginFailedState
                // never clears it.
                JSONObject info = Preferences.getInstance(AppContext.instance.getContext()).getJSONObject("errorInfo");
                if (info != null) {
                    if (LogUtils.debugEnabled) {
                        LogUtils.debug("Restore: loginfailed is not handled : " + info.toString());
                    }
                    int errorcode = 0;
                    String errormessage = "";
                    // If either field is missing, the JSONException skips the replay, so the flag
                    // stays unhandled and the next resume tries again.
                    try {
                        errorcode = info.getInt("errorCode");
                        errormessage = info.getString("errorMessage");
                        callback.onLoginFailed(errorcode, errormessage);
                    } catch (JSONException e) {
                        LogUtils.error(e);
                    }
                } else {
                    if (LogUtils.debugEnabled) {
                        LogUtils.debug("Restore: login failed but info is null");
                    }
                }
            } else {
                // Reads the persisted flag, so this runs only on a return from the background,
                // before setBackground clears that flag further down.
                if (isRunningInBackground() && ApiClient2.getInstance().getLastAccountInfo().IsAuthed()) {
                    KeepAliveService.reloginIfNeeded();
                    // Back from the background with an offline password set: ask for it.
                    if (!StringUtils.isEmpty(getAppModel().getDataManager().getStorage().getOfflinePassword())) {
                        ClientCallback callback = AppContext.instance.getCallback();
                        if (null != callback) callback.onEnterPassword();
                    }
                }
                // This block runs once per return from the background because setBackground(false)
                // clears the flag at its start.
                if (isRunningInBackground()) {
                    setBackground(AppContext.instance.getContext(), false);
                    if (!pushInitialized) {
                        // Push starts only with a valid HTTP token; otherwise pushInitialized
                        // stays false so a later restore or onLoginSucc tries again.
                        if (ApiClient2.getInstance().isHttpTokenValid()) {
                            pushInitialized = true;
                            initPush();
                        }
                    }
                    if (ApiClient2.getInstance().isHttpTokenValid()) {
                        syncIfNeeded();
                    }
                    // App notices are fetched on every return to the foreground, whether or not
                    // the token is valid.
                    instance.getAppModel().getFileModel().fetchAppNotices();

                    //localdata is  wiped
                    if (!AppModelManager.getAppModel().getDataManager().getStorage().isWipeFinished()) {
                        ClientCallback callback = AppContext.instance.getCallback();
                        if (null != callback) callback.onWipe(null);
                    } else {
                        handleWipeList();
                    }
                }

                // Covers the first resume after process start even when the app was not flagged as
                // backgrounded, so sync and the wipe check run at least once.
                if (firstRestore) {
                    syncIfNeeded();
                    handleWipeList();
                    firstRestore = false;
                }
            }
        }
    }

    /**
     * Does nothing until a device id is stored. It loads the server's wipe list, then either shows
     * the wipe screen when an entry matches the current account or wipes the other listed accounts
     * in the background. When the load fails, it re-raises a pending wipe from the last saved list
     * at most every ten minutes.
     */
    public void handleWipeList() {
        if (DeviceUtils.getStoredDeviceId(AppContext.instance.getContext()) != null) {

            instance.getAppModel().getGroupModel().loadWipeInfos(new ResultCallback<Pair<Boolean, List<WipeInfo>>>() {
                @Override
                public void onResult(Pair<Boolean, List<WipeInfo>> result) {
                    // result.first is negated, so a first value of false counts as a successful
                    // load.
                    boolean success = !result.first;
                    List<WipeInfo> wipeList = result.second;
                    // A successful but null or empty list ends here with no action.
                    if (!success || wipeList == null || wipeList.size() <= 0) {
                        if (!success) {
                            String lastWipeJson = instance.getAppModel().getDataManager().getStorage().getLastWipeJson();

                            long currentTime = System.currentTimeMillis();

                            // A value of 0 means the time has not been loaded in this process yet;
                            // the stored time is read once and then kept in the field.
                            if (lastWipeCheckTime == 0) {
                                lastWipeCheckTime = instance.getAppModel().getDataManager().getStorage().getLastWipeCheckTime();
                            }

                            //上次如果有没有处理的wipe条
                            //1.每过10分钟调用onRefresh 2.重置当前时间
                            if (!StringUtils.isEmpty(lastWipeJson)) {
                                // 600000 ms is ten minutes. Example: last check at 1,000,000 and
                                // now at 1,500,000 gives 1,600,000 < 1,500,000, false, so nothing
                                // fires; at 1,700,000 it fires and stores the new time. A clock
                                // earlier than the last check also fires, so a clock moved back
                                // cannot block the prompt.
                                if (lastWipeCheckTime + 600000L < currentTime || currentTime < lastWipeCheckTime) {
                                    ClientCallback callback = AppContext.instance.getCallback();
                                    if (null != callback) callback.onWipe(null);

                                    lastWipeCheckTime = System.currentTimeMillis();
                                    AppModelManager.getAppModel().getDataManager().getStorage().setLastWipeCheckTime(lastWipeCheckTime);
                                }
                            }
                        }
                        return;
                    }

                    boolean isLocalData = false;
                    // Compares buin and user id with the current model's account; the loop keeps
                    // scanning after a match, which leaves the result unchanged.
                    for (int i = 0; i < wipeList.size(); i++) {
                        WipeInfo wipeinfo = wipeList.get(i);
                        AccountInfo2 accChange = instance.getAppModel().getAccountInfo();
                        if (wipeinfo.getBuin() == accChange.getBuin() && wipeinfo.getUserId() == accChange.getGid()) {
                            isLocalData = true;
                        }
                    }

                    if (isLocalData) {
                        // reset流程: the account's model stays for the wipe screen's sign-out, and the wipe
                        // drops it with its databases; a model built anew would reopen them beside the wipe.
                        ClientCallback callback = AppContext.instance.getCallback();
                        // The callback receives a copy of the list, not the list the loader
                        // returned.
                        if (null != callback) callback.onWipe(new ArrayList<WipeInfo>(wipeList));

                    } else {

                        // wipe user data
                        wipeUserData(wipeList, new ResultCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean result) {
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Chat extensions load only while no wipe JSON is stored; the null argument passes no
     * completion callback.
     */
    private void syncIfNeeded() {
        if (StringUtils.isEmpty(instance.getAppModel().getDataManager().getStorage().getLastWipeJson())) {
            instance.getAppModel().getGroupModel().loadChatExts(null);
        }
    }

    /**
     * Time in ms of the last pending-wipe prompt; handleWipeList loads it lazily from storage and
     * writes it back each time the prompt fires.
     */
    private long lastWipeCheckTime;

    /**
     * Runs on the global executor. The wipe-finished flag is cleared before any deletion and set
     * only after the loop, so a wipe cut short leaves it false and restoreState shows the wipe
     * screen again. The callback, if given, runs on the main thread and always receives true; an
     * exception inside the task skips both the flag and the callback.
     */
    public void wipeUserData(final List<WipeInfo> wipeList, final ResultCallback<Boolean> resultCallback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                AppModelManager.getAppModel().getDataManager().getStorage().setWipeFinished(false);

                for (WipeInfo wipe : wipeList) {
                    //clear database
                    FileUtils.deleteRecursive(new File(FileUtils.joinPath(FileUtils.youduDbDir, String.format("/buin_%d_user_%d/", wipe.getBuin(), wipe.getUserId()))));
                    DbManager.clearUserDb(wipe.getBuin(), wipe.getUserId());
                    // Takes the same lock as getAppModel. The key format matches buildCacheKey, so
                    // the dropped model is rebuilt from scratch if that account is used again.
                    synchronized (AppModelManager.class) {
                        appModels.remove(wipe.getBuin() + "_" + wipe.getUserId());
                    }

                    //clear app cache
                    FileUtils.deleteRecursive(new File(FileUtils.appCacheDir));

                    //clear user cache
                    FileUtils.deleteRecursive(new File(FileUtils.youduCacheDir + "/" + wipe.getBuin() + "_" + wipe.getUserId()));

                    //clear user files
                    FileUtils.deleteRecursive(new File(FileUtils.sdFileDir + "/" + wipe.getBuin() + "_" + wipe.getUserId()));
                    // Reports the wipe for this user together with the device id; null passes no
                    // result callback.
                    AppModelManager.getAppModel().getGroupModel().reportWiped(wipe.getUserId(), DeviceUtils.getDeviceId(AppContext.instance.getContext()), null);
                }
                AppModelManager.getAppModel().getDataManager().getStorage().setWipeFinished(true);
                if (null != resultCallback) {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            resultCallback.onResult(true);
                        }
                    });
                }
            }
        });
    }


    /**
     * Waits until the activity tracker hands over an activity; the callback removes itself after
     * the first one, so the dialog shows once.
     */
    private void showKickoutPrompt(final JSONObject kickout) {
        AppContext.instance.getActivityTracker().addCallback(new ResultCallback<Activity>() {
            @Override
            public void onResult(Activity result) {
                showKickoutDialog(result, kickout);
                AppContext.instance.getActivityTracker().removeCallback(this);
            }
        });
    }

    /**
     * reason stays -1 when the JSON lacks it, and that selects the generic prompt even if a
     * message exists. A known reason with an empty message falls back to the kicked-out text
     * filled with the reason, e.g. reason 3 gives that text with "3". Showing the dialog marks the
     * kick-out handled and clears the saved info.
     */
    private void showKickoutDialog(Activity activity, JSONObject kickout) {
        int reason = -1;
        String message = null;
        try {
            reason = kickout.getInt("reason");
            message = kickout.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (reason == -1) {
            message = ResourceUtils.getString(ResourceIds.StringRes.fs_kickout_prompt, "-1");
        } else {
            if (StringUtils.isEmpty(message)) {
                message = ResourceUtils.getString(ResourceIds.StringRes.fs_kicked_out, String.valueOf(reason));
            }
        }

        ClientCallback callback = AppContext.instance.getCallback();
        if (callback != null) {
            callback.showConfirmDialog(activity, message);
        }

        saveKickoutState(AppContext.instance.getContext(), true, null);
    }

    /**
     * Stores the state in memory and in the "Common" prefs, then tells ApiClient2. Once a device
     * id is stored, it reports stats: a foreground call opens a timing window and the next
     * background call closes it with its length. Testing backgroundStartTime against 0 keeps a
     * repeated call with the same state from reporting twice.
     */
    public void setBackground(Context context, boolean isInBackground) {
        if (isInBackground) {
            pushInitialized = false;
            dataLoaded = false;
        }
        SharedPreferences sp = AppContext.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        runningInBackground = isInBackground;
        sp.edit().putBoolean("IsRunningInBackground", isInBackground).apply();
        ApiClient2.getInstance().setAppOnForeground(!isInBackground);

        if (!StringUtils.isEmpty(DeviceUtils.getStoredDeviceId(context))) {
            if (!isInBackground) {
                // The first foreground call in a process takes the !initialized branch, which
                // reports isLaunching false and runs the new-day and first-install checks; later
                // returns report isLaunching true with both checks false.
                if (backgroundStartTime == 0) {
                    backgroundStartTime = System.currentTimeMillis();
                    boolean isNewDay = false;
                    boolean isFirstInstall = false;
                    boolean isLaunching = true;
                    if (!initialized) {
                        isLaunching = false;
                        // isNewDay reads the created time before saveCreatedTime overwrites it, so
                        // the comparison is against the previous start; swapping these calls would
                        // always report the same day.
                        isNewDay = AppModelManager.isNewDay();
                        isFirstInstall = isFirstInstall();
                        initialized = true;
                        AppModelManager.saveCreatedTime();
                    }
                    StatsReporter.reportAppForeground(isNewDay, isFirstInstall, isLaunching);
                }
            } else {
                if (backgroundStartTime != 0) {
                    // Example: foreground at 1,000 ms and background at 61,000 ms reports 60,000
                    // ms, then the field resets to 0 for the next stretch.
                    StatsReporter.reportAppBackground(System.currentTimeMillis() - backgroundStartTime);
                    backgroundStartTime = 0;
                }
            }
        }
    }

    /**
     * null means the flag has not been read yet; the persisted value, false by default, is loaded
     * once, and after that the field is authoritative and setBackground keeps both copies in step.
     */
    public boolean isRunningInBackground() {
        if (runningInBackground == null) {
            SharedPreferences sp = AppContext.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
            runningInBackground = sp.getBoolean("IsRunningInBackground", false);
        }
        return runningInBackground;
    }

    /**
     * A null object stores an empty string in place of the saved info.
     */
    public void saveKickoutState(Context context, boolean isHandle, JSONObject object) {
        Preferences sp = Preferences.getInstance(context);
        sp.put("IsKickoutHandle", isHandle);
        if (object == null) {
            sp.put("KickOutInfo", "");
        } else {
            sp.put("KickOutInfo", object);
        }

    }

    /**
     * Unlike saveKickoutState, a null object leaves the earlier errorInfo in place.
     */
    public void saveLoginFailedState(Context context, boolean isHandle, JSONObject object) {
        Preferences sp = Preferences.getInstance(context);
        sp.put("IsLoginFailedHandled", isHandle);
        if (object != null) {
            sp.put("errorInfo", object);
        }

    }

    /**
     * A missing flag counts as handled.
     */
    public boolean isLoginFailedHandled() {
        Preferences sp = Preferences.getInstance(AppContext.instance.getContext());
        Object handled = sp.get("IsLoginFailedHandled");
        return handled == null ? true : (Boolean) handled;
    }

    public boolean isKickoutHandled() {
        Preferences sp = Preferences.getInstance(AppContext.instance.getContext());
        Object handled = sp.get("IsKickoutHandle");
        return handled == null ? true : (Boolean) handled;
    }


    /**
     * Returns whatever Preferences parses from the stored value; restoreState accepts null and
     * falls back to its defaults.
     */
    public JSONObject getKickoutInfo() {
        Preferences sp = Preferences.getInstance(AppContext.instance.getContext());
        JSONObject info = sp.getJSONObject("KickOutInfo");
        return info;
    }

    /**
     * Restarts the relogin helper when the delayed retry fires; onNetworkChanged posts it.
     */
    private TimedTask networkRetryTask = new TimedTask(new Task() {
        @Override
        public void run() throws Exception {
            ReloginHelper.getInstance().start();
        }
    }, true);

    /**
     * Current retry delay in ms; 0 means the next unreachable notice starts at 3000.
     */
    private static volatile int reconnectDelay = 0;

    @NotificationHandler(name = "kNetworkChangedNotification")
    private void onNetworkChanged(boolean isReachable) {
        if (networkReachable && isReachable) {
            return;
        }
        networkReachable = isReachable;
        LogUtils.info("network changed to " + ReloginHelper.getInstance().getNetworkName() + ", reachable:" + isReachable);
        ApiClient2.getInstance().setNetworkAvailable(isReachable);

        if (isReachable || (AppCommonUtils.isAppInForeground() && !AppCommonUtils.isKeyguardLocked())) {
            reconnectDelay = 0;
        }
        if (!isReachable) {
            if (reconnectDelay == 0) {
                reconnectDelay = 3000;
            } else {
                reconnectDelay += 5000;
            }

            if (reconnectDelay > 30000) {
                reconnectDelay = 3000;
            }

            // The network is checked again after the delay.
            TaskExecutors.mainThread().postDelayed(networkRetryTask, reconnectDelay);

        }
    }

    /**
     * Cached copy of the persisted background flag; see isRunningInBackground for how null is
     * handled.
     */
    private Boolean runningInBackground;


    private static void markAppInstalled() {
        Preferences sp = Preferences.getInstance(AppContext.instance.getContext());
        sp.put("YouduAppIsInstalled", 1);
    }

    /**
     * Returns true and marks the app installed when the flag is missing or not 1, so only the
     * first call after install returns true.
     */
    public static boolean isFirstInstall() {
        Preferences sp = Preferences.getInstance(AppContext.instance.getContext());
        Object installed = sp.get("YouduAppIsInstalled");
        boolean ret = installed == null || (Integer) installed != 1;
        if (ret) {
            markAppInstalled();
        }
        return ret;
    }

    public static void saveCreatedTime() {
        Preferences sp = Preferences.getInstance(AppContext.instance.getContext());
        sp.put("YouduAppCreatedTime", System.currentTimeMillis());
    }

    /**
     * Returns 0 when nothing was saved; isNewDay compares that as the epoch and so reports a new
     * day.
     */
    private static long getCreatedTime() {
        Preferences sp = Preferences.getInstance(AppContext.instance.getContext());
        Object createdTime = sp.get("YouduAppCreatedTime");
        return createdTime == null ? 0 : (Long) createdTime;
    }

    /**
     * True when the saved created time and now fall on different days according to
     * AppCommonUtils.isSameDay.
     */
    public static boolean isNewDay() {
        long createdTime = getCreatedTime();
        long now = System.currentTimeMillis();
        if (!AppCommonUtils.isSameDay(new Date(createdTime), new Date(now))) {
            return true;
        }
        return false;
    }

    /**
     * Most handlers forward an API event to the current account's model or post a
     * NotificationCenter event under a fixed name.
     */
    private class SessionCallback implements ApiClient2.ApiListener {

        @Override
        public void onLoginFailed(int errorcode, String errorMessage) {
            WakeupCache.getInstance().onForegroundChanged(false);
            LogUtils.info("login failed errorcode " + errorcode + "，errorMessage " + errorMessage);

            if (errorcode != 311) {
                Activity activity = AppContext.instance.getActivityTracker().getCurrentActivity();
                if (activity != null) {
                    if (LogUtils.debugEnabled) {
                        LogUtils.debug("handled login failed when current activity is not null");
                    }
                    ClientCallback callback = AppContext.instance.getCallback();
                    if (callback != null) {
                        callback.showError(errorcode, errorMessage, "");
                    }
                    // Marks the failure handled without clearing the stored errorInfo.
                    saveLoginFailedState(activity, true, null);
                } else {
                    LogUtils.info("set loginfailedhandled to false" + AppContext.instance.getContext());
                    JSONObject object = new JSONObject();
                    try {
                        object.put("errorCode", errorcode);
                        object.put("errorMessage", errorMessage);
                    } catch (JSONException e) {
                        LogUtils.error(e);
                    }
                    saveLoginFailedState(AppContext.instance.getContext(), false, object);
                }
                StatsTracker.getInstance().reportLoginEnd(errorcode);
            }
            NotificationCenter.post("kLoginFailNotification", errorcode, errorMessage);
        }

        @Override
        public void onLoginSucc(long gid) {
            if (LogUtils.debugEnabled) {
                LogUtils.debug("gid:" + gid);
            }
            LoginServerSetting.getInstance().setDefaultBuin(SettingsModel.getInstance().getStorage().getBuin());
            StatsTracker.getInstance().reportLoginEnd(0);
            WakeupCache.getInstance().onForegroundChanged(true);
            SessionPrefs.setSessionFlag(false);

            PushManager.INSTANCE.startVendorPush();

            // Must come before every getAppModel call below; resetting the key is what points them
            // at the newly logged-in account's model.
            AppModelManager.setAccount(LoginServerSetting.getInstance().getStorage());

            AppModelManager.getAppModel().setAccountInfo(currentAccount);
            AppModelManager.getAppModel().getDataManager();

            NotificationCenter.post("kLoginSuccNotification", gid);

            if (!pushInitialized) {
                pushInitialized = true;
                initPush();
            }

            syncIfNeeded();
            AppModelManager.getAppModel().getChatModel().retryReceiptRequests();
            AppModelManager.getAppModel().getChatModel().fetchNewReceipts();

            TaskExecutors.global().execute(new Task() {
                @Override
                public void run() throws Exception {
                    AppModelManager.getAppModel().getOrgModel().initCache();
                    AppModelManager.getAppModel().getSessionModel().initialize();
                    AppModelManager.getAppModel().getFileModel().fetchWorkPanel();
                    AppModelManager.getAppModel().getFileModel().fetchFavMessages();
                    AppModelManager.getAppModel().getSettingModel().clearCache();
                    AppModelManager.getAppModel().getSyncModel().refreshStates();
                    AppModelManager.getAppModel().getSettingModel().fetchSettings();
                    AppModelManager.getAppModel().getSettingModel().fetchMsgRemind();
                    AppModelManager.getAppModel().getSettingModel().fetchImgAutoDownloadSize();
                    AppModelManager.getAppModel().getSettingModel().fetchCommonConfig();
                    AppModelManager.getAppModel().getFileModel().startSync();
                    AppModelManager.getAppModel().getGroupModel().getInvitation();
                    // null passes no result callback, so only the wipe infos' side effects in the
                    // group model apply here.
                    AppModelManager.getAppModel().getGroupModel().loadWipeInfos((ResultCallback) null);
                    AppModelManager.getAppModel().getOnlineImpl().syncOnlineList();
                    FeedbackManager.resendCachedCrashReports();

                    AppModelManager.getAppModel().getAgoraModel().refreshConfig();
                    AppModelManager.getAppModel().getFileModel().uploadHotContacts();
                }
            });

            AppModelManager.getAppModel().getDownloadModel().syncSession(false);
            AppModelManager.getAppModel().getSessionModel().loadAppSession("sysFileAssistant", null);
        }

        @Override
        public void onFetchEnterpriseInfoSucc(ArrayList<EntAccount> entAccounts) {
            NotificationCenter.post("kFetchEnterpriseList", entAccounts);
        }

        @Override
        public void onFetchEnterpriseInfoFailed(int errorcode, String errorMessage) {

            NotificationCenter.post("kFetchEnterpriseList", new ArrayList<EntAccount>());

            Activity activity = AppContext.instance.getActivityTracker().getCurrentActivity();
            if (activity != null) {
                ClientCallback callback = AppContext.instance.getCallback();
                if (callback != null) {
                    callback.showError(errorcode, errorMessage, ResourceUtils.getString(ResourceIds.StringRes.failed_to_get_verfication_code));
                }

            }
        }

        @Override
        public void onSendSmsCodeFailed(int errorCode, String errorMsg) {

            NotificationCenter.post("kSendSmsLoginCodeFailed", errorCode, errorMsg);
        }

        @Override
        public void onSendSmsCodeSucc(int codeExpireAfter, int nextSendInternal) {

            NotificationCenter.post("kSendSmsLoginCodeSucc", codeExpireAfter, nextSendInternal);
        }

        @Override
        public void onVerifySmsCodeFailed(int errorCode, String errorMsg) {

            NotificationCenter.post("kVerifySmsCodeFailed", errorCode, errorMsg);
        }

        @Override
        public void onVerifySmsCodeSucc() {

            NotificationCenter.post("kVerifySmsCodeSuccess");
        }

        @Override
        public void onFetchServerInfoFailed(int errorcode, String errorMessage, ArrayList<ServInfo> serverInfos) {

            JSONArray jsonArray = LoginServerSetting.getInstance().toJsonArray(serverInfos);
            boolean success = jsonArray.size() > 0;

            String message = "";
            if (jsonArray.size() == 0) {
                com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();

                if (errorMessage.length() == 0) {
                    errorMessage = ResourceUtils.getString(ResourceIds.StringRes.no_search_result);
                }

                object.put("message", errorMessage);
                message = object.toJSONString();
            } else {
                message = jsonArray.toJSONString();
            }

            NotificationCenter.post("kFetchServerInfoSucc", success, message);
        }

        @Override
        public void onFetchServerInfoSucc(ArrayList<ServInfo> serverInfos) {

            NotificationCenter.post("kFetchServerInfoSucc", true, LoginServerSetting.getInstance().toJsonArray(serverInfos).toJSONString());
        }

        @Override
        public void onLogoutResult(int res) {

            NotificationCenter.post("onLogoutResult", res);
        }


        @Override
        public void onStatisDataReceived(String statistic) {
            AppModelManager.getAppModel().getDataManager().getUpgradeChecker().reportStatistic(statistic);
        }

        @Override
        public void onMobileMsgRemindSwitchChanged(int type) {
            // Only type 1 turns reminders on; any other value turns them off.
            boolean remindState = type == 1;
            AppModelManager.getAppModel().getSettingModel().updateMsgRemind(remindState);
        }

        @Override
        public void onNotice(NoticeInfo noticeInfo) {
            if (noticeInfo != null) {
                LogUtils.info("onNotice:" + noticeInfo.getDataType());
                switch (noticeInfo.getDataType()) {
                    case 2:
                        AppModelManager.getAppModel().getSettingModel().fetchSettings();
                        break;
                    case 3:
                        AppModelManager.getAppModel().getFileModel().onAppListPush(noticeInfo.getContent());
                        break;
                    case 4:
                        AppModelManager.getAppModel().getSessionModel().refreshSessions();
                        break;
                    case 5:
                        AppModelManager.getAppModel().getOnlineImpl().handleEvent(noticeInfo.getContent());
                        break;
                    case 9:
                        AppModelManager.getAppModel().getFileModel().onAppNoticePush(noticeInfo.getContent());
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onConnectStateChanged() {
            NotificationCenter.post("kConnectStateChangeNotification");
        }

        @Override
        public void onKickOut(long gid, int reason, String message) {

            LogUtils.info("kickout");
            Activity activity = AppContext.instance.getActivityTracker().getCurrentActivity();
            JSONObject object = new JSONObject();

            try {
                object.put("reason", reason);
                object.put("message", message);
            } catch (Exception e) {
                LogUtils.error(e);
            }
            AppModelManager.getAppModel().getAgoraModel().leave((ResultCallback) null);

            if (activity != null) {
                showKickoutPrompt(object);
            } else {
                LogUtils.info("set KickoutHandled to false" + AppContext.instance.getContext());
                saveKickoutState(AppContext.instance.getContext(), false, object);
            }

        }

        @Override
        public void onTcpServerLoggedIn(String serverName, int statisData) {

        }

        @Override
        public void onUserState(final ArrayList<UserState> arrayList) {
            AppModelManager.getAppModel().getSyncModel().updateUserStates(arrayList, false);
        }

        @Override
        public void onRcaUserState(final ArrayList<UserState> arrayList) {
            AppModelManager.getAppModel().getSyncModel().updateUserStates(arrayList, true);
        }

        @Override
        public void onNewMessage(final PushMsgInfo pushMsgInfo) {
            AppModelManager.getAppModel().getChatModel().onPushMessage(pushMsgInfo);
        }

        @Override
        public void onSessionChanged(final PushSessionInfo pushSessionInfo) {
            AppModelManager.getAppModel().getSessionModel().onSessionPush(pushSessionInfo);
        }

        @Override
        public void onTransmit(final TransmitInfo transmitInfo) {
            // Only data type 0 is forwarded; other transmits are dropped.
            if (transmitInfo.getDataType() == 0) {
                AppModelManager.getAppModel().getFileModel().onTransmitPush(transmitInfo.getContent());
            }
        }

        @Override
        public void onMsgRead(final MsgReadInfo msgReadInfo) {
            AppModelManager.getAppModel().getChatModel().onReadReceipt(msgReadInfo);
        }

        @Override
        public void onReloginStart() {
            StatsTracker.getInstance().markLoginStart(5);
        }
    }

}
