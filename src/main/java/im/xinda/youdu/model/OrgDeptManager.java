/*
 * Keeps the client's copy of the organization directory current and turns it into data the UI can
 * show. It downloads, encrypts and switches the local organization database, then preloads it. It
 * builds department trees from that database, caches them per department type, and refreshes
 * departments from the server through YDCipherHttp, saving each reply back to the database. It
 * also handles profile, custom attribute, signature and password updates, and the list of
 * connected enterprises. Most public methods run on TaskExecutors.global() and report back on the
 * main thread, either through a ResultCallback or through NotificationCenter posts. Database work
 * goes through the org DB executor, tree building and update checks run one at a time on
 * treeExecutor, and deeper child loading runs on expandExecutor.
 */
package im.xinda.youdu.model;

import android.util.Base64;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.EntityInfo;
import im.xinda.youdu.datastructure.tables.LocalUser;
import im.xinda.youdu.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.datastructure.tables.OrgDeptUserInfo;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.item.MemberItem;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.item.UiSimpleUserInfo;
import im.xinda.youdu.item.UserDeptItem;
import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.storage.AccountInfo2;
import im.xinda.youdu.storage.OrgDatabaseManager;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.DatabaseEncryptor;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;
import im.xinda.youdu.utils.task.AsyncTask2;
import im.xinda.youdu.utils.task.BackgroundJob;
import im.xinda.youdu.utils.task.SerialTaskRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OrgDeptManager extends OrgModel {
    /**
     * Set to true only by notifyOrgSynced, after a cache preload. While it is false, initCache
     * preloads the cache before it starts a sync.
     */
    private boolean orgLoaded = false;
    /**
     * Set to true only when syncOrg actually starts a download, and never cleared in this class.
     * It goes out with every kOrgSyncFinished post, so listeners can tell a preload that followed
     * a download from one at startup.
     */
    private boolean syncStarted = false;
    /**
     * The enterprise list as last returned by getEntList. It is replaced as a whole only when a
     * fetch returns a non-null list. An empty list makes loadEntities, and getEntity with load
     * set, fetch again.
     */
    private List<EntityInfo> racEntries = new ArrayList<>();
    /**
     * Supplies the data manager, the account info and the user state model that every operation
     * here reads or writes.
     */
    private ModelManagerImpl session;
    /**
     * Runs the deeper loading steps one after another: child expansion queued by expandDeptTree,
     * and the depth-1 recursion of loadOrgDept and fillDept.
     */
    private SerialTaskRunner expandExecutor;
    /**
     * Runs loadDept, checkDeptUpdate and the builds in getDepts one at a time, so they never touch
     * the department cache and expandTimestamps at the same moment.
     */
    private SerialTaskRunner treeExecutor;

    /**
     * Leaves session and both executors null, so an instance built this way can't run any of the
     * operations below.
     */
    private OrgDeptManager() {
    }

    /**
     * Each instance gets its own pair of named serial runners, so several instances never share a
     * queue.
     */
    protected OrgDeptManager(ModelManagerImpl session) {
        this.session = session;
        expandExecutor = SerialTaskRunner.createNamed("ExpandDeptManager");
        treeExecutor = SerialTaskRunner.createNamed("findOrgTree");
    }

    /**
     * Compares the calendar day of the last enterprise-name update with today. For example, a
     * stored time of 0 (never fetched) falls on a different day, so a fetch runs. An empty server
     * reply leaves the timestamp alone, so the next call tries again.
     */
    private void refreshEnterpriseNameIfStale() {
        final long lastUpdateTime = session.getDataManager().getOrgInfoCache().getEnterpriseNameUpdatedAt();
        Date lastDate = new Date(lastUpdateTime);
        Date currentDate = new Date(System.currentTimeMillis());
        // Only the day is compared, so the name is fetched from the server at most about once per
        // day while fetches succeed.
        if (!AppCommonUtils.isSameDay(lastDate, currentDate)) {
            TaskExecutors.global().execute(new Task() {
                @Override
                public void run() throws Exception {
                    String name = session.getDataManager().getOrgApi().getEnterpriseName();
                    if (!StringUtils.isEmpty(name)) {
                        session.getDataManager().getOrgInfoCache().setEnterpriseName(name);
                        session.getDataManager().getOrgInfoCache().setEnterpriseNameUpdatedAt(System.currentTimeMillis());
                        // Unlike getEnterpriseName, this path also copies the fetched name into
                        // the saved login server setting.
                        saveEnterpriseName(name);
                    }
                }
            });
        }
    }

    /**
     * Writes the name into the saved login server setting as its title. This happens only when
     * that setting's avatarUrl field equals the account's buin as a decimal string and its title
     * is still empty. A null name does nothing.
     */
    private void saveEnterpriseName(String enterpriseName) {
        if (enterpriseName != null) {
            ContactInfo serverSetting = LoginServerSetting.getInstance().getServerSetting(new boolean[0]);
            if (serverSetting.avatarUrl != null
                    && serverSetting.avatarUrl.equals("" + this.session.getAccountInfo().getBuin())
                    && StringUtils.isEmpty(serverSetting.title)) {
                serverSetting.title = enterpriseName;
                // A setting with no identity also has its name and email reset to the fixed values
                // shown before it is saved.
                if (!serverSetting.hasIdentity()) {
                    serverSetting.name = "";
                    serverSetting.email = "-1";
                }
                LoginServerSetting.getInstance().saveServerSetting(serverSetting, new boolean[]{false});
            }
        }
    }

    /**
     * Order matters. The enterprise-name check and the cache preload are queued first, then the
     * sync is started. Last, the signature check for the current account's gid runs on the calling
     * thread, making a server call and waiting for the database write.
     */
    @Override
    public void initCache() {
        refreshEnterpriseNameIfStale();
        // Only the first call after construction, or a call made before a preload has finished,
        // queues the preload. Later calls rely on the preload that syncOrg queues after a switch.
        if (!orgLoaded) {
            LogUtils.info("load org when login success");
            reloadOrgCache();
        }
        refreshOrg();
        checkUserUpdate(this.session.getAccountInfo().getGid());
    }

    /**
     * Preloads users and then departments on the org DB executor, then marks the org as loaded and
     * posts kOrgSyncFinished with success. syncOrg calls this again after each successful switch
     * so the caches read the new database.
     */
    @Override
    protected void reloadOrgCache() {
        session.getDataManager().getOrgDbExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                session.getDataManager().getOrgDao().preloadUsers();
                session.getDataManager().getOrgDao().preloadDepts();
                notifyOrgSynced(true);
            }
        });
    }

    /**
     * Posts the cached user first so the UI can show it at once. It then fetches the user from the
     * server, caches the result and refreshes signatures for that gid. If the server returned a
     * user, it posts the detail again.
     */
    @Override
    public void refreshUserDetail(final long gid) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                UserInfo user = getUser(gid, null);
                notifyUserDetail(user);

                // refreshLocalUser returns null when the server returns nothing, and in that case
                // the steps inside the if below are skipped.
                final UserInfo changedUser = refreshLocalUser(gid);
                checkUserUpdate(gid);

                if (changedUser != null) {
                    // The stored account info is changed on the main thread, and only when the
                    // refreshed gid is the logged-in account's gid.
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            AccountInfo info = ApiClient2.getInstance().getLastAccountInfo();
                            if (info.GetGid() == gid) {
                                // The name is compared before it is overwritten. Only a real
                                // change to the Chinese name clears the cached avatar bitmap and
                                // posts NOTIFICATION_MY_INFO_CHANGED.
                                if (info.GetChsName() != null && !info.GetChsName().equals(changedUser.getChsName())) {
                                    ImageUtils.cachedBitmap = null;
                                    NotificationCenter.post("NOTIFICATION_MY_INFO_CHANGED");
                                }
                                info.SetChsName(changedUser.getChsName());
                                info.SetMobile(changedUser.getMobile());
                                info.SetEmail(changedUser.getEmail());
                                info.SetEngName(changedUser.getEngName());
                                info.SetPhone(changedUser.getPhone());
                                info.SetGender(changedUser.getGender());
                                ApiClient2.getInstance().saveAccountInfo();
                            }
                        }
                    });
                    // Posted right away from the background thread, without waiting for the
                    // account update queued on the main thread above.
                    notifyUserDetail(changedUser);
                }
            }
        });
    }

    /**
     * Posts the user together with that gid's custom-field JSON array read from the DAO, so
     * listeners get both in one notification.
     */
    private void notifyUserDetail(UserInfo user) {
        NotificationCenter.post(
                "NOTIFICATION_USER_DETAIL",
                user, this.session.getDataManager().getOrgDao().getCustomFieldJson(user.getGid()));
    }

    /**
     * Fetches the user from the server. It caches the user only when one came back, and returns
     * the possibly null result to refreshUserDetail.
     */
    private UserInfo refreshLocalUser(long gid) {
        UserInfo user = session.getDataManager().getOrgApi().getUserInfo(gid);
        if (user != null) {
            session.getDataManager().getOrgDao().cacheUser(user);
        }
        return user;
    }

    /**
     * Marks the org as loaded before posting, so listeners that check state during the
     * notification see it loaded.
     */
    private void notifyOrgSynced(boolean success) {
        orgLoaded = true;
        NotificationCenter.post("kOrgSyncFinished", syncStarted, success);
    }

    /**
     * Builds member items for a department of organization 0 from the local database. It collects
     * the relation gids, loads all their users in one getUserMap call, and drops relations whose
     * user is missing or deleted.
     */
    private List<MemberItem> getDeptUserItems(long deptId) {
        long t1 = System.currentTimeMillis();
        List<MemberItem> items = new ArrayList<>();
        List<OrgDeptUserInfo> infos = session.getDataManager().getOrgDao().loadDeptUsers(0, deptId);
        if (infos != null) {
            List<Long> ids = new ArrayList<>();
            for (OrgDeptUserInfo info : infos) {
                ids.add(info.getGid());
            }
            long t2 = System.currentTimeMillis();
            LongSparseArray<UserInfo> users = this.session.getDataManager().getOrgDao().getUserMap(ids, false);
            for (OrgDeptUserInfo info : infos) {
                UserInfo u = users.get(info.getGid());
                if (u != null && !u.isDeleted()) {
                    MemberItem item = new MemberItem();
                    // MemberItem fields are reused here: the relation's position goes into
                    // avatarUrl and its sortId into count. sortContactItemsSafely below orders the
                    // items.
                    item.setAvatarUrl(info.getPosition());
                    item.setCount(info.getSortId());
                    item.setUser(u);
                    items.add(item);
                }
            }
            AppCommonUtils.sortContactItemsSafely(items);
        }
        return items;
    }

    /**
     * Child departments of organization 0, in the natural order of OrgDeptInfo.
     */
    private List<OrgDeptInfo> getDeptChildren(long deptId) {
        List<OrgDeptInfo> children = session.getDataManager().getOrgDao().loadChildDepts(0, deptId);
        Collections.sort(children);
        return children;
    }

    /**
     * Returns the cached enterprise name, or the localized org string when none is cached yet.
     * When the name is missing, a background fetch stores it and posts kGetEnterpriseName so the
     * UI can replace the fallback later.
     */
    @Override
    public String getEnterpriseName() {
        String enterpriseName = this.session.getDataManager().getOrgInfoCache().getEnterpriseName();
        if (StringUtils.isEmpty(enterpriseName)) {
            TaskExecutors.global().execute(new Task() {
                @Override
                public void run() throws Exception {
                    String name = session.getDataManager().getOrgApi().getEnterpriseName();
                    if (!StringUtils.isEmpty(name)) {
                        session.getDataManager().getOrgInfoCache().setEnterpriseName(name);
                        session.getDataManager().getOrgInfoCache().setEnterpriseNameUpdatedAt(System.currentTimeMillis());
                        NotificationCenter.post("kGetEnterpriseName", name);
                    }
                }
            });
        }
        return StringUtils.isEmpty(enterpriseName) ? ResourceUtils.getString(ResourceIds.StringRes.org) : enterpriseName;
    }

    /**
     * Builds a UserInfo from one entry of an expand reply. Absent numeric fields become 0 through
     * getLongValue and getIntValue, and absent strings stay null.
     */
    private UserInfo parseUser(JSONObject userJson) {
        UserInfo user = new UserInfo();
        user.setGid(userJson.getLongValue("gid"));
        user.setPhone(userJson.getString("phone"));
        user.setGender(userJson.getIntValue("gender"));
        user.setChsName(userJson.getString("chsName"));
        user.setAccount(userJson.getString("account"));
        user.setEngName(userJson.getString("engName"));
        user.setEmail(userJson.getString("email"));
        user.setMobile(userJson.getString("mobile"));
        return user;
    }

    /**
     * Maps the reply fields id, sortId, pid and name onto an OrgDeptInfo. The parent id is read
     * with getIntValue.
     */
    private OrgDeptInfo parseDept(JSONObject dept) {
        OrgDeptInfo info = new OrgDeptInfo();
        info.setDeptId(dept.getLongValue("id"));
        info.setSortId(dept.getIntValue("sortId"));
        info.setParentId(dept.getIntValue("pid"));
        info.setDeptName(dept.getString("name"));
        return info;
    }

    /**
     * Turns the relation array of an expand reply into membership rows. Each row is tagged with
     * the expanded department's id rather than an id taken from the JSON. A null array gives an
     * empty list.
     */
    private List<OrgDeptUserInfo> parseDeptUsers(JSONArray relations, long deptId) {
        List<OrgDeptUserInfo> infos = new ArrayList<>();
        if (relations != null) {
            for (int i = 0; i < relations.size(); i++) {
                OrgDeptUserInfo info = new OrgDeptUserInfo();
                info.setDeptId(deptId);
                JSONObject relation = relations.getJSONObject(i);
                info.setGid(relation.getLongValue("gid"));
                info.setPosition(relation.getString("position"));
                info.setPosWeight(relation.getIntValue("weight"));
                info.setSortId(relation.getIntValue("sortId"));
                infos.add(info);
            }
        }
        return infos;
    }

    /**
     * Siblings are found as the children of the department's parent, so the list includes the
     * department itself. The list is sorted by name, ignoring case, and handed to the callback on
     * the main thread. A null callback is allowed.
     */
    @Override
    public void loadSiblingDepts(final int deptType, final long deptId, final ResultCallback<List<UiDepartmentInfo>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // getOrgDept can return null for an unknown department, which yields an empty
                // list.
                OrgDeptInfo deptInfo = getOrgDept(deptType, deptId);
                final List<UiDepartmentInfo> members = deptInfo == null ? new ArrayList<UiDepartmentInfo>() : getChildDeptItems(deptType, deptInfo.getParentId());
                Collections.sort(members, new Comparator<UiDepartmentInfo>() {
                    @Override
                    public int compare(UiDepartmentInfo info1, UiDepartmentInfo info2) {
                        return info1.getName().compareToIgnoreCase(info2.getName());
                    }
                });
                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (callback != null) {
                            callback.onResult(members);
                        }
                    }
                });
            }
        });
    }

    /**
     * Two-level cache of department nodes: first by department type (the node's position), then by
     * department id. Changes are made while holding this object's lock.
     */
    private final SparseArray<LongSparseArray<UiDepartmentInfo>> deptCache = new SparseArray();
    /**
     * Keyed by position times 1000000000 plus the department id. Only touched from tasks on
     * treeExecutor.
     */
    private LongSparseArray<Long> expandTimestamps = new LongSparseArray();

    /**
     * Returns the map for one department type, creating it on first use. The first lookup runs
     * without the lock, and the check is repeated under the lock so two threads can't both install
     * a new map for the same type.
     */
    private LongSparseArray<UiDepartmentInfo> deptCacheFor(int deptType) {
        LongSparseArray<UiDepartmentInfo> cache = deptCache.get(deptType);
        if (cache == null) {
            synchronized (deptCache) {
                cache = deptCache.get(deptType);
                if (cache == null) {
                    cache = new LongSparseArray<>();
                    deptCache.put(deptType, cache);
                }
            }
        }
        return cache;
    }

    /**
     * Files the node under its own position. A node with the same id replaces the earlier one, and
     * null is ignored.
     */
    private void cacheDept(UiDepartmentInfo dept) {
        if (dept != null) {
            synchronized (deptCache) {
                deptCacheFor(dept.getPosition()).put(dept.getDeptId(), dept);
            }
        }
    }

    /**
     * First searches the tree below the cached root of this type. The root must be stored under id
     * 0 and have id 0. If the department isn't found there, it falls back to the flat map, so
     * nodes cached on their own are still found.
     */
    @Override
    public UiDepartmentInfo getCachedDept(int deptType, long deptId) {
        UiDepartmentInfo searchedDept = null;
        UiDepartmentInfo root = deptCacheFor(deptType).get(0);
        if (root != null && root.getDeptId() == 0) {
            searchedDept = root.findByDeptId(deptId);
        }
        if (searchedDept == null) {
            return deptCacheFor(deptType).get(deptId);
        }
        return searchedDept;
    }

    /**
     * Takes the cached node, otherwise one built from the database row, otherwise a bare node that
     * has only the id and type. The node is then filled to depth 0, given its default group and
     * cached. The result is never null.
     */
    private UiDepartmentInfo buildDept(int deptType, long deptId) {
        UiDepartmentInfo dept = getCachedDept(deptType, deptId);
        if (dept == null) {
            OrgDeptInfo deptInfo = getOrgDept(deptType, deptId);
            if (deptInfo == null) {
                dept = new UiDepartmentInfo();
                dept.setDeptId(deptId);
                dept.setPosition(deptType);
            } else {
                dept = UiDepartmentInfo.Companion.fromOrgDept(deptType, deptInfo);
            }
        }
        // Depth 0 loads this node's users and children, and each child's own contents, on this
        // thread. Deeper levels are queued on expandExecutor.
        fillDept(dept, 0);
        MessageUtils.ensureDefaultGroup(dept);
        cacheDept(dept);
        return dept;
    }

    /**
     * Refreshes the node and its direct children from the server, then caches the node only if it
     * ended up with members. Returns checkDeptRecursive's result.
     */
    private boolean refreshDept(UiDepartmentInfo dept) {
        boolean isNewDept = checkDeptRecursive(dept, true);
        if (dept.hasMembers()) {
            cacheDept(dept);
        }
        return isNewDept;
    }

    /**
     * Runs on the main thread and holds the cache lock while it recomputes the group state of
     * every cached node with the new sort flags. It then posts one notification so views re-sort.
     */
    @Override
    protected void applyOrgFlags(final boolean accountSortByPinYin, final boolean compareSortIdFirst) {
        TaskExecutors.mainThread().execute(new Task() {
            @Override
            public void run() throws Exception {
                synchronized (deptCache) {
                    for (int i = 0; i < deptCache.size(); i++) {
                        LongSparseArray<UiDepartmentInfo> array = deptCache.valueAt(i);
                        for (int j = 0; j < array.size(); j++) {
                            UiDepartmentInfo dept = array.valueAt(j);
                            MessageUtils.refreshGroupState(dept, accountSortByPinYin, compareSortIdFirst);
                        }
                    }
                }
                NotificationCenter.post("NOTIFICATION_SET_ORG_SORT_PREFERENCE");
            }
        });
    }

    /**
     * Decides on treeExecutor whether a shown department should be fetched from the server again,
     * and posts kCheckUIDepartmentInfoWithUpdate when a fetch succeeded.
     */
    @Override
    public void checkDeptUpdate(final UiDepartmentInfo dept) {
        treeExecutor.submitRunnable(new Task() {
            @Override
            public void run() throws Exception {
                if (dept != null) {
                    if (LogUtils.debugEnabled) {
                        LogUtils.debug("checkDepartmentForExpandNode:" + dept.getUserCount() + "," + dept.getChildCount());
                    }
                    // Builds one key per type and id. For example, type 2 and department 15 give
                    // 2000000015.
                    long id = (long) (((double) dept.getPosition()) * 1000000000.0d) + dept.getDeptId();
                    Long lastTime = expandTimestamps.get(id);

                    if (lastTime == null) {
                        lastTime = Long.valueOf(0);
                    }
                    // A fetch happens only when the node has no members, or when its type is not 0
                    // and more than 180000 ms have passed since the last recorded fetch. For
                    // example, a type-2 node with members checked 200 s ago is fetched, but one
                    // checked 100 s ago is not. A type-0 node with members is never fetched here.
                    // If the server call fails, the method returns without recording a time.
                    if (!((dept.getPosition() != 0 && lastTime + 180000 < System.currentTimeMillis()) || !dept.hasMembers()) || !checkDeptRecursive(dept, false)) {
                        return;
                    }
                    // The time is recorded only after a successful fetch, so a failed fetch can be
                    // retried at once.
                    expandTimestamps.put(id, System.currentTimeMillis());
                    NotificationCenter.post("kCheckUIDepartmentInfoWithUpdate", dept.getPosition(), dept.getParentId(), dept.getDeptId());
                }
            }
        }, new int[0]);
    }

    /**
     * Builds the node on treeExecutor and posts kBuildUIDepartmentInfoSuccess so the UI can draw
     * what the database holds.
     */
    @Override
    public void loadDept(final int deptType, final long deptId, final boolean refresh) {
        treeExecutor.submitRunnable(new Task() {
            @Override
            public void run() throws Exception {
                UiDepartmentInfo dept = buildDept(deptType, deptId);
                if (!refresh) {
                    NotificationCenter.post("kBuildUIDepartmentInfoSuccess", deptType, dept);
                }
                // Goes to the server when asked to refresh, or when the database gave the node no
                // children and no users.
                if (refresh || dept.getChildCount() == 0 && dept.getUserCount() == 0) {
                    boolean isNewDept = refreshDept(dept);
                    if (dept.hasMembers()) {
                        // A first load that was empty posts the build notification a second time,
                        // now with members. A refresh posts the expand notification, which also
                        // carries checkDeptRecursive's result.
                        if (!refresh) {
                            NotificationCenter.post("kBuildUIDepartmentInfoSuccess", deptType, dept);
                        } else if (dept.hasMembers()) {
                            NotificationCenter.post("kExpandUIDepartmentInfoSuccess", deptType, dept, isNewDept);
                        }
                    }
                }
            }
        }, new int[0]);
    }

    /**
     * Expands a department from the server and then queues each child's expansion. A department id
     * of -1000 is skipped entirely. The callback, if any, is the first element of the varargs.
     */
    private void expandDeptTree(final OrgDeptInfo dept, boolean sync, final ResultCallback<OrgDeptInfo>... callback) {
        if (dept.getDeptId() != -1000) {
            ResultCallback<OrgDeptInfo> deptCallback = null;
            if (callback != null && callback.length > 0) {
                deptCallback = callback[0];
            }
            // Runs on the calling thread. On failure it falls back to the local database, which
            // also calls the callback.
            fetchDeptExpand(dept, deptCallback);
            if (dept.getChildrenDepts() != null) {
                for (int i = 0; i < dept.getChildrenDepts().size(); i++) {
                    final OrgDeptInfo child = dept.getChildrenDepts().get(i);
                    final int pos = i;
                    final ResultCallback<OrgDeptInfo> childCallback = deptCallback;
                    Task task = new Task() {
                        @Override
                        public void run() throws Exception {
                            // Only the last child receives the callback, and the index check uses
                            // the list as it stands when the task runs. The callback therefore
                            // fires for this node and then again for each node along the chain of
                            // last children.
                            expandDeptTree(child, false, new ResultCallback[]{pos == dept.getChildrenDepts().size() - 1 ? childCallback : null});
                        }
                    };
                    // Only the direct children of a sync expansion get priority -1. Queued
                    // children always recurse with sync set to false, so their own children get
                    // priority 0.
                    int priority = 0;
                    if (sync) {
                        priority = -1;
                    }
                    expandExecutor.submitRunnable(task, priority);
                }
            }
            // Fires as soon as the children are queued, before any of them has been expanded.
            if (deptCallback != null) {
                deptCallback.onResult(dept);
            }
        }
    }

    /**
     * Posts req {orgId, deptId} for this department, then sets its sorted child departments and
     * member items from the reply. The reply is then saved to the database as organization 0.
     * Unlike fetchDeptChildren, deleted users are not filtered out here.
     */
    private void fetchDeptExpand(final OrgDeptInfo dept, final ResultCallback<OrgDeptInfo> callback) {
        AccountInfo2 info = this.session.getAccountInfo();
        JSONObject reqBody = new JSONObject();
        reqBody.put("orgId", info.getOrgId());
        reqBody.put("deptId", dept.getDeptId());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("req", reqBody);
        Boolean response = (Boolean) YDCipherHttp.post(YDURL.Organization.Expand, jsonObject.toJSONString(), new ResponseParser() {
            @Override
            public Object parseError(YDHttpResponse response) {
                return handleExpandError(response);
            }

            @Override
            public Object parseSuccess(YDHttpResponse response) {
                return handleExpandResponse(response);
            }

            public Boolean handleExpandResponse(YDHttpResponse response) {
                JSONObject res = response.getJsonBody().getJSONObject("deptExpandAck");
                JSONArray depts = res.getJSONArray("dept");
                List<OrgDeptInfo> deptInfos = new ArrayList<>();
                if (depts != null) {
                    for (int i = 0; i < depts.size(); i++) {
                        JSONObject dept = depts.getJSONObject(i);
                        deptInfos.add(parseDept(dept));
                    }
                }
                JSONArray users = res.getJSONArray("user");
                List<UserInfo> userInfo = new ArrayList<>();
                if (users != null) {
                    for (int i = 0; i < users.size(); i++) {
                        JSONObject user = users.getJSONObject(i);
                        userInfo.add(parseUser(user));
                    }
                }
                JSONArray relations = res.getJSONArray("relation");
                List<OrgDeptUserInfo> orgUserDeptInfos = parseDeptUsers(relations, dept.getDeptId());

                Map<Long, UserInfo> userMap = new HashMap<>();
                for (UserInfo user : userInfo) {
                    userMap.put(user.getGid(), user);
                }
                List<MemberItem> items = new ArrayList<>();
                // A relation whose gid isn't among the reply's users is dropped.
                for (OrgDeptUserInfo relation : orgUserDeptInfos) {
                    UserInfo info = userMap.get(relation.getGid());
                    if (info != null) {
                        MemberItem item = new MemberItem();
                        item.setAvatarUrl(relation.getPosition());
                        item.setCount(relation.getSortId());
                        item.setUser(info);
                        items.add(item);
                    }
                }
                // Orders by sortId, then by name ignoring case. For example, (sortId 0, "z") comes
                // before (1, "A"), and (1, "a") comes before (1, "B").
                Collections.sort(deptInfos, new Comparator<OrgDeptInfo>() {
                    @Override
                    public int compare(OrgDeptInfo info1, OrgDeptInfo info2) {
                        if (info1.getSortId() < info2.getSortId()) {
                            return -1;
                        } else if (info1.getSortId() > info2.getSortId()) {
                            return 1;
                        }
                        return info1.getDeptName().compareToIgnoreCase(info2.getDeptName());
                    }
                });
                dept.setChildrenDepts(deptInfos);
                AppCommonUtils.sortContactItemsSafely(items);
                dept.setChildrenUsers(items);
                Log.i("save node id: ", "" + dept.getDeptId());
                saveDeptNode(0, dept.getDeptId(), userMap, deptInfos, orgUserDeptInfos);
                return true;
            }

            public Boolean handleExpandError(YDHttpResponse response) {
                LogUtils.error("expand department encounter error");
                return false;
            }
        });
        // When the server call fails, the subtree is loaded from the local database at depth 0
        // instead, and the same callback is passed on.
        if (!response.booleanValue()) {
            loadOrgDept(dept, 0, callback);
        }
    }

    /**
     * Reconciles one department's stored data with an expand reply. Stored members missing from
     * the reply's users are looked up on the server on the calling thread. Those the server marks
     * deleted are removed from the database. LocalUser instances among them are written back with
     * saveLocalUsers, and the gids of the rest are added to the deleted-users cache. Members that
     * left the department but were not deleted are left alone.
     */
    private void saveDeptNode(final int orgId, final long deptId, final Map<Long, UserInfo> userMap, final List<OrgDeptInfo> list, final List<OrgDeptUserInfo> deptUserList) {
        List<OrgDeptUserInfo> orgUserDeptsInfos = session.getDataManager().getOrgDao().loadDeptUsers(orgId, deptId);
        final List<Long> deleteList = new ArrayList<>();
        for (OrgDeptUserInfo userInfo : orgUserDeptsInfos) {
            if (!userMap.containsKey(userInfo.getGid())) {
                deleteList.add(userInfo.getGid());
            }
        }
        List<UserInfo> infos = session.getDataManager().getOrgApi().getUserInfos(deleteList);
        final List<LocalUser> racRemain = new ArrayList<>();
        final List<Long> deletedUserServer = new ArrayList<>();
        final List<Long> allDeletedUserArrange = new ArrayList<>();
        for (UserInfo userInfo : infos) {
            if (userInfo.isDeleted()) {
                if (userInfo instanceof LocalUser) {
                    racRemain.add((LocalUser) userInfo);
                } else {
                    deletedUserServer.add(userInfo.getGid());
                }
                allDeletedUserArrange.add(userInfo.getGid());
            }
        }
        // This cleanup task is queued on the org DB executor before the node-replacing task below.
        if (allDeletedUserArrange.size() > 0) {
            session.getDataManager().getOrgDbExecutor().execute(new Task() {
                @Override
                public void run() throws Exception {
                    session.getDataManager().getOrgDao().deleteUsers(allDeletedUserArrange);
                    session.getDataManager().getOrgDao().saveLocalUsers(racRemain);
                    session.getDataManager().getOrgInfoCache().addDeletedUsers(deletedUserServer);
                }
            });
        }
        session.getDataManager().getOrgDbExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                LogUtils.info("save node begin: " + orgId + "," + deptId);
                // The old department node is deleted before replaceOrgData writes the reply's
                // users, child departments and relations.
                session.getDataManager().getOrgDao().deleteDept(orgId, deptId);
                session.getDataManager().getOrgDao().replaceOrgData(orgId, userMap, list, deptUserList);
                LogUtils.info("save node end" + orgId + "," + deptId);
            }
        });
    }

    /**
     * Loads an OrgDeptInfo subtree from the local database. Depths 0 and 1 are filled on this
     * thread. Children of a depth-1 node are queued on expandExecutor at depth 1 again, so each
     * queued task loads one node and queues its children, until the whole subtree is loaded in the
     * background. Depth 2 and above, and department id -1000, do nothing.
     */
    @Override
    protected void loadOrgDept(final OrgDeptInfo dept, int depth, ResultCallback<OrgDeptInfo> callback) {
        if (depth <= 1 && dept.getDeptId() != -1000) {
            dept.setChildrenUsers(getDeptUserItems(dept.getDeptId()));
            dept.setChildrenDepts(getDeptChildren(dept.getDeptId()));
            // The callback is called twice: once when this node's own users and children are set,
            // and again after its children have been loaded or queued.
            if (callback != null) {
                callback.onResult(dept);
            }
            for (int j = 0; j < dept.getChildrenDepts().size(); j++) {
                final OrgDeptInfo childDept = dept.getChildrenDepts().get(j);
                // For example, a call at depth 0 fills the root and each child on this thread, and
                // each child's children are queued on expandExecutor.
                if (depth >= 1) {
                    expandExecutor.submitRunnable(new Task() {
                        @Override
                        public void run() throws Exception {
                            loadOrgDept(childDept, 1, null);
                        }
                    }, new int[0]);
                } else
                    loadOrgDept(childDept, depth + 1, null);
            }
            if (callback != null) {
                callback.onResult(dept);
            }
        }
    }

    /**
     * Collects the gids of every member in the department and, recursively, in all its
     * sub-departments, reading each one again from the database. An unknown id returns an empty
     * list.
     */
    @Override
    public List<Long> getDeptUserIds(long deptId) {
        List<Long> list = new ArrayList<>();
        OrgDeptInfo dept = getOrgDept(0, deptId);
        if (dept == null) {
            return list;
        }
        loadOrgDept(dept, 0, null);
        // Only a department with neither users nor child departments in the database is expanded
        // from the server. This is done with sync set, and the direct fetch runs on this thread
        // before the lists below are read.
        if (dept.getChildrenUsers() == null || dept.getChildrenUsers().isEmpty()) {
            if (dept.getChildrenDepts() == null || dept.getChildrenDepts().isEmpty()) {
                expandDeptTree(dept, true);
            }
        }
        for (MemberItem item : dept.getChildrenUsers()) {
            list.add(item.getUser().getGid());
        }
        for (OrgDeptInfo deptInfo : dept.getChildrenDepts()) {
            list.addAll(getDeptUserIds(deptInfo.getDeptId()));
        }
        return list;
    }

    /**
     * @param orgId  enterprise id
     * @param deptId department id
     * @return department information
     */
    @Override
    public OrgDeptInfo getOrgDept(int orgId, long deptId) {
        return session.getDataManager().getOrgDao().getDept(orgId, deptId);
    }

    /**
     * @param gid user gid
     * @return departments the user belongs to
     */
    @Override
    public List<OrgDeptUserInfo> getUserDepts(long gid) {
        return session.getDataManager().getOrgDao().loadUserDepts(gid);
    }

    /**
     * @param gid      user gid
     * @param callback callback
     * @return user information
     */
    @Override
    public UserInfo getUser(long gid, ResultCallback<UserInfo> callback) {
        return session.getDataManager().getOrgDao().getUser(gid, callback);
    }

    /**
     * @param gids gid list
     * @return user information list
     */
    @Override
    public List<UserInfo> getUsers(List<Long> gids) {
        return session.getDataManager().getOrgDao().getUsers(gids, null);
    }

    /**
     * Synchronizes the organization database.
     */
    @Override
    public void refreshOrg() {
        // Passing a null key makes syncOrg look up the database file id itself.
        syncOrg(null, 1);
    }

    /**
     * Stops a second sync from starting while one is running. Each return path inside the sync
     * task goes through notifySyncDone, which clears the flag.
     */
    boolean syncRunning = false;

    /**
     * Runs the sync on a background thread. It resolves the key, downloads and encrypts a new
     * database file, and switches the DAO to it on the org DB executor. It then records the key
     * and version and preloads the caches. Every outcome posts kSynOrgAndSwitch.
     */
    @Override
    public void syncOrg(final String orgKey, final long version) {
        if(syncRunning) {
            return;
        }
        syncRunning = true;
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                Pair<String, Long> enterpriseInfo = session.getDataManager().getOrgInfoCache().getOrgFileInfo();
                String key = orgKey;
                if (orgKey == null) {
                    // The stored version is sent so the server can return the file id that matches
                    // it.
                    key = session.getDataManager().getOrgApi().getDbFileId(enterpriseInfo.second);
                }
                // With no explicit key the enterprise's stored version is used and the version
                // argument is ignored; refreshOrg passes null, so its 1 never takes effect.
                final long effectiveVersion = orgKey == null ? enterpriseInfo.second : version;
                // An empty key fails the sync at once, and nothing is downloaded.
                if (StringUtils.isEmpty(key)) {
                    notifySyncDone(false);
                    return;
                }
                OrgDatabaseManager db = session.getDataManager().getOrgDao();
                String dbFile = FileUtils.joinPath(AppCommonUtils.getUserDirectory(session.getAccountInfo()), db.getOrgDbFileName());
                // When the key equals the stored key and the current database file exists, the
                // download is skipped and the sync is reported as a success.
                if (!(key.equals(enterpriseInfo.first) && FileUtils.isFileExists(dbFile))) {
                    final long currentVersion = db.getDownloadVersion();
                    // The download is named for the version after the DAO's current download
                    // version, and switchOrg is passed that same number.
                    final String dbFileName = db.getDbFileName(currentVersion + 1);
                    final String path = FileUtils.joinPath(FileUtils.youduFilesDir, dbFileName);
                    FileUtils.ensureDirectory(FileUtils.youduFilesDir);
                    syncStarted = true;
                    if (!session.getDataManager().getOrgApi().downloadOrgIndex(key, path)) {
                        notifySyncDone(false);
                        return;
                    }

                    // The downloaded file is encrypted with the account's database settings before
                    // the DAO is switched to it. A failed encryption aborts the sync.
                    if (!DatabaseEncryptor.encryptDatabase(FileUtils.youduFilesDir, dbFileName, DbManager.DbSettings.forAccount(session.getAccountInfo()))) {
                        notifySyncDone(false);
                        return;
                    }

                    AsyncTask2<Boolean> task = new AsyncTask2(new BackgroundJob() {
                        @Override
                        public Boolean call() {
                            return session.getDataManager().getOrgDao().switchOrg(path, currentVersion + 1);
                        }
                    });
                    // The switch runs as a task on the org DB executor while this thread waits for
                    // it on get. A null result counts as failure.
                    session.getDataManager().getOrgDbExecutor().execute(task);
                    Boolean success = task.get();
                    if (success == null || !success) {
                        notifySyncDone(false);
                        return;
                    }
                    // Key and version are recorded only after a successful switch, so a failed
                    // sync retries the download next time.
                    session.getDataManager().getOrgInfoCache().setOrgFileInfo(key, effectiveVersion);
                    notifySyncDone(true);
                    // Success is posted before the preload is queued, so listeners of
                    // kSynOrgAndSwitch may still read the old cache for a moment.
                    reloadOrgCache();
                } else {
                    notifySyncDone(true);
                }
            }
        });
    }

    /**
     * Clears the running flag before posting, so a listener can start a new sync from inside the
     * notification.
     */
    private void notifySyncDone(boolean success) {
        syncRunning = false;
        NotificationCenter.post("kSynOrgAndSwitch", success);
    }

    /**
     * Sends one custom attribute to the server as customAttr, which holds a JSON array with a
     * single {key, value} entry. On result 0 the locally stored field array is merged and saved.
     * Whatever the result, the user detail is posted again, and the callback gets the code on the
     * main thread.
     */
    @Override
    public void updateCustomAttr(final String key, final String name, final String value, final ResultCallback<Integer> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            protected void run() throws Exception {
                final Integer result;
                JSONObject item = new JSONObject();
                item.put("key", key);
                item.put("value", value);
                JSONArray array = new JSONArray();
                array.add(item);
                // NO_WRAP keeps the value free of line breaks.
                String customAttr = new String(Base64.encode(array.toJSONString().getBytes(), Base64.NO_WRAP));
                JSONObject json = new JSONObject();
                json.put("gid", session.getAccountInfo().getGid());
                json.put("customAttr", customAttr);
                result = OrgDeptManager.this.session.getDataManager().getOrgApi().updateUser(json);
                if (result == 0) {
                    // Only the local copy records the attribute's display name next to its key and
                    // value.
                    JSONArray jsonArray = mergeCustomAttr(key, name, value);
                    session.getDataManager().getOrgDao().saveCustomFieldValue(session.getAccountInfo().getGid(), jsonArray.toJSONString());
                }
                UserInfo user = getUser(session.getAccountInfo().getGid(), null);
                notifyUserDetail(user);
                if (callback != null) {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the profile change and, when a callback is given, applies a result of 0 locally before
     * calling it. With a null callback only the server call happens and nothing local is updated.
     */
    @Override
    public void updateUser(final JSONObject json, final ResultCallback<Integer> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                final Integer result = session.getDataManager().getOrgApi().updateUser(json);
                if (callback != null) {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            if (result == 0) {
                                AccountInfo user = ApiClient2.getInstance().getLastAccountInfo();
                                // Only fields present in the request are copied into the saved
                                // account info. The request's name field maps to the Chinese name.
                                if (json.getString("name") != null) {
                                    user.SetChsName(json.getString("name"));
                                }
                                if (json.getString("mobile") != null) {
                                    user.SetMobile(json.getString("mobile"));
                                }
                                if (json.getString("phone") != null) {
                                    user.SetPhone(json.getString("phone"));
                                }
                                if (json.getString("email") != null) {
                                    user.SetEmail(json.getString("email"));
                                }
                                if (json.getInteger("gender") != null) {
                                    user.SetGender(json.getIntValue("gender"));
                                }
                                ApiClient2.getInstance().saveAccountInfo();
                                // The session's account info is reloaded from the login storage
                                // after saving, so later reads see the new values.
                                session.setAccountInfo(LoginServerSetting.getInstance().getStorage());
                                ImageUtils.cachedBitmap = null;
                                TaskExecutors.global().execute(new Task() {
                                    @Override
                                    public void run() throws Exception {
                                        // The user is read back from the DAO and saved on the DB
                                        // executor. The in-memory user cache is updated at once
                                        // and the detail posted. NOTIFICATION_MY_INFO_CHANGED goes
                                        // out only when the name was part of the change.
                                        final UserInfo info = getUser(session.getAccountInfo().getGid(), null);
                                        final List<UserInfo> list = new ArrayList<>();
                                        list.add(info);
                                        session.getDataManager().getOrgDbExecutor().execute(new Task() {
                                            @Override
                                            public void run() throws Exception {
                                                session.getDataManager().getOrgDao().saveUsers(list);
                                            }
                                        });
                                        session.getDataManager().getOrgDao().updateUserCache(info);
                                        notifyUserDetail(info);
                                        if (json.getString("name") != null) {
                                            NotificationCenter.post("NOTIFICATION_MY_INFO_CHANGED");
                                        }
                                        // On success the callback waits for this background step.
                                        // Any non-zero result is reported at once.
                                        TaskExecutors.mainThread().execute(new Task() {
                                            @Override
                                            public void run() throws Exception {
                                                callback.onResult(result);
                                            }
                                        });
                                    }
                                });

                            } else
                                callback.onResult(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads this account's stored custom-field array, or starts an empty one. It removes the first
     * entry with the same key and appends the new {key, name, value} entry. For example, updating
     * key k1 in [k1, k2] gives [k2, k1'].
     */
    private JSONArray mergeCustomAttr(String key, String name, String value) {
        JSONArray array = session.getDataManager().getOrgDao().getCustomFieldJson(session.getAccountInfo().getGid());
        if (array == null) {
            array = new JSONArray();
        }

        JSONObject object = new JSONObject();
        object.put("key", key);
        object.put("name", name);
        object.put("value", value);

        for (int i = 0; i < array.size(); ++i) {
            if (key.equals(array.getJSONObject(i).getString("key"))) {
                array.remove(i);
                break;
            }
        }
        array.add(object);
        return array;
    }

    /**
     * Changes the password on a background thread and passes the server's result code to the
     * callback on the main thread.
     */
    @Override
    public void updatePassword(final long gid, final String oldPwd, final String newPwd, final ResultCallback<Integer> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                final Integer result = session.getDataManager().getOrgApi().updatePassword(gid, oldPwd, newPwd);
                if (callback != null) {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns whether the fetch succeeded. A failed fetch keeps the previous list.
     */
    private boolean loadRacList() {
        List<EntityInfo> list = session.getDataManager().getOrgApi().getEntList();
        if (list != null) {
            racEntries = list;
        }
        return list != null;
    }

    /**
     * Fetches the list again on a background thread. NOTIFICATION_RACLIST_UPDATED is posted only
     * when the fetch succeeded.
     */
    @Override
    public void refreshEntities() {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                if (loadRacList()) {
                    NotificationCenter.post("NOTIFICATION_RACLIST_UPDATED");
                }
            }
        });
    }

    /**
     * Fetches only while the list is empty, then hands the callback the list object held in
     * racEntries on the main thread. If the fetch fails, the callback still runs, with the empty
     * list.
     */
    @Override
    public void loadEntities(final ResultCallback<List<EntityInfo>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                if (racEntries.size() == 0) {
                    loadRacList();
                }
                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (callback != null) {
                            callback.onResult(racEntries);
                        }
                    }
                });
            }
        });
    }

    /**
     * Never fetches from the server; it only searches the list already loaded.
     */
    @Override
    public EntityInfo getEntity(int entId) {
        return getEntity(entId, false);
    }

    /**
     * Fetches the list first when load is set and the list is empty, then searches it for the id.
     */
    public EntityInfo getEntity(int entId, boolean load) {
        if (load && racEntries.size() == 0) {
            loadRacList();
        }
        EntityInfo entity = null;
        for (EntityInfo info : racEntries) {
            if (info.getEntId() == entId) {
                entity = info;
                break;
            }
        }
        // unknown enterprises get a placeholder entry
        if (entity == null) {
            entity = new EntityInfo();
            entity.setEntId(entId);
            if (entId == 0) {
                entity.setName(getEnterpriseName());
            } else {
                entity.setName(AppContext.instance.getContext().getResources().getString(ResourceIds.StringRes.interconnection_ent));
            }
        }
        return entity;
    }

    /**
     * Runs getEntity on a background thread, because it may make a network call, and returns the
     * entity on the main thread.
     */
    @Override
    public void loadEntity(final int entId, final boolean load, final ResultCallback<EntityInfo> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                final EntityInfo entity = getEntity(entId, load);
                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (callback != null) {
                            callback.onResult(entity);
                        }
                    }
                });
            }
        });
    }

    /**
     * The UiDepartmentInfo version of loadOrgDept. Depths 0 and 1 are filled on this thread, and
     * the children of depth-1 nodes are queued on expandExecutor at depth 1 until the whole
     * subtree is filled. Department id -1000 and depths above 1 are skipped.
     */
    @Override
    protected void fillDept(UiDepartmentInfo dept, int depth) {
        if (depth <= 1 && dept != null && dept.getDeptId() != -1000L) {
            // Users and children are loaded only when the node has none yet. A node that is
            // already filled keeps its lists, but its children are still visited.
            if (dept.getUserCount() == 0) {
                dept.setUsers(loadDeptUserItems(dept.getPosition(), dept.getDeptId()));
            }
            if (dept.getChildCount() == 0) {
                dept.setChildren(getChildDeptItems(dept.getPosition(), dept.getDeptId()));
            }
            if (dept.getChildren() != null) {
                for (int i = 0; i < dept.getChildren().size(); i++) {
                    final UiDepartmentInfo child = dept.getChildren().get(i);
                    if (depth >= 1) {
                        expandExecutor.submitRunnable(new Task() {
                            @Override
                            public void run() throws Exception {
                                fillDept(child, 1);
                            }
                        }, new int[0]);
                    } else {
                        fillDept(child, depth + 1);
                    }
                }
            }
        }
    }

    /**
     * Builds each department in turn on treeExecutor and waits for it before building the next.
     */
    @Override
    public List<UiDepartmentInfo> getDepts(int deptType, List<Long> deptIds) {
        List<UiDepartmentInfo> depts = new ArrayList<>();
        for (final Long deptId : deptIds) {
            AsyncTask2<UiDepartmentInfo> task = new AsyncTask2(new BackgroundJob() {
                @Override
                public UiDepartmentInfo call() throws Exception {
                    return buildDept(0, deptId.longValue());
                }
            });
            treeExecutor.submit(task);
            if (task.get() != null) {
                depts.add(task.get());
            }
        }
        Collections.sort(depts, new Comparator<UiDepartmentInfo>() {
            @Override
            public int compare(UiDepartmentInfo info1, UiDepartmentInfo info2) {
                // Name order here is case-sensitive, unlike loadSiblingDepts.
                return info1.getName().compareTo(info2.getName());
            }
        });
        return depts;
    }

    /**
     * Builds UI user items for one department from the database on the calling thread. Users that
     * are missing or deleted are dropped, and each item carries the user's current online state.
     * sortConversations orders the list.
     */
    private List<UiSimpleUserInfo> loadDeptUserItems(int deptType, long deptId) {
        List<UiSimpleUserInfo> items = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        List<OrgDeptUserInfo> infos = session.getDataManager().getOrgDao().loadDeptUsers(deptType, deptId);
        if (infos != null) {
            for (OrgDeptUserInfo info : infos) {
                ids.add(info.getGid());
            }
            LongSparseArray<UserInfo> users = session.getDataManager().getOrgDao().getUserMap(ids, false);
            for (OrgDeptUserInfo info : infos) {
                UserInfo user = users.get(info.getGid());
                if (user != null && !user.isDeleted()) {
                    UiSimpleUserInfo item = UiSimpleUserInfo.UiSimpleUserInfoFactory.createFromOrgDeptUser(deptId, info, user);
                    item.setState(session.getUserStateModel().getUserState(info.getGid()));
                    items.add(item);
                }
            }
            AppCommonUtils.sortConversations(items);
        }
        return items;
    }

    /**
     * Loads child rows on the org DB executor and waits for them. It reuses cached nodes where
     * they exist, so children that were already filled keep their contents, and caches new ones.
     */
    private List<UiDepartmentInfo> getChildDeptItems(final int deptType, final long deptId) {
        List<UiDepartmentInfo> items = new ArrayList<>();
        AsyncTask2<List<OrgDeptInfo>> task = new AsyncTask2(new BackgroundJob() {
            @Override
            public List<OrgDeptInfo> call() {
                return session.getDataManager().getOrgDao().loadChildDepts(deptType, deptId);
            }
        });
        session.getDataManager().getOrgDbExecutor().execute(task);
        List<OrgDeptInfo> depts = task.get();
        if (depts != null) {
            for (OrgDeptInfo info : depts) {
                UiDepartmentInfo item = deptCacheFor(deptType).get(info.getDeptId());
                if (item == null) {
                    item = UiDepartmentInfo.Companion.fromOrgDept(deptType, info);
                    cacheDept(item);
                }
                // Reused nodes get this department type again, even if they were cached under
                // another position.
                item.setPosition(deptType);
                items.add(item);
            }
            Collections.sort(items);
        }
        return items;
    }

    /**
     * Fetches the department from the server. With recursive set, each child is then fetched once,
     * without going further down. Returns true only when every fetch succeeded. For example, with
     * three children where the second fails, the third is not fetched and false is returned.
     * Department id -1000 returns true without any request.
     */
    private boolean checkDeptRecursive(UiDepartmentInfo dept, boolean recursive) {
        boolean result = false;
        if (dept.getDeptId() == -1000L) {
            result = true;
        } else {
            boolean expanded = fetchDeptChildren(dept);
            // The default group is ensured after every fetch, whether or not it succeeded.
            MessageUtils.ensureDefaultGroup(dept);
            if (expanded && recursive && dept.getChildren() != null) {
                for (int i = 0; i < dept.getChildren().size(); i++) {
                    if (!checkDeptRecursive(dept.getChildren().get(i), false)) {
                        return false;
                    }
                }
                return true;
            }
            result = expanded;
        }
        return result;
    }

    /**
     * Fetches one department's child departments and users from the server, and replaces the
     * node's lists with them.
     */
    private boolean fetchDeptChildren(final UiDepartmentInfo dept) {
        JSONObject reqBody = new JSONObject();
        final Integer entId = dept.getPosition();
        // A positive type sends entId and deptId at the top level; any other type wraps orgId and
        // deptId in req. Any nonzero type is posted to the RCA expand URL.
        if (entId.intValue() > 0) {
            reqBody.put("entId", dept.getPosition());
            reqBody.put("deptId", dept.getDeptId());
        } else {
            JSONObject req = new JSONObject();
            req.put("orgId", session.getAccountInfo().getOrgId());
            req.put("deptId", dept.getDeptId());
            reqBody.put("req", req);
        }
        return ((Boolean) YDCipherHttp.post(entId.intValue() != 0 ? YDURL.RCA.Expand : YDURL.Organization.Expand,
                reqBody.toJSONString(), new ResponseParser() {
            @Override
            public Object parseError(YDHttpResponse response) {
                return handleExpandError(response);
            }

            @Override
            public Object parseSuccess(YDHttpResponse response) {
                return handleExpandResponse(response);
            }

            public Boolean handleExpandResponse(YDHttpResponse response) {
                JSONObject res = response.getJsonBody().getJSONObject("deptExpandAck");
                JSONArray depts = res.getJSONArray("dept");
                List<UiDepartmentInfo> children = new ArrayList<>();
                List<OrgDeptInfo> deptInfos = new ArrayList<>();
                if (depts != null) {
                    for (int i = 0; i < depts.size(); i++) {
                        OrgDeptInfo info = parseDept(depts.getJSONObject(i));
                        deptInfos.add(info);
                        // Each child is a new node that replaces any cached node with the same id,
                        // so the children's own contents are loaded again when they are filled.
                        UiDepartmentInfo child = UiDepartmentInfo.Companion.fromOrgDept(entId, info);
                        cacheDept(child);
                        children.add(child);
                    }
                }
                Collections.sort(children);
                JSONArray users = res.getJSONArray("user");
                List<UserInfo> userInfos = new ArrayList<>();
                if (users != null) {
                    for (int i = 0; i < users.size(); i++) {
                        userInfos.add(parseUser(users.getJSONObject(i)));
                    }
                }
                List<OrgDeptUserInfo> relations = parseDeptUsers(res.getJSONArray("relation"), dept.getDeptId());
                Map<Long, UserInfo> userMap = new HashMap<>();
                for (UserInfo user : userInfos) {
                    userMap.put(user.getGid(), user);
                }
                List<UiSimpleUserInfo> items = new ArrayList<>();
                for (OrgDeptUserInfo relation : relations) {
                    UserInfo user = userMap.get(relation.getGid());
                    // Deleted users are dropped here, and each remaining item gets the user's
                    // online state.
                    if (user != null && !user.isDeleted()) {
                        UiSimpleUserInfo item = UiSimpleUserInfo.UiSimpleUserInfoFactory.createFromOrgDeptUser(dept.getDeptId(), relation, user);
                        item.setState(session.getUserStateModel().getUserState(relation.getGid()));
                        items.add(item);
                    }
                }
                AppCommonUtils.sortConversations(items);
                dept.setChildren(children);
                dept.setUsers(items);
                // The reply is saved with the department type as the organization id.
                saveDeptNode(entId.intValue(), dept.getDeptId(), userMap, deptInfos, relations);
                return true;
            }

            public Boolean handleExpandError(YDHttpResponse response) {
                LogUtils.error("expand department encounter error, entId:" + String.valueOf(entId));
                return false;
            }
        })).booleanValue();
    }

    /**
     * Reports whether the t_search table exists in the organization database. It reads that
     * database through AppModelManager rather than through this instance's session, and ignores
     * the orgLoaded field. Any exception counts as missing.
     */
    @Override
    public boolean isOrgLoaded() {
        boolean exists = false;
        try {
            exists = AppModelManager.getAppModel().getDataManager().getOrgDao().getOrgDb().tableIsExist("t_search");
        } catch (Exception e) {
            // a failed lookup counts as a missing table
        }
        return exists;
    }

    /**
     * Lists every department the user belongs to, with its full path and sort ids, in the natural
     * order of UserDeptItem. The enterprise id is derived from the gid.
     */
    @Override
    public List<UserDeptItem> getUserDeptItems(long gid) {
        List<UserDeptItem> items = new ArrayList<>();
        List<OrgDeptUserInfo> infos = getUserDepts(gid);
        if (infos != null && infos.size() > 0) {
            for (OrgDeptUserInfo info : infos) {
                UserDeptItem item = new UserDeptItem();
                Pair<ArrayList<Integer>, String> path = getDeptPath(UserInfo.getEntId(gid), info.getDeptId());
                // When no path can be built, the item is marked as not found and shows the
                // membership row's own department name, or an empty string.
                if (StringUtils.isEmpty(path.second)) {
                    item.setPathFound(false);
                    item.setDeptPath(info.getDeptName() == null ? "" : info.getDeptName());
                } else {
                    item.setDeptPath(path.second);
                }
                item.setEntId(UserInfo.getEntId(gid));
                item.setDeptId(info.getDeptId());
                item.setPosition(info.getPosition());
                item.setSortIds(path.first);
                items.add(item);
            }
            Collections.sort(items);
        }
        return items;
    }

    /**
     * Joins the names from the root down with "/". For example, a stored path [Team, Division,
     * Company] gives "Company/Division/Team" and sort ids in that same order. An empty path gives
     * an empty string and an empty list.
     */
    public Pair<ArrayList<Integer>, String> getDeptPath(int entId, long deptId) {
        List<OrgDeptInfo> path = session.getDataManager().getOrgDao().loadDeptPath(entId, deptId);
        ArrayList<Integer> sortIds = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        // the path is stored leaf first, so walk it backwards
        for (int i = path.size() - 1; i >= 0; i--) {
            if (builder.length() > 0) {
                builder.append("/");
            }
            builder.append(path.get(i).getDeptName());
            sortIds.add(path.get(i).getSortId());
        }
        return new Pair<>(sortIds, builder.toString());
    }

    /**
     * Wraps one gid in a list so it can share checkUsersUpdate's server lookup.
     */
    private boolean checkUserUpdate(long gid) {
        List<Long> gids = new ArrayList<>(1);
        gids.add(gid);
        return checkUsersUpdate(gids);
    }

    /**
     * Asks the server for the given users' signatures on the calling thread. A null or empty reply
     * returns false with nothing written. Otherwise it saves the entries as custom fields on the
     * org DB executor and waits for the result, and only a true result returns true.
     */
    private boolean checkUsersUpdate(List<Long> gids) {
        final List updates = session.getDataManager().getOrgApi().getSignatures(gids);
        boolean updated;
        if (updates != null && !updates.isEmpty()) {
            AsyncTask2<Boolean> task = new AsyncTask2(new BackgroundJob() {
                @Override
                public Boolean call() throws Exception {
                    return session.getDataManager().getOrgDao().saveCustomFields(updates);
                }
            });
            session.getDataManager().getOrgDbExecutor().execute(task);
            Boolean result = task.get();
            updated = result != null && result;
        } else {
            updated = false;
        }
        return updated;
    }

    /**
     * The server returns a result code and a version. Only code 0 stores the signature locally
     * with that version. The callback receives the code on the main thread.
     */
    @Override
    public void setSignature(final String signature, final ResultCallback<Integer> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            protected void run() throws Exception {
                final Pair<Integer, Long> result = session.getDataManager().getOrgApi().getSignatureVersion(signature);
                if (result.first == 0) {
                    saveSignature(signature, result.second);
                }
                if (callback != null) {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onResult(result.first);
                        }
                    });
                }
            }
        });
    }

    /**
     * Waits for the DAO write on the org DB executor. NOTIFICATION_MY_INFO_CHANGED is posted
     * whether the write succeeded or not, and a null result counts as false.
     */
    @Override
    protected boolean saveSignature(final String signature, final long version) {
        AsyncTask2<Boolean> task = new AsyncTask2(new BackgroundJob() {
            @Override
            public Boolean call() throws Exception {
                return session.getDataManager().getOrgDao().saveSignature(signature, version);
            }
        });
        session.getDataManager().getOrgDbExecutor().execute(task);
        Boolean result = task.get();
        NotificationCenter.post("NOTIFICATION_MY_INFO_CHANGED");
        return result != null && result;
    }

    /**
     * Returns whatever value the DAO's custom-field store holds for this gid.
     */
    @Override
    public String getSignature(long gid) {
        return session.getDataManager().getOrgDao().getCustomFieldValue(gid);
    }
}
