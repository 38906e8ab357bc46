/*
 * Keeps organisation-related values in the per-user preferences of a DataManager: the list of
 * deleted user ids, the org file id with its server version, and the enterprise name with its
 * update time. The deleted-user list is stored as a JSON array string and rewritten in full on
 * each change. The other values are plain keys read and written directly.
 */
package im.xinda.youdu.storage;

import android.util.Pair;

import com.alibaba.fastjson.JSON;

import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class OrgInfoCache {

    private Preferences userCache;
    private DataManager dataManager;

    /**
     * Takes the preferences object once at construction, so later reads and writes go to the same
     * user's store.
     */
    protected OrgInfoCache(DataManager dataManager) {
        this.dataManager = dataManager;
        this.userCache = this.dataManager.getUserCache();
    }

    /**
     * A value that fails to parse is logged and reset to "[]" in storage; a null parse result or a
     * failed parse returns an empty list.
     */
    public List<Long> getDeletedUsers() {
        String info = userCache.getString("kCacheDeletedUsers");
        List<Long> infoDict = null;
        try {
            infoDict = JSON.parseArray(info, Long.class);
        } catch (Exception e) {
            LogUtils.error(e);
            userCache.putString("kCacheDeletedUsers", "[]");
        }
        if (infoDict == null) {
            infoDict = new ArrayList<>();
        }
        return infoDict;
    }

    private void saveDeletedUsers(List<Long> deletedUsers) {
        String info = JSON.toJSONString(deletedUsers);
        userCache.putString("kCacheDeletedUsers", info);
    }

    /**
     * Appends only ids not already present, keeping the existing order. Example: stored [3, 7]
     * plus [7, 9] saves [3, 7, 9].
     */
    public void addDeletedUsers(List<Long> deletedUsers) {
        List<Long> infoDict = getDeletedUsers();
        for (long uid : deletedUsers) {
            if (!infoDict.contains(uid)) {
                infoDict.add(uid);
            }
        }
        saveDeletedUsers(infoDict);
    }

    /**
     * The version defaults to 1. If reading or parsing it throws, for instance when the stored
     * text is absent or not a number, the file id already read is still returned with version 1.
     */
    public Pair<String, Long> getOrgFileInfo() {
        String fileId = null;
        long version = 1;
        try {
            fileId = userCache.getString("kOrgFileId");
            String version_s = userCache.getString("kOrgServerVersion");
            version = Long.parseLong(version_s);
        } catch (Exception e) {

        }
        return new Pair<String, Long>(fileId, version);
    }

    public void setOrgFileInfo(String fileId, long serverVersion) {
        // The version is stored as a decimal string so getOrgFileInfo can parse it back with
        // Long.parseLong.
        userCache.putString("kOrgServerVersion", "" + serverVersion);
        userCache.putString("kOrgFileId", fileId);
    }

    public void setEnterpriseNameUpdatedAt(long updatedAt) {
        userCache.putObject("kEnterpriseNameKeyLastUpdatedAt", updatedAt);
    }

    /**
     * Returns 0 when no time has been stored; otherwise the stored object is cast back to long.
     */
    public long getEnterpriseNameUpdatedAt() {
        Object updatedAt = userCache.getObject("kEnterpriseNameKeyLastUpdatedAt");
        if (updatedAt == null) {
            return 0;
        }
        return (long) updatedAt;
    }

    public void setEnterpriseName(String value) {
        userCache.putString("kCacheEnterpriseName", value);
    }
    
    public String getEnterpriseName() {
        return userCache.getString("kCacheEnterpriseName");
    }
}
