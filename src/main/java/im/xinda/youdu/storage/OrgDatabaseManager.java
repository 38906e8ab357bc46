/*
 * Keeps the logged-in account's organization directory: users, departments and department
 * memberships for the own enterprise live in a versioned org database file, users that only exist
 * elsewhere go to a separate local_org.db, and other enterprises' data is held only in in-memory
 * maps keyed by enterprise id. User lookups run a cascade of memory cache, org database, local
 * database, deleted-user list and finally the remote org API, and write fetched users back through
 * the org database executor. The org database is opened lazily on the switch-org executor, and
 * switchOrg swaps in a newly downloaded file by closing the handle and recording a new download
 * version that selects the next file name. Signature and custom-field records are kept as
 * key/value rows in the attachment database and cached by numeric key.
 */
package im.xinda.youdu.storage;

import android.util.LongSparseArray;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.tencent.wcdb.Cursor;
import com.tencent.wcdb.database.SQLiteDatabase;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.KeyValueInfo;
import im.xinda.youdu.datastructure.tables.LocalUser;
import im.xinda.youdu.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.db.table.DbModel;
import im.xinda.youdu.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlInfo;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResultCallback;
import android.util.LruCache;
import im.xinda.youdu.utils.task.AsyncTask2;
import im.xinda.youdu.utils.task.BackgroundJob;
import im.xinda.youdu.model.MessageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrgDatabaseManager {
    private DataManager appEnv;
    private DbManager orgDb;
    private DbManager localDb;
    private String dbDir;

    /**
     * Holds own-enterprise users keyed by gid, including placeholder deleted and fake users put
     * here by getUsers and fetchUsers; with LruCache's default size of one per entry it holds at
     * most 30,000 users, the same count preloadUsers reads.
     */
    public LruCache<Long, UserInfo> userCache = new LruCache<>(30 * 1000);
    /**
     * Keyed by the KeyValueInfo key parsed as a long, not by the record name, and capped at 2,000
     * entries.
     */
    public LruCache<Long, KeyValueInfo> customFieldCache = new LruCache<>(2 * 1000);

    /**
     * Own-enterprise departments keyed by raw deptId, which equals deptKey(0, deptId), so
     * getCachedDept and loadChildDepts can use the composite key on it too.
     */
    public LongSparseArray<OrgDeptInfo> deptCache = new LongSparseArray<>();
    /**
     * Other enterprises' departments, keyed by deptKey(entId, deptId) so different enterprises'
     * department ids don't collide; never written to disk.
     */
    public LongSparseArray<OrgDeptInfo> otherEntDepts = new LongSparseArray<>();
    public LongSparseArray<UserInfo> otherEntUsers = new LongSparseArray<>();
    /**
     * Memory-only memberships of other enterprises: entId maps to a map from user gid to that
     * user's department entries.
     */
    public SparseArray<LongSparseArray<List<OrgDeptUserInfo>>> otherEntDeptUsers = new SparseArray<>();

    /**
     * Captured once at construction; opening both databases and saveSignature use this value,
     * while getUsers reads the account fresh from appEnv.
     */
    private AccountInfo2 loginUser = null;

    /**
     * dbDir must be assigned before cleanOldDbFiles runs, since that method lists it and compares
     * names against the current download version's file name.
     */
    protected OrgDatabaseManager(DataManager appEnv, String dbDir) {
        this.appEnv = appEnv;
        this.loginUser = appEnv.getAccount();
        this.dbDir = dbDir;

        cleanOldDbFiles();
    }

    protected DbManager.DbUpgradeListener getUpgradeListener() {
        return orgUpgradeListener;
    }

    public boolean isOrgDbOpen() {
        return orgDb != null;
    }

    public boolean isLocalDbOpen() {
        return localDb != null;
    }

    /**
     * The stored version picks the org database file name through getDbFileName, so changing it
     * only takes effect once orgDb is reopened.
     */
    public void setDownloadVersion(long version) {
        appEnv.getUserCache().put("kOrgDbDownloadVersion", version);
    }

    /**
     * Composite key for department maps, e.g. entId 3 and deptId 42 give 300,000,042; for entId 0
     * the key is the raw deptId. The multiplication is done in int arithmetic before widening.
     */
    private long deptKey(int entId, long deptId) {
        return  entId * (100 * 1000 * 1000) + deptId;
    }

    /**
     * Yields 0, which selects the plain "org.db" name, when nothing is stored or when the stored
     * object can't be cast to long; the exception is only logged.
     */
    public long getDownloadVersion() {
        try {
            Object dbVersion = appEnv.getUserCache().get("kOrgDbDownloadVersion");
            return dbVersion == null ? 0 : (long) dbVersion;
        } catch (Exception e) {
            LogUtils.error(e);
        }

        return 0;
    }

    public String getOrgDbFileName() {
        return getDbFileName(getDownloadVersion());
    }

    /**
     * Version 0 gives "org.db"; version 5 gives "5_org.db".
     */
    public String getDbFileName(long version) {
        return version == 0 ? "org.db" : (version + "_org.db");
    }

    /**
     * Schema version handed to DbManager.create; the org upgrade listener does nothing, so raising
     * it runs no migration.
     */
    private int getDbVersion() {
        return 3;
    }

    /**
     * Upserts into t_user, creating the table first so a fresh file accepts the write; DbException
     * is logged, not rethrown.
     */
    public void saveUsers(List<UserInfo> users) {
        if (users == null || users.size() == 0) {
            return;
        }

        try {
            getOrgDb().createTableIfNotExist(UserInfo.class);
            getOrgDb().saveOrUpdateAll(users);
        } catch (DbException e) {
            LogUtils.error(e);
        }
    }

    public void saveLocalUser(LocalUser user) {
        // Other-enterprise users never reach the local database; they live only in otherEntUsers.
        if (user == null || UserInfo.isOtherEnt(user.getGid())) {
            return;
        }

        List<LocalUser> list = new ArrayList<>();
        list.add(user);

        saveLocalUsers(list);
    }

    public void saveLocalUsers(List<LocalUser> users) {
        if (users == null || users.size() == 0) {
            return;
        }

        try {
            getLocalDb().saveOrUpdateAll(users);
        } catch (DbException e) {
            LogUtils.error(e);
        }
    }

    /**
     * Soft delete: the rows are read back, flagged deleted, written to userCache and saved again,
     * so ids with no t_user row are not added and rows stay in place for later lookups.
     */
    public void deleteUsers(List<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }


        try {
            List<UserInfo> users = queryUsers(Selector.from(UserInfo.class, "t_user").where("gid", "in", userIds).toString());
            if (users != null) {
                for (UserInfo user : users) {
                    user.setDeleted(true);
                    userCache.put(user.getGid(), user);
                }
            }
            getOrgDb().saveOrUpdateAll(users);
        } catch (DbException e) {
            LogUtils.error(e);
        }
    }

    /**
     * Routes by enterprise so other-enterprise users never take space in the LRU cache.
     */
    public void cacheUser(UserInfo userInfo) {
        if (userInfo != null) {
            if (userInfo.isOtherEnt()) {
                otherEntUsers.put(userInfo.getGid(), userInfo);
            } else {
                userCache.put(userInfo.getGid(), userInfo);
            }
        }
    }

    public List<UserInfo> loadUsers(int limit) {
        List<UserInfo> list = queryUsers(Selector.from(UserInfo.class, "t_user").limit(limit).toString());
        if (list == null) {
            return new ArrayList<>();
        }

        return list;
    }

    public List<OrgDeptInfo> loadAllDepts() {
        // Yields an empty list rather than null when t_dept is missing or has no rows, because
        // queryDepts returns null in both cases.
        List<OrgDeptInfo> list = queryDepts(Selector.from(OrgDeptInfo.class, "t_dept").orderBy("sortId").toString());
        if (list == null) {
            return new ArrayList<>();
        }

        return list;
    }

    /**
     * Other-enterprise ids read the in-memory map, and the returned list is the one stored there,
     * so a caller that changes it changes the cache; own-enterprise ids read t_deptuser ordered by
     * sortId descending, and a missing table yields an empty list.
     */
    public List<OrgDeptUserInfo> loadUserDepts(long uid) {
        List<OrgDeptUserInfo> deptUsers = new ArrayList<>();

        if (UserInfo.isOtherEnt(uid)) {
            LongSparseArray<List<OrgDeptUserInfo>> deptUserList = otherEntDeptUsers.get(UserInfo.getEntId(uid));
            if (deptUserList != null) {
                List<OrgDeptUserInfo> list = deptUserList.get(uid);
                if (list != null) {
                    deptUsers = list;
                }
            }
        } else {
            try {
                if (getOrgDb().tableIsExist("t_deptuser")) {
                    List<DbModel> dbModels = getOrgDb().findDbModelAll(
                            new SqlInfo(String.format("select * from t_deptuser where gid = %d order by sortId desc", uid)));
                    if (dbModels != null) {
                        for (int i = 0; i < dbModels.size(); ++i) {
                            OrgDeptUserInfo dui = OrgDeptUserInfo.createByDbModel(dbModels.get(i));
                            deptUsers.add(dui);
                        }
                    }
                }
            } catch (DbException e) {
                LogUtils.error(e);
            }
        }

        return deptUsers;
    }

    /**
     * Other enterprises: scans every user's membership list and takes at most the first entry
     * whose deptId matches, giving one row per user. Own enterprise: reads up to 30,000 rows from
     * offset 0 of t_deptuser, ordered by sortId descending.
     */
    public List<OrgDeptUserInfo> loadDeptUsers(int entId, long deptId) {
        int limit = 30 * 1000;

        List<OrgDeptUserInfo> deptUsers = new ArrayList<>();
        if (entId != 0) {
            deptUsers = new ArrayList<>();
            LongSparseArray<List<OrgDeptUserInfo>> deptUserList = otherEntDeptUsers.get(entId);
            if (deptUserList == null) {
                return deptUsers;
            }

            for(int i = 0; i < deptUserList.size(); ++i) {
                List<OrgDeptUserInfo> list = deptUserList.valueAt(i);
                if (list != null) {
                    for (OrgDeptUserInfo deptUser : list) {
                        if (deptUser.getDeptId() == deptId) {
                            deptUsers.add(deptUser);
                            break;
                        }
                    }
                }
            }
        } else {
            try {
                if (getOrgDb().tableIsExist("t_deptuser")) {
                    List<DbModel> dbModels = getOrgDb().findDbModelAll(
                            new SqlInfo(String.format("select * from t_deptuser where deptId = %d " +
                                    " order by sortId desc LIMIT " +
                                    " %d  OFFSET %d", deptId, limit, 0)));

                    if (dbModels != null) {
                        for (int i = 0; i < dbModels.size(); ++i) {
                            OrgDeptUserInfo dui = OrgDeptUserInfo.createByDbModel(dbModels.get(i));
                            deptUsers.add(dui);
                        }
                    }
                }
            } catch (DbException e) {
                LogUtils.error(e);
            }
        }

        return deptUsers;
    }

    /**
     * Scans the cache when it has entries; the key check keeps only departments of the asked
     * enterprise, since an entry qualifies only if its key equals deptKey(entId, its deptId). The
     * database fallback applies only to the own enterprise and only when deptCache is empty; an
     * empty otherEntDepts yields an empty list.
     */
    public List<OrgDeptInfo> loadChildDepts(int entId, long id) {
        LongSparseArray<OrgDeptInfo> deptList;
        List<OrgDeptInfo> depts = new ArrayList<>();
        if (entId != 0) {
            deptList = otherEntDepts;
        } else {
            deptList = deptCache;
        }

        if (deptList.size() > 0) {
            for(int i = 0; i < deptList.size(); ++i) {
                long key = deptList.keyAt(i);
                OrgDeptInfo element = deptList.valueAt(i);
                if (element.getParentId() == id && key == deptKey(entId, element.getDeptId())) {
                    depts.add(element);
                }
            }
        } else if(entId == 0) {
            depts = queryDepts(Selector.from(OrgDeptInfo.class, "t_dept").where("parentId", "=", id).toString());
            if (depts == null) {
                return new ArrayList<>();
            }
        }

        return depts;
    }

    /**
     * Walks from the department up through its parents, so the list runs from the asked department
     * to the top. E.g. dept 12 with parent 5, and dept 5 with parent 0, gives [12, 5]; the walk
     * also stops when a department is not found, when it reaches deptId 0, or when a parent id is
     * not positive.
     */
    public List<OrgDeptInfo> loadDeptPath(int entId, long deptId) {
        List<OrgDeptInfo> pathList = new ArrayList<>();

        OrgDeptInfo dept;
        long id = deptId;
        do {
            dept = getDept(entId, id);
            if (dept != null) {
                pathList.add(dept);
            }

            if (dept != null && dept.getDeptId() != 0){
                id = dept.getParentId();
            } else {
                id = 0;
            }
        } while(id > 0);

        return pathList;
    }

    /**
     * Deletes every file in dbDir whose name ends in "org.db" except local_org.db and the current
     * version's file; with version 7, "7_org.db" stays while "org.db" and "5_org.db" go. Names
     * with anything after "org.db" are left alone, and a failed delete is ignored.
     */
    private void cleanOldDbFiles() {
        File file = new File(dbDir);
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                String name = f.getName();

                if (f.isFile() && name.endsWith("org.db") && !name.equals("local_org.db") && !name.equals(getOrgDbFileName())) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Blocks the caller until the job finishes on the switch-org executor, the same one getOrgDb
     * opens on. Returns false if the source file is missing, the copy fails or the copied file
     * doesn't open; the only check on the new file is that openDatabase returns non-null.
     */
    public boolean switchOrg(String srcFile, long newVersion) {
        LogUtils.info("switch org");
        boolean result = false;
        if (FileUtils.fileExists(srcFile)) {
            AsyncTask2<Boolean> task = new AsyncTask2<>(new BackgroundJob<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    String targetFile = FileUtils.joinPath(AppCommonUtils.getUserDirectory(appEnv.getAccount()), getDbFileName(newVersion));
                    // The old target is removed first so the copy starts from nothing rather than
                    // mixing with a previous file of the same version.
                    FileUtils.deleteFile(targetFile);
                    boolean switchOK = FileUtils.copyFile(srcFile, targetFile);
                    if (!switchOK) {
                        return false;
                    }
                    // to verify the new org.db file
                    SQLiteDatabase db = DbManager.openDatabase(targetFile, DbManager.DbSettings.forUser(appEnv.getAccount()));
                    boolean verifyOK = false;
                    if (db != null) {
                        verifyOK = true;
                    }
                    if (verifyOK) {
                        db.close();
                        if (orgDb != null) {
                            orgDb.close();
                        }
                        // Clearing the handle after closing it makes the next getOrgDb reopen
                        // under the new version's file name, set on the following line.
                        orgDb = null;
                        setDownloadVersion(newVersion);
                    }
                    return verifyOK;
                }
            });

            appEnv.getSwitchOrgExecutor().execute(task);

            Boolean taskResult = task.get();
            result = taskResult != null && taskResult;
        }

        return result;
    }

    /**
     * Warms userCache with up to 30,000 t_user rows, matching the cache's capacity.
     */
    public void preloadUsers() {
        List<UserInfo> users = loadUsers(30 * 1000);
        for (UserInfo ui : users) {
            userCache.put(ui.getGid(), ui);
        }
    }

    /**
     * Keyed by raw deptId, which is what deptKey(0, deptId) gives, so own-enterprise lookups
     * through getCachedDept hit these entries.
     */
    public void preloadDepts() {
        List<OrgDeptInfo> depts = loadAllDepts();
        for (OrgDeptInfo d : depts) {
            deptCache.put(d.getDeptId(), d);
        }
    }

    /**
     * Other-enterprise ids read memory; others read the LocalUser row in local_org.db, and a
     * DbException yields null after logging.
     */
    private UserInfo findLocalUser(long gid) {
        UserInfo user;
        if (UserInfo.isOtherEnt(gid)) {
            user = otherEntUsers.get(gid);
        } else {
            try {
                user = getLocalDb().findFirst(Selector.from(LocalUser.class).where("gid", "=", gid));
            } catch (DbException e) {
                LogUtils.error(e);
                user = null;
            }
        }

        return user;
    }

    /**
     * Drops other-enterprise ids before querying local_org.db; the result is null when the query
     * throws.
     */
    private List<UserInfo> queryLocalUsers(Set<Long> userIds) {
        List<Long> gids = new ArrayList<>();
        for (long gid : userIds) {
            if (!UserInfo.isOtherEnt(gid)) {
                gids.add(gid);
            }
        }

        List<UserInfo> users = null;
        try {
            users  = getLocalDb().findAll(Selector.from(LocalUser.class).where("gid", "in", gids));
        } catch (DbException e) {
            LogUtils.error(e);
        }

        return users;
    }

    private UserInfo queryUserFromDb(long gid) {
        return queryFirstUser(Selector.from(UserInfo.class, "t_user").where("gid", "=", gid).toString());
    }

    /**
     * Own-enterprise departments come from deptCache only, with no database fallback here. For
     * other enterprises, deptId 0 yields a new synthetic root on each call, with parentId -1 and
     * never stored, which stops loadDeptPath and loadChildDepts walks at the top.
     */
    public OrgDeptInfo getCachedDept(int entId, long deptId) {
        OrgDeptInfo dept;
        if (entId != 0) {
            if (deptId == 0) {
                dept = new OrgDeptInfo();
                dept.setDeptId(0);
                dept.setDeptName("默认组织架构");
                dept.setParentId(-1);
            } else {
                dept = otherEntDepts.get(deptKey(entId, deptId));
            }
        } else{
            dept = deptCache.get(deptKey(entId, deptId));
        }
        return dept;
    }

    private UserInfo getCachedUser(long gid) {
        if(UserInfo.isOtherEnt(gid)){
            return otherEntUsers.get(gid);
        } else {
            return userCache.get(gid);
        }
    }

    /**
     * Merges into an already cached object through cover so holders of that reference see the new
     * fields; a new object is put only on a miss, and other-enterprise users are ignored.
     */
    public void updateUserCache(UserInfo userInfo) {
        if(userCache == null || UserInfo.isOtherEnt(userInfo.getGid())){
            return;
        }

        UserInfo oldUser = userCache.get(userInfo.getGid());
        if (oldUser != null) {
            oldUser.cover(userInfo);
        } else {
            userCache.put(userInfo.getGid(), userInfo);
        }
    }

    /**
     * Returns element 0 of getUsers' synchronous result, which always has one entry per requested
     * id. With a callback, each delivery from getUsers is reposted to the main thread and
     * forwarded only if non-empty, so the callback can run twice: once with the immediate result
     * and again after a remote fetch.
     */
    public UserInfo getUser(long gid, final ResultCallback<UserInfo> callback) {
        List<Long> gids = new ArrayList<>();
        gids.add(gid);
        if (callback == null) {
            return getUsers(gids, null).get(0);
        } else {
            return getUsers(gids, new ResultCallback<List<UserInfo>>() {
                @Override
                public void onResult(final List<UserInfo> userInfos) {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            if (userInfos != null && userInfos.size() > 0) {
                                callback.onResult(userInfos.get(0));
                            }
                        }
                    });
                }
            }).get(0);
        }
    }

    /**
     * Returns one entry per input id in input order, resolved by gid 0 fake user, logged-in user
     * built from the account, cache, t_user, local_org.db, the deleted list, and otherwise a fake
     * placeholder queued for remote fetch. Without a callback the fetch runs inline and its users
     * replace the placeholders before return; with a callback it runs on the global executor and
     * patches the same list later.
     */
    public List<UserInfo> getUsers(List<Long> userIds, final ResultCallback<List<UserInfo>> callback) {
        boolean asyncMode = callback != null;

        final List<UserInfo> result = new ArrayList<>();
        final List<Long> gids = new ArrayList<>();

        List<Long> deletedList = appEnv.getOrgInfoCache().getDeletedUsers();

        AccountInfo2 loginUser = appEnv.getAccount();

        for (Long gid : userIds) {
            if (gid == 0) {
                result.add(MessageUtils.createFakeUser(gid));
                continue;
            } else if (gid == loginUser.getGid()) {
                UserInfo ui = new UserInfo();
                ui.setGid(gid);
                ui.setChsName(loginUser.getChsName());
                ui.setAccount(loginUser.getAccount());
                ui.setEmail(loginUser.getEmail());
                ui.setEngName(loginUser.getEngName());
                ui.setGender(loginUser.getGender());
                ui.setMobile(loginUser.getMobile());
                ui.setPhone(loginUser.getPhone());
                ui.setGender(loginUser.getGender());

                result.add(ui);
                continue;
            }

            UserInfo user = getCachedUser(gid);
            if (user != null) {
                result.add(user);
                continue;
            }

            user = queryUserFromDb(gid);
            if (user != null) {
                userCache.put(user.getGid(), user);
                result.add(user);
                continue;
            }

            // A local-database hit is also stored in userCache, so later calls stop at the cache
            // step.
            user = findLocalUser(gid);
            if (user != null) {
                userCache.put(user.getGid(), user);
                result.add(user);
                continue;
            }

            // The deleted list is checked only after every store misses, so a stored row wins over
            // the deleted mark; deleted placeholders are cached and never fetched remotely.
            if (deletedList.contains(gid)) {
                UserInfo fakeUser = MessageUtils.createDeletedUser(gid);
                userCache.put(fakeUser.getGid(), fakeUser);
                result.add(fakeUser);
            } else {
                result.add(MessageUtils.createFakeUser(gid));
                gids.add(gid);
            }
        }

        if (gids.size() > 0) {
            final List<UserInfo> finalResult = result;
            Task fetchTask = new Task() {
                @Override
                public void run() throws Exception {
                    // Blocking remote call; in async mode the callback receives this raw list,
                    // before placeholders are patched.
                    List<UserInfo> list = appEnv.getOrgApi().getUserInfos(gids);
                    if (callback != null) {
                        callback.onResult(list);
                    }
                    List<UserInfo> normalList = new ArrayList<>();

                    for (UserInfo user : list) {
                        final long gid = user.getGid();
                        if (!user.isFake() && !user.isDeleted()) {
                            normalList.add(user);
                        }

                        // Deleted users are soft-deleted in t_user on the org database executor; a
                        // deleted LocalUser is also saved to local_org.db, while other deleted
                        // users are added to the deleted list instead.
                        if (user.isDeleted()) {
                            final UserInfo ui = user;
                            appEnv.getOrgDbExecutor().execute(new Task() {
                                @Override
                                public void run() throws Exception {
                                    appEnv.getOrgDao().deleteUsers(Arrays.asList(gid));
                                    if (ui instanceof LocalUser){
                                        appEnv.getOrgDao().saveLocalUser((LocalUser)ui);
                                    } else {
                                        appEnv.getOrgInfoCache().addDeletedUsers(Arrays.asList(gid));
                                    }
                                }
                            });
                        }

                        // Every fetched user is cached, fake ones included, so a later lookup for
                        // the same id stops at the cache step instead of fetching again.
                        userCache.put(user.getGid(), user);

                        // Replaces the placeholder for this gid, or every entry for it when the id
                        // was requested more than once.
                        for (int i = 0; i < finalResult.size(); ++i){
                            UserInfo cUser = finalResult.get(i);
                            if (cUser.getGid() == gid){
                                finalResult.set(i, user);
                            }
                        }
                    }

                    persistUsers(normalList);
                }
            };

            // With a callback the fetch runs in the background; otherwise an exception from the
            // inline run is logged and the placeholders stay in the result.
            if (callback != null) {
                TaskExecutors.global().execute(fetchTask);
            } else {
                try {
                    fetchTask.runTask();
                } catch (Exception e) {
                    LogUtils.error(e);
                }
            }
        }

        // The immediate result goes to the callback before any remote data arrives.
        if (asyncMode) {
            callback.onResult(result);
        }

        return result;
    }

    /**
     * Runs on the org database executor and splits the list by type: LocalUser instances go to
     * local_org.db, the rest to t_user. It removes LocalUsers from the list it was given, walking
     * backwards so removals don't shift unvisited indices, which means the caller's list is
     * changed.
     */
    private void persistUsers(List<UserInfo> users) {
        appEnv.getOrgDbExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                List<LocalUser> localUsers = new ArrayList<>();
                for(int i = users.size() - 1; i >=0; --i){
                    if(users.get(i) instanceof LocalUser){
                        localUsers.add((LocalUser)users.get(i));
                        users.remove(i);
                    }
                }

                if(localUsers.size() > 0) {
                    appEnv.getOrgDao().saveLocalUsers(localUsers);
                }
                if(users.size() > 0){
                    appEnv.getOrgDao().saveUsers(users);
                }
            }
        });
    }

    /**
     * Accepts a null query result; removing each found gid from gidSet marks it as resolved so
     * later steps skip it.
     */
    private void addCachedUsers(List<UserInfo> result, List<UserInfo> queryList, Set<Long> gidSet) {
        if (queryList != null) {
            for (int i = 0; i < queryList.size(); ++i) {
                UserInfo user = queryList.get(i);
                result.add(user);
                userCache.put(user.getGid(), user);
                gidSet.remove(user.getGid());
            }
        }
    }

    /**
     * Batched form of the getUsers cascade without the gid 0 and logged-in-user cases, blocking on
     * the remote call. Result order follows the step that resolved each id (cache hits, t_user,
     * local database, deleted list, remote), not input order, and a duplicated id resolved by the
     * cache appears once per occurrence.
     */
    public List<UserInfo> fetchUsers(List<Long> userIds) {
        List<UserInfo> result = new ArrayList<>();

        if (userIds == null || userIds.isEmpty()) {
            return result;
        }

        LinkedList<Long> gidList = new LinkedList<>();
        gidList.addAll(userIds);

        // from cache
        Iterator<Long> iterator = gidList.iterator();
        while (iterator.hasNext()) {
            UserInfo user = getCachedUser(iterator.next());
            if (user != null) {
                result.add(user);
                iterator.remove();
            }
        }

        // Duplicates collapse here, so later steps query each remaining gid once.
        Set<Long> gidSet = new HashSet<>(gidList);

        if (gidSet.size() > 0) {
            // from org db
            addCachedUsers(result, queryUsers(Selector.from(UserInfo.class, "t_user").where("gid", "in", gidSet).toString()), gidSet);
        }

        if (gidSet.size() > 0) {
            // from local org db
            addCachedUsers(result, queryLocalUsers(gidSet), gidSet);
        }

        if (gidSet.size() > 0) {
            List<Long> deletedList = appEnv.getOrgInfoCache().getDeletedUsers();
            Iterator<Long> it = deletedList.iterator();
            while (it.hasNext()) {
                Long gid = it.next();
                if (gidSet.contains(gid)) {
                    UserInfo fakeUser = MessageUtils.createDeletedUser(gid);
                    result.add(fakeUser);
                    userCache.put(fakeUser.getGid(), fakeUser);

                    gidSet.remove(gid);
                }
            }
        }

        if (gidSet.size() == 0) {
            return result;
        }

        List<Long> gids = new ArrayList<>();
        gids.addAll(gidSet);

        List<UserInfo> list = appEnv.getOrgApi().getUserInfos(gids);
        // An empty remote answer returns only what the local steps found; ids that resolved
        // nowhere are absent from the result.
        if (list.isEmpty()) {
            return result;
        }

        // Everything fetched is returned, fake and deleted users included, before the list is
        // filtered for caching and saving.
        result.addAll(list);

        // persists to db
        List<Long> deletedUsers = new ArrayList<>();
        for (int i = 0; i < list.size(); ++i) {
            UserInfo user = list.get(i);

            // Fake users and deleted non-local users are dropped from caching and saving, and the
            // deleted ones' ids are collected; a deleted LocalUser is kept and saved to
            // local_org.db. The decrement keeps the index on the element that shifted into the
            // removed slot.
            if (user.isFake() || (user.isDeleted() && !(user instanceof LocalUser))) {
                if (user.isDeleted()) {
                    deletedUsers.add(user.getGid());
                }
                list.remove(i);
                --i;
                continue;
            }

        }
        if (!list.isEmpty()) {
            for (UserInfo ui : list) {
                userCache.put(ui.getGid(), ui);
            }
            persistUsers(list);
        }
        // Marks the deleted ids in t_user and the deleted list on the org database executor, after
        // the result has been returned.
        if (deletedUsers.size() > 0) {
            final List<Long> finalDeletedUsers = deletedUsers;
            appEnv.getOrgDbExecutor().execute(new Task() {
                @Override
                public void run() throws Exception {
                    appEnv.getOrgDao().deleteUsers(finalDeletedUsers);

                    appEnv.getOrgInfoCache().addDeletedUsers(finalDeletedUsers);
                }
            });
        }

        return result;
    }

    /**
     * Users are fetched regardless, but the result is null when useMainThread is true; otherwise
     * each user is keyed by gid and a duplicate overwrites the earlier entry.
     */
    public LongSparseArray<UserInfo> getUserMap(final List<Long> ids, boolean useMainThread) {
        List<UserInfo> users = fetchUsers(ids);

        LongSparseArray<UserInfo> result = null;

        if (!useMainThread && users != null) {
            result = new LongSparseArray<>(users.size());
            for (UserInfo ui : users) {
                result.put(ui.getGid(), ui);
            }
        }


        return result;
    }

    /**
     * Falls back to the database only for the own enterprise, since queryDeptFromDb returns null
     * for any other entId.
     */
    public OrgDeptInfo getDept(int entId, long deptId) {
        OrgDeptInfo dept = getCachedDept(entId, deptId);
        if (dept == null) {
            dept = queryDeptFromDb(entId, deptId);
        }
        return dept;
    }

    public OrgDeptInfo queryDeptFromDb(int entId, long deptId) {
        OrgDeptInfo dept = null;
        if (entId == 0) {
            dept = queryFirstDept(Selector.from(OrgDeptInfo.class, "t_dept").where("deptId", "=", deptId).toString());
        }
        return dept;
    }

    private OrgDeptInfo queryFirstDept(String sql) {
        List<OrgDeptInfo> list = queryDepts(sql);
        if (list == null || list.size() == 0) {
            return null;
        }

        return list.get(0);
    }

    private List<OrgDeptInfo> queryDepts(String sql) {
        return queryDeptList(new SqlInfo(sql));
    }

    /**
     * Returns null, not an empty list, when t_dept is missing, the query has no rows or a
     * DbException is logged; callers turn null into an empty list or a null result.
     */
    private List<OrgDeptInfo> queryDeptList(SqlInfo sql) {
        List<OrgDeptInfo> depts = null;
        try {
            if (getOrgDb().tableIsExist("t_dept")) {
                List<DbModel> dbModels = getOrgDb().findDbModelAll(sql);
                if (dbModels == null || dbModels.size() == 0) {
                    depts = null;
                } else {
                    depts = new ArrayList<>();
                    for (int i = 0; i < dbModels.size(); ++i) {
                        OrgDeptInfo dept = OrgDeptInfo.createByDbModel(dbModels.get(i));
                        depts.add(dept);
                    }
                }
            }
        } catch (DbException e) {
            LogUtils.error(e.toString());
        }
        return depts;
    }

    private UserInfo queryFirstUser(String sql) {
        List<UserInfo> list = queryUsers(sql);
        if (list == null || list.size() == 0) {
            return null;
        }

        return list.get(0);
    }

    private List<UserInfo> queryUsers(String sql) {
        return queryUserList(new SqlInfo(sql));
    }

    /**
     * Same null contract as queryDeptList, applied to t_user; rows become UserInfo objects through
     * createByDbModel.
     */
    private List<UserInfo> queryUserList(SqlInfo sql) {
        List<UserInfo> users = null;
        try {
            if (getOrgDb().tableIsExist("t_user")) {
                List<DbModel> dbModels = getOrgDb().findDbModelAll(sql);
                if (dbModels == null || dbModels.size() == 0) {
                    users = null;
                } else {
                    users = new ArrayList<>();
                    for (int i = 0; i < dbModels.size(); ++i) {
                        UserInfo user = UserInfo.createByDbModel(dbModels.get(i));
                        users.add(user);
                    }
                }
            }
        } catch (DbException e) {
            LogUtils.error(e.toString());
        }
        return users;
    }

    /**
     * 建表
     */
    public boolean createTable(Class<?> clazz) {
        // Returns the library's result, or false after printing the stack trace when a DbException
        // is thrown.
        boolean ok;
        try {
            ok = getOrgDb().createTableIfNotExist(clazz);
        } catch (DbException e) {
            e.printStackTrace();
            ok = false;
        }

        return ok;
    }

    /**
     * 替换掉原来的组织数据信息
     **/
    public void replaceOrgData(final int entId, final Map<Long, UserInfo> users
            , final List<OrgDeptInfo> depts, final List<OrgDeptUserInfo> deptUsers) {
        // Runs the three saves in one org database transaction, but for entId other than 0 they
        // only touch memory maps. Nothing is cleared first: users and departments are upserted,
        // while memberships use plain INSERT, so an existing (deptId, gid) pair raises a
        // DbException that ends the run and is logged here.
        try {
            getOrgDb().runInTransaction(new DbManager.DbTransaction() {
                @Override
                public void run() throws DbException {
                    saveUserList(entId, new ArrayList<>(users.values()));
                    saveDeptList(entId, depts);
                    saveDeptUserList(entId, deptUsers);
                }
            });
        } catch (DbException e) {
            LogUtils.error(e);
        }
    }

    /**
     * Removes only memberships, never the department row or cache entry. For other enterprises at
     * most the first matching entry per user is removed; for the own enterprise every t_deptuser
     * row with that deptId is deleted.
     */
    public void deleteDept(int entId, long deptId) throws DbException {
        if (entId != 0) {
            LongSparseArray<List<OrgDeptUserInfo>> deptUserList = otherEntDeptUsers.get(entId);
            if (deptUserList != null) {
                for(int i = 0; i < deptUserList.size(); ++i) {
                    List<OrgDeptUserInfo> list = deptUserList.valueAt(i);
                    if (list != null) {
                        for (int j = 0; j < list.size(); ++j) {
                            OrgDeptUserInfo deptUser = list.get(j);
                            if (deptUser.getDeptId() == deptId) {
                                list.remove(j);
                                break;
                            }
                        }
                    }

                }
            }
        } else {
            if (getOrgDb().tableIsExist("t_deptuser")) {
                getOrgDb().execNonQuery(new SqlInfo(String.format("delete from t_deptuser where deptId = %d", deptId)));
            }
        }
    }

    /**
     * Removes all of a user's memberships: the user's whole entry in the enterprise map, or every
     * t_deptuser row with that gid.
     */
    public void deleteDeptUser(long uid) throws DbException {
        if (UserInfo.isOtherEnt(uid)) {
            LongSparseArray<List<OrgDeptUserInfo>> deptUserList = otherEntDeptUsers.get(UserInfo.getEntId(uid));
            if (deptUserList != null) {
                deptUserList.remove(uid);
            }
        } else {
            if (getOrgDb().tableIsExist("t_deptuser")) {
                getOrgDb().execNonQuery(new SqlInfo(String.format("delete from t_deptuser where gid = %d", uid)));
            }
        }
    }

    /**
     * Other-enterprise users only go to otherEntUsers; own users are upserted one by one after
     * making sure t_user exists.
     */
    public void saveUserList(int entId, List<UserInfo> list) throws DbException {
        if (list == null || list.size() <= 0) {
            return;
        }
        if (entId != 0) {
            for (UserInfo userInfo : list) {
                otherEntUsers.put(userInfo.getGid(), userInfo);
            }
        } else {
            getOrgDb().createTableIfNotExist(UserInfo.class);
            for (int i = 0; i < list.size(); i++) {
                UserInfo item = list.get(i);
                getOrgDb().saveOrUpdate(item);
            }
        }
    }

    /**
     * Other enterprises are stored in memory under composite keys; for the own enterprise an entry
     * with deptId -1000 is skipped and the rest are upserted into t_dept.
     */
    public void saveDeptList(int entId, List<OrgDeptInfo> list) throws DbException {
        if (list == null || list.size() <= 0) {
            return;
        }

        if (entId != 0) {
            for(OrgDeptInfo dept : list) {
                otherEntDepts.put(deptKey(entId, dept.getDeptId()), dept);
            }
        } else {
            getOrgDb().createTableIfNotExist(OrgDeptInfo.class);
            for (int i = 0; i < list.size(); i++) {
                OrgDeptInfo item = list.get(i);
                if (-1000 == item.getDeptId()) {
                    continue;
                }
                getOrgDb().saveOrUpdate(item);
            }
        }
    }

    /**
     * Other enterprises: replaces the entry with the same deptId and gid in the user's list, or
     * appends it, so the map holds at most one entry per pair. Own enterprise: plain INSERT into
     * t_deptuser.
     */
    public void saveDeptUserList(int entId, List<OrgDeptUserInfo> list) throws DbException {
        if (list == null || list.size() <= 0) {
            return;
        }

        if (entId != 0) {
            LongSparseArray<List<OrgDeptUserInfo>> deptUserList = otherEntDeptUsers.get(entId);
            if (deptUserList == null) {
                deptUserList = new LongSparseArray<>();
                otherEntDeptUsers.put(entId, deptUserList);
            }

            for (OrgDeptUserInfo dui : list) {
                List<OrgDeptUserInfo> duis = deptUserList.get(dui.getGid());
                if (duis == null) {
                    duis = new ArrayList<>();
                    deptUserList.put(dui.getGid(), duis);
                }

                boolean exists = false;
                for (int i = 0; i < duis.size(); ++i){
                    OrgDeptUserInfo d = duis.get(i);
                    if ((d.getDeptId() == dui.getDeptId()) && (d.getGid() == dui.getGid())){
                        duis.set(i, dui);
                        exists = true;
                        break;
                    }
                }
                if(!exists){
                    duis.add(dui);
                }
            }
        } else {
            // The table is created by hand with a composite primary key on (deptId, gid), which is
            // what makes a repeated membership INSERT fail.
            getOrgDb().execNonQuery("CREATE TABLE if not exists 't_deptuser' ('deptId'  INTEGER NOT NULL," +
                    "'gid'  INTEGER NOT NULL," +
                    "'position'  TEXT NOT NULL," +
                    "'posWeight'  INTEGER NOT NULL," +
                    "'sortId'  INTEGER NOT NULL, PRIMARY KEY ('deptId' , 'gid' ));");

            for (int i = 0; i < list.size(); i++) {
                OrgDeptUserInfo item = list.get(i);
                SqlInfo sqlInfo = new SqlInfo("INSERT INTO 't_deptuser' VALUES(?,?,?,?,?);",
                        item.getDeptId(),
                        item.getGid(),
                        item.getPosition(),
                        item.getPosWeight(),
                        item.getSortId());
                getOrgDb().execNonQuery(sqlInfo);
            }
        }
    }


    /**
     * Matches mobile or phone with a pattern built by AppCommonUtils, using backslash as the LIKE
     * escape; returns null when nothing matches or a DbException is logged, and does not check
     * that t_user exists.
     */
    public List<UserInfo> searchUsersByPhone(String keywordsTemps) {
        List<UserInfo> result = null;

        try {
            String keywords = AppCommonUtils.toPhoneSearchPattern(keywordsTemps);
            SqlInfo sqlInfo = new SqlInfo("select * from t_user where mobile like ? escape '\\' or phone like ? escape '\\' ",
                    keywords, keywords);

            List<DbModel> dbModels = getOrgDb().findDbModelAll(sqlInfo);
            if (dbModels != null && !dbModels.isEmpty()) {
                result = new ArrayList<>();
                for (int i = 0; i < dbModels.size(); ++i) {
                    UserInfo user = UserInfo.createByDbModel(dbModels.get(i));
                    result.add(user);
                }
            }

        } catch (DbException e) {
            LogUtils.error(e);

        }

        return result;
    }

    /**
     * Without a t_search table it matches account and names, plus mobile and phone when
     * searchPhone is set, directly in t_user. With it, it joins t_search values to t_user and
     * groups by gid so a user matching several values appears once. limit and offset are
     * concatenated into the SQL as numbers; the result is null when empty.
     */
    public List<UserInfo> searchUsers(String keywordsTemps, long offset, int limit, boolean searchPhone) {
        List<UserInfo> result = null;
        try {
            // Escapes the user's text so LIKE wildcards in it match literally, pairing with the
            // escape clause in each query.
            String keywords = AppCommonUtils.escapeLikePattern(keywordsTemps);

            List<DbModel> dbModels = null;
            if (!getOrgDb().tableIsExist("t_search")) {
                SqlInfo sqlInfo;
                if (searchPhone) {
                    sqlInfo = new SqlInfo("select * from t_user where account like ? escape '\\' or chsName like ? escape '\\' or engName like ? escape '\\' or mobile like ? escape '\\' or phone like ? escape '\\' LIMIT "
                            + limit + " OFFSET " + offset,
                            keywords, keywords, keywords, keywords, keywords);
                } else {
                    sqlInfo = new SqlInfo("select * from t_user where account like ? escape '\\' or chsName like ? escape '\\' or engName like ? escape '\\' LIMIT "
                            + limit + " OFFSET " + offset,
                            keywords, keywords, keywords);
                }

                dbModels = getOrgDb().findDbModelAll(sqlInfo);
            } else {
                String sql;
                String[] param;
                if (searchPhone) {
                    sql = "select distinct(a.gid),b.* from t_search  as a JOIN t_user AS b ON a.gid = b.gid " +
                            " WHERE a.value like ? escape '\\' or b.mobile like ? escape '\\' or b.phone like ? escape '\\' group by a.gid LIMIT " + limit + " OFFSET " + offset;
                    param = new String[]{keywords, keywords, keywords};
                } else {
                    sql = "select distinct(a.gid),b.* from t_search  as a JOIN t_user AS b ON a.gid = b.gid " +
                            " WHERE a.value like ? escape '\\' group by a.gid LIMIT " + limit + " OFFSET " + offset;
                    param = new String[]{keywords};
                }
                // The join path goes through the raw database with a String[] argument array, and
                // the cursor is turned into DbModel rows by the manager.
                SQLiteDatabase database = getOrgDb().getDatabase();
                final Cursor cursor = database.rawQuery(sql, param);
                dbModels = getOrgDb().cursorToDbModels(cursor);
            }

            if (dbModels != null && !dbModels.isEmpty()) {
                result = new ArrayList<>();
                for (int i = 0; i < dbModels.size(); ++i) {
                    UserInfo user = UserInfo.createByDbModel(dbModels.get(i));
                    result.add(user);
                }
            }

        } catch (DbException e) {
            LogUtils.error(e);
        }

        return result;
    }

    /**
     * Empty: moving to a newer schema version runs no migration on an existing org file.
     */
    private DbManager.DbUpgradeListener orgUpgradeListener = new DbManager.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
        }
    };

    private DbManager.DbUpgradeListener localUpgradeListener = new DbManager.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
        }
    };

    /**
     * Every call submits a job to the switch-org executor and waits for it, even when the handle
     * is already open, so opening runs on the same executor as switchOrg's close and reset. The
     * first open uses the current version's file name in dbDir and reads the version to force the
     * file open at once.
     */
    public DbManager getOrgDb() {
        AsyncTask2<DbManager> task = new AsyncTask2<>(new BackgroundJob<DbManager>() {
            @Override
            public DbManager call() throws Exception {
                if (orgDb == null) {
                    orgDb = DbManager.create(AppContext.instance.getContext(), dbDir, getOrgDbFileName(),
                            getDbVersion(), loginUser, getUpgradeListener()).configAllowTransaction(true);
                    // touch the database so it is opened right away
                    SQLiteDatabase db = orgDb.getDatabase();
                    db.getVersion();
                }
                return orgDb;
            }
        });
        appEnv.getSwitchOrgExecutor().execute(task);
        return task.get();
    }

    /**
     * Opened lazily on the calling thread, without the switch-org executor, at schema version 1;
     * switchOrg never closes this handle.
     */
    public DbManager getLocalDb() {
        if (localDb == null) {
            localDb = DbManager.create(AppContext.instance.getContext(), dbDir, "local_org.db",
                    1, loginUser, localUpgradeListener).configAllowTransaction(true);
        }

        return localDb;
    }

    /**
     * Null records are ignored, and a key that doesn't parse as a long is logged and not cached.
     */
    public void cacheCustomField(KeyValueInfo customField) {
        if (customField != null) {
            try {
                customFieldCache.put(Long.parseLong(customField.getKey()), customField);
            } catch (Exception e) {
                LogUtils.error(e);
            }
        }
    }

    public void cacheCustomFields(List<KeyValueInfo> customFields) {
        if (customFields == null) {
            return;
        }

        for (KeyValueInfo customField : customFields) {
            cacheCustomField(customField);
        }
    }

    /**
     * Reads the "signature" record whose key is the gid and caches it if present; yields null when
     * there is none.
     */
    public KeyValueInfo loadCustomFieldById(long gid) {
        KeyValueInfo keyValueInfo = appEnv.getAttachmentDatabase().findByNameAndKey("signature", String.valueOf(gid));
        cacheCustomField(keyValueInfo);
        return keyValueInfo;
    }

    public boolean saveSignature(String signature, long version) {
        // The owner is the gid of the account captured at construction, so the record key matches
        // what loadCustomFieldById reads for that user.
        String ownerId = loginUser.getGid() + "";
        KeyValueInfo keyValueInfo = new KeyValueInfo();
        keyValueInfo.setName("signature");
        keyValueInfo.setVersion(version);
        keyValueInfo.setKey(ownerId);
        keyValueInfo.setValue(signature);
        return saveCustomField(keyValueInfo);
    }

    public boolean saveCustomField(KeyValueInfo customField) {
        cacheCustomField(customField);
        return appEnv.getAttachmentDatabase().saveKvInfo(customField);
    }

    public boolean saveCustomFields(List<KeyValueInfo> customFields) {
        cacheCustomFields(customFields);
        return appEnv.getAttachmentDatabase().saveKvInfoList(customFields);
    }

    /**
     * A cache miss loads the user's signature record, and any cached record whose key parses to
     * this gid answers, since the cache ignores record names; null means no record was found.
     */
    public String getCustomFieldValue(long gid) {
        KeyValueInfo customField = customFieldCache.get(gid);
        if (customField == null) {
            customField = loadCustomFieldById(gid);
        }

        return customField == null ? null : customField.getValue();
    }

    /**
     * Stored under the "user_custom_field" name and not cached, so getCustomFieldValue doesn't
     * return it; getCustomFieldJson reads it back.
     */
    public boolean saveCustomFieldValue(long gid, String value) {
        KeyValueInfo keyValueInfo = new KeyValueInfo();
        keyValueInfo.setName("user_custom_field");
        keyValueInfo.setKey(gid + "");
        keyValueInfo.setValue(value);

        return appEnv.getAttachmentDatabase().saveKvInfo(keyValueInfo);
    }

    /**
     * Reads the "user_custom_field" record for the gid and parses its value as a JSON array; with
     * no record, null is passed to parseArray.
     */
    public JSONArray getCustomFieldJson(long gid) {
        KeyValueInfo keyValueInfo = appEnv.getAttachmentDatabase().findByNameAndKey("user_custom_field", gid + "");
        String json = null;
        if (keyValueInfo != null) {
            json = keyValueInfo.getValue();
        }

        return JSON.parseArray(json);
    }

}
