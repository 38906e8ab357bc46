package im.xinda.youdu.model;

import android.util.Pair;

import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.utils.ResultCallback;

public abstract class UpgradeService {
    /**
     * Protected, so instances come only from subclasses.
     */
    protected UpgradeService() {
    }

    /**
     * Returns a String right away, while the result pair is delivered through the callback.
     */
    public abstract String checkUpgrade(String appVer, String cpuAbi, ResultCallback<Pair<String, Integer>> callback);


    public abstract void setForceUpgrade(boolean isForce);

    public abstract void setUpgradeInfo(UpgradeInfo info);

    public abstract UpgradeInfo getUpgradeInfo();

    public abstract boolean isUpgradeIgnored(String newVersion); // 是否在忽略列表中

    public abstract void saveUpgradeInfo(UpgradeInfo info,boolean isForceUpgrade);

    public abstract boolean isUpgrading();


}
