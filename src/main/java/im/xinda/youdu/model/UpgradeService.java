/*
 * Declares the upgrade operations a concrete service must supply: fetching and storing upgrade
 * info, downloading an APK or an upgrade with results reported through a callback, and checking
 * download and upgrade state.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.utils.ResultCallback;

public abstract class UpgradeService {
    protected UpgradeService() {
    }

    public abstract String downloadApk(String url, String versionName, ResultCallback<Pair<String, Integer>> callback);


    public abstract void fetchUpgradeInfo(boolean isForce);

    public abstract void setUpgradeInfo(UpgradeInfo info);

    public abstract UpgradeInfo getUpgradeInfo();

    public abstract boolean isDownloading(String version); // 是否正在下载

    public abstract void downloadUpgrade(UpgradeInfo info,boolean fromJpush);

    public abstract boolean isAppUpgraded();


}
