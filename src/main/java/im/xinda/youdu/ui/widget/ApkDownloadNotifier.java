/*
 * Downloads an app update package and shows its state in one system notification that the
 * singleton owns. downloadApk picks one outcome: a hint if that version is already downloading, a
 * direct install if it is already downloaded, a confirm dialog if a different version is in
 * progress, or confirmDownload. confirmDownload asks first on a mobile network and then calls
 * startDownloadTask. The task runs on the global executor and calls beginDownload. It feeds
 * progress callbacks into updateDownloadProgress and ends in showDownloadComplete or
 * showDownloadFailed. All stages share versionName, downloadUrl, downloadProgress and the builder
 * stored under the one fixed notification id, so each stage edits the same notification.
 */
package im.xinda.youdu.ui.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.util.SparseArray;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

@SuppressWarnings("deprecation")
public class ApkDownloadNotifier {

    /**
     * Created on the first getInstance call. That method is synchronized, so concurrent first
     * calls cannot create two instances.
     */
    private static ApkDownloadNotifier instance = null;

    /**
     * Every stage uses this one id, and it is also the PendingIntent request code, so there is at
     * most one download notification at a time.
     */
    private static final int ID_DOWNLOAD_NOTIFICATION = -100;

    /**
     * The version now shown in the notification. beginDownload sets it, and both end states set it
     * back to null. updateDownloadProgress only accepts progress for this version.
     */
    private String versionName;
    /**
     * Stored by the download task so that the failure notification can put it in its retry intent.
     */
    private String downloadUrl;
    /**
     * Holds the builder of the shown notification under its id, so later stages change that
     * builder instead of creating a new one. ID_DOWNLOAD_NOTIFICATION is the only key put here.
     */
    private SparseArray<Notification.Builder> notificationBuilders = null;
    private NotificationManager notificationManager = null;

    /**
     * The last progress value posted, used to skip repeat updates. The task resets it to -1 so
     * that the first callback, even one of 0, is posted.
     */
    private int downloadProgress = 0;

    private ApkDownloadNotifier() {
        notificationManager = (NotificationManager) YouduApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilders = new SparseArray<>();
    }

    public synchronized static ApkDownloadNotifier getInstance() {
        if (instance == null) {
            instance = new ApkDownloadNotifier();
        }
        return instance;
    }

    public void showProgressNotification(String statusText, String title,
                                         String message) {
        // A new download replaces any earlier notification. This removes both the posted
        // notification and its cached builder before a new one is built.
        if (notificationBuilders.get(ID_DOWNLOAD_NOTIFICATION) != null) {
            // 关闭原有通知
            cancelNotification(ID_DOWNLOAD_NOTIFICATION);
        }
        Notification.Builder builder = buildNotification(YouduApp.getAppContext(), statusText, title, message);
        notificationBuilders.put(ID_DOWNLOAD_NOTIFICATION, builder);
        notificationManager.notify(ID_DOWNLOAD_NOTIFICATION, builder.getNotification());

    }

    private Notification.Builder buildNotification(Context context, String statusText,
                                                   String title, String message) {
        // Ongoing and not auto-cancel, so the user cannot dismiss it while downloading. The zero
        // vibration pattern and null sound keep it silent, and only the default lights stay on.
        // The bar starts determinate at 0 out of 100.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.a40_001)
                .setLargeIcon(((BitmapDrawable)YouduApp.getAppContext()
                        .getResources().getDrawable(R.drawable.a10)).getBitmap())
                .setTicker(statusText).setWhen(System.currentTimeMillis())
                .setAutoCancel(false).setOngoing(true).setContentTitle(title)
                .setContentText(message)
                .setLights(Color.argb(0xff, 0xff, 0xff, 0xff), 1000, 3000)
                .setVibrate(new long[]{0, 0}).setSound(null)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setProgress(100, 0, false);
        return builder;
    }

    private void cancelNotification(int notificationId) {
        notificationManager.cancel(notificationId);
        // Removing the builder as well means later progress, complete or fail calls find no
        // builder and do not post again until a new notification is shown.
        notificationBuilders.remove(notificationId);
    }

    public String getVersionName() {
        return versionName;
    }

    public void downloadApk(final String downloadUrl, final String downloadVersion) {

        // Same version already in progress: only a hint is shown, and only if there is a current
        // activity, which is cast to BaseActivity.
        if (AppContext.instance.getModelManager().getUpgradeModel().isDownloading(downloadVersion)) {
            if (YouduApp.getCurrentActivity() != null) {
                ((BaseActivity) YouduApp.getCurrentActivity()).showHint(ResourceUtils.getString(
                        R.string.fs_already_downloading,
                        downloadVersion), true);
            }
        } else {
            UpgradeInfo apkInfo = AppContext.instance.getModelManager().getUpgradeModel().getUpgradeInfo();
            // Same version, and the package is already on disk: it installs from the stored path
            // with no network use.
            if (apkInfo != null && apkInfo.getVersionName().equals(downloadVersion)
                    && (apkInfo.isApkDownloaded())) {
                // 已经下载过, 且有 app, 直接安装
                ActivityLauncher.installApk(YouduApp.getAppContext(),
                        apkInfo.getApkPath());
            } else if (AppContext.instance.getModelManager().getUpgradeModel().isDownloading(getVersionName())) {
                // 正在下载, 但发现需要下载的版本不同
                if (YouduApp.getCurrentActivity() != null) {
                    // Some other version, the one in versionName, is still downloading. The dialog
                    // asks whether to go on with the new version. With no current activity nothing
                    // happens.
                    TextDialog dialog = new TextDialog(YouduApp.getCurrentActivity());
                    dialog.setText(ResourceUtils.getString(R.string.fs2_downloading_continue,
                            getVersionName(), downloadVersion));
                    dialog.setNegativeText(ResourceUtils.getString(R.string.cancel));
                    dialog.setPositiveText(ResourceUtils.getString(R.string.determine));
                    dialog.setHighlightColor(Color.RED);
                    // The listener gets the text of the pressed button. Only the positive text
                    // goes on to confirmDownload, and cancel does nothing.
                    dialog.setListener(result -> {
                        if (result.equals
                                (ResourceUtils.getString(R.string.determine))) {
                            confirmDownload(downloadUrl, downloadVersion);
                        }
                    });
                    dialog.show();
                }
            } else {
                // 不存在下载任务
                confirmDownload(downloadUrl, downloadVersion);
            }

        }
    }

    /**
     * On a mobile network the download starts only after the user confirms in a dialog. If there
     * is no current activity on such a network, it does not start at all. Any other network starts
     * it at once.
     */
    public void confirmDownload(String downloadUrl, String downloadVersion) {
        if (AppCommonUtils.isMobileNetworkConnected()) {
            if (YouduApp.getCurrentActivity() != null) {
                TextDialog dialog = new TextDialog(YouduApp.getCurrentActivity());
                dialog.setText(ResourceUtils.getString(R.string.app_might_be_large_a_wifi_environment_is_recommended));
                dialog.setPositiveText(ResourceUtils.getString(R.string.continue_download));
                dialog.setNegativeText(ResourceUtils.getString(R.string.cancel));
                dialog.setListener(result -> {
                    if (result.equals
                            (ResourceUtils.getString(R.string.continue_download))) {
                        startDownloadTask(downloadUrl, downloadVersion);
                    }
                });
                dialog.show();
            }
        } else {
            startDownloadTask(downloadUrl, downloadVersion);
        }
    }

    public void startDownloadTask(String downloadUrl, String downloadVersion) {
        // The model's downloadApk is called synchronously, and its return value decides the final
        // notification. So the whole download runs inside this task rather than on the caller's
        // thread.
        TaskExecutors.global().post(new Task() {
            @Override
            public void run() {
                ApkDownloadNotifier.this.downloadUrl = downloadUrl;
                ApkDownloadNotifier.this.beginDownload(downloadVersion);
                // Set after beginDownload so that any value from the first callback differs and
                // updates the bar.
                downloadProgress = -1;
                // Each callback gives a (version, progress) pair, and it is passed on unchanged to
                // updateDownloadProgress.
                String fileName = AppContext.instance.getModelManager().getUpgradeModel().downloadApk(downloadUrl, downloadVersion,
                        pair -> updateDownloadProgress(pair.first, pair.second));
                // Only a non-null name ending in ".apk" counts as success. Null or any other name
                // shows the failure notification.
                if (fileName != null && fileName.endsWith(".apk")) {
                    showDownloadComplete(fileName);
                } else {
                    showDownloadFailed();
                }
            }
        });
    }

    public static void downloadUpdate(final String downloadUrl, final String downloadVersion) {
        ApkDownloadNotifier.getInstance().downloadApk(downloadUrl, downloadVersion);
    }

    /**
     * versionName is set before the notification is shown because the text, and every later stage,
     * read it.
     */
    public void beginDownload(String downloadVersion) {
        versionName = downloadVersion;
        showProgressNotification(ResourceUtils.getString(R.string.fs2_begin_download_version,
                        ResourceUtils.getAppName(), versionName), ResourceUtils.getString(R.string.fs_downloading,
                        ResourceUtils.getAppName()),
                ResourceUtils.getString(R.string.fs_version, versionName));
    }

    public void updateDownloadProgress(String downloadVersion, int progress) {
        // Drops callbacks for another version and repeats of the same value. For example, progress
        // 42 reported twice posts one update.
        if (versionName.equals(downloadVersion) && downloadProgress != progress) {
            downloadProgress = progress;
            updateProgressNotification(ResourceUtils.getString(R.string.fs_downloading,
                            ResourceUtils.getAppName()),
                    ResourceUtils.getString(R.string.fs_version, versionName), progress);
        }
    }

    public void showDownloadFailed() {
        // With no builder, because it was cancelled or never shown, nothing is posted, but
        // versionName is still cleared below.
        Notification.Builder builder = notificationBuilders.get(ID_DOWNLOAD_NOTIFICATION);
        if (builder != null) {
            // Tapping the failure notification opens MainActivity with this action plus the URL
            // and version extras. FLAG_UPDATE_CURRENT puts the current extras into an existing
            // pending intent with the same request code.
            Intent resultIntent = new Intent(YouduApp.getAppContext(), MainActivity.class);
            resultIntent.setAction("DOWNLOAD_APK_NOTIFICATION");
            resultIntent.putExtra("url", downloadUrl);
            resultIntent.putExtra("name", versionName);
            // Turns the ongoing progress entry into a tappable, auto-cancelling alert with sound.
            // setProgress(0, 0, false) removes the bar.
            builder.setContentIntent(PendingIntent.getActivity(YouduApp.getAppContext(),
                    ID_DOWNLOAD_NOTIFICATION, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setContentTitle(ResourceUtils.formatTitle(ResourceUtils.getString(R.string.failed_to_download)))
                    .setContentText(ResourceUtils.getString(R.string.fs_download_again,
                            versionName)).setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setProgress(0, 0, false);
            notificationManager.notify(ID_DOWNLOAD_NOTIFICATION, builder.getNotification());
        }
        versionName = null;
    }

    public void showDownloadComplete(String fileName) {
        final Notification.Builder builder = notificationBuilders.get(ID_DOWNLOAD_NOTIFICATION);
        if (builder != null) {
            // If no install intent can be built for the file, it shows the failure notification
            // instead. That path clears versionName itself and returns early.
            Intent resultIntent = ActivityLauncher.buildInstallApkIntent(YouduApp.getAppContext(), fileName);
            if (resultIntent == null) {
                showDownloadFailed();
                return;
            } else {
                // Tapping opens the installer with the same request code, so this pending intent
                // replaces the failure one if both exist.
                builder.setContentIntent(PendingIntent.getActivity(YouduApp.getAppContext(),
                        ID_DOWNLOAD_NOTIFICATION, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                        .setContentTitle(ResourceUtils.formatTitle(ResourceUtils.getString(R.string.download_success)))
                        .setContentText(ResourceUtils.getString(R.string.fs_click_to_install, versionName))
                        .setAutoCancel(true).setWhen(System.currentTimeMillis())
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setProgress(0, 0, false);
                notificationManager.notify(ID_DOWNLOAD_NOTIFICATION, builder.getNotification());

                final Intent finalFullResultIntent = resultIntent;
                // After 1000 ms on the main thread it opens the installer without waiting for a
                // tap, then removes the notification. It cancels directly, so the builder stays in
                // the map.
                TaskExecutors.mainThread().postDelayed(new Task() {
                    @Override
                    public void run() {
                        YouduApp.getAppContext().startActivity(finalFullResultIntent);
                        notificationManager.cancel(ID_DOWNLOAD_NOTIFICATION);
                    }
                }, 1000L);
            }
        }
        versionName = null;
    }

    /**
     * statusText becomes the notification title and title becomes its content text, and the bar is
     * set to progress out of 100. It does nothing once the builder has been removed.
     */
    private void updateProgressNotification(String statusText, String title,
                                            int progress) {
        Notification.Builder builder = notificationBuilders.get(ID_DOWNLOAD_NOTIFICATION);
        if (builder != null) {
            builder.setContentTitle(statusText);
            builder.setContentText(title).setProgress(100, progress, false);
            notificationManager.notify(ID_DOWNLOAD_NOTIFICATION, builder.build());
        }
    }
}
