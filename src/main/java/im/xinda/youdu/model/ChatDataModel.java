/*
 * Backs the chat side of the app with background work on frequent contacts, sessions and
 * departments, favourite messages, enterprise apps, shortcuts and app notices, custom stickers,
 * announcements and a set of stored settings. Slow operations are queued on
 * TaskExecutors.global(). Results reach the UI either as NotificationCenter posts or through
 * ResultCallback calls moved onto the main thread. Several loaders deliver twice, first from local
 * storage and then from a remote fetch, so their callbacks must cope with a second call. Shared
 * state lives in the three Vector mirrors of frequent ids, the appNotices list, the refreshing
 * flag and the cached phone-identify values; startSync refills the mirrors that the isFreq methods
 * read.
 */
package im.xinda.youdu.model;

import android.util.LongSparseArray;
import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.EventNotifier;
import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.item.DepartmentNode;
import im.xinda.youdu.item.FileInfo;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.NotificationItem;
import im.xinda.youdu.item.SelectionItem;
import im.xinda.youdu.item.TextEntry;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.item.UiSimpleUserInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.storage.UserDataCache;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.TimeFormatter;
import im.xinda.youdu.utils.CommonConfigResult;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds its own state only in the fields declared here. Storage, the frequent-data API, the DAOs
 * and the other models are reached through appContext on each call, so apart from the mirrors,
 * appNotices and the two phone-identify values, nothing from them is kept between calls.
 */
public final class ChatDataModel extends AppModel {

    /**
     * Guards startSync against overlapping runs. It is set before the background task is queued
     * and cleared in onFreqDataReady once all three mirrors have been refilled.
     */
    private boolean refreshing = false;
    /**
     * In-memory mirrors of the frequent lists that back isFreqUser, isFreqSession and isFreqDept. They
     * are Vectors because background tasks write them while callers on other threads read them.
     */
    private Vector<Long> freqUserIds = new Vector<>();
    private Vector<String> freqSessionIds = new Vector<>();
    private Vector<Long> freqDeptIds = new Vector<>();

    /**
     * Only stores the manager and reads no storage, so the mirrors stay empty until startSync or
     * one of the add methods fills them.
     */
    protected ChatDataModel(ModelManagerImpl appContext) {
        this.appContext = appContext;
    }

    /**
     * Gateway to the data manager, storage, the other models, the account and the event notifier;
     * the methods here reach all of those through it.
     */
    private ModelManagerImpl appContext;

    @Override
    public void addFreqUser(final long userId) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The id goes into the mirror before the store call, so isFreqUser reports it at
                // once. It is taken out again if the store rejects it. The post carries the
                // outcome either way.
                boolean added = !freqUserIds.contains(userId);
                if (added) {
                    freqUserIds.add(userId);
                }
                boolean ok = appContext.getDataManager().getFrequentDataApi().addFrequentContacts(userId);
                // The rollback only runs when this call inserted the id. An id that was already
                // present before the call stays in the mirror even if the store call fails.
                if (!ok && added) {
                    freqUserIds.remove(userId);
                }
                notifyFreqUserAdded(userId, ok);
            }
        });
    }

    @Override
    public void onAppListPush(final byte[] data) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The payload is decoded with the platform default charset and only its integer
                // type field is read. A value of 7 reloads just the shortcuts, and any other value
                // reloads the app list with a remote refresh. A missing type or a null parse
                // result does nothing.
                JSONObject json = JSONObject.parseObject(new String(data));
                if (json != null) {
                    Integer type = json.getInteger("type");
                    if (type != null) {
                        if (type == 7) {
                            loadShortcuts(null);
                        } else {
                            loadAppInfos(true, null);
                        }
                    }
                }
            }
        });
    }

    private void notifyFreqUserAdded(long userId, boolean result) {
        // Posts the user id together with the store result, so listeners receive false when the
        // store rejected the add.
        NotificationCenter.post("ADD_FREQ_USER_RESULT", userId, result);
    }

    private void notifyFreqUserRemoved(long userId, boolean result) {
        NotificationCenter.post("REMOVE_FREQ_USERS_RESULT", userId, result);
    }

    @Override
    public void removeFreqUser(final long userId) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Unlike addFreqUser, the mirror is only changed after the store reports success.
                boolean ok = appContext.getDataManager().getFrequentDataApi().removeFrequentContact(userId);
                if (ok) {
                    // userId is a long and Vector has no remove(long), so it is boxed to Long and
                    // removed by value rather than treated as an index.
                    freqUserIds.remove(userId);
                }
                notifyFreqUserRemoved(userId, ok);
            }
        });
    }

    @Override
    public void addFreqSession(final String sessionId) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The mirror only grows on success, so a failed add leaves isFreqSession unchanged.
                boolean ok = appContext.getDataManager().getFrequentDataApi().addSessions(sessionId);
                if (ok && !freqSessionIds.contains(sessionId)) {
                    freqSessionIds.add(sessionId);
                }
                notifyFreqSessionAdded(sessionId, ok);
            }
        });
    }

    @Override
    public void removeFreqSession(final String sessionId) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // As in removeFreqUser, the mirror drops the id only after the store reports
                // success, and the result is posted either way.
                boolean ok = appContext.getDataManager().getFrequentDataApi().removeSession(sessionId);
                if (ok) {
                    freqSessionIds.remove(sessionId);
                }
                notifyFreqSessionRemoved(sessionId, ok);
            }
        });
    }

    private void notifyFreqSessionRemoved(String sessionId, boolean result) {
        NotificationCenter.post("REMOVE_FREQ_SESSION_RESULT", sessionId, result);
    }

    @Override
    public void addFreqDept(final long deptId) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                boolean ok = appContext.getDataManager().getFrequentDataApi().addDepartments(deptId);
                // The contains check keeps the mirror free of duplicates when the department was
                // already marked, for example after startSync loaded it.
                if (ok && !freqDeptIds.contains(deptId)) {
                    freqDeptIds.add(deptId);
                }
                notifyFreqDeptAdded(deptId, ok);
            }
        });
    }

    private void notifyFreqDeptAdded(long deptId, boolean result) {
        NotificationCenter.post("ADD_FREQ_DEPT_RESULT", deptId, result);
    }

    private void notifyFreqSessionAdded(String sessionId, boolean result) {
        NotificationCenter.post("ADD_FREQ_SESSION_RESULT", sessionId, result);
    }

    @Override
    public void removeFreqDept(final long deptId) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                boolean ok = appContext.getDataManager().getFrequentDataApi().removeDepartment(deptId);
                if (ok) {
                    // deptId is boxed to Long here, so Vector.remove(Object) removes it by value
                    // and not by position.
                    freqDeptIds.remove(deptId);
                }
                notifyFreqDeptRemoved(deptId, ok);
            }
        });
    }

    private void notifyFreqDeptRemoved(long deptId, boolean result) {
        NotificationCenter.post("REMOVE_FREQ_DEPTS_RESULT", deptId, result);
    }

    @Override
    public void loadFreqUsers(final ResultCallback<List<UiSimpleUserInfo>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The callback may run twice: first with the stored ids, then with the ids the API
                // fetches. Both lists go through sendUserItems, so deleted users are dropped from
                // each delivery.
                List<Long> normalIds = appContext.getDataManager().getStorage().getFrequentContacts();
                sendUserItems(normalIds, callback);
                List<Long> topIds = appContext.getDataManager().getFrequentDataApi().fetchFrequentContacts();
                sendUserItems(topIds, callback);
            }
        });
    }

    private void sendUserItems(List<Long> uidList, final ResultCallback<List<UiSimpleUserInfo>> callback) {
        // LongSparseArray keeps its keys sorted, so walking it with valueAt yields users in
        // ascending id order rather than in the order of uidList.
        LongSparseArray<UserInfo> uidMap = appContext.getDataManager().getOrgDao().getUserMap(uidList, false);
        final List<UiSimpleUserInfo> results = new ArrayList<>(uidMap.size());
        for (int i = 0; i < uidMap.size(); i++) {
            UserInfo u = uidMap.valueAt(i);
            // Deleted users are skipped, so a list whose users are all deleted still delivers an
            // empty list instead of no call.
            if (!u.isDeleted()) {
                results.add(UiSimpleUserInfo.UiSimpleUserInfoFactory.createFromUserInfo(u));
            }
        }
        // The list is built on the worker thread and handed over on the main thread. The null
        // check on the callback happens there, so a null callback still pays for the DAO lookup.
        TaskExecutors.mainThread().execute(new Task() {
            @Override
            public void run() throws Exception {
                if (callback != null) {
                    callback.onResult(results);
                }
            }
        });
    }

    /**
     * When orgGroupsOnly is set, the list built from sessionIds is replaced by every session and then
     * filtered to the department groups, so the ids only matter for fetching and saving the sessions not
     * yet stored. The i-- after remove keeps the index on the element that moved into slot i.
     */
    private List<Session> loadSessionInfos(List<String> sessionIds, boolean orgGroupsOnly) {
        List<Session> result = loadSessionInfosByIds(sessionIds);
        if (orgGroupsOnly) {
            result = appContext.getDataManager().getSessionDao().getSessions();
        }
        for (int i = 0; i < result.size(); i++) {
            Session s = result.get(i);
            if (orgGroupsOnly) {
                if (!s.isOrgGroup()) {
                    result.remove(s);
                    i--;
                }
            }
        }
        return result;
    }

    @Override
    public void loadSelectableSessions(final ResultCallback<List<SelectionItem>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Uses the full stored session list instead of a frequent list. sendSessionItems
                // then orders the kept sessions by their formatted time.
                List<Session> sessions = appContext.getDataManager().getSessionDao().getSessions();
                List<Session> selectable = new ArrayList<>();
                for (Session session : sessions) {
                    if (session.isSelectable()) {
                        selectable.add(session);
                    }
                }
                sendSessionItems(selectable, callback);
            }
        });
    }

    @Override
    public void loadFreqSessions(final boolean orgGroupsOnly, final ResultCallback<List<SelectionItem>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Like loadFreqUsers, this delivers up to twice: stored ids first, then the fetched
                // ids when the store returns a list.
                List<String> normalIds = appContext.getDataManager().getStorage().getFrequentSessions();
                List<Session> normal = loadSessionInfos(normalIds, orgGroupsOnly);
                sendSessionItems(normal, callback);

                // A null fetch result skips the second delivery, while an empty list still
                // triggers one with no items.
                List<String> pinnedIds = appContext.getDataManager().getFrequentDataApi().fetchSessions();
                if (pinnedIds != null) {
                    List<Session> pinned = loadSessionInfos(pinnedIds, orgGroupsOnly);
                    sendSessionItems(pinned, callback);
                }
            }
        });
    }

    /**
     * Matched ids are removed from sids, so the caller's list is changed and afterwards holds only
     * the ids with no stored session. For ids [a, b, c] with only b stored, the result starts with
     * b's session and sids becomes [a, c] before the fetch.
     */
    private List<Session> loadSessionInfosByIds(List<String> sids) {
        List<Session> cached = new ArrayList<>(sids.size());
        List<Session> allSessions = appContext.getDataManager().getSessionDao().getSessions();
        for (Session session : allSessions) {
            if (sids.contains(session.getSessionId())) {
                cached.add(session);
                sids.remove(session.getSessionId());
            }
        }
        if (!sids.isEmpty()) {
            // Only the unmatched ids go to fetchSessions. The fetched sessions are saved, and a
            // save failure is logged but does not stop them from being returned after the stored
            // ones.
            List<Session> fromInternet = appContext.getDataManager().getSessionDao().fetchSessions(sids);
            try {
                appContext.getDataManager().saveSessions(fromInternet);
            } catch (Exception e) {
                LogUtils.error(e);
            }
            cached.addAll(fromInternet);
        }
        return cached;
    }

    private void sendSessionItems(List<Session> sessions, final ResultCallback<List<SelectionItem>> callback) {
        final List<SelectionItem> results = new ArrayList<>(sessions.size());
        for (Session s : sessions) {
            // Each session becomes a SelectionItem that carries its type, id, display text and
            // formatted latest time. A null display text becomes an empty string.
            String timestamp = TimeFormatter.formatTime(s.getLatestTime());
            String content = MessageUtils.getSessionDisplayText(s);
            if (content == null || content.length() == 0) {
                content = "";
            }
            SelectionItem item = new SelectionItem();
            item.setContent(content);
            item.setType(s.getType());
            item.setSessionId(s.getSessionId());
            item.setTime(timestamp);
            results.add(item);
        }
        // Orders by the formatted time strings compared as text, ascending, with empty times
        // placed last. For times "", "10:15" and "09:30" the result is "09:30", "10:15", "".
        Collections.sort(results, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                SelectionItem ai1 = (SelectionItem) o1;
                SelectionItem ai2 = (SelectionItem) o2;
                if (ai1.getTime().length() == 0 && ai2.getTime().length() == 0) {
                    return 0;
                }
                if (ai1.getTime().length() == 0) {
                    return 1;
                }
                if (ai2.getTime().length() == 0) {
                    return -1;
                }
                return ai1.getTime().compareTo(ai2.getTime());
            }
        });
        // The callback is invoked without a null check here, so callers of loadFreqSessions and
        // loadSelectableSessions must pass one.
        TaskExecutors.mainThread().execute(new Task() {
            @Override
            public void run() throws Exception {
                callback.onResult(results);
            }
        });
    }

    @Override
    public void loadFreqDepts(final ResultCallback<DepartmentNode> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                List<Long> normalIds = appContext.getDataManager().getStorage().getFrequentDepts();
                sendDeptItems(normalIds, callback);

                List<Long> topIds = appContext.getDataManager().getFrequentDataApi().fetchDepartments();
                // only send the fetched list again when it differs from the stored one
                boolean allDeleted = (topIds.size() == normalIds.size());
                if (allDeleted) {
                    for (Long lid : topIds) {
                        if (!normalIds.contains(lid)) {
                            allDeleted = false;
                            break;
                        }
                    }
                }
                if (!allDeleted) {
                    sendDeptItems(topIds, callback);
                }
            }
        });
    }

    /**
     * Builds one synthetic root node with id -1 whose members are the given departments. The callback is
     * null-checked and runs on the main thread.
     */
    private void sendDeptItems(List<Long> deptIds, final ResultCallback<DepartmentNode> callback) {
        final long rootId = -1;
        final UiDepartmentInfo dept = new UiDepartmentInfo();
        dept.setId(rootId);
        // getDepts receives 0 and the id list, and its result becomes the members of the synthetic
        // root. fromInfo then turns that root into the node handed to the callback.
        dept.setMembers(appContext.getOrgModel().getDepts(0, deptIds));
        final DepartmentNode model = DepartmentNode.Companion.fromInfo(dept);
        TaskExecutors.mainThread().execute(new Task() {
            @Override
            public void run() throws Exception {
                if (callback != null) {
                    callback.onResult(model);
                }
            }
        });
    }

    @Override
    public void addFavMessage(final String sessionId, final long msgId) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                int result;
                // A favourite that is already stored short-circuits to result 4 without calling
                // the API. Otherwise the API result is posted as it comes back, and only a result
                // of 1 writes the favourite time locally.
                if (appContext.getDataManager().getStorage().hasFavMsg(sessionId, msgId)) {
                    result = 4;
                } else {
                    // The same timestamp is sent to the API and saved locally, so both sides
                    // record the same favourite time.
                    long favTime = System.currentTimeMillis();
                    result = appContext.getDataManager().getFrequentDataApi().addCollectionMessage(sessionId, msgId, favTime);
                    if (result == 1) {
                        appContext.getDataManager().updateFavTime(sessionId, msgId, favTime);
                    }
                }
                notifyFavAddResult(result);
            }
        });
    }

    private void notifyFavAddResult(int result) {
        NotificationCenter.post("ADD_FAV_MSG_RESULT", result);
    }

    @Override
    public void removeFavMessage(final String sessionId, final long msgId) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The API takes a JSON object holding sessionId and msgId. On success the local
                // favourite time is reset to 0. The session, message id and result are posted
                // either way.
                JSONObject fm = new JSONObject();
                fm.put("sessionId", sessionId);
                fm.put("msgId", msgId);
                boolean result = appContext.getDataManager().getFrequentDataApi().removeCollectionMessages(fm);
                if (result) {
                    appContext.getDataManager().updateFavTime(sessionId, msgId, 0L);
                }
                notifyFavRemoveResult(sessionId, msgId, result);
            }
        });
    }

    private void notifyFavRemoveResult(String sessionId, long msgId, boolean result) {
        NotificationCenter.post("REMOVE_FAV_MSG_RESULT",
                sessionId, msgId, result);
    }

    @Override
    public void fetchFavMessages() {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Produces two FETCH_FAV_MSGS posts. The first comes from stored favourites with
                // no remote lookups; the second comes from the fetched list, where buildFavPairs
                // loads and saves messages missing locally.
                List<JSONObject> oldMsgIds = appContext.getDataManager().getStorage().getFavMsgs();
                List<Pair<MessageInfo, Long>> oldFavs = buildFavPairs(oldMsgIds, false);
                sendFavMessages(oldFavs);
                List<JSONObject> newMsgIds = appContext.getDataManager().getFrequentDataApi().fetchCollectionMessages();
                List<Pair<MessageInfo, Long>> newFavs = buildFavPairs(newMsgIds, true);
                sendFavMessages(newFavs);
            }
        });
    }

    /**
     * Each JSON entry needs sessionId and msgId, and msgId is parsed through toString, so numeric
     * and string values both work. queryMessagesByKeys must return at least as many entries as
     * idPairs, aligned by index, because messages.get(i) is paired with idPairs.get(i).
     */
    private List<Pair<MessageInfo, Long>> buildFavPairs(List<JSONObject> idPairs, boolean isTop) {
        List<Pair<MessageInfo, Long>> results = new ArrayList<>();
        List<Pair<String, Long>> oldIdPairs = new ArrayList<>();
        for (JSONObject idPair : idPairs) {
            String sessionId = (String) idPair.get("sessionId");
            long msgId = Long.parseLong(idPair.get("msgId").toString());
            oldIdPairs.add(new Pair<>(sessionId, msgId));
        }
        List<MessageInfo> messages = appContext.getDataManager().getMessageDao().queryMessagesByKeys(oldIdPairs);
        List<MessageInfo> expired = new ArrayList<>();
        for (int i = 0; i < idPairs.size(); i++) {
            MessageInfo mi = messages.get(i);
            // A missing message is fetched with getMessageAt only when isTop is set. Fetched
            // messages are collected in expired and saved together after the loop, and messages
            // that are still missing are skipped.
            if (mi == null && isTop) {
                String sessionId = (String) idPairs.get(i).get("sessionId");
                long msgId = Long.parseLong(idPairs.get(i).get("msgId").toString());
                mi = appContext.getDataManager().getMessageDao().getMessageAt(sessionId, msgId);
                if (mi != null) {
                    expired.add(mi);
                }
            }
            if (mi != null) {
                // getLongValue yields 0 when timex is absent, so such favourites sort last in
                // sendFavMessages.
                long timex = idPairs.get(i).getLongValue("timex");
                results.add(new Pair<>(mi, timex));
            }
        }
        appContext.getDataManager().saveMessagesSync(expired);
        return results;
    }

    @Override
    public void uploadHotContacts() {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // An empty hot-contact list ends the cycle. Nothing is uploaded and no follow-up
                // is scheduled, so the next upload needs another call to this method.
                if (appContext.getDataManager().getStorage().getHotContacts().size() == 0) {
                    return;
                }
                appContext.getDataManager().getFrequentDataApi().addHotContact();
                // The list is cleared after the upload call without checking its outcome. A re-run
                // is then posted on the main thread after 10 * 60 * 1000 = 600000 ms, and that
                // re-run queues a new background task.
                appContext.getDataManager().getStorage().getHotContacts().clear();
                // check again in ten minutes
                TaskExecutors.mainThread().postDelayed(new Task() {
                    @Override
                    public void run() throws Exception {
                        uploadHotContacts();
                    }
                }, 10 * 60 * 1000);
            }
        });
    }

    @Override
    public AppInfo getAppInfo(String appId, boolean refresh) {
        return appContext.getDataManager().getStorage().getAppInfo(appId, refresh);
    }

    /**
     * Shared notice list that stays null until first loaded. onAppNoticePush fills it lazily from
     * storage and edits it in place, reloadAppNotices replaces it wholesale, and getNotices hands
     * out filtered copies of it.
     */
    private List<AppNotice> appNotices;

    @Override
    public void onAppNoticePush(byte[] data) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                try {
                    // Storage is read only the first time. A null from storage becomes an empty
                    // list so the merge below can go ahead.
                    if (appNotices == null) {
                        appNotices = appContext.getDataManager().getStorage().getAppNotices();
                    }
                    if (appNotices == null) {
                        appNotices = new ArrayList<>();
                    }
                    // Unlike the other push handlers, this one decodes the payload as UTF-8. A
                    // missing count reads as 0 through getIntValue, and a notice without an appId
                    // is ignored.
                    JSONObject data_json = JSONObject.parseObject(new String(data, "utf-8"));
                    AppNotice appNotice = new AppNotice();
                    appNotice.setAppId(data_json.getString("appId"));
                    appNotice.setCount(data_json.getIntValue("count"));
                    appNotice.setTip(data_json.getString("tip"));
                    if (appNotice.getAppId() != null) {
                        boolean isExist = false;
                        // A notice whose appId is already in the list replaces that entry in
                        // place; otherwise it is appended. equals is called on the stored entry,
                        // so stored notices need a non-null appId.
                        for (int i = 0; i < appNotices.size(); i++) {
                            AppNotice an = appNotices.get(i);
                            if (an.getAppId().equals(appNotice.getAppId())) {
                                appNotices.set(i, appNotice);
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist) {
                            appNotices.add(appNotice);
                        }

                        // The whole shared list is posted, not just the notice that arrived.
                        NotificationCenter.post("APP_NOTICES_CHANGES", appNotices);

                        // The title falls back to a string resource when the file model finds no
                        // app info for the id. The event notifier step is skipped when none is
                        // registered.
                        String title = ResourceUtils.getString(ResourceIds.StringRes.app_notice);
                        AppInfo appInfo = appContext.getFileModel().getAppInfo(appNotice.getAppId(), true);
                        if (appInfo != null) {
                            title = appInfo.getName();
                        }
                        EventNotifier notifier = AppContext.instance.getEventNotifier();
                        if (notifier != null) {
                            notifier.onAppNotice(appNotice, title);
                        }
                    }
                } catch (Exception e) {
                    // Any parse or lookup failure is logged and swallowed, so a bad push only
                    // leaves behind whatever changes were made before the failure.
                    LogUtils.error(e);
                }
            }
        });
    }

    /**
     * Edits apps in place and returns nothing; a null list is left alone. Types 7 to 10 are always
     * dropped. Types 0, 1, 2 and 11 survive only with a non-empty id that matches an enabled
     * installed app, whose data is copied onto the entry, and a null installed list drops all of
     * them. Any other type passes this first loop untouched.
     */
    public void sanitizeAppInfos(List<AppInfo> apps) {
        if (apps != null) {
            List<AppInfo> installedApps = appContext.getDataManager().getStorage().getEntAppList();
            for (int i = 0; i < apps.size(); i++) {
                AppInfo ai = apps.get(i);
                if (ai.getType() == 7
                        || ai.getType() == 8
                        || ai.getType() == 9
                        || ai.getType() == 10) {
                    apps.remove(i);
                    i--;
                } else if (ai.getType() == 2
                        || ai.getType() == 1
                        || ai.getType() == 0
                        || ai.getType() == 11) {
                    boolean valid = true;
                    if (StringUtils.isEmpty(ai.getAppId())) {
                        valid = false;
                    } else {
                        if (installedApps != null) {
                            boolean isInstalled = false;
                            for (AppInfo ai2 : installedApps) {
                                if (ai.getAppId().equals(ai2.getAppId())) {
                                    isInstalled = ai2.isEnabled();
                                    // copyFrom runs even when the installed entry is disabled. The
                                    // entry is still removed afterwards, because isInstalled is
                                    // false.
                                    ai.copyFrom(ai2);
                                    break;
                                }
                            }
                            if (!isInstalled) {
                                valid = false;
                            }
                        } else {
                            valid = false;
                        }
                    }
                    if (!valid) {
                        apps.remove(i);
                        i--;
                    }
                }
            }
            // drop entries without an id and every later duplicate of each id
            for (int i = 0; i < apps.size(); i++) {
                boolean isApp = true;
                if (apps.get(i) == null || apps.get(i).getAppId() == null) {
                    // For an entry without an id, i is stepped back and remove(i + 1) below
                    // deletes the original index i. After the loop's i++, the next element is then
                    // checked at that same index. For [A, null, B, A] the result is [A, B].
                    i--;
                    isApp = false;
                } else {
                    for (int j = i + 1; j < apps.size(); j++) {
                        // The null check on j lets null entries survive the inner scan. They are
                        // removed when the outer loop reaches them.
                        if (apps.get(j) != null && apps.get(i).getAppId().equals(apps.get(j).getAppId())) {
                            apps.remove(j);
                            j--;
                        }
                    }
                }
                if (!isApp) {
                    apps.remove(i + 1);
                }
            }
        }
    }

    @Override
    public void setAppKey(String appKey) {
        appContext.getDataManager().getStorage().saveAppKey(appKey);
    }

    /**
     * Returns whether the shortcut list was rebuilt and saved, together with the list to show.
     * With common apps enabled, a list with no null-id entries comes back untouched with false.
     * Dropping any such entry, or common apps being off, leads to the rebuild below.
     */
    private Pair<Boolean, List<AppInfo>> mergeShortcuts(List<AppInfo> apps) {
        if (appContext.getDataManager().getStorage().isInCommonApps()) {
            boolean needRecover = false;
            if (apps != null && apps.size() > 0) {
                for (int i = 0; i < apps.size(); i++) {
                    if (apps.get(i).getAppId() == null) {
                        apps.remove(i);
                        i--;
                        needRecover = true;
                    }
                }
            }
            if (!needRecover) {
                return new Pair<>(false, apps);
            }
        }
        List<AppInfo> shortcuts = new ArrayList<>();
        List<AppInfo> appInfoList = appContext.getDataManager().getStorage().getEntAppList();
        // Without an installed app list nothing is rebuilt or saved, even when entries were just
        // dropped above.
        if (appInfoList == null) {
            return new Pair<>(false, apps);
        } else {
            if (appInfoList.size() > 0) {
                // At most 48 - 1 = 47 installed apps are considered. With 60 installed apps, only
                // the first 47 in storage order become candidates.
                shortcuts.addAll(appInfoList.subList(0, Math.min(48 - 1, appInfoList.size())));
            }
            Collections.sort(shortcuts, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    AppInfo ai1 = (AppInfo) o1;
                    AppInfo ai2 = (AppInfo) o2;
                    // When exactly one of the two entries is fixed, the non-fixed one sorts first;
                    // otherwise AppInfo's own ordering decides.
                    if (ai1.isFixed() ^ ai2.isFixed()) {
                        return ai1.isFixed() ? 1 : -1;
                    }
                    return ai1.compareTo(ai2);
                }
            });
            List<AppInfo> newApps = apps;
            if (newApps == null) {
                newApps = new ArrayList<>();
            }
            // Enabled candidates are appended only when their id is not already present, so
            // entries from apps keep their positions ahead of the added ones. When apps is
            // non-null, it is the very list being extended.
            for (AppInfo appInfo : shortcuts) {
                if (appInfo.isEnabled()) {
                    AppInfo newApp = MessageUtils.findAppById(newApps, appInfo.getAppId());
                    if (newApp == null) {
                        newApps.add(appInfo);
                    }
                }
            }
            // Saving and clearCommonApps happen only on this rebuild path, and the true in the
            // returned pair reports exactly that.
            saveShortcuts(newApps);
            appContext.getDataManager().getStorage().clearCommonApps();
            return new Pair<>(true, newApps);
        }
    }

    @Override
    public List<AppInfo> getShortcuts() {
        // Reads the cached pair synchronously, sanitizes its list in place and returns that same
        // list. The result code in first is ignored, and a null list stays null.
        String groupCacheKey = shortcutCacheKey();
        Pair<CommonConfigResult.KeyCommonResult, List<AppInfo>> shortcuts =
                appContext.getDataManager().getStorage().loadAppInfoPair(groupCacheKey);
        List<AppInfo> apps = shortcuts.second;
        sanitizeAppInfos(apps);
        return shortcuts.second;
    }

    @Override
    public void loadCachedShortcuts(final ResultCallback<List<AppInfo>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The cache is only read when there is a callback to receive it.
                if (callback != null) {
                    final List<AppInfo> shortcuts = getShortcuts();
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onResult(shortcuts);
                        }
                    });
                }
            }
        });
    }

    private String shortcutCacheKey() {
        // Key scoped to enterprise and user, for example shortcut_group:5:42 for enterprise id 5
        // and user id 42, so each account gets its own stored shortcut list.
        return "shortcut_group:" + appContext.getAccount().getEnterpriseId() + ":" + appContext.getAccount().getUserId();
    }

    /**
     * Does not check callback for null; every caller checks it before calling this.
     */
    private void postAppsToMain(final ResultCallback<List<AppInfo>> callback, final List<AppInfo> apps) {
        TaskExecutors.mainThread().execute(new Task() {
            @Override
            protected void run() throws Exception {
                callback.onResult(apps);
            }
        });
    }

    @Override
    public void loadShortcuts(final ResultCallback<List<AppInfo>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                String groupCacheKey = shortcutCacheKey();
                // The cached list is delivered first only when storage reports NATIVE_OK. The
                // fetch follows regardless, so the callback can fire twice.
                Pair<CommonConfigResult.KeyCommonResult, List<AppInfo>> cached = appContext.getDataManager().getStorage().loadAppInfoPair(groupCacheKey);
                if (cached.first == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
                    List<AppInfo> apps = cached.second;
                    sanitizeAppInfos(apps);
                    if (callback != null) {
                        postAppsToMain(callback, cached.second);
                    }
                }
                Pair<CommonConfigResult.KeyCommonResult, List<AppInfo>> http = appContext.getDataManager().getStorage().fetchAppInfos(groupCacheKey);
                // HTTP_OK and HTTP_KeyNotExist go through mergeShortcuts, which may rebuild the
                // list from installed apps and save it before the sanitized result is delivered.
                if (http.first == CommonConfigResult.KeyCommonResult.HTTP_OK
                        || http.first == CommonConfigResult.KeyCommonResult.HTTP_KeyNotExist) {
                    Pair<Boolean, List<AppInfo>> shortcuts = mergeShortcuts(http.second);
                    final List<AppInfo> merged = shortcuts.second;
                    sanitizeAppInfos(merged);
                    if (callback != null) {
                        postAppsToMain(callback, merged);
                    }
                    if (merged != null && merged.size() > 0) {
                        // A non-empty merged list is also broadcast as SHORTCUT_CHANGED with
                        // false. When mergeShortcuts rebuilt and saved the list, saveShortcuts has
                        // already posted with true, and this post waits 500 ms; otherwise it goes
                        // out at once.
                        TaskExecutors.mainThread().postDelayed(new Task() {
                            @Override
                            protected void run() throws Exception {
                                NotificationCenter.post("SHORTCUT_CHANGED",
                                        merged, false);
                            }
                        }, shortcuts.first ? 500 : 0);
                    }
                } else if (http.first == CommonConfigResult.KeyCommonResult.HTTP_Failure) {
                    // On a failed fetch the cached list is delivered only when the cache reported
                    // NATIVE_NotExist, because a NATIVE_OK list was already delivered above.
                    if (cached.first == CommonConfigResult.KeyCommonResult.NATIVE_NotExist) {
                        final List<AppInfo> apps = cached.second;
                        sanitizeAppInfos(apps);
                        if (callback != null) {
                            postAppsToMain(callback, apps);
                        }
                    }
                } else if (http.first == CommonConfigResult.KeyCommonResult.HTTP_VersionNotChange) {
                    // An unchanged version is handled the same way as HTTP_OK. Any other result
                    // code delivers nothing beyond the cached list.
                    Pair<Boolean, List<AppInfo>> shortcuts = mergeShortcuts(http.second);
                    final List<AppInfo> merged = shortcuts.second;
                    sanitizeAppInfos(merged);
                    if (callback != null) {
                        postAppsToMain(callback, merged);
                    }
                    if (merged != null && merged.size() > 0) {
                        TaskExecutors.mainThread().postDelayed(new Task() {
                            @Override
                            protected void run() throws Exception {
                                NotificationCenter.post("SHORTCUT_CHANGED",
                                        merged, false);
                            }
                        }, shortcuts.first ? 500 : 0);
                    }
                }
            }
        });
    }

    @Override
    public void saveShortcuts(final List<AppInfo> apps) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Listeners are told first, with true, and the config write follows on the same
                // background task.
                NotificationCenter.post("SHORTCUT_CHANGED", apps, true);
                appContext.getDataManager().getCommonConfigManager().setConfig(shortcutCacheKey(), serializeShortcuts(apps));
            }
        });
    }

    /**
     * A null or empty list serialises to an empty JSON array.
     */
    private String serializeShortcuts(List<AppInfo> apps) {
        JSONArray cache = new JSONArray();
        if (apps != null && !apps.isEmpty()) {
            for (AppInfo appInfo : apps) {
                cache.add(appInfo.toJsonObject());
            }
        }
        return cache.toJSONString();
    }

    @Override
    public void fetchWorkPanel() {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The stored banner entry is posted first when present. A successful remote read
                // of ydEntAppWorkPanel posts a second, parsed entry, and any other config result
                // leaves only the stored post.
                TextEntry entry = appContext.getDataManager().getStorage().getWorkPanel();
                if (entry != null) {
                    NotificationCenter.post("kFetchCompanyBanner", entry);
                }
                CommonConfigResult ccr = appContext.getDataManager().getCommonConfigManager().getConfig("ydEntAppWorkPanel", true);
                if (ccr.result == CommonConfigResult.KeyCommonResult.HTTP_OK) {
                    entry = UserDataCache.parseWorkPanel(ccr.value);
                    NotificationCenter.post("kFetchCompanyBanner", entry);
                }
            }
        });
    }

    /**
     * A null fetch keeps the current list, or an empty one when none was loaded yet, so
     * fetchAppNotices never posts null.
     */
    private void reloadAppNotices() {
        List<AppNotice> appNoticeList = appContext.getDataManager().getFrequentDataApi().fetchAppNotices();
        if (appNoticeList != null) {
            appNotices = appNoticeList;
        } else if (appNotices == null) {
            appNotices = new ArrayList<>();
        }
    }

    @Override
    public void fetchAppNotices() {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                reloadAppNotices();
                NotificationCenter.post("APP_NOTICES_CHANGES", appNotices);
            }
        });
    }

    @Override
    public List<AppNotice> getNotices() {
        // A null return means no notices were loaded yet, which is different from an empty list.
        if (appNotices == null) {
            return null;
        } else {
            // Filtering works on a copy, so the shared list keeps notices for disabled or unknown
            // apps. A notice is kept only when getAllApps holds an enabled app with its id.
            List<AppNotice> appNoticeList = new ArrayList<AppNotice>(appNotices);
            List<AppInfo> appInfoList = getAllApps();
            for (int i = 0; i < appNoticeList.size(); i++) {
                AppNotice appNotice = appNoticeList.get(i);
                AppInfo appInfo = MessageUtils.findAppById(appInfoList, appNotice.getAppId());
                if (appInfo == null || !appInfo.isEnabled()) {
                    appNoticeList.remove(i);
                    i--;
                }
            }
            return appNoticeList;
        }
    }

    @Override
    public void loadAppInfos(final boolean refresh, final ResultCallback<List<AppInfo>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                List<AppInfo> apps = appContext.getDataManager().getStorage().getEntAppList();
                // The emptiness check below runs on the sanitized list, so a stored list reduced
                // to nothing also triggers a remote refresh.
                sanitizeAppInfos(apps);
                if (callback != null) {
                    postAppsToMain(callback, apps);
                }
                // Remote apps are fetched when refresh is set or nothing is stored locally. The
                // callback then fires a second time, but only for a non-null fetched list.
                if (refresh || apps == null || apps.isEmpty()) {
                    List<AppInfo> appList = appContext.getDataManager().getStorage().refreshEntAppList();
                    sanitizeAppInfos(appList);
                    if (appList != null && callback != null) {
                        postAppsToMain(callback, appList);
                    }
                }
            }
        });
    }

    private void sendFavMessages(List<Pair<MessageInfo, Long>> messages) {
        // Sorts by newest favourite time first: times 100, 300 and 200 become 300, 200, 100. The
        // comparison unboxes the Long times.
        Collections.sort(messages, new Comparator<Pair<MessageInfo, Long>>() {
            @Override
            public int compare(Pair<MessageInfo, Long> o1, Pair<MessageInfo, Long> o2) {
                if (o1.second > o2.second) {
                    return -1;
                } else if (o1.second < o2.second) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        List<MessageItem> results = new ArrayList<>();
        for (Pair<MessageInfo, Long> pair : messages) {
            if (pair.first != null) {
                MessageItem mi = MessageUtils.toMessageItem(pair.first);
                mi.setFavTime(pair.second);
                results.add(mi);
            }
        }

        // Items whose state is 4 are dropped after conversion, and the sorted order of the rest is
        // kept.
        for (int i = 0; i < results.size(); i++) {
            MessageItem mi = results.get(i);
            if (mi.getState() == 4) {
                results.remove(i);
                i--;
            }
        }

        // Posted from the worker thread, not the main thread. Listeners get an empty list when
        // nothing survives.
        NotificationCenter.post("FETCH_FAV_MSGS", results);
    }

    @Override
    public void startSync() {
        // A call made while a sync is running returns at once without queuing anything.
        if (refreshing) {
            return;
        }
        refreshing = true;
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The fetch results are not used here. Each mirror is cleared and refilled from
                // storage read right after its fetch, and departments, contacts and sessions are
                // handled in that order.
                appContext.getDataManager().getFrequentDataApi().fetchDepartments();
                freqDeptIds.clear();
                freqDeptIds.addAll(appContext.getDataManager().getStorage().getFrequentDepts());

                appContext.getDataManager().getFrequentDataApi().fetchFrequentContacts();
                freqUserIds.clear();
                freqUserIds.addAll(appContext.getDataManager().getStorage().getFrequentContacts());

                appContext.getDataManager().getFrequentDataApi().fetchSessions();
                freqSessionIds.clear();
                freqSessionIds.addAll(appContext.getDataManager().getStorage().getFrequentSessions());

                onFreqDataReady();
            }
        });
    }

    private void onFreqDataReady() {
        // Because refreshing is cleared before the post, a listener of FREQ_DATA_READY can start
        // another sync.
        refreshing = false;
        NotificationCenter.post("FREQ_DATA_READY");
    }

    @Override
    public boolean isFreqUser(long userId) {
        // Answers from the mirror without touching storage, so before startSync finishes this is
        // false unless an add has already recorded the id.
        return freqUserIds.contains(userId);
    }

    @Override
    public boolean isFreqSession(String sessionId) {
        return freqSessionIds.contains(sessionId);
    }

    @Override
    public boolean isFreqDept(long deptId) {
        return freqDeptIds.contains(deptId);
    }

    @Override
    public List<FileInfo> getCustomStickers() {
        // Returns a new list, so callers such as addSticker can append to it freely and persist it
        // later through saveCustomStickers.
        return new ArrayList<>(appContext.getDataManager().getStorage().getCustomStickers());
    }

    @Override
    public void addSticker(final String attachmentId) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                Attachment attachment = appContext.getAttachmentImpl().findAttachment(attachmentId);
                String oldPath = null;
                // The sticker source is the attachment file only when it is ready and on disk. The
                // file is decrypted into the decryption directory; on success the path becomes
                // that directory plus the attachment id, otherwise the original path is kept. A
                // path left null goes to addStickerFile as it is.
                if (attachment.isReady() && FileUtils.fileExists(attachment.getFilePath())) {
                    oldPath = attachment.getFilePath();
                    String newPath = FileUtils.decryptToDecryptionDir(oldPath, attachmentId);
                    if (newPath != null) {
                        oldPath = newPath + "/" + attachmentId;
                    }
                }

                StringBuilder sb = new StringBuilder();

                List<FileInfo> stickers = getCustomStickers();
                int ret = addStickerFile(stickers, oldPath);
                // Codes 1 to 3 each add one message, while 0 leaves the text empty. addStickerFile
                // returns no other codes.
                switch (ret) {
                    case 3: { // size >= 1M
                        sb.append(ResourceUtils.getString(ResourceIds.StringRes.add_sticker_gif_too_big));
                    }
                    break;
                    case 2: { // sticker exist
                        sb.append(ResourceUtils.getString(ResourceIds.StringRes.add_sticker_exist));
                    }
                    break;
                    case 1: {
                        sb.append(ResourceUtils.getString(ResourceIds.StringRes.add_sticker_failure));
                    }
                    break;
                }

                // The list is saved whatever the outcome; only a 0 result appended a new entry to
                // it.
                appContext.getDataManager().getStorage().saveCustomStickers(stickers);

                NotificationCenter.post("STICKER_UPDATED", ret == 0, sb.toString());
            }
        });
    }

    /**
     * Return codes: 0 appended, 1 preparation gave no file, 3 file of 1024 * 1024 = 1048576 bytes
     * or more, 2 name already listed with its file present in the sticker folder. prepareSticker
     * supplies the key in first and the file path in second.
     */
    private int addStickerFile(List<FileInfo> stickers, String oldPath) {
        Pair<String, String> sticker = ImageUtils.prepareSticker(oldPath);
        if (sticker == null || sticker.second == null) {
            return 1;
        }

        // Stickers must be smaller than 1M
        if (new File(sticker.second).length() >= 1024 * 1024) {
            return 3;
        }

        String stickerName = FileUtils.getFileName(sticker.second);

        // A listed name whose file is gone from the sticker folder is not treated as a duplicate,
        // so a second entry with that name is appended.
        boolean exists = MessageUtils.containsKeyword(stickers, stickerName);
        if (exists) {
            if (FileUtils.fileExists(FileUtils.getPath(FileUtils.PathType.Sticker) + "/" + stickerName)) {
                // already exists
                return 2;
            }
        }

        FileInfo stickerInfo = new FileInfo();
        stickerInfo.setName(stickerName);
        stickerInfo.setKey(sticker.first);
        stickers.add(stickerInfo);
        return 0;
    }

    @Override
    public void addStickers(final List<String> paths) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                List<FileInfo> stickers = getCustomStickers();

                int count = 0;
                int addedSuccess = 0;
                int addedFailed = 0;
                int exist = 0;
                int gifTooBig = 0;

                // Each path is handled on its own, so one bad file does not stop the rest. All
                // successes are saved in one write afterwards.
                for (String path : paths) {
                    int ret = addStickerFile(stickers, path);
                    switch (ret) {
                        case 3: {
                            gifTooBig++;
                        }
                        break;
                        case 2: {
                            exist++;
                        }
                        break;
                        case 1: {
                            addedFailed++;
                        }
                        break;
                        case 0: {
                            addedSuccess++;
                            // count is raised here as well as when message lines are written. It
                            // only decides whether a newline goes before a line, so any positive
                            // value has the same effect.
                            count++;
                        }
                        break;
                    }
                }

                appContext.getDataManager().getStorage().saveCustomStickers(stickers);

                StringBuilder sb = new StringBuilder();

                // Lines appear in the fixed order success, failed, existing, too big, joined by
                // newlines. With 2 successes and 1 existing, the text is the success line, a
                // newline, then the exist line; with only 1 failure there is no leading newline.
                if (addedSuccess > 0) {
                    sb.append(ResourceUtils.getString(ResourceIds.StringRes.fs_add_sticker_success, addedSuccess));
                    count++;
                }

                if (addedFailed > 0) {
                    if (count > 0) {
                        sb.append("\n");
                    }

                    sb.append(ResourceUtils.getString(ResourceIds.StringRes.fs_add_sticker_failed, addedFailed));
                    count++;
                }

                if (exist > 0) {
                    if (count > 0) {
                        sb.append("\n");
                    }

                    sb.append(ResourceUtils.getString(ResourceIds.StringRes.fs_add_sticker_exist, exist));
                    count++;
                }

                if (gifTooBig > 0) {
                    if (count > 0) {
                        sb.append("\n");
                    }

                    sb.append(ResourceUtils.getString(ResourceIds.StringRes.fs_add_sticker_gif_too_big, gifTooBig));
                }

                // The flag is true when at least one file was added, even if others failed.
                NotificationCenter.post("STICKER_UPDATED",
                        addedSuccess > 0, sb.toString());
            }
        });
    }

    @Override
    public void saveCustomStickers(final List<FileInfo> list) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Overwrites the stored list, then posts a success update with an empty message.
                appContext.getDataManager().getStorage().saveCustomStickers(list);
                NotificationCenter.post("STICKER_UPDATED",
                        true, "");
            }
        });
    }

    @Override
    public void fetchAppUrl(final String appId, final ResultCallback<Pair<String, String>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Runs the API call in the background and hands its pair to the callback on the
                // main thread. The callback is not null-checked, so one must be supplied.
                final Pair<String, String> str = appContext.getDataManager().getFrequentDataApi().fetchAppUrl(appId);
                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onResult(str);
                    }
                });
            }
        });
    }

    @Override
    public void openApp(final String appId) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Fire-and-forget: nothing is posted or returned.
                appContext.getDataManager().getFrequentDataApi().openApp(appId);
            }
        });
    }

    @Override
    public void clearOfflinePassword() {
        appContext.getDataManager().getStorage().clearOfflinePassword();
    }

    @Override
    public String getOfflinePassword() {
        return appContext.getDataManager().getStorage().getOfflinePassword();
    }

    @Override
    public void saveOfflinePassword(String password) {
        appContext.getDataManager().getStorage().saveOfflinePassword(password);
    }

    @Override
    public List<JSONObject> getDeletedSessions() {
        return appContext.getDataManager().getStorage().getDeletedSessions();
    }

    @Override
    public boolean saveStickerLastPositions(List<Integer> positions) {
        return appContext.getDataManager().getStorage().saveStickerLastPositions(positions);
    }

    @Override
    public List<Integer> getStickerLastPositions() {
        return appContext.getDataManager().getStorage().getStickerLastPositions();
    }

    @Override
    public void removeNewAppId(String appId) {
        appContext.getDataManager().getStorage().removeNewAppId(appId);
    }

    @Override
    public void markFirstLaunchFinished() {
        appContext.getDataManager().getStorage().markFirstLaunchFinished();
    }

    @Override
    public List<JSONObject> getDrafts() {
        return appContext.getDataManager().getStorage().getDrafts();
    }

    @Override
    public ConcurrentHashMap<String, Long> getNotificationMap() {
        return appContext.getDataManager().getStorage().getNotificationMap();
    }

    @Override
    public List<AppInfo> getAllApps() {
        return appContext.getDataManager().getStorage().getEntAppList();
    }

    @Override
    public boolean checkOfflinePassword(String password) {
        return appContext.getDataManager().getStorage().checkOfflinePassword(password);
    }

    @Override
    public void saveNotifications(Map<String, Long> timestamps) {
        appContext.getDataManager().getStorage().saveNotifications(timestamps);
    }

    /**
     * Boxed so that null can mean not loaded yet; isPhoneIdentify fills it from storage on first
     * use.
     */
    private Boolean identifyEnabled;

    /**
     * The cached value and storage are written together, so isPhoneIdentify does not need to read
     * storage again.
     */
    @Override
    public void setPhoneIdentify(boolean enabled) {
        identifyEnabled = enabled;
        appContext.getDataManager().getStorage().setPhoneIdentify(enabled);
    }

    @Override
    public boolean isPhoneIdentify() {
        // Storage is read at most once per model instance, and not at all if setPhoneIdentify runs
        // first.
        if (identifyEnabled == null) {
            identifyEnabled = appContext.getDataManager().getStorage().isPhoneIdentify();
        }
        return identifyEnabled;
    }

    @Override
    public void markPhoneIdentifyViewed() {
        appContext.getDataManager().getStorage().markPhoneIdentifyViewed();
        // Storage is updated before the notification is posted.
        NotificationCenter.post("VIEW_PHONE_IDENTIFY_NOTIFICATION");
    }

    @Override
    public boolean hasViewedPhoneIdentify() {
        return appContext.getDataManager().getStorage().hasViewedPhoneIdentify();
    }

    /**
     * Boxed and null until first read or set; getPhoneIdentifyFloatY loads it lazily.
     */
    private Integer phoneIdentifyFloatY;

    @Override
    public void setPhoneIdentifyFloatY(int floatY) {
        phoneIdentifyFloatY = floatY;
        // The cached value is set first, so later reads through getPhoneIdentifyFloatY never hit
        // storage.
        appContext.getDataManager().getStorage().setPhoneIdentifyFloatY(phoneIdentifyFloatY);
    }

    /**
     * Storage is read once, lazily, and setPhoneIdentifyFloatY keeps the cached value in step with it.
     */
    @Override
    public int getPhoneIdentifyFloatY() {
        if (phoneIdentifyFloatY == null) {
            phoneIdentifyFloatY = appContext.getDataManager().getStorage().getPhoneIdentifyFloatY();
        }
        return phoneIdentifyFloatY;
    }

    @Override
    public void saveLocation(LatLng latLng) {
        appContext.getDataManager().getStorage().saveLastLocation(latLng);
    }

    @Override
    public LatLng getLocation() {
        return appContext.getDataManager().getStorage().getLastLocation();
    }

    @Override
    public void setSticky(final String sessionId, final boolean sticky, final long maxMsgId) {
        TaskExecutors.global().execute(new Task() {
            @Override
            protected void run() throws Exception {
                // Only setSticky goes to a background task; refreshSticky, getStickyMap and
                // isSticky run on the caller's thread.
                appContext.getDataManager().getStorage().setSticky(sessionId, sticky, maxMsgId);
            }
        });
    }

    @Override
    public void refreshSticky() {
        appContext.getDataManager().getStorage().refreshSticky();
    }

    @Override
    public Map<String, Long> getStickyMap() {
        return appContext.getDataManager().getStorage().getStickyMap();
    }

    @Override
    public boolean isSticky(String sessionId) {
        return appContext.getDataManager().getStorage().isSticky(sessionId);
    }

    @Override
    public void onTransmitPush(final byte[] data) {
        TaskExecutors.global().execute(new Task() {
            @Override
            protected void run() throws Exception {
                // The payload is decoded with the platform default charset. JSON without a key, or
                // with a key carrying any other prefix, is ignored.
                JSONObject chunk = JSONObject.parseObject(new String(data));
                if (chunk != null) {
                    String key = chunk.getString("key");
                    if (key != null) {
                        // The key prefix selects the action. For an "announcement:" key, the rest
                        // of the key is the session id, so "announcement:abc" gives "abc".
                        if (key.startsWith("sticky_session:")) {
                            refreshSticky();
                        } else if (key.startsWith("announcement:")) {
                            String sessionId = key.substring("announcement:".length());
                            // The announcement is read with refresh set, and an update is posted
                            // only when one comes back.
                            NotificationItem item = appContext.getDataManager().getStorage().getAnnouncement(sessionId, true);
                            if (item != null) {
                                NotificationCenter.post("ANNOUNCEMENT_UPDATE_NOTIFICATION",
                                        sessionId, item.getTitle(), item.getContent());
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void saveAnnouncement(final String sessionId, final String title, final String content, final ResultCallback<Boolean> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            protected void run() throws Exception {
                // On success the update is posted with the given title and content. The event
                // notifier is told only about non-empty content, and content must not be null
                // because isEmpty is called on it. The callback gets the result, true or false, on
                // the main thread.
                final boolean wasSuccess = appContext.getDataManager().getStorage().saveAnnouncement(sessionId, title, content);
                if (wasSuccess) {
                    NotificationCenter.post("ANNOUNCEMENT_UPDATE_NOTIFICATION", sessionId, title, content);
                    if (!content.isEmpty()) {
                        appContext.getEventNotifier().sendAnnouncement(sessionId, title, content);
                    }
                }
                if (callback != null) {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onResult(wasSuccess);
                        }
                    });
                }
            }
        });
    }

    @Override
    public NotificationItem getAnnouncement(String sessionId) {
        // A null session id returns null without reaching storage; otherwise only the stored copy
        // is read, with no refresh.
        return sessionId == null ? null : appContext.getDataManager().getStorage().getAnnouncement(sessionId, false);
    }

    @Override
    public void fetchAnnouncement(final String sessionId, final boolean force, final ResultCallback<NotificationItem> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            protected void run() throws Exception {
                // The stored announcement is delivered even when it is null. A refresh follows
                // when nothing was stored or force is set, and its result is delivered only if
                // non-null, so a caller may see null first and then the fetched item.
                final NotificationItem item = appContext.getDataManager().getStorage().getAnnouncement(sessionId, false);
                if (callback != null) {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onResult(item);
                        }
                    });
                }
                if (item == null || force) {
                    final NotificationItem refreshedItem = appContext.getDataManager().getStorage().getAnnouncement(sessionId, true);
                    if (callback != null && refreshedItem != null) {
                        TaskExecutors.mainThread().execute(new Task() {
                            @Override
                            protected void run() throws Exception {
                                callback.onResult(refreshedItem);
                            }
                        });
                    }
                }
            }
        });
    }
}
