/*
 * Keeps one account's local state as JSON text in the user store supplied by the DataManager:
 * frequent and recent contacts, departments and sessions, favourite messages, deleted-session
 * records, drafts, notification marks, enterprise apps, stickers, sticky sessions, announcements
 * and the offline password. Some flags go to Android SharedPreferences files instead. Other values
 * go to the common config manager, which can also fetch from the server. The contact, session and
 * favourite getters parse the stored text and reset it to an empty array on a parse error. They
 * return a list that callers change and save back whole. Several lists are also cached in fields,
 * and tokenLock guards the sticky map.
 */
package im.xinda.youdu.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.item.GroupMessageItem;
import im.xinda.youdu.item.GroupPageQuery;
import im.xinda.youdu.item.FileInfo;
import im.xinda.youdu.item.NotificationItem;
import im.xinda.youdu.item.TextEntry;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.AppModel;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.CommonConfigResult;
import im.xinda.youdu.utils.Preferences;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds in-memory copies of several stored lists next to the persistent store. A cached copy and
 * its stored JSON stay in step only through the save methods that assign both.
 */
public class UserDataCache {
    /**
     * Guards reads and writes of stickySession. It is held around the local config read in
     * loadSticky. It is released before the server fetch in refreshSticky and before the config
     * write in setSticky.
     */
    private ReentrantLock tokenLock;

    /**
     * The store returned by the manager's getUserCache backs the key constants below and the other
     * storage calls. The Security, Common, LaunchInfo, InvitationText and DBUpgradeInfo
     * SharedPreferences files and Preferences.getInstance are separate stores.
     */
    protected UserDataCache(DataManager context) {
        tokenLock = new ReentrantLock();
        stickySession = null;

        this.appContext = context;
        storage = appContext.getUserCache();
    }

    /**
     * Stays null until loaded from local config or refreshed from the server. getEntAppList hands
     * out copies, while refreshEntAppList returns this list itself.
     */
    private List<AppInfo> entAppList;
    /**
     * Loaded once by getCustomStickers and then returned as the same list object. It is replaced
     * only after saveCustomStickers has written storage.
     */
    private List<FileInfo> customStickers;
    /**
     * Shared list of deleted-session records. Off the main thread, callers get this very object
     * and must synchronize on it while mutating, as the session methods below do.
     */
    private List<JSONObject> deletedSessions;
    /**
     * No method here persists these counts, so they start empty for each instance and live only in
     * memory.
     */
    private ConcurrentHashMap<String, Long> unreadCounts = new ConcurrentHashMap<>();
    /**
     * Set only by saveDraft. Until the first save, getDrafts parses storage on every call and does
     * not keep the result.
     */
    private List<JSONObject> drafts;

    private DataManager appContext;
    private Preferences storage;

    /**
     * These strings are the names under which values persist in the user store. Renaming one
     * leaves the value saved under the old name unread.
     */
    private final String freqContactVersionKey = "v3_api_jginfo_freqcontact.list";
    private final String freqContactListKey = "cache_frequent_contact_list";
    private final String freqDeptsVersionKey = "cache_frequent_depts_list_version";
    private final String freqDeptListKey = "cache_frequent_dept_list";
    private final String freqSessionListKey = "kCacheFrequentSessionList";
    private final String deletedSessionListKey = "kCacheDeletedSessionList";
    private final String hotContactListKey = "cache_hot_contact_list";
    private final String freqSessionVersionKey = "kCacheFrequentSessionVersion";
    private final String chatExtVersionKey = "kCacheChatExtVersion";
    private final String favMsgVersionKey = "kCacheFavMsgVersion";
    private final String favMsgsKey = "kCacheFavMsgs";
    private final String recentContactsKey = "kCacheRecentContacts";
    private final String draftListKey = "kCacheDraftList";
    private final String notificationListKey = "kCacheNotificationList";
    private final String launchVersionKey = "kCacheLaunchVersion";
    private final String unsupportedTextKey = "kCacheUnspportText";
    private final String chatExtsKey = "kCacheChatExts";
    private final String appListVersionKey = "kAppListVersion";
    private final String shortCutVersionPrefix = "kShortCutListVersion:";
    private final String addEntAppsPrefix = "AddEntAppsToCommonOperation:";
    private final String phoneIdentifyKey = "kPhoneIdentify";
    private final String phoneIdentifyTipKey = "kPhoneIdentifyTip";
    private final String phoneIdentifyFloatYKey = "kPhoneIdentifyFloatY";
    private final String lastLocationKey = "kLastLocation";
    private final String workGroupsVersionKey = "kWorkGroupsVersion";
    private final String appListKey = "kApplist";
    private final String appNoticeListKey = "kAppNoticelist";
    private final String workGroupListKey = "kWorkGrouplist";


    /**
     * Parses the stored JSON array of ids. A value that fails to parse is overwritten with an
     * empty array so the next read succeeds, and a missing value yields a new empty list. Edits to
     * the returned list persist only after saveFrequentContacts.
     */
    public List<Long> getFrequentContacts() {
        List<Long> results = null;
        try {
            results = JSON.parseArray(storage.get(freqContactListKey), Long.class);
        } catch (Exception e) {
            storage.put(freqContactListKey, "[]");
        }

        if (results == null) {
            results = new ArrayList<>();
        }

        return results;
    }

    /**
     * Same parse-or-reset handling as getFrequentContacts, under the hot contact key. Parse errors
     * are not logged here.
     */
    public List<Long> getHotContacts() {
        List<Long> results = null;
        try {
            results = JSON.parseArray(storage.get(hotContactListKey), Long.class);
        } catch (Exception e) {
            storage.put(hotContactListKey, "[]");
        }

        if (results == null) {
            results = new ArrayList<>();
        }

        return results;
    }

    /**
     * Replaces the whole stored array with no merge. A caller working from an older copy
     * overwrites additions made since that copy was read.
     */
    public void saveFrequentContacts(List<Long> contacts) {
        storage.put(freqContactListKey, JSON.toJSONString(contacts));
    }

    /**
     * Reads the version as text and parses it as an int. Missing text, non-numeric text or a value
     * beyond int range leaves the default 0.
     */
    public int getFrequentDeptsVersion() {
        Integer frequentDeptsVersion = 0;
        String text = storage.getString(freqDeptsVersionKey);
        try {
            frequentDeptsVersion = Integer.parseInt(text);
        } catch (Exception e) {
        }

        return frequentDeptsVersion;
    }

    /**
     * Same int parse rule as the department version: stored "12" reads as 12, while "abc" or no
     * value reads as 0.
     */
    public int getFrequentContactVersion() {
        Integer frequentContactVersion = 0;
        String text = storage.getString(freqContactVersionKey);
        try {
            frequentContactVersion = Integer.parseInt(text);
        } catch (Exception e) {
        }

        return frequentContactVersion;
    }

    /**
     * Stores the long through the store's own long overload; getFrequentContactVersion reads it
     * back as text.
     */
    public void setFrequentContactVersion(long version) {
        storage.put(freqContactVersionKey, version);
    }

    public void setFrequentDeptsVersion(long version) {
        storage.put(freqDeptsVersionKey, version);
    }

    /**
     * Reads through storage.get rather than getString. setChatExtVersion writes a decimal string,
     * so the value is text on both the write and the read.
     */
    public int getChatExtVersion() {
        Integer chatExtVersion = 0;
        String text = storage.get(chatExtVersionKey);
        try {
            chatExtVersion = Integer.parseInt(text);
        } catch (Exception e) {
        }

        return chatExtVersion;
    }

    /**
     * Appends each id not already present and keeps the existing order. Repeats within the
     * arguments are dropped too, because contains sees earlier additions. Example: stored [1,2]
     * with arguments (2,3,3) saves [1,2,3]. A null element throws when unboxed to long.
     */
    public void addFrequentContacts(Long... ids) {
        List<Long> contacts = getFrequentContacts();

        for (long id : ids) {
            if (!contacts.contains(id)) {
                contacts.add(id);
            }
        }
        saveFrequentContacts(contacts);
    }

    /**
     * The long argument is boxed to Long, so remove deletes by value, not by index. An absent id
     * leaves the list unchanged, but it is still rewritten.
     */
    public void removeFrequentContact(long contactId) {
        List<Long> contacts = getFrequentContacts();
        contacts.remove(contactId);

        saveFrequentContacts(contacts);
    }

    /**
     * Department counterpart of addFrequentContacts, with the same dedupe and order rules.
     */
    public void addFrequentDepts(Long... ids) {
        List<Long> depts = getFrequentDepts();

        for (long id : ids) {
            if (!depts.contains(id)) {
                depts.add(id);
            }
        }
        saveFrequentDepts(depts);
    }

    public void saveFrequentDepts(List<Long> depts) {
        storage.put(freqDeptListKey, JSON.toJSONString(depts));
    }

    /**
     * Parse-or-reset like the contact list, except that a parse failure is also logged.
     */
    public List<Long> getFrequentDepts() {
        List<Long> results = null;

        try {
            results = JSON.parseArray(storage.get(freqDeptListKey), Long.class);
        } catch (Exception e) {
            storage.put(freqDeptListKey, "[]");
            LogUtils.error(e);
        }

        if (results == null) {
            results = new ArrayList<>();
        }

        return results;
    }

    /**
     * As in removeFrequentContact, the long argument boxes to Long, so removal is by value.
     */
    public void removeFrequentDept(long deptId) {
        List<Long> depts = getFrequentDepts();
        depts.remove(deptId);
        saveFrequentDepts(depts);
    }

    /**
     * Parsed as a long, so any long written by setFrequentSessionVersion reads back intact.
     * Missing or non-numeric text gives 0.
     */
    public long getFrequentSessionVersion() {
        long version = 0;

        String text = storage.getString(freqSessionVersionKey);
        try {
            version = Long.parseLong(text);
        } catch (Exception e) {
        }

        return version;
    }

    /**
     * Overwrites the stored session id array wholesale.
     */
    public void saveFrequentSessions(List<String> sessions) {
        storage.put(freqSessionListKey, JSON.toJSONString(sessions));
    }

    public void setFrequentSessionVersion(long version) {
        storage.put(freqSessionVersionKey, version);
    }

    public void setChatExtVersion(long version) {
        storage.put(chatExtVersionKey, String.valueOf(version));
    }

    /**
     * Parse-or-reset with logging. Session ids are strings here, unlike the numeric contact and
     * department lists.
     */
    public List<String> getFrequentSessions() {
        List<String> list = null;

        try {
            list = JSON.parseArray(storage.get(freqSessionListKey), String.class);
        } catch (Exception e) {
            storage.put(freqSessionListKey, "[]");
            LogUtils.error(e);
        }

        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    /**
     * Long-parsed version. Missing or malformed text gives 0.
     */
    public long getFavMsgVersion() {
        long version = 0;

        String text = storage.getString(favMsgVersionKey);
        try {
            version = Long.parseLong(text);
        } catch (Exception e) {
        }

        return version;
    }

    public void setFavMsgVersion(long version) {
        storage.put(favMsgVersionKey, version);
    }

    /**
     * Treats two favourites as the same when both sessionId and msgId compare equal as strings. A
     * duplicate is not added, but the list is still rewritten. Every stored entry needs a
     * sessionId, or the equals call on its null value throws.
     */
    public void addFavMsg(JSONObject msg) {
        List<JSONObject> msgs = getFavMsgs();
        boolean exists = false;

        for (JSONObject m : msgs) {
            if (m.getString("sessionId").equals(msg.getString("sessionId")) &&
                    m.getString("msgId").equals(msg.getString("msgId"))) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            msgs.add(msg);
        }

        saveFavMsgs(msgs);
    }

    /**
     * Returns null when nothing is stored. Otherwise it reads entrance from the ChatExtVote
     * object, which must be present or the nested lookup throws.
     */
    public String getChatExtEntrance() {
        String value = storage.get(chatExtsKey);
        if (StringUtils.isEmpty(value)) {
            return null;
        }

        JSONObject object = JSONObject.parseObject(value);
        object = object.getJSONObject("ChatExtVote");

        return object.getString("entrance");
    }

    /**
     * Stores the whole extension object that getChatExtEntrance later reads back.
     */
    public void saveChatExts(JSONObject exts) {
        storage.put(chatExtsKey, exts.toJSONString());
    }

    /**
     * Stops at the first match. The break is required because continuing a for-each after removing
     * from its list makes the iterator throw ConcurrentModificationException. Only one entry is
     * removed even if equal ones were stored through saveFavMsgs.
     */
    public void removeFavMsg(JSONObject msg) {
        List<JSONObject> msgs = getFavMsgs();

        for (JSONObject m : msgs) {
            if (m.getString("sessionId").equals(msg.getString("sessionId")) &&
                    m.getString("msgId").equals(msg.getString("msgId"))) {
                msgs.remove(m);
                break;
            }
        }

        saveFavMsgs(msgs);
    }

    public void saveFavMsgs(List<JSONObject> msgs) {
        storage.put(favMsgsKey, JSON.toJSONString(msgs));
    }

    /**
     * Builds a new list per call. addFavMsg, removeFavMsg and hasFavMsg all reparse storage, so
     * each of those calls costs a full parse.
     */
    public List<JSONObject> getFavMsgs() {
        List<JSONObject> list = null;

        try {
            list = JSON.parseArray(storage.get(favMsgsKey), JSONObject.class);
        } catch (Exception e) {
            storage.put(favMsgsKey, "[]");
            LogUtils.error(e);
        }

        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    /**
     * Moves the contact to the front and keeps at most ten entries. An id already present is
     * removed first, so it moves instead of appearing twice. Example: with ten stored ids and a
     * new one, the list grows to eleven and the first ten are kept, dropping the oldest at the
     * end.
     */
    public void addRecentContact(long contactId) {
        List<Long> list = getRecentContacts();
        list.remove(contactId);
        list.add(0, contactId);

        if (list.size() <= 10) {
            storage.put(recentContactsKey, JSON.toJSONString(list));
            return;
        }

        // Keeps indexes 0 through 9, the ten newest, in a standalone list for serializing.
        ArrayList<Long> array = new ArrayList<>(list.subList(0, 10));
        storage.put(recentContactsKey, JSON.toJSONString(array));
    }

    /**
     * Ordered newest first, as written by addRecentContact. A parse failure resets to an empty
     * array without logging.
     */
    public List<Long> getRecentContacts() {
        List<Long> list = null;

        try {
            list = JSON.parseArray(storage.get(recentContactsKey), Long.class);
        } catch (Exception e) {
            storage.put(recentContactsKey, "[]");
        }

        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    public void increaseUnreadCount(String sessionId) {
        // Retries with compare-and-set so concurrent increases on one session are all counted.
        for (;;) {
            Long count = unreadCounts.get(sessionId);
            if (count == null) {
                if (unreadCounts.putIfAbsent(sessionId, 1L) == null) {
                    return;
                }
            } else if (unreadCounts.replace(sessionId, count, count + 1)) {
                return;
            }
        }
    }

    /**
     * Compares msgId numerically via getLongValue, so the stored value may be a number or numeric
     * text. A missing msgId reads as 0.
     */
    public boolean hasFavMsg(String sId, long msgId) {
        List<JSONObject> msgs = getFavMsgs();

        for (JSONObject m : msgs) {
            if (m.getString("sessionId").equals(sId) && m.getLongValue("msgId") == msgId) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the live map, not a copy. Because it is a concurrent map, callers may read or change
     * entries while increaseUnreadCount runs.
     */
    public ConcurrentHashMap<String, Long> getUnreadCounts() {
        return unreadCounts;
    }

    /**
     * Appends unseen ids in argument order and saves the whole list.
     */
    public void addFrequentSessions(String... uids) {
        List<String> list = getFrequentSessions();

        for (String uid : uids) {
            if (!list.contains(uid)) {
                list.add(uid);
            }
        }

        saveFrequentSessions(list);
    }

    /**
     * Removes the first equal string. The list is rewritten whether or not it changed.
     */
    public void removeFrequentSession(String uid) {
        List<String> list = getFrequentSessions();
        list.remove(uid);
        saveFrequentSessions(list);
    }

    /**
     * Turns off the unpulled flag on the first record for this session and posts
     * kNotificationHideSessionMsgIsShow with its id. The JSON is built inside the lock, so it
     * matches the list at that moment, and it is written after the lock is released. Nothing is
     * written when the record is absent or not marked unpulled.
     */
    public void clearUnpulledSession(String uid) {
        boolean needSave = false;
        List<JSONObject> list = getDeletedSessions();

        String newValue = null;
        // Locks the list object itself. Off the main thread this is the shared cache, so the lock
        // serializes with recoverSession and updateMaxMsgId. On the main thread it is a separate
        // copy, and only the stored value changes.
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject entry = list.get(i);

                if (entry.getString("sessionId").equals(uid)) {
                    // A missing flag reads as null and counts as not unpulled, so such records are
                    // left alone.
                    Boolean unpulled = entry.getBoolean("unpulled");
                    if (unpulled != null && unpulled) {
                        entry.put("unpulled", false);
                        needSave = true;
                        newValue = JSON.toJSONString(list);
                        NotificationCenter.post("kNotificationHideSessionMsgIsShow", uid);
                    }

                    break;
                }
            }
        }

        if (needSave) {
            saveDeletedSessions(newValue);
        }
    }

    /**
     * Marks the session as recovered at maxMsgId and the current time. Its record moves to the end
     * of the list, or a new record holding only sessionId is created when none exists. A moved
     * record keeps fields such as maxMsgId and unpulled. The method returns true in every path.
     */
    public boolean recoverSession(String sessionId, long maxMsgId) {
        boolean needRecover = true;
        List<JSONObject> list = getDeletedSessions();

        String newValue = null;
        synchronized (list) {
            JSONObject item = null;
            for (int i = 0; i < list.size(); i++) {
                JSONObject entry = list.get(i);

                if (entry.getString("sessionId").equals(sessionId)) {
                    item = entry;
                    // Removing and then breaking keeps the index loop valid. The record is
                    // re-added at the end below.
                    list.remove(i);
                    break;
                }
            }

            if (item == null) {
                item = new JSONObject();
                item.put("sessionId", sessionId);
            }

            item.put("recoverMsgId", maxMsgId);
            item.put("recoverTime", System.currentTimeMillis());
            list.add(item);
            newValue = JSON.toJSONString(list);
        }

        if (newValue != null) {
            saveDeletedSessions(newValue);
        }

        return needRecover;
    }

    /**
     * Records that a session's messages were deleted up to maxMsgId, leaving an existing record
     * alone when it already reaches that id. Example: with 100 stored, an incoming 90 keeps the
     * record, and an incoming 100 keeps it only when equal is true. An incoming 120 replaces it
     * with a new record {maxMsgId 120, unpulled true} at the end, dropping the old record's
     * recover fields. Returns true in every path.
     */
    public boolean updateMaxMsgId(String sessionId, long maxMsgId, boolean equal) {
        boolean needDelete = true;
        List<JSONObject> list = getDeletedSessions();

        String newValue = null;
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject entry = list.get(i);

                if (entry.getString("sessionId").equals(sessionId)) {
                    long oldMsgId = entry.getLongValue("maxMsgId");

                    // keep the existing entry when it already covers this message id
                    if (oldMsgId > maxMsgId || (equal && oldMsgId == maxMsgId)) {
                        needDelete = false;
                        break;
                    }

                    list.remove(i);
                    break;
                }
            }

            // needDelete stays true both for a missing record and for one just removed, so both
            // cases append a new record.
            if (needDelete) {
                JSONObject item = new JSONObject();
                item.put("sessionId", sessionId);
                item.put("maxMsgId", maxMsgId);
                item.put("unpulled", true);
                list.add(item);
                newValue = JSON.toJSONString(list);
            }
        }

        if (newValue != null) {
            saveDeletedSessions(newValue);
        }

        return true;
    }

    /**
     * Loads the list once and caches it. Off the main thread it returns the cached list itself,
     * which callers lock while mutating. On the main thread it returns a copy, so main-thread
     * edits reach storage through saveDeletedSessions but not the cached list. Parsing runs under
     * the storage monitor, the same one saveDeletedSessions takes for writes.
     */
    public List<JSONObject> getDeletedSessions() {
        List<JSONObject> list = null;

        if (deletedSessions != null) {
            if (TaskExecutors.isMainThread()) {
                list = new ArrayList<>(deletedSessions);
            } else {
                list = deletedSessions;
            }
        } else {
            synchronized (storage) {
                try {
                    list = JSON.parseArray(storage.get(deletedSessionListKey), JSONObject.class);
                } catch (Exception e) {
                    // A malformed stored value is replaced with an empty array, and the empty list
                    // then becomes the cache.
                    storage.put(deletedSessionListKey, "[]");
                }
            }
            if (list == null) {
                list = new ArrayList<>();
            }
            deletedSessions = list;
        }

        return list;
    }

    /**
     * Takes JSON that is already serialized, so callers can build it while holding the list lock
     * and write it after releasing the lock. A null value means no change and is ignored.
     */
    public void saveDeletedSessions(String newValue) {
        if (newValue != null) {
            synchronized (storage) {
                storage.put(deletedSessionListKey, newValue);
            }
        }
    }

    /**
     * Each draft record holds sessionId, content, a reference object (empty when absent) and an
     * atList array, as built by saveDraft.
     */
    public List<JSONObject> getDrafts() {
        List<JSONObject> list = null;
        if (drafts != null) {
            list = drafts;
        } else {
            try {
                list = JSON.parseArray(storage.get(draftListKey), JSONObject.class);
            } catch (Exception e) {
                storage.put(draftListKey, "[]");
            }

            if (list == null) {
                list = new ArrayList<>();
            }
        }

        return list;
    }

    /**
     * Replaces the session's draft: any old record is removed first. A new one is appended only
     * when the text is non-empty or a reference exists, so an empty draft without a reference just
     * deletes the entry. draft must not be null. The resulting list becomes the drafts cache and
     * is written to storage.
     */
    public void saveDraft(String sessionId, String draft, GroupMessageItem reference, List<GroupPageQuery> atList) {
        List<JSONObject> list = getDrafts();

        for (int i = 0; i < list.size(); i++) {
            JSONObject item = list.get(i);
            if (item.getString("sessionId").equals(sessionId)) {
                list.remove(i);
                break;
            }
        }

        if (!draft.equals("") || reference != null) {
            JSONObject item = new JSONObject();
            item.put("sessionId", sessionId);
            item.put("content", draft);
            if (reference != null) {
                item.put("reference", reference.toJson());
            } else {
                item.put("reference", new JSONObject());
            }
            // A null atList is stored as an empty array, so readers always find a list under
            // atList.
            List<JSONObject> atArray = new ArrayList<>();
            if (atList != null) {
                for (int i = 0; i < atList.size(); i++) {
                    atArray.add(atList.get(i).toJson());
                }
            }
            item.put("atList", atArray);

            list.add(item);
        }

        drafts = list;
        String value = JSON.toJSONString(list);
        storage.put(draftListKey, value);
    }

    /**
     * Rebuilds a map from session id to message id from the stored array. ConcurrentHashMap
     * rejects null keys and values, so an entry missing sessionId or msgId makes put throw
     * NullPointerException. A missing or malformed stored value gives an empty map.
     */
    public ConcurrentHashMap<String, Long> getNotificationMap() {
        List<JSONObject> list = null;

        try {
            list = JSON.parseArray(storage.get(notificationListKey), JSONObject.class);
        } catch (Exception e) {
            storage.put(notificationListKey, "[]");
        }

        ConcurrentHashMap<String, Long> res = new ConcurrentHashMap<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                res.put(list.get(i).getString("sessionId"), list.get(i).getLong("msgId"));
            }
        }

        return res;
    }

    /**
     * Serializes on the manager's other-db executor and returns at once. The map is read when the
     * task runs, so changes the caller makes after this call can end up in the stored value.
     */
    public void saveNotifications(final Map<String, Long> array) {
        appContext.getOtherDbExecutor().execute(new Task() {
            @Override
            public void run() throws Exception {
                JSONArray tmp = new JSONArray();

                for (Map.Entry<String, Long> item : array.entrySet()) {
                    String sessionId = item.getKey();
                    Long msgId = item.getValue();

                    JSONObject record = new JSONObject();
                    record.put("sessionId", sessionId);
                    record.put("msgId", msgId);
                    tmp.add(record);
                }

                storage.put(notificationListKey, tmp.toString());
            }
        });
    }

    /**
     * Kept in the Security SharedPreferences file under a fixed name, so it is not keyed by
     * account. With no value yet, it reports true.
     */
    public boolean isWipeFinished() {
        SharedPreferences preferences = AppContext.instance.getContext().getSharedPreferences("Security", Context.MODE_PRIVATE);
        return preferences.getBoolean("IsFinishedWipeData", true);
    }

    /**
     * The wipe list kept from the last check that was not yet handled; empty when none.
     */
    public String getLastWipeJson() {
        SharedPreferences preferences = AppContext.instance.getContext().getSharedPreferences("Security", Context.MODE_PRIVATE);
        return preferences.getString("LastWipeJson", "");
    }

    /**
     * Returns 0 when no check has been recorded.
     */
    public long getLastWipeCheckTime() {
        SharedPreferences preferences = AppContext.instance.getContext().getSharedPreferences("Security", Context.MODE_PRIVATE);
        return preferences.getLong("LastWipeCheckTime", 0L);
    }

    /**
     * apply queues the disk write in the background; the new value is visible to later reads in
     * this process at once.
     */
    public void setLastWipeCheckTime(long time) {
        SharedPreferences preferences = AppContext.instance.getContext().getSharedPreferences("Security", Context.MODE_PRIVATE);
        preferences.edit().putLong("LastWipeCheckTime", time).apply();
    }

    /**
     * Stored in the user store under the plain key appKey rather than one of the constants above.
     */
    public void saveAppKey(String appKey) {
        storage.put("appKey", appKey);
    }

    /**
     * Written with apply, which updates memory at once and writes to disk in the background.
     */
    public void setWipeFinished(boolean isFinished) {
        SharedPreferences preferences = AppContext.instance.getContext().getSharedPreferences("Security", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IsFinishedWipeData", isFinished).apply();
    }

    /**
     * Sets the launch flag that deleteThumbnailsOnce checks.
     */
    public void markThumbnailDeleted() {
        putLaunchFlag("isDeleteThumbnail1", true);
    }

    /**
     * Deletes the thumbnail directory only while the flag is unset. The flag is set after the
     * deletion, so a crash between the two steps repeats the deletion on the next call. The flag
     * lives in the launch info object, not in the user store.
     */
    public void deleteThumbnailsOnce() {
        if (!hasLaunchFlag("isDeleteThumbnail1")) {
            ImageUtils.deleteDirectory(new File(appContext.getPath(FileUtils.PathType.Thumbnail)));
            markThumbnailDeleted();
        }
    }

    /**
     * Returns null when nothing has been saved. A stored value is parsed back into the object
     * given to saveInvitationText.
     */
    public JSONObject getInvitationText() {
        Context context = AppContext.instance.getContext();
        SharedPreferences preferences = context.getSharedPreferences("InvitationText", Context.MODE_PRIVATE);
        String json = preferences.getString("invitationText", "");

        if (StringUtils.isEmpty(json)) {
            return null;
        }

        return JSONObject.parseObject(json);
    }

    public void saveInvitationText(JSONObject invitationText) {
        Context context = AppContext.instance.getContext();
        SharedPreferences preferences = context.getSharedPreferences("InvitationText", Context.MODE_PRIVATE);
        preferences.edit().putString("invitationText", invitationText.toJSONString()).apply();
    }

    /**
     * Written to the LaunchInfo file, which also holds the phone identify viewed flag.
     */
    public void markFirstLaunchFinished() {
        Context context = AppContext.instance.getContext();
        SharedPreferences preferences = context.getSharedPreferences("LaunchInfo", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("isFinishFirstLaunch", true).apply();
    }

    /**
     * Reports false until markDbUpgraded has run.
     */
    public boolean isDbUpgraded() {
        Context context = AppContext.instance.getContext();
        SharedPreferences preferences = context.getSharedPreferences("DBUpgradeInfo", Context.MODE_PRIVATE);
        return preferences.getBoolean("isDBUpgraded", false);
    }

    public void markDbUpgraded() {
        Context context = AppContext.instance.getContext();
        SharedPreferences preferences = context.getSharedPreferences("DBUpgradeInfo", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("isDBUpgraded", true).apply();
    }

    /**
     * Read-modify-write of the launch info JSON: existing flags are kept and the named one is set.
     * The object is stored under launchVersionKey in the Preferences instance for the application
     * context. Unreadable stored JSON starts a new empty object, and the old flags are lost.
     */
    private void putLaunchFlag(String flag, boolean value) {
        JSONObject object = getLaunchInfo();
        if (object == null) {
            object = new JSONObject();
        }

        object.put(flag, value);
        Preferences.getInstance(AppContext.instance.getContext()).put(launchVersionKey,
                JSON.toJSONString(object));
    }

    /**
     * True only when the flag exists and is true. The cast needs a stored Boolean; any other type
     * throws ClassCastException.
     */
    private boolean hasLaunchFlag(String flag) {
        JSONObject object = getLaunchInfo();

        if (object != null) {
            Object value = object.get(flag);

            if (value != null && (boolean) value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null when the stored text is missing or fails to parse, and swallows the error.
     */
    private JSONObject getLaunchInfo() {
        JSONObject object = null;
        try {
            String value = Preferences.getInstance(AppContext.instance.getContext()).get(launchVersionKey);
            object = JSONObject.parseObject(value);
        } catch (Exception e) {
        }

        return object;
    }

    /**
     * Stamps the argument with the current time in milliseconds under time before storing it,
     * which also changes the caller's object.
     */
    public void saveUnsupportedText(JSONObject text) {
        text.put("time", System.currentTimeMillis());

        storage.put(unsupportedTextKey, JSON.toJSONString(text));
    }

    /**
     * Returns null when the value is absent or unparseable.
     */
    public JSONObject getUnsupportedText() {
        JSONObject text = null;

        try {
            text = JSONObject.parseObject(storage.get(unsupportedTextKey));
        } catch (Exception e) {
        }

        return text;
    }

    /**
     * True only for the exact stored text "true". Any other value, or none, gives false.
     */
    public boolean hasEnteredAppList() {
        boolean hasVisited = false;

        try {
            hasVisited = "true".equals(storage.get("hasEnterAppList"));
        } catch (Exception e) {
        }

        return hasVisited;
    }

    /**
     * Writes the new-app badge flag for this enterprise and gid, then posts hasNewApp. Clearing
     * the flag with clearUnreadList also empties the stored unread app ids. updateNewAppIds passes
     * false for clearUnreadList, so its unread set is kept.
     */
    public void setHasNewApp(boolean item, boolean clearUnreadList) {
        if (!item && clearUnreadList) {
            saveUnreadAppIds(new HashSet<String>());
        }
        SharedPreferences preferences = AppContext.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        String key = "hasNewApp:" + appContext.getAccount().getEnterpriseId() + ":" + appContext.getAccount().getGid();
        preferences.edit().putBoolean(key, item).apply();
        NotificationCenter.post("hasNewApp");
    }

    /**
     * Stores only the SHA-1 hex of the password joined with a fixed suffix, under a key scoped to
     * enterprise and gid. checkOfflinePassword appends the same suffix, so both must change
     * together. If SHA-1 is unavailable, nothing is stored.
     */
    public void saveOfflinePassword(String password) {
        SharedPreferences preferences = AppContext.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        try {
            password = AppCommonUtils.sha1Hex(password + "jsafj201612221640");
            String key = "offlinepsw" + ":" + appContext.getAccount().getEnterpriseId() + ":" + appContext.getAccount().getGid();

            preferences.edit().putString(key, password).apply();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the stored hash to empty text rather than removing the key, then posts
     * kNewOfflinePassword.
     */
    public void clearOfflinePassword() {
        SharedPreferences preferences = AppContext.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        String key = "offlinepsw" + ":" + appContext.getAccount().getEnterpriseId() + ":" + appContext.getAccount().getGid();
        preferences.edit().putString(key, "").apply();

        NotificationCenter.post("kNewOfflinePassword");
    }

    /**
     * Returns the stored hash, not the password, or empty text when none is stored.
     */
    public String getOfflinePassword() {
        AccountInfo2 accInfo = appContext.getAccount();
        SharedPreferences preferences = AppContext.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        String key = "offlinepsw" + ":" + accInfo.getEnterpriseId() + ":" + accInfo.getGid();
        String value = preferences.getString(key, "");

        return value;
    }

    /**
     * Failed tries at the offline password, kept beside it so a restart does not reset the count.
     */
    public int getOfflinePswWrongCount() {
        SharedPreferences preferences = AppContext.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        return preferences.getInt("offlinepswwrong" + ":" + appContext.getAccount().getEnterpriseId() + ":" + appContext.getAccount().getGid(), 0);
    }

    /**
     * Uses the same enterprise-and-gid key as the getter, so the count is tracked separately for
     * each account.
     */
    public void setOfflinePswWrongCount(int count) {
        SharedPreferences preferences = AppContext.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        preferences.edit().putInt("offlinepswwrong" + ":" + appContext.getAccount().getEnterpriseId() + ":" + appContext.getAccount().getGid(), count).apply();
    }

    /**
     * @param psw 传入需要检测的离线密码
     * @return true：传入的密码与离线密码相等
     */
    public boolean checkOfflinePassword(String psw) {
        // Hashes the input the way saveOfflinePassword does and compares the hex strings. A
        // cleared password is stored as empty text, which no hex digest equals, so the check
        // fails.
        String pass = getOfflinePassword();
        try {
            psw = AppCommonUtils.sha1Hex(psw + "jsafj201612221640");
            return psw.equals(pass);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the current clock time as decimal text, Base64-encoded, under a key scoped to
     * enterprise and gid. Example: a time of 1234 becomes "1234" and then "MTIzNA==".
     * getLastShowPswTime reverses both steps.
     */
    public void saveLastShowPswTime(long time) {
        SharedPreferences preferences = AppContext.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);

        byte[] bytes = String.valueOf(System.currentTimeMillis()).getBytes();
        bytes = Base64.encode(bytes, Base64.NO_WRAP);

        try {
            preferences.edit().putString("lastShowPswTime" + ":" + appContext.getAccount().getEnterpriseId() + ":" + appContext.getAccount().getGid(),
                    new String(bytes, "utf-8")).apply();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes and parses the stored text. Missing text gives 0, and decoded text that does not
     * parse as a long is swallowed, also leaving 0. The Base64 decode runs before the try, so its
     * errors are not caught here.
     */
    public long getLastShowPswTime() {
        long time = 0;
        SharedPreferences preferences = AppContext.instance.getContext().getSharedPreferences("Common", Context.MODE_PRIVATE);
        String encoded = preferences.getString("lastShowPswTime" + ":" + appContext.getAccount().getEnterpriseId() + ":" + appContext.getAccount().getGid(), "");

        if (!StringUtils.isEmpty(encoded)) {
            byte[] decoded = Base64.decode(encoded.getBytes(), Base64.NO_WRAP);

            try {
                time = Long.parseLong(new String(decoded, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
            }

        }

        return time;
    }

    /**
     * Returns a copy of the cached list, loading it from local config on the first call. When no
     * local config exists, it returns null and leaves the cache null, so the next call tries
     * again.
     */
    public List<AppInfo> getEntAppList() {
        List<AppInfo> list = null;

        if (entAppList != null) {
            list = new ArrayList<>(entAppList);
        } else {
            String key = "entAppList:" + appContext.getAccount().getEnterpriseId();
            // The NATIVE_OK check below is the only result this call accepts from the false
            // (local) lookup.
            CommonConfigResult result = appContext.getCommonConfigManager().getConfig(key, false);

            if (result.result == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
                entAppList = parseAppInfos(result.value);
                list = new ArrayList<>(entAppList);
            }
        }

        return list;
    }

    /**
     * Fetches the enterprise app list from the server. The old list is read before the fetch so
     * that updateNewAppIds can diff against it. On HTTP_OK it parses the list, starts loading the
     * file assistant session if that app is present, records new ids, replaces the cache and posts
     * kNotificationAppInfoListUpdated. Any other result returns null and keeps the cache.
     */
    public List<AppInfo> refreshEntAppList() {
        String key = "entAppList:" + appContext.getAccount().getEnterpriseId();

        List<AppInfo> oldList = getEntAppList();

        CommonConfigResult result = appContext.getCommonConfigManager().getConfig(key, true);
        if (result.result == CommonConfigResult.KeyCommonResult.HTTP_OK) {
            List<AppInfo> newList = parseAppInfos(result.value);
            AppInfo fileAssistantApp = MessageUtils.findAppById(newList, "sysFileAssistant");
            if (fileAssistantApp != null) {
                notifyFileAssistant(fileAssistantApp);
            }

            updateNewAppIds(oldList, newList);

            entAppList = newList;
            NotificationCenter.post("kNotificationAppInfoListUpdated");
        } else {
            return null;
        }

        return entAppList;
    }

    /**
     * Runs the session load on the global executor, so the caller does not wait for it. The id
     * check repeats the caller's lookup.
     */
    private void notifyFileAssistant(AppInfo app) {
        if ("sysFileAssistant".equals(app.getAppId())) {
            TaskExecutors.global().execute(new Task() {
                @Override
                public void run() throws Exception {
                    AppContext.instance.getModelManager().getSessionModel().loadAppSession("sysFileAssistant", null);
                }
            });
        }
    }

    /**
     * Works out which app ids appeared since the old list, then updates the new-app set, the
     * unread-app set and the badge flag. Example: old {a,b} and new {b,c} make c new and add it to
     * the unread set. The badge turns on and the unread set is saved when any unread id maps to an
     * app whose hidden flag is true in the new list. Otherwise the badge turns off and the
     * enlarged unread set is not saved.
     */
    private void updateNewAppIds(List<AppInfo> oldList, List<AppInfo> newList) {
        Set<String> savedNewAppIds = getNewAppIds();
        Set<String> unreadNewAppIds = getUnreadAppIds();

        Map<String, Boolean> hiddenApps = new HashMap<>();

        // All new apps.
        Set<String> allNewIds = new HashSet<>();

        // Collect ids which present in new App Info List, but not in old one.
        for (AppInfo info : newList) {
            // Records the hidden flag of every app in the new list. Ids absent from the new list
            // map to null and never turn the badge on.
            hiddenApps.put(info.getAppId(), info.isHidden());

            boolean isOld = false;
            if (oldList != null) {
                for (AppInfo oldInfo : oldList) {
                    // The || keeps isOld true once any old entry matches, though the loop still
                    // scans the whole old list. A null old list makes every app count as new.
                    isOld = oldInfo.getAppId().equals(info.getAppId()) || isOld;
                }
            }

            if (!isOld) {
                allNewIds.add(info.getAppId());
            }
        }

        unreadNewAppIds.addAll(allNewIds);

        // Until hasEnteredAppList reports true, the saved new-id set stays unchanged, and new ids
        // are tracked only in the unread set.
        if (hasEnteredAppList()) {
            savedNewAppIds.addAll(allNewIds);
            saveNewAppIds(savedNewAppIds);
        }

        boolean savedHasNewApp = false;
        for (String id : unreadNewAppIds) {
            if (hiddenApps.get(id) != null && hiddenApps.get(id)) {
                savedHasNewApp = true;
                break;
            }
        }

        if (savedHasNewApp) {
            setHasNewApp(true, false);
            saveUnreadAppIds(unreadNewAppIds);
        } else {
            setHasNewApp(false, false);
        }
    }

    /**
     * Gives an empty set when nothing is stored. Unlike the list getters above, a malformed value
     * is not caught here.
     */
    public Set<String> getNewAppIds() {
        Set<String> savedNewAppIds = null;

        String idStr = storage.get("newAppIds");
        if (StringUtils.isEmpty(idStr)) {
            savedNewAppIds = new HashSet<>();
        } else {
            List<String> array = JSON.parseArray(idStr, String.class);
            savedNewAppIds = new HashSet<>(array);
        }

        return savedNewAppIds;
    }

    /**
     * After storing the set, posts kSaveNewAppNotification with that same set object.
     */
    private void saveNewAppIds(Set<String> newIds) {
        storage.put("newAppIds", JSON.toJSONString(newIds));

        NotificationCenter.post("kSaveNewAppNotification", newIds);
    }

    /**
     * Same handling as getNewAppIds, under the unReadAppIds key.
     */
    public Set<String> getUnreadAppIds() {
        Set<String> unreadAppIds = null;
        String idStr = storage.get("unReadAppIds");

        if (StringUtils.isEmpty(idStr)) {
            unreadAppIds = new HashSet<>();
        } else {
            List<String> array = JSON.parseArray(idStr, String.class);
            unreadAppIds = new HashSet<>(array);
        }

        return unreadAppIds;
    }

    private void saveUnreadAppIds(Set<String> unreadIds) {
        storage.put("unReadAppIds", JSON.toJSONString(unreadIds));
    }

    /**
     * Looks in the cached list first. It goes to the server only when the app is missing and
     * refresh is true, so an app found in the cache is returned even if the server copy has
     * changed.
     */
    public AppInfo getAppInfo(String appId, boolean refresh) {
        List<AppInfo> cachedList = getEntAppList();
        AppInfo info = MessageUtils.findAppById(cachedList, appId);
        if (info == null) {
            if (refresh) {
                List<AppInfo> list = refreshEntAppList();
                info = MessageUtils.findAppById(list, appId);
            }
        }
        return info;
    }

    /**
     * Maps server field names onto AppInfo: sortId to sort order, isSso to silent, intro to
     * description, enable to hidden, edit to enabled, isSysApp to built-in and param to the
     * encoded extra. Missing int fields read as 0 and missing booleans as false. Input that parses
     * to no array, or to an empty one, gives an empty list.
     */
    public List<AppInfo> parseAppInfos(String infoStr) {
        JSONArray array = JSON.parseArray(infoStr);
        List<AppInfo> list;

        if (array == null || array.size() == 0) {
            list = new ArrayList<>();
            return list;
        }

        list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);

            AppInfo info = new AppInfo();
            info.setAppId(object.getString("appId"));
            info.setAppName(object.getString("appName"));
            info.setAppType(object.getIntValue("appType"));
            info.setLogoId(object.getString("logoId"));
            info.setSortOrder(object.getIntValue("sortId"));
            info.setSilent(object.getBooleanValue("isSso"));
            info.setDescription(object.getString("intro"));
            info.setHidden(object.getBooleanValue("enable"));
            info.setEnabled(object.getBooleanValue("edit"));
            info.setBuiltIn(object.getBooleanValue("isSysApp"));
            info.setEncodedExtra(object.getString("param"));

            list.add(info);
        }

        return list;
    }

    /**
     * Serializes the notices as a JSON array; getAppNotices parses them back into AppNotice
     * objects.
     */
    public void saveAppNotices(List<AppNotice> notices) {
        storage.put(appNoticeListKey, JSON.toJSONString(notices.toArray()));
    }

    /**
     * Unlike the other list getters, this returns null instead of an empty list when nothing is
     * stored or parsing fails.
     */
    public List<AppNotice> getAppNotices() {
        List<AppNotice> info = null;
        String infos = storage.get(appNoticeListKey);

        if (!StringUtils.isEmpty(infos)) {
            try {
                info = JSON.parseArray(infos, AppNotice.class);
            } catch (Exception e) {
                storage.put(appNoticeListKey, "[]");
                LogUtils.error(e.toString());
            }
        }

        return info;
    }

    /**
     * Reads local config only. A returned entry always has its selected state reset to false.
     */
    public TextEntry getWorkPanel() {
        final String key = "ydEntAppWorkPanel";
        CommonConfigResult result = appContext.getCommonConfigManager().getConfig(key, false);

        TextEntry entry = null;
        if (result.result == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
            entry = parseWorkPanel(result.value);
            if (entry != null) {
                entry.setSelected(false);
            }
        }

        return entry;
    }

    /**
     * Puts the text field into the hint and fileId into the entry text. Input that parses to null
     * returns null.
     */
    public static TextEntry parseWorkPanel(String value) {
        JSONObject object = JSON.parseObject(value);
        TextEntry entry = null;

        if (object == null) {
            return entry;
        }

        entry = new TextEntry();
        entry.setHint(object.getString("text"));
        entry.setText(object.getString("fileId"));

        return entry;
    }

    /**
     * Asks the server for the given key. HTTP_OK and HTTP_VersionNotChange both return the list
     * parsed from the result value. HTTP_KeyNotExist and every other result return the code with a
     * null list. Unlike loadAppInfoPair, names are not localized here.
     */
    public Pair<CommonConfigResult.KeyCommonResult, List<AppInfo>> fetchAppInfos(String key) {
        CommonConfigResult result = appContext.getCommonConfigManager().getConfig(key, true);

        if (result.result == CommonConfigResult.KeyCommonResult.HTTP_OK) {

        } else if (result.result == CommonConfigResult.KeyCommonResult.HTTP_VersionNotChange) {
            return new Pair<>(result.result, parseAppInfos(result.value));
        } else if (result.result == CommonConfigResult.KeyCommonResult.HTTP_KeyNotExist) {

            return new Pair<>(result.result, null);
        } else {
            return new Pair<>(result.result, null);
        }

        return new Pair<>(result.result, parseAppInfos(result.value));
    }

    /**
     * Replaces the names of app types 7, 8, 9 and 10 with the ent_group, common_contacts,
     * common_groups and common_department string resources. Other types and null entries are left
     * as they are.
     */
    private void localizeAppNames(List<AppInfo> apps) {
        if (apps != null) {
            for (AppInfo info : apps) {
                if (info != null) {
                    switch (info.getAppType()) {
                        case 7:
                            info.setAppName(AppContext.instance.getContext().getString(ResourceIds.StringRes.ent_group));
                            break;
                        case 8:
                            info.setAppName(ResourceUtils.getString(ResourceIds.StringRes.common_contacts));
                            break;
                        case 9:
                            info.setAppName(ResourceUtils.getString(ResourceIds.StringRes.common_groups));
                            break;
                        case 10:
                            info.setAppName(ResourceUtils.getString(ResourceIds.StringRes.common_department));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reads local config only. Any result other than NATIVE_OK is reported as NATIVE_NotExist with
     * a null list.
     */
    public Pair<CommonConfigResult.KeyCommonResult, List<AppInfo>> loadAppInfoPair(String key) {
        CommonConfigResult r = appContext.getCommonConfigManager().getConfig(key, false);
        if (r.result == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
            List<AppInfo> appList = parseAppInfos(r.value);
            localizeAppNames(appList);
            return new Pair<>(CommonConfigResult.KeyCommonResult.NATIVE_OK, appList);
        }

        return new Pair<>(CommonConfigResult.KeyCommonResult.NATIVE_NotExist, null);
    }

    /**
     * Saves the set and posts the notification only when the id was present.
     */
    public void removeNewAppId(String appId) {
        Set<String> ids = getNewAppIds();

        if (ids.contains(appId)) {
            ids.remove(appId);
            saveNewAppIds(ids);
        }
    }

    /**
     * Always returns at least two positions, padding missing ones with 0. Example: stored "[3]"
     * returns [3, 0]. An unreadable value is reset to "[0,0]".
     */
    public List<Integer> getStickerLastPositions() {
        List<Integer> positions = null;

        try {
            positions = JSON.parseArray(storage.get("kStickerLastPositions"), Integer.class);
        } catch (Exception e) {
            storage.put("kStickerLastPositions", "[0,0]");
            LogUtils.error(e);
        }

        if (positions == null) {
            positions = new ArrayList<>();
        }

        while (positions.size() < 2) {
            positions.add(0);
        }

        return positions;
    }

    /**
     * Stores List.toString, which for integers gives text such as "[3, 0]" that the JSON parser
     * reads back. The return value is false in every case.
     */
    public boolean saveStickerLastPositions(List<Integer> positions) {
        storage.put("kStickerLastPositions", positions.toString());

        return false;
    }

    /**
     * Parses the stored stickers once and caches the list, skipping entries FileInfo cannot build.
     * Later calls return the same list object, so changes to it are visible to other callers but
     * reach storage only through saveCustomStickers.
     */
    public List<FileInfo> getCustomStickers() {
        if (customStickers != null) {
            return customStickers;
        }

        JSONArray array = null;

        try {
            String value = storage.get("kCustomSticker");
            array = JSONArray.parseArray(value);
        } catch (Exception e) {
            storage.put("kCustomSticker", "[]");
            LogUtils.error(e);
        }

        List<FileInfo> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);

                FileInfo fileInfo = FileInfo.Companion.fromJson(object);

                if (fileInfo != null) {
                    list.add(fileInfo);
                }
            }
        }

        customStickers = list;

        return customStickers;
    }

    /**
     * Synchronized on this instance, so concurrent saves do not interleave. toStickerArray removes
     * entries without JSON from the passed list, and that pruned list becomes the cache once
     * storage is written.
     */
    public synchronized boolean saveCustomStickers(List<FileInfo> list) {
        JSONArray array = toStickerArray(list);

        if (saveStickerArray(array)) {
            // assign after the value is persisted to the storage.
            customStickers = list;

            return true;
        }

        return false;
    }

    /**
     * Converts entries in order and removes those whose toJson returns null from the given list in
     * place, so the list must be mutable. The index steps back so the element shifted into the
     * freed slot is not skipped. Example: in [A, B, C] with B failing, B is removed at index 1, i
     * drops to 0, and the next step reads C at index 1.
     */
    private JSONArray toStickerArray(List<FileInfo> list) {
        JSONArray array = new JSONArray();

        for (int i = 0; i < list.size(); i++) {
            JSONObject object = list.get(i).toJson();
            if (object != null) {
                array.add(object);
                continue;
            }
            list.remove(i);
            i--;
        }

        return array;
    }

    /**
     * Returns true in every case, so saveCustomStickers always replaces its cache after the write.
     */
    private boolean saveStickerArray(JSONArray array) {
        String value = array.toJSONString();
        storage.put("kCustomSticker", value);

        return true;
    }

    /**
     * Scoped by enterprise and gid.
     */
    private String appsKey() {
        return "AddAppsToCommon:" + appContext.getAccount().getEnterpriseId() + ":" + appContext.getAccount().getGid();
    }

    /**
     * Returns true as soon as a local config exists. Without one, it asks the server and returns
     * true for every result other than HTTP_KeyNotExist, including a failed request.
     */
    public boolean isInCommonApps() {
        String key = appsKey();
        CommonConfigResult r = appContext.getCommonConfigManager().getConfig(key, false);

        // 优先使用本地配置，无配置再去取服务器配置，这样在大部分情况下能快速响应。
        if (r.result == CommonConfigResult.KeyCommonResult.NATIVE_OK) {
            return true;
        } else {
            r = appContext.getCommonConfigManager().getConfig(key, true);
            if (r.result != CommonConfigResult.KeyCommonResult.HTTP_KeyNotExist) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes an empty value under the key rather than deleting it.
     */
    public void clearCommonApps() {
        String key = appsKey();
        appContext.getCommonConfigManager().setConfig(key, "");
    }

    /**
     * Stored as the text true or false. isPhoneIdentify treats anything other than true, including
     * no value, as false.
     */
    public void setPhoneIdentify(boolean phoneIdentify) {
        storage.put(phoneIdentifyKey, phoneIdentify ? "true" : "false");
    }

    public boolean isPhoneIdentify() {
        return "true".equals(storage.get(phoneIdentifyKey));
    }

    public void markPhoneIdentifyViewed() {
        Context context = AppContext.instance.getContext();
        SharedPreferences preferences = context.getSharedPreferences("LaunchInfo", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("ViewPhoneIdentify", true).apply();
    }

    /**
     * Reports false until markPhoneIdentifyViewed has run.
     */
    public boolean hasViewedPhoneIdentify() {
        Context context = AppContext.instance.getContext();
        SharedPreferences preferences = context.getSharedPreferences("LaunchInfo", Context.MODE_PRIVATE);
        return preferences.getBoolean("ViewPhoneIdentify", false);
    }

    /**
     * Stored as decimal text. getPhoneIdentifyFloatY reads a missing or malformed value as 0.
     */
    public void setPhoneIdentifyFloatY(int phoneIdentifyFloatY) {
        storage.put(phoneIdentifyFloatYKey, "" + phoneIdentifyFloatY);
    }

    public int getPhoneIdentifyFloatY() {
        int value = 0;

        try {
            value = Integer.parseInt(storage.get(phoneIdentifyFloatYKey));
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * A null location is ignored, and the previous value stays.
     */
    public void saveLastLocation(LatLng latLng) {
        if (latLng != null) {
            JSONObject object = new JSONObject();
            object.put("lat", latLng.latitude);
            object.put("lng", latLng.longitude);

            storage.put(lastLocationKey, object.toJSONString());
        }
    }

    /**
     * Returns null when nothing is stored or the text fails to parse. A stored object missing lat
     * or lng gives 0.0 for that coordinate.
     */
    public LatLng getLastLocation() {
        LatLng latLng = null;
        try {
            String value = storage.get(lastLocationKey);

            if (value != null) {
                JSONObject object = JSON.parseObject(value);
                double lat = object.getDoubleValue("lat");
                double lng = object.getDoubleValue("lng");
                latLng = new LatLng(lat, lng);
            }
        } catch (Exception e) {
        }
        return latLng;
    }

    // _key把正在用的sticky sessionId和timestamp加入到一个键值对中。
    private JSONObject stickySession = null;

    /**
     * Scoped by enterprise and gid, so each account has its own sticky map in the config manager.
     */
    private String stickySessionKey() {
        return "sticky_session:" + appContext.getAccount().getEnterpriseId() + ":" + appContext.getAccount().getGid();
    }

    /**
     * Loads the map if needed, without a server fetch, then reads the session's stored timestamp.
     * A result of 0 means the session is not sticky or not known.
     */
    public long getStickyValue(String sId) {
        loadSticky(false);

        try {
            tokenLock.lock();

            return stickySession != null ? stickySession.getLongValue(sId) : 0;
        } finally {
            tokenLock.unlock();
        }
    }

    /**
     * Any positive stored value counts as sticky.
     */
    public boolean isSticky(String sId) {
        return getStickyValue(sId) > 0;
    }

    /**
     * Copies the map into a new HashMap under the lock, so callers can change the result without
     * touching the cache.
     */
    public Map<String, Long> getStickyMap() {
        loadSticky(false);

        HashMap<String, Long> results = new HashMap<>();

        try {
            tokenLock.lock();

            AppCommonUtils.putJsonIntoMap(stickySession, results);
        } finally {
            tokenLock.unlock();
        }

        return results;
    }

    /**
     * On first use, fills stickySession from local config. When needRefresh is set and nothing was
     * found locally, it then asks the server. A local value, once present, stops the server fetch
     * even when needRefresh is true. Returns the cached object itself.
     */
    public JSONObject loadSticky(boolean needRefresh) {
        if (stickySession == null) {
            try {
                tokenLock.lock();

                String key = stickySessionKey();
                CommonConfigResult result = appContext.getCommonConfigManager().getConfig(key, false);
                if (result.result == CommonConfigResult.KeyCommonResult.NATIVE_OK &&
                        result.value != null) {
                    stickySession = JSON.parseObject(result.value);
                }
            } finally {
                tokenLock.unlock();
            }
        }

        if (stickySession == null && needRefresh) {
            refreshSticky();
        }

        return stickySession;
    }

    /**
     * On HTTP_OK, replaces the cache with the server value and posts
     * STICKY_SESSION_UPDATE_NOTIFICATION, even when that value is null. On any other result, it
     * returns the existing cache unchanged.
     */
    public JSONObject refreshSticky() {
        String key = stickySessionKey();
        CommonConfigResult result = appContext.getCommonConfigManager().getConfig(key, true);

        if (result.result == CommonConfigResult.KeyCommonResult.HTTP_OK) {
            if (result.value != null) {
                try {
                    tokenLock.lock();
                    stickySession = JSON.parseObject(result.value);
                } finally {
                    tokenLock.unlock();
                }
            }

            NotificationCenter.post("STICKY_SESSION_UPDATE_NOTIFICATION");
        }

        return stickySession;
    }

    /**
     * Loads the current map first, from the server if needed, so the change lands on top of it
     * rather than on an empty map. A sticky session gets the larger of the current time and
     * maxMsgId plus one. With maxMsgId 5 that is the current time; with a maxMsgId above the clock
     * it is that id plus one. Unsticking removes the key. Returns the setConfig result.
     */
    public boolean setSticky(String sId, boolean sticky, long maxMsgId) {
        boolean result = false;
        loadSticky(true);

        String newValue = null;

        try {
            tokenLock.lock();

            if (stickySession == null) {
                stickySession = new JSONObject();
            }

            if (sticky) {
                long time = System.currentTimeMillis();
                time = Math.max(maxMsgId + 1, time);
                stickySession.put(sId, time);
            } else {
                stickySession.remove(sId);
            }

            // Serialized under the lock so the written text matches the map just changed. The
            // config write below happens after the lock is released.
            newValue = stickySession.toJSONString();
        } finally {
            tokenLock.unlock();
        }

        if (newValue != null) {
            result = appContext.getCommonConfigManager().setConfig(stickySessionKey(),
                    newValue, appContext.getAccount().getGid());

            NotificationCenter.post("STICKY_SESSION_UPDATE_NOTIFICATION");
        }

        return result;
    }

    /**
     * Returns 0 when the value is missing or not a valid long.
     */
    public long getMaxReceiptEventId() {
        long id = 0;

        try {
            id = Long.parseLong(storage.get("kMaxReceiptEventId"));
        } catch (Exception e) {
        }

        return id;
    }

    public void setMaxReceiptEventId(long id) {
        storage.put("kMaxReceiptEventId", "" + id);
    }

    /**
     * Keyed only by the group id passed in, with no enterprise part.
     */
    private String announcementKey(String gid) {
        return "announcement:" + gid;
    }

    /**
     * Stores title, content, the current account's gid and the current time as JSON under the
     * group's key, passing gid as setConfig's third argument. Returns the setConfig result.
     */
    public boolean saveAnnouncement(String gid, String title, String content) {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("content", content);
        json.put("gid", appContext.getAccount().getGid());
        json.put("time", System.currentTimeMillis());

        boolean ret = appContext.getCommonConfigManager().setConfig(announcementKey(gid), json.toJSONString(), gid);

        return ret;
    }

    //获取公告内容，如需要从服务器刷新数据，传入true
    public NotificationItem getAnnouncement(String gid, boolean refresh) {
        // With refresh false, the local value is parsed whatever the result code. With refresh
        // true, only an HTTP_OK reply is used. The item takes title, content, the stored gid and
        // the save time, and null is returned when nothing usable is found.
        CommonConfigResult r = appContext.getCommonConfigManager().getConfig(announcementKey(gid), refresh);

        if (!refresh || r.result == CommonConfigResult.KeyCommonResult.HTTP_OK) {
            JSONObject json = JSON.parseObject(r.value);
            if (json != null) {
                NotificationItem item = new NotificationItem(json.getString("title"), json.getString("content"),
                        json.getLongValue("gid"), json.getLongValue("time"));
                return item;
            }
        }

        return null;
    }
}
