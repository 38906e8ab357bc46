/*
 * Manages app upgrades by fetching upgrade info on a background task, merging it with the cached
 * copy, and posting the result as a notification. It also decides whether a new APK download
 * should start and runs that download as a blocking background job. In-progress downloads are
 * tracked in downloadTasks, keyed by version name, and that map is shared by downloadUpgrade,
 * downloadApk and isDownloading. isAppUpgraded compares a version code kept in preferences with
 * the installed one.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.UiCallback;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.PackageUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.Preferences;
import im.xinda.youdu.utils.ResultCallback;
import im.xinda.youdu.utils.task.AsyncTask2;
import im.xinda.youdu.utils.task.BackgroundJob;
import im.xinda.youdu.utils.task.BackgroundTaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UpgradeModel extends UpgradeService{
    private ModelManagerImpl context;
    /**
     * An entry exists from the moment downloadApk submits its job until that job's result has been
     * retrieved.
     */
    private Map<String, AsyncTask2> downloadTasks = Collections.synchronizedMap(new HashMap<String, AsyncTask2>());
    private UpgradeInfo upgradeInfo = null;
    /**
     * Holds only the most recent listener, so progress from an earlier download still running is
     * reported to whichever listener was passed last.
     */
    private ResultCallback<Pair<String, Integer>> downloadListener;

    protected UpgradeModel(ModelManagerImpl context){
        this.context = context;
    }

    @Override
    public UpgradeInfo getUpgradeInfo(){
        // Reads the cache each time and does not use the upgradeInfo field.
        return context.getDataManager().getUpgradeCache().getUpgradeInfo();
    }

    @Override
    public void setUpgradeInfo(UpgradeInfo upgradeInfo){
        context.getDataManager().getUpgradeCache().saveUpgradeInfo(upgradeInfo);
    }

    @Override
    public void fetchUpgradeInfo(final boolean isForce) {

        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                UpgradeInfo localUpgradeInfo = context.getDataManager().getUpgradeCache().getUpgradeInfo();
                // The non-short-circuit `|` on two booleans forces a check when no info is cached
                // or when the caller asks for one.
                UpgradeInfo remoteUpgradeInfo = context.getDataManager().getUpgradeChecker().checkUpgrade(localUpgradeInfo == null | isForce);
                if (remoteUpgradeInfo != null){
                    upgradeInfo = remoteUpgradeInfo;
                    upgradeInfo.setIsLocal(false);
                    // 合并本地和远程的更新信息
                    if (localUpgradeInfo != null && remoteUpgradeInfo.getVersionName().equals(localUpgradeInfo.getVersionName())){
                        upgradeInfo.setApkPath(localUpgradeInfo.getApkPath());
                        upgradeInfo.setIsDownloaded(localUpgradeInfo.isDownloaded());
                        upgradeInfo.setLastShowDialogTime(localUpgradeInfo.getLastShowDialogTime());
                    }

                    // The merged info is saved only when nothing was cached or when the remote
                    // info reports that an upgrade is needed.
                    if (localUpgradeInfo == null || remoteUpgradeInfo.isNeedUpgrade()) {
                        context.getDataManager().getUpgradeCache().saveUpgradeInfo(upgradeInfo);
                    }
                }
                else if (localUpgradeInfo != null){
                    upgradeInfo = localUpgradeInfo;
                    upgradeInfo.setIsLocal(true);
                }
                if (upgradeInfo != null){
                    // The second argument is true only when remote info was obtained in this run.
                    notifyUpgradeInfo(upgradeInfo, remoteUpgradeInfo == null ? false : true);
                }
            }
        }) ;
    }

    private void notifyUpgradeInfo(UpgradeInfo info, boolean isForce){
        NotificationCenter.post("FetchUpgradeInfoComplted", info, isForce);
    }

    @Override
    public void downloadUpgrade(final UpgradeInfo info, boolean fromJpush){
        // 已是最新版本或安装包已下载时不处理
        if (AppCommonUtils.isLatestVersion(AppContext.instance.getContext(),info) ||
                (info != null && info.isApkDownloaded())){
            return;
        }
        final String key = info.getVersionName();
        // A push-triggered call is skipped when this version is already tracked, while a call that
        // is not from a push always re-checks the task map.
        if (!downloadTasks.containsKey(key) || !fromJpush) {

            Set<Map.Entry<String, AsyncTask2>> tasks = downloadTasks.entrySet();
            boolean shouldDownload = false;
            // Iterating a Collections.synchronizedMap view requires holding the map's own lock.
            synchronized (downloadTasks) {
            try {

                List<String> spuriousKeys = new ArrayList<>();
                for (Map.Entry<String, AsyncTask2> entry: tasks) {

                    String tmp = entry.getKey();

                    // Tasks whose version compares lower than the requested one are cancelled. If
                    // a NumberFormatException is thrown part-way through, shouldDownload stays
                    // false and nothing is removed.
                    int result = AppCommonUtils.compareVersion(tmp, key);
                    if (result < 0) {
                        BackgroundTaskManager.cancelTask(entry.getValue());
                        spuriousKeys.add(tmp);
                    }
                }

                // Example: with tasks {"2.0"} and a request for "2.1", 2.0 is cancelled and a
                // download starts. With tasks {"2.1"} only, nothing is cancelled and the size is
                // 1, so no second download starts.
                shouldDownload = downloadTasks.size() == 0 || spuriousKeys.size() > 0;


                // Keys are removed after the loop rather than while iterating the entry set.
                for (String tmp: spuriousKeys) {
                    downloadTasks.remove(tmp);
                }
            } catch (NumberFormatException e) {
                LogUtils.error(e);
            }
            }


            if (shouldDownload) {
                if (fromJpush) {
                    // A push-triggered download starts here with no listener. downloadApk blocks,
                    // so this call blocks the current thread until the transfer finishes.
                    AppModelManager.getAppModel().getUpgradeModel().downloadApk(info.getUrl(), info.getVersionName(), null);
                } else {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            UiCallback controller = AppContext.instance.getUiCallback();
                            // When no UI callback is registered, the request is dropped.
                            if (controller != null){
                                controller.onDownloadUpdate(info.getVersionName(), info.getUrl());
                            }
                        }
                    });
                }
            }
        }

    }

    @Override
    public boolean isDownloading(String version) {
        return downloadTasks.containsKey(version);
    }

    @Override
    public String downloadApk(final String url, final String versionName, ResultCallback<Pair<String, Integer>> listener) {
        UpgradeInfo info = context.getDataManager().getUpgradeCache().getUpgradeInfo();
        // The cache is updated only when the cached info has the same version name. Otherwise the
        // APK is still downloaded, but nothing is recorded.
        final UpgradeInfo target = (info == null || !info.getVersionName().equals(versionName))? null : info;

        this.downloadListener = listener;

        AsyncTask2<String> asyncTask2 = new AsyncTask2<>(new BackgroundJob<String>() {
            @Override
            public String call() throws Exception {
                //清除已有的下载信息
                if (target != null) {
                    // The download state is cleared first, so an interrupted transfer does not
                    // leave an old path marked as downloaded.
                    target.setIsDownloaded(false);
                    target.setApkPath("");
                    context.getDataManager().getUpgradeCache().saveUpgradeInfo(target);
                }
                // For version "3.2" the file name is "youdu3.2.apk". Each progress value is
                // forwarded as (versionName, value).
                String apkPath = context.getDataManager().getUpgradeChecker().transferFile(url, "youdu" + versionName + ".apk", new ResultCallback<Integer>() {
                    @Override
                    public void onResult(Integer value) {
                        if (downloadListener != null) {
                            downloadListener.onResult(new Pair<>(versionName, value));
                        }
                    }
                });

                if (target != null) {
                    // The APK counts as downloaded exactly when a non-empty path came back, and
                    // the notification is posted only in that case.
                    target.setIsDownloaded(!StringUtils.isEmpty(apkPath));
                    target.setApkPath(apkPath);
                    context.getDataManager().getUpgradeCache().saveUpgradeInfo(target);
                    upgradeInfo = target;
                    if (target.isApkDownloaded())
                        NotificationCenter.post("kDownloadApkResult", target);
                }

                return apkPath;
            }
        });
        //记录下还在下载中的任务
        downloadTasks.put(versionName, asyncTask2);
        // The task is registered before submission, so isDownloading and downloadUpgrade see it
        // immediately.
        BackgroundTaskManager.submitTask(asyncTask2);

        // Blocks the calling thread until the job finishes, then removes the entry.
        String apkPath = asyncTask2.get();
        downloadTasks.remove(versionName);
        return apkPath;
    }


    @Override
    public boolean isAppUpgraded() {
        try {
            String version = Preferences.getInstance(AppContext.instance.getContext()).getString("app:version");
            // A missing stored value counts as 0. Example: stored "40" with installed code 41 sets
            // the upgraded flag, stores "41" and returns true. Any exception, such as an
            // unparsable stored string, returns false.
            int ver_1 = version != null ? Integer.parseInt(version) : 0;
            int ver_2 = PackageUtils.getVersionCode(AppContext.instance.getContext());

            if (ver_1 < ver_2) {
                context.getSettingModel().setAppUpgraded(true);
                Preferences.getInstance(AppContext.instance.getContext()).putString("app:version", "" + ver_2);
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
