/*
 * Saves the last fetched upgrade info and the time of the last successful upgrade check in the
 * Preferences instance taken from the application context; the time is a decimal string of
 * milliseconds that UpgradeChecker uses to throttle checks.
 */
package im.xinda.youdu.storage;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.Preferences;

public class UpgradeCache {
    private DataManager store;

    protected UpgradeCache(DataManager store, String accountHostKey) {
        this.store = store;
    }


    public UpgradeInfo getUpgradeInfo() {
        UpgradeInfo info = null;
        Preferences prefs = Preferences.getInstance(AppContext.instance.getContext());
        try {
            // A stored value of another type makes the cast throw; that is swallowed and null
            // returned, as when nothing is stored.
            info = (UpgradeInfo) prefs.get("upgrade_info");
        } catch (Exception e) {

        }
        return info;
    }

    public void saveUpgradeInfo(UpgradeInfo info) {
        Preferences prefs = Preferences.getInstance(AppContext.instance.getContext());
        prefs.put("upgrade_info", info);
    }

    public void saveUpgradeTime() {
        Preferences prefs = Preferences.getInstance(AppContext.instance.getContext());
        prefs.put("saveUpgradeTime", "" + System.currentTimeMillis());
    }

    public long getUpgradeTime() {
        long saveUpgradeTime = 0;
        Preferences prefs = Preferences.getInstance(AppContext.instance.getContext());
        try {
            String value = prefs.getString("saveUpgradeTime");
            if (!StringUtils.isEmpty(value)) {
                saveUpgradeTime = Long.parseLong(value);
            }
        } catch (Exception e) {
            // A string that fails to parse is reset to "0" and 0 is returned, so the next check is
            // not throttled.
            prefs.put("saveUpgradeTime", "0");
            LogUtils.error(e.toString());
        }
        return saveUpgradeTime;
    }
}
