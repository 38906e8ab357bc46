/*
 * The screens' side of app upgrades: on the main screen's check it opens the upgrade screen once
 * per run when the stored upgrade info asks for a newer version (automatic checks can be switched
 * off), starts the APK download from a download notification, and resumes the install after the
 * user returns from the install-permission settings.
 */
package im.xinda.youdu.ui.navigation;

import android.app.Activity;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.ui.widget.ApkDownloadNotifier;

public class UpgradeManager {

    private static final UpgradeManager instance = new UpgradeManager();

    private boolean autoCheck = true;
    /**
     * Set once the upgrade screen has been shown in this run.
     */
    private boolean shown;

    public static UpgradeManager getInstance() {
        return instance;
    }

    public void setAutoCheck(boolean autoCheck) {
        this.autoCheck = autoCheck;
    }

    public void setFlag(boolean shown) {
        this.shown = shown;
    }

    public void checkUpdate(Activity activity) {
        if (!autoCheck || shown || activity == null || activity.isFinishing()) {
            return;
        }
        UpgradeInfo info = AppContext.instance.getModelManager().getUpgradeModel().getUpgradeInfo();
        if (info != null && info.isNeedUpgrade()) {
            ActivityLauncher.openUpgrade(activity, info);
        }
    }

    /**
     * name is the version the notification offers.
     */
    public void downloadApk(Activity activity, String url, String name) {
        ApkDownloadNotifier.getInstance().downloadApk(url, name);
    }

    public void continueInstall(Activity activity) {
        UpgradeInfo info = AppContext.instance.getModelManager().getUpgradeModel().getUpgradeInfo();
        if (info != null && info.isApkDownloaded()) {
            ActivityLauncher.installApk(activity, info.getApkPath());
        }
    }
}
