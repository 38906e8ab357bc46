/*
 * Keeps avatar records keyed by avatarKey, each holding a fileId, a pending theNewFileId, a type
 * and an update time. They live in the attachment.db file shared with AttachmentDao and use its
 * schema version and listeners. Reads go through a 500-entry LRU cache before the database, and
 * each successful write also updates the cache. saveAvatarKey records a changed fileId as pending,
 * while setAvatarFileId and saveUserAvatar set fileId directly.
 */
package im.xinda.youdu.storage;

import android.util.Log;

import im.xinda.youdu.datastructure.tables.AvatarInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.xutils.DbManager.DbOpenListener;
import im.xinda.youdu.lib.xutils.DbManager.DbUpgradeListener;
import im.xinda.youdu.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.lib.xutils.exception.DbException;
import android.util.LruCache;

public class AvatarCache extends DatabaseStore {
    /**
     * Holds at most 500 AvatarInfo objects keyed by avatarKey and evicts the least recently used.
     * LruCache rejects null keys, so avatarKey must not be null.
     */
    private final LruCache<String, AvatarInfo> avatarCache;

    protected AvatarCache(DataManager owner, String email) {
        super(owner, email);

        avatarCache = new LruCache<>(500);
    }

    @Override
    protected int getVersion() {
        return 3;
    }

    @Override
    protected String getDbFileName() {
        return "attachment.db";
    }

    @Override
    protected DbUpgradeListener getUpgradeListener() {
        return AttachmentDao.upgradeListener;
    }

    @Override
    protected DbOpenListener getTableListener() {
        return AttachmentDao.createListener;
    }

    /**
     * Caches only after the database write succeeds, so a failed write leaves the cache as it was.
     */
    public boolean saveAvatar(AvatarInfo avatarInfo) {
        try {
            this.getDb().replace(avatarInfo);
            cacheAvatar(avatarInfo);
        }
        catch(DbException ex) {
            LogUtils.error(ex);
            return false;
        }

        return true;
    }

    /**
     * fileId must not be null. A new record starts with an empty fileId, so a non-empty fileId is
     * stored as theNewFileId, and fileId stays the same until setAvatarFileId commits it. An equal
     * fileId leaves theNewFileId as it was.
     */
    public boolean saveAvatarKey(String avatarKey, String fileId) {
        int type = AvatarInfo.isNotBlank(avatarKey) ? 1 : 0;
        AvatarInfo avatarInfo = getAvatar(avatarKey);
        if (avatarInfo == null) {
            avatarInfo = new AvatarInfo();
            avatarInfo.setAvatarKey(avatarKey);
            avatarInfo.setFileId("");
        }

        avatarInfo.setType(type);
        if(!fileId.equals(avatarInfo.getFileId())) {
            avatarInfo.setTheNewFileId(fileId);
        }
        avatarInfo.setUpdateTime(System.currentTimeMillis());

        return saveAvatar(avatarInfo);
    }

    /**
     * Makes fileId the current one and clears the pending theNewFileId, without changing
     * updateTime.
     */
    public boolean setAvatarFileId(String avatarKey, String fileId) {
        int type = AvatarInfo.isNotBlank(avatarKey) ? 1 : 0;
        AvatarInfo avatarInfo = getAvatar(avatarKey);
        if (avatarInfo == null) {
            avatarInfo = new AvatarInfo();
            avatarInfo.setAvatarKey(avatarKey);
        }

        avatarInfo.setType(type);
        avatarInfo.setFileId(fileId);
        avatarInfo.setTheNewFileId(null);

        return saveAvatar(avatarInfo);
    }

    public boolean saveUserAvatar(long gid, String fileId) {
        // The key is the gid written as decimal text, so 42 becomes "42".
        String avatarKey = gid + "";
        int type = AvatarInfo.isNotBlank(avatarKey) ? 1 : 0;
        AvatarInfo avatarInfo = getAvatar(avatarKey);
        if (avatarInfo == null) {
            avatarInfo = new AvatarInfo();
            avatarInfo.setAvatarKey(avatarKey);
        }

        avatarInfo.setFileId(fileId);
        avatarInfo.setType(type);
        avatarInfo.setUpdateTime(System.currentTimeMillis());

        return saveAvatar(avatarInfo);
    }

    /**
     * Puts the record only when none is cached for the key or the given one has a later
     * updateTime, so an older record never replaces a newer one. The lock makes the check and the
     * put a single step. When info is the very object already cached, the put is skipped, but its
     * changed fields are already visible through the cache.
     */
    protected boolean cacheAvatar(AvatarInfo info) {
        synchronized (avatarCache) {
            boolean isAdd = false;

            AvatarInfo avatarInfo = avatarCache.get(info.getAvatarKey());
            if(avatarInfo == null) {
                isAdd = true;
            }
            else if(avatarInfo.getUpdateTime() < info.getUpdateTime()) {
                isAdd = true;
            }

            if(isAdd) {
                avatarCache.put(info.getAvatarKey(), info);
            }

            return isAdd;
        }
    }

    /**
     * Returns the cached object itself, so changing it changes the cached entry. A miss reads the
     * first matching row and caches it; a missing row or a database error returns null.
     */
    public AvatarInfo getAvatar(String avatarKey) {
        AvatarInfo info = avatarCache.get(avatarKey);
        if (info == null) {
            try {
                info = this.getDb().findFirst(Selector.from(AvatarInfo.class)
                        .where("avatarKey", "=", avatarKey));
                if (info != null) {
                    cacheAvatar(info);
                }
            } catch (DbException e) {
                Log.e("attachment", e.getMessage());
            }
        }

        return info;
    }
}
