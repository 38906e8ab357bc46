/*
 * Builds the per-account storage layer for one signed-in user and hands out the stores, caches,
 * APIs and executors that the rest of the app uses. The constructor derives a database directory
 * name, a path map and a cipher key from the account. When the account has a token, it also queues
 * preload work. Each store and executor is created on first request and then shared; most are
 * built under this object's monitor. Session writes go through the session executor and message
 * and receipt writes through the message runner, usually after the in-memory cache has been
 * updated on the caller's thread. Many save methods block on the queued task's result so they can
 * return a success flag.
 */
package im.xinda.youdu.storage;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.EventNotifier;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.ReceiptInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutor;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.DeviceUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.Preferences;
import im.xinda.youdu.utils.task.AsyncTask2;
import im.xinda.youdu.utils.task.BackgroundJob;
import im.xinda.youdu.utils.task.SerialTaskRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataManager {
    /**
     * The account every derived value is built from; the constructor reads its user directory,
     * paths, token and ids.
     */
    private AccountInfo2 account;
    /**
     * Directory name from AppCommonUtils.getUserDirectory, handed to each database-backed
     * component (session, message, org, search, attachment, upgrade and avatar stores) when it is
     * built.
     */
    private String dbName;

    /**
     * Filled from the account on the first call to getPathMap or getPath and reused afterwards.
     */
    Map<FileUtils.PathType, String> pathMap;
    private Preferences userCache;

    /**
     * Derived once from the device UUID and kept for the life of this object.
     */
    private String cipherKey;

    private SessionDb sessionDao;
    private MessageDb messageDao;
    private OrgDatabaseManager orgDao;
    private OrgApi orgApi;
    private UpgradeChecker upgradeChecker;
    private UpgradeCache upgradeCache;
    private SearchStore searchStore;
    private AttachmentDatabase attachmentDatabase;
    private AttachmentDownloader attachmentDownloader;
    private UserDataCache preferenceStore;
    private FrequentDataApi frequentDataApi;
    private SettingCache settingCache;
    private OrgInfoCache orgInfoCache;
    private SecurityApi securityApi;
    private AvatarApi avatarApi;
    private AvatarCache avatarCache;
    private AppMenuStorage appMenuStorage;
    private CommonConfigManager commonConfigManager;
    private OnlineAttentionManager onlineAttentionManager;
    private AttachmentDao attachmentDao;

    /**
     * Executors start null and are built by their synchronized getters, so every caller of one
     * getter gets the same executor instance.
     */
    private TaskExecutor sessionDbExecutor;
    private SerialTaskRunner messageDbExecutor;
    private TaskExecutor orgDbExecutor;
    private TaskExecutor otherDbExecutor;
    private TaskExecutor headCheckExecutor;
    private TaskExecutor switchOrgExecutor;


    /**
     * Replaces only the account reference; the directory name, path map, user preferences, cipher
     * key and any stores already built keep the values taken from the earlier account.
     */
    public void setAccount(AccountInfo2 account) {
        this.account = account;
    }

    /**
     * The order matters: the directory name must be set before any store is built, and the path
     * map and cipher key are computed up front so later getters find them ready.
     */
    public DataManager(AccountInfo2 account) {
        super();
        this.account = account;

        this.dbName = AppCommonUtils.getUserDirectory(account);

        getPathMap();

        getCipherKey();

        // Without a token nothing is preloaded, and the executors stay unbuilt until a getter
        // first needs one.
        if (!StringUtils.isEmpty(account.getToken())) {
            if (LogUtils.debugEnabled) {
                LogUtils.debug("dataManager create :" + account.getUserId());
            }
            initDbExecutors();
        }
    }

    /**
     * Lazy and unsynchronized; the first call builds the map from the current account and later
     * calls return that same map.
     */
    public Map<FileUtils.PathType, String> getPathMap() {
        if (pathMap == null) {
            pathMap = FileUtils.getPathMap(account);
        }
        return pathMap;
    }

    /**
     * Falls back to getPathMap when the map is still null, so a lookup before the constructor's
     * call still works; an unknown key yields null from the map.
     */
    public String getPath(FileUtils.PathType key) {
        if (pathMap == null) {
            pathMap = getPathMap();
        }
        return pathMap.get(key);
    }

    /**
     * Preloading is queued only when this runs on the main thread; from any other thread the
     * method does nothing and stores load on first use instead.
     */
    private void initDbExecutors() {
        if (TaskExecutors.isMainThread()) {
            // Spreads the warm-up over four executors: org local data and attachment preload,
            // session preload, message and search preload, and opening the org database, so these
            // loads do not wait behind one another.
            getOtherDbExecutor().post(new Task() {
                @Override
                public void run()
                        throws Exception {
                    getOrgDao().getLocalDb();
                    getOrgInfoDao().preload();
                }
            });
            getSessionDbExecutor().post(new Task() {
                @Override
                public void run()
                        throws Exception {
                    getSessionDao().preload();
                }
            });
            getMessageDbExecutor().submitRunnable(new Task() {
                @Override
                public void run()
                        throws Exception {
                    getMessageDao().preload();
                    getMemberDao().preload();
                }
            });
            getOrgDbExecutor().post(new Task() {
                @Override
                public void run()
                        throws Exception {
                    getOrgDao().getOrgDb();
                }
            });
        }
    }

    public AccountInfo2 getAccount() {
        return account;
    }

    /**
     * Opens the per-user preferences named "<userId>_<orgId>". For example, user 1001 in org 2
     * gets "1001_2". The object is then kept, so a later account change does not reopen it.
     */
    public synchronized Preferences getUserCache() {
        if (userCache == null) {
            AccountInfo2 currentAccount = getAccount();
            String userSpName = currentAccount.getUserId() + "_" + currentAccount.getOrgId();
            userCache = Preferences.open(AppContext.instance.getContext(), userSpName);
        }
        return userCache;
    }

    public synchronized TaskExecutor getSessionDbExecutor() {
        if (sessionDbExecutor == null) {
            sessionDbExecutor = TaskExecutors.singleThread("sessionDBUpdateExecutor");
        }
        return sessionDbExecutor;
    }

    /**
     * Unlike the other executors this is a SerialTaskRunner, and tasks go in through submit or
     * submitRunnable rather than post.
     */
    public synchronized SerialTaskRunner getMessageDbExecutor() {
        if (messageDbExecutor == null) {
            messageDbExecutor = SerialTaskRunner.createNamed("messageDBUpdateExecutor");
        }
        return messageDbExecutor;
    }

    public synchronized TaskExecutor getOrgDbExecutor() {
        if (orgDbExecutor == null) {
            orgDbExecutor = TaskExecutors.singleThread("orgDBUpdateExecutor");
        }
        return orgDbExecutor;
    }

    public synchronized TaskExecutor getOtherDbExecutor() {
        if (otherDbExecutor == null) {
            otherDbExecutor = TaskExecutors.singleThread("otherDBUpdateExecutor");
        }
        return otherDbExecutor;
    }

    public synchronized TaskExecutor getHeadCheckExecutor() {
        if (headCheckExecutor == null) {
            headCheckExecutor = TaskExecutors.singleThread("headCheckExecutor");
        }
        return headCheckExecutor;
    }

    public synchronized TaskExecutor getSwitchOrgExecutor() {
        if (switchOrgExecutor == null) {
            switchOrgExecutor = TaskExecutors.singleThread("switchOrgExecutor");
        }
        return switchOrgExecutor;
    }

    /**
     * Fire-and-forget. The cache is updated at once on the calling thread so readers see the new
     * session before the queued database write runs. A null session is ignored.
     */
    public void saveSession(final Session session) {
        if (session != null) {
            getSessionDao().updateCache(session, true);
            getSessionDbExecutor().post(new Task() {
                @Override
                public void run()
                        throws Exception {
                    getSessionDao().updateSession(session);
                }
            });
        }
    }

    /**
     * Same cache-then-database order as saveSession, but the caller blocks until the session
     * executor has written the row.
     */
    public boolean saveSessionSync(final Session session)
            throws Exception {
        if (session != null) {
            getSessionDao().updateCache(session, true);
            AsyncTask2<Boolean> task = new AsyncTask2<Boolean>(new BackgroundJob<Boolean>() {
                @Override
                public Boolean call()
                        throws Exception {
                    return execute();
                }

                public Boolean execute() {
                    return getSessionDao().updateSession(session);
                }
            });
            getSessionDbExecutor().post(task);
            Boolean result = task.get();
            // A null task result counts as failure; a null session skips all work and reports
            // success.
            return result != null && result;
        }
        return true;
    }

    /**
     * Caches the whole list, then blocks while the session executor replaces the stored sessions
     * with it; a null or empty list touches neither the cache nor the database and reports true.
     */
    public boolean saveSessions(List<Session> sessions)
            throws Exception {
        if (sessions != null && sessions.size() > 0) {
            getSessionDao().cacheSessions(sessions);
            final List<Session> allSessions = sessions;
            AsyncTask2<Boolean> task = new AsyncTask2<Boolean>(new BackgroundJob<Boolean>() {
                @Override
                public Boolean call()
                        throws Exception {
                    return execute();
                }

                public Boolean execute() {
                    return getSessionDao().replaceAll(allSessions);
                }
            });
            getSessionDbExecutor().post(task);
            Boolean result = task.get();
            return result != null && result;
        }
        return true;
    }

    /**
     * Runs the read-compare-write on the session executor and blocks for the answer. It returns
     * false when the session is unknown and true when nothing needed changing or the write
     * succeeded.
     */
    public boolean updateMaxMsgId(final String sessionId, final long maxMsgId, final long activeTime,
                                  final boolean isNewMsg) {
        AsyncTask2<Boolean> task = new AsyncTask2<Boolean>(new BackgroundJob<Boolean>() {
            @Override
            public Boolean call()
                    throws Exception {
                return execute();
            }

            public Boolean execute() {
                Session session = getSessionDao().getSession(sessionId, true);
                if (session == null) {
                    return false;
                }
                // Only a strictly larger id moves the session forward. Example: with stored max
                // 10, an update to 12 is applied, while 10 or 9 leaves the session untouched and
                // returns true.
                if (maxMsgId > session.getMaxMsgId()) {
                    session.setMaxMsgId(maxMsgId);
                    session.setActiveTime(activeTime);
                    // For a new message the session is also made visible, and its last-read id is
                    // set to the same new max. With max 12, lastReadMsgId becomes 12.
                    if (isNewMsg) {
                        session.setVisibility(0);
                        session.setLastReadMsgId(maxMsgId);
                    }
                    getSessionDao().updateCache(session, true);
                    return getSessionDao().updateSession(session);
                }
                return true;
            }
        });
        getSessionDbExecutor().post(task);
        return task.get();
    }

    /**
     * Queued on the session executor; the session is looked up there, and an unknown id does
     * nothing at all.
     */
    public void markSessionRead(final String sessionId) {
        getSessionDbExecutor().post(new Task() {
            @Override
            public void run()
                    throws Exception {
                final Session session = getSessionDao().getSession(sessionId, true);
                if (session != null) {
                    // The read event and the "kSessionRead" notification are raised whenever the
                    // session exists, even if it was already fully read.
                    EventNotifier eventNotifier = AppContext.instance.getEventNotifier();
                    if (eventNotifier != null) {
                        eventNotifier.onSessionRead(sessionId);
                    }
                    if (!session.isAllRead()) {
                        // Max id and active time are captured before the hand-off so the
                        // message-level update uses the values the session was marked with.
                        final long maxId = session.getMaxMsgId();
                        final long activeTime = session.getActiveTime();
                        session.setLastReadMsgId(maxId);
                        session.setVisibility(0);
                        getSessionDao().updateSession(session);
                        getMessageDao().clearAtMsgIds(sessionId);

                        // Marking the individual messages read is moved to the global executor, so
                        // the session executor does not wait on it.
                        TaskExecutors.global().post(new Task() {
                            @Override
                            public void run()
                                    throws Exception {
                                getMessageDao().markRead(sessionId, maxId, activeTime);
                            }
                        });
                    }
                    NotificationCenter.post("kSessionRead", sessionId);
                }
            }
        });
    }

    /**
     * Only the stored session is removed through the session executor; nothing here waits for it
     * or touches messages.
     */
    public void removeSession(final String sessionId) {
        getSessionDbExecutor().post(new Task() {
            @Override
            public void run()
                    throws Exception {
                getSessionDao().removeSession(sessionId);
            }
        });
    }

    /**
     * Queued on the other-storage executor without waiting, so the search rows may still exist
     * when this returns.
     */
    public void deleteSessionSearch(final String sessionId) {
        getOtherDbExecutor().post(new Task() {
            @Override
            public void run()
                    throws Exception {
                getMemberDao().deleteBySession(sessionId);
            }
        });
    }

    /**
     * Removes only the listed message ids of the session from search storage, asynchronously on
     * the other-storage executor.
     */
    public void deleteSearchMessages(final String sessionId, final ArrayList<Long> tempIds) {
        getOtherDbExecutor().post(new Task() {
            @Override
            public void run()
                    throws Exception {
                getMemberDao().deleteMessages(sessionId, tempIds);
            }
        });
    }

    /**
     * Keeps the local favourite list in step with the server: a non-zero time adds the message as
     * a favourite at that time, 0 removes it.
     */
    public void updateFavTime(String sessionId, long msgId, long timex) {
        // The same three-key object is built for both add and remove, and the time decides which
        // storage call receives it.
        com.alibaba.fastjson.JSONObject fav = new com.alibaba.fastjson.JSONObject();
        fav.put("sessionId", sessionId);
        fav.put("msgId", msgId);
        fav.put("timex", timex);
        if (timex != 0L) {
            getStorage().addFavMsg(fav);
        } else {
            getStorage().removeFavMsg(fav);
        }
    }

    /**
     * Wraps the message in a one-element list for the asynchronous batch path; a null message is
     * ignored.
     */
    public void saveMessage(final MessageInfo msg) {
        if (msg != null) {
            final List<MessageInfo> msgList = new ArrayList<MessageInfo>();
            msgList.add(msg);
            saveMessagesAsync(msgList);
        }
    }

    /**
     * Blocking variant; the result is the batch save's flag, and a null message reports success.
     */
    public boolean saveMessageSync(final MessageInfo msg) {
        if (msg != null) {
            final List<MessageInfo> msgList = new ArrayList<MessageInfo>(1);
            msgList.add(msg);
            return saveMessagesSync(msgList);
        } else {
            return true;
        }
    }

    /**
     * Shared path for single, batch and state-change saves. A null or empty list does nothing and
     * returns true.
     */
    private boolean saveMessageBatch(final List<MessageInfo> messages, boolean sync) {
        if (messages != null && messages.size() > 0) {
            // Each message is cached before any database work, so it is readable at once even if a
            // later step fails.
            for (int i = 0; i < messages.size(); i++) {
                getMessageDao().cacheMessage(messages.get(i));
            }
            // Receipts built from the messages are saved first and synchronously; if that fails,
            // the messages stay cached but their write is never queued, and false is returned.
            List<ReceiptInfo> receipts = getMessageDao().buildReceipts(messages);
            if (!saveReceipts(receipts)) {
                return false;
            }
            AsyncTask2<Boolean> task = new AsyncTask2<Boolean>(new BackgroundJob<Boolean>() {
                @Override
                public Boolean call()
                        throws Exception {
                    return execute();
                }

                public Boolean execute() {
                    return getMessageDao().updateOrInsertMessages(messages);
                }
            });
            // The message write is always queued. Only the sync path waits for it; the async path
            // returns true straight away, whatever the write later reports.
            getMessageDbExecutor().submit(task);
            if (sync) {
                try {
                    return task.get();
                } catch (Exception e) {
                    LogUtils.error(e.toString());
                    return false;
                }
            }
        }
        return true;
    }

    public boolean saveReceipt(ReceiptInfo receiptInfo) {
        if (receiptInfo != null) {
            List<ReceiptInfo> tmpList = new ArrayList<>(1);
            tmpList.add(receiptInfo);
            return saveReceipts(tmpList);
        } else {
            return true;
        }
    }

    /**
     * Blocks on the message runner even when reached from the asynchronous save path, so a batch
     * save always waits for its receipts.
     */
    public boolean saveReceipts(List<ReceiptInfo> receipts) {
        if (receipts != null && receipts.size() > 0) {
            final List<ReceiptInfo> allReceipts = receipts;
            AsyncTask2<Boolean> task = new AsyncTask2<Boolean>(new BackgroundJob<Boolean>() {
                @Override
                public Boolean call()
                        throws Exception {
                    return execute();
                }

                public Boolean execute() {
                    return getMessageDao().saveReceipts(allReceipts);
                }
            });
            getMessageDbExecutor().submit(task);
            return task.get();
        } else {
            return true;
        }
    }

    /**
     * Returns nothing; any failure in receipts or the queued write is not reported to the caller.
     */
    public void saveMessagesAsync(List<MessageInfo> msgList) {
        saveMessageBatch(msgList, false);
    }

    public boolean saveMessagesSync(List<MessageInfo> msgList) {
        return saveMessageBatch(msgList, true);

    }

    /**
     * Queued on the other-storage executor; the removal is done by the store returned from
     * getOrgInfoDao, and nothing waits for it.
     */
    public void deleteAttachments(final String sessionId) {
        getOtherDbExecutor().post(new Task() {
            @Override
            public void run()
                    throws Exception {
                getOrgInfoDao().deleteBySession(sessionId);
            }
        });
    }

    /**
     * Saves one message on the message runner and blocks; a null result is reported as false.
     */
    public boolean updateMessage(final MessageInfo msg) {
        AsyncTask2<Boolean> task = new AsyncTask2<Boolean>(new BackgroundJob<Boolean>() {
            @Override
            public Boolean call()
                    throws Exception {
                return execute();
            }

            public Boolean execute() {
                // A message without an id is given one from getMinTempMsgId, used for both id and
                // temp id, inside the same queued task so the lookup and the save happen together.
                if (msg.getMsgId() == 0) {
                    long tempMsgId = getMessageDao().getMinTempMsgId(msg.getSessionId());
                    msg.setMsgId(tempMsgId);
                    msg.setTempId(tempMsgId);
                }
                return getMessageDao().saveMessage(msg);
            }
        });
        task.setPriority(-1);
        getMessageDbExecutor().submit(task);

        Boolean result = task.get();
        return result != null ? result : false;
    }

    /**
     * Each id is looked up on the calling thread. Messages whose state would change are collected
     * and saved together asynchronously; an empty list ends as a no-op in saveMessageBatch.
     */
    public void updateMessageStates(final String sessionID, final List<Long> msgIdList, final int state) {
        final List<MessageInfo> msgList = new ArrayList<>();
        // An id with no cached or stored message is skipped. Changes collected for the other ids
        // are still saved.
        for (int i = 0; i < msgIdList.size(); i++) {
            final long msgId = msgIdList.get(i);
            MessageInfo msgInfo = getMessageDao().getMessage(sessionID, msgId);
            if (msgInfo == null) {
                continue;
            }
            int newState = -1;
            // Maps the numeric request to a stored state: 0 unread, 1 read but not yet synced to
            // the server, 2 read; any other value is logged and changes nothing.
            switch (state) {
                case 0:
                    newState = MessageInfo.MsgState.MSG_UNREAD.getValue();
                    break;
                case 1:
                    newState = MessageInfo.MsgState.MSG_ISREAD_NOT_SERVER.getValue();
                    break;
                case 2:
                    newState = MessageInfo.MsgState.MSG_ISREAD.getValue();
                    break;
                default:
                    LogUtils.error("msg state error");
                    break;
            }
            // Example: ids [5, 6] with state 2, where 5 is already read and 6 is unread, saves
            // only message 6.
            if (newState != -1 && msgInfo.getMsgState() != newState) {
                msgList.add(msgInfo);
                msgInfo.setMsgState(newState);
            }
        }
        saveMessageBatch(msgList, false);
    }

    /**
     * Single-id convenience over updateMessageStates; the same state mapping and skipping rules
     * apply.
     */
    public void updateMessageState(final String sessionId, final long msgId, final int state) {
        final List<Long> msgIdList = new ArrayList<Long>();
        msgIdList.add(msgId);
        updateMessageStates(sessionId, msgIdList, state);
    }

    /**
     * The message cache is cleared on the calling thread, and the search and attachment removals
     * are queued without waiting. The method then blocks only on the message database delete.
     */
    public boolean deleteSessionAll(final String sessionId) {
        getMessageDao().clearMessageCache(sessionId);
        deleteSessionSearch(sessionId);
        deleteAttachments(sessionId);

        AsyncTask2<Boolean> task = new AsyncTask2<Boolean>(new BackgroundJob<Boolean>() {
            @Override
            public Boolean call()
                    throws Exception {
                return execute();
            }

            public Boolean execute() {
                return getMessageDao().deleteSession(sessionId);
            }
        });
        getMessageDbExecutor().submit(task);
        try {
            // The returned flag reflects only the message deletion; an exception while waiting is
            // logged and reported as false.
            return task.get();
        } catch (Exception e) {
            LogUtils.error(e.toString());
            return false;
        }
    }

    public void updateSearchMessageTime(final String sessionId, final long startMsgId, final long endMsgId) {
        getOtherDbExecutor().post(new Task() {
            @Override
            public void run()
                    throws Exception {
                getMemberDao().updateMessageTime(sessionId, startMsgId, endMsgId);
            }
        });
    }

    /**
     * Built on first use; the first null check skips locking once the store exists, and the
     * second, under the monitor, keeps two first callers from each building one.
     */
    public SessionDb getSessionDao() {
        if (sessionDao == null) {
            synchronized (this) {
                if (sessionDao == null) {
                    sessionDao = new SessionDb(this, dbName);
                }
            }
        }
        return sessionDao;
    }

    public MessageDb getMessageDao() {
        if (messageDao == null) {
            synchronized (this) {
                if (messageDao == null) {
                    messageDao = new MessageDb(this, dbName);
                }
            }
        }
        return messageDao;
    }

    public OrgDatabaseManager getOrgDao() {
        if (orgDao == null) {
            synchronized (this) {
                if (orgDao == null) {
                    orgDao = new OrgDatabaseManager(this, dbName);
                }
            }
        }
        return orgDao;
    }


    /**
     * The whole body holds this object's monitor, so the inner synchronized block and second null
     * check re-enter the same lock. The same shape repeats in the getters below.
     */
    public OrgApi getOrgApi() {
        synchronized (this) {
            if (orgApi == null) {
                synchronized (this) {
                    if (orgApi == null) {
                        orgApi = new OrgApi(this);
                    }
                }
            }
            return orgApi;
        }
    }

    public UpgradeChecker getUpgradeChecker() {
        synchronized (this) {
            if (upgradeChecker == null) {
                synchronized (this) {
                    if (upgradeChecker == null) {
                        upgradeChecker = new UpgradeChecker(this);
                    }
                }
            }
            return upgradeChecker;
        }
    }

    public UpgradeCache getUpgradeCache() {
        synchronized (this) {
            if (upgradeCache == null) {
                synchronized (this) {
                    if (upgradeCache == null) {
                        upgradeCache = new UpgradeCache(this, dbName);
                    }
                }
            }
            return upgradeCache;
        }
    }

    /**
     * Returns the shared SearchStore, which the search-related methods above use for deleting and
     * retiming indexed messages.
     */
    public SearchStore getMemberDao() {
        synchronized (this) {
            if (searchStore == null) {
                synchronized (this) {
                    if (searchStore == null) {
                        searchStore = new SearchStore(this, dbName);
                    }
                }
            }
            return searchStore;
        }
    }

    /**
     * Returns the shared AttachmentDao that deleteAttachments and the org preload use.
     */
    public AttachmentDao getOrgInfoDao() {
        synchronized (this) {
            if (attachmentDao == null) {
                synchronized (this) {
                    if (attachmentDao == null) {
                        attachmentDao = new AttachmentDao(this, dbName);
                    }
                }
            }
            return attachmentDao;
        }
    }

    public AttachmentDatabase getAttachmentDatabase() {
        synchronized (this) {
            if (attachmentDatabase == null) {
                synchronized (this) {
                    if (attachmentDatabase == null) {
                        attachmentDatabase = new AttachmentDatabase(this, dbName);
                    }
                }
            }
            return attachmentDatabase;
        }
    }

    /**
     * Uses the same outer-check-then-lock shape as the session, message and org stores rather than
     * locking on every call.
     */
    public AttachmentDownloader getAttachmentDownloader() {
        if (attachmentDownloader == null) {
            synchronized (this) {
                if (attachmentDownloader == null) {
                    attachmentDownloader = new AttachmentDownloader(this);
                }
            }
        }
        return attachmentDownloader;
    }

    /**
     * Returns the shared UserDataCache that updateFavTime writes favourites through.
     */
    public UserDataCache getStorage() {
        synchronized (this) {
            if (preferenceStore == null) {
                synchronized (this) {
                    if (preferenceStore == null) {
                        preferenceStore = new UserDataCache(this);
                    }
                }
            }
            return preferenceStore;
        }
    }

    public FrequentDataApi getFrequentDataApi() {
        synchronized (this) {
            if (frequentDataApi == null) {
                synchronized (this) {
                    if (frequentDataApi == null) {
                        frequentDataApi = new FrequentDataApi(this);
                    }
                }
            }
            return frequentDataApi;
        }
    }

    public SettingCache getSettingCache() {
        synchronized (this) {
            if (settingCache == null) {
                synchronized (this) {
                    if (settingCache == null) {
                        settingCache = new SettingCache(this);
                    }
                }
            }
            return settingCache;
        }
    }

    public OrgInfoCache getOrgInfoCache() {
        synchronized (this) {
            if (orgInfoCache == null) {
                synchronized (this) {
                    if (orgInfoCache == null) {
                        orgInfoCache = new OrgInfoCache(this);
                    }
                }
            }
            return orgInfoCache;
        }
    }

    public SecurityApi getSecurityApi() {
        synchronized (this) {
            if (securityApi == null) {
                synchronized (this) {
                    if (securityApi == null) {
                        securityApi = new SecurityApi(this);
                    }
                }
            }
            return securityApi;
        }
    }

    public AvatarApi getAvatarApi() {
        synchronized (this) {
            if (avatarApi == null) {
                synchronized (this) {
                    if (avatarApi == null) {
                        avatarApi = new AvatarApi(this);
                    }
                }
            }
            return avatarApi;
        }
    }

    public AvatarCache getAvatarCache() {
        synchronized (this) {
            if (avatarCache == null) {
                synchronized (this) {
                    if (avatarCache == null) {
                        avatarCache = new AvatarCache(this, dbName);
                    }
                }
            }
            return avatarCache;
        }
    }

    public AppMenuStorage getAppMenuStorage() {
        synchronized (this) {
            if (appMenuStorage == null) {
                synchronized (this) {
                    if (appMenuStorage == null) {
                        appMenuStorage = new AppMenuStorage(this);
                    }
                }
            }
            return appMenuStorage;
        }
    }

    public CommonConfigManager getCommonConfigManager() {
        synchronized (this) {
            if (commonConfigManager == null) {
                synchronized (this) {
                    if (commonConfigManager == null) {
                        commonConfigManager = new CommonConfigManager(this);
                    }
                }
            }
            return commonConfigManager;
        }
    }

    public OnlineAttentionManager getOnlineAttentionManager() {
        synchronized (this) {
            if (onlineAttentionManager == null) {
                synchronized (this) {
                    if (onlineAttentionManager == null) {
                        onlineAttentionManager = new OnlineAttentionManager(this);
                    }
                }
            }
            return onlineAttentionManager;
        }
    }

    /**
     * Takes the first 16 characters of the device's first UUID string. The result is cached, so
     * the device lookup happens once per instance.
     */
    public String getCipherKey() {
        if (cipherKey == null) {
            String UUID = DeviceUtils.getFirstUuid(AppContext.instance.getContext());
            cipherKey = UUID.substring(0, 16);
        }
        return cipherKey;
    }

}
