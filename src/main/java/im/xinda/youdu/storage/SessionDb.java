/*
 * Keeps a user's chat sessions in a local SQLite table, an in-memory cache and several JSON maps
 * in the user's preference store, and calls the server's session endpoints. Reads go through
 * getSession and getSessions, which prefer sessionCache and fall back to database queries, then
 * attach members and max-show ids. Writes go through updateCache, updateSession and replaceAll,
 * which use isUpdateNewer and mergeSession to keep the newer copy. The min-first, max-show and
 * native-first id maps and the background config are loaded lazily from preference strings and
 * rewritten in full after each change. Server calls post JSON through YDCipherHttp and turn
 * replies into Session objects with the parse methods.
 */
package im.xinda.youdu.storage;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tencent.wcdb.database.SQLiteException;

import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.db.table.DbModel;
import im.xinda.youdu.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlInfo;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.model.AssistantModel;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.model.ResponseParser;
import im.xinda.youdu.model.YDCipherHttp;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.utils.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class SessionDb extends DatabaseStore {


    /**
     * Session objects by id. Writers lock on this map. loadSessions and getSession hand out these
     * same instances, so mutating a returned session changes the cache.
     */
    private final Map<String, Session> sessionCache = new HashMap<>();

    /**
     * Set only after a database load succeeds. While false, or while the cache is empty,
     * loadSessions reads the table again.
     */
    private boolean sessionsLoaded = false;

    /**
     * Created on first use by getDbManager. getMembers and addMembers go through it to reach the
     * members table.
     */
    private MemberDao dbManager;

    /**
     * In-memory copies of the preference-store maps, keyed by session id. Each is null until its
     * getter loads it, and every setter writes the whole map back as a JSON array.
     */
    private HashMap<String, Long> minFirstMsgIds;
    private HashMap<String, Long> maxShowMsgIds;

    /**
     * Filled when the max-show id of a session is set to -1; see setMaxShowMsgId.
     */
    private HashMap<String, Long> nativeFirstMsgIds;
    /**
     * Parsed background config: entries keyed by session id plus a "global" fallback entry.
     */
    private JSONObject backgroundInfo;

    /**
     * Used by getSessions and getSessionsUnfiltered so only one thread at a time runs the
     * load-and-sort path.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * User-scoped preference store holding the JSON strings behind the three id maps and the
     * background config.
     */
    private Preferences kvStore;

    protected SessionDb(DataManager sender, String userId) {
        super(sender, userId);
        // Taken from the owner's user cache, so the stored maps are per user.
        this.kvStore = sender.getUserCache();

    }

    /**
     * Stores the session's unread count in the account's unread map; a negative count removes the
     * session's entry.
     */
    public void setUnreadCount(String sessionId, long count) {
        if (count < 0) {
            getOwner().getStorage().getUnreadCounts().remove(sessionId);
        } else {
            getOwner().getStorage().getUnreadCounts().put(sessionId, count);
        }
    }

    @Override
    protected String getDbFileName() {
        return "session.Db";
    }

    @Override
    protected int getVersion() {
        return 5;
    }

    @Override
    protected DbManager.DbUpgradeListener getUpgradeListener() {
        return upgradeCallback;
    }

    @Override
    protected DbManager.DbOpenListener getTableListener() {
        return tableListener;
    }

    /**
     * Synchronized so concurrent first calls share a single MemberDao over the same database.
     */
    protected synchronized MemberDao getDbManager() {
        if (dbManager == null) {
            dbManager = new MemberDao(getDb());
        }
        return dbManager;
    }

    private static DbManager.DbUpgradeListener upgradeCallback = new DbManager.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbManager dao, int oldVersion, int newVersion) {
            // Runs each one-step migration in turn. Upgrading from 2 to 5 runs the steps for 2, 3
            // and 4, each taking the schema one version up.
            while (oldVersion < newVersion) {
                switch (oldVersion) {
                    case 1:
                        addMaxShowIdColumn(dao);
                        break;
                    case 2:
                        fixAssistantSession(dao);
                        break;
                    case 3:
                        createIndexesV3(dao);
                        break;
                    // The last step. getVersion returns 5, so no step exists for version 5 or
                    // beyond.
                    case 4:
                        addRightColumnSafe(dao);
                    default:
                        break;
                }
                oldVersion++;
            }

        }
    };

    /**
     * Index creation runs whenever the Session table is reported opened, not only during an
     * upgrade.
     */
    private static DbManager.DbOpenListener tableListener = new DbManager.DbOpenListener() {
        @Override
        public void onTableOpened(DbManager dbManager, Class<?> tableClass) {
            if (tableClass == Session.class) {
                createIndexes(dbManager);
            }
        }
    };



    private static void addMaxShowIdColumn(DbManager db) {
        db.execNonQuery(Session.class, "ALTER TABLE 'sessions' ADD 'maxShowId' BIGINT NOT NULL DEFAULT 0");
    }

    private static void fixAssistantSession(DbManager dao) {
        try {
            // Only this fixed assistant session id is touched. A missing row leaves the database
            // unchanged, and a database error is logged rather than stopping the upgrade loop.
            Session session = dao.findById(Session.class, "assistant-10000");
            if (session != null) {
                session.setTitle(AssistantModel.suggestionsText);
                dao.update(session);
            }
        } catch (DbException e) {
            LogUtils.error(e.toString());
        }
    }

    /**
     * The step from version 3 to 4 reuses the same index creation as the open listener.
     */
    private static void createIndexesV3(DbManager db) {
        createIndexes(db);

    }

    /**
     * CREATE INDEX without IF NOT EXISTS throws in SQLite when the index already exists. The catch
     * logs it, so repeated table opens and the version 3 step do not fail. If the first statement
     * throws, the second index is not attempted.
     */
    private static void createIndexes(DbManager db) {
        try {
            db.getDatabase().execSQL("CREATE INDEX members_index ON members (sessionId) ");
            db.getDatabase().execSQL("CREATE INDEX sessions_active_time_index ON sessions (activeTime) ");
        } catch (Exception e) {
            LogUtils.error(e.toString());
        }
    }


    /**
     * Catches every exception, such as the column already existing. A failure is logged instead of
     * stopping the upgrade loop or the insert retry in saveSession.
     */
    private static void addRightColumnSafe(DbManager db) {
        try {
            addRightColumn(db);
        } catch (Exception e) {
            LogUtils.error(e.toString());
        }
    }

    private static void addRightColumn(DbManager db) throws DbException {

        db.execNonQuery(Session.class, "ALTER TABLE 'sessions' ADD 'right' INT NOT NULL DEFAULT 0");
        // Zeroes every stored version. Afterwards isUpdateNewer treats any server copy with a
        // positive version as newer, and fillSessionDetails refetches any session whose light copy
        // has a higher version, which brings in the new right values.
        db.execNonQuery(Session.class, "UPDATE 'sessions' SET 'version'=0");
    }

    /**
     * Compares version first, then activeTime. Only when both tie does it accept a higher
     * lastReadMsgId or maxMsgId. Example: old (v3, t100, read 5, max 9) and new (v3, t100, read 5,
     * max 12) gives true. New (v2, t999) gives false because version decides first. Identical
     * copies give false.
     */
    public static boolean isUpdateNewer(Session oldSession, Session newSession) {
        if (newSession.getVersion() > oldSession.getVersion()) {
            return true;
        } else if (newSession.getVersion() < oldSession.getVersion()) {
            return false;
        }

        if (newSession.getActiveTime() > oldSession.getActiveTime()) {
            return true;
        } else if (newSession.getActiveTime() < oldSession.getActiveTime()) {
            return false;
        }

        if (newSession.getLastReadMsgId() > oldSession.getLastReadMsgId()) {
            return true;
        }


        if (newSession.getMaxMsgId() > oldSession.getMaxMsgId()) {
            return true;
        }

        return false;
    }

    /**
     * Merges two copies into one of them in place. With both non-null, it keeps the object with
     * the higher version (the first on a tie) and raises its firstMsgId, lastReadMsgId, maxMsgId
     * and activeTime to the larger of the pair. Example: first (v4, firstMsgId 10) and second (v3,
     * firstMsgId 20) yields the first object with firstMsgId 20. If either copy is null, the other
     * is returned unchanged.
     */
    public static Session mergeSession(Session first, Session second) {
        Session dest = first != null ? first : second;
        if (first != null && second != null) {
            long firstMsgId = Math.max(first.getFirstMsgId(), second.getFirstMsgId());
            long lastReadMsgId = Math.max(first.getLastReadMsgId(), second.getLastReadMsgId());
            long maxMsgId = Math.max(first.getMaxMsgId(), second.getMaxMsgId());
            long activeTime = Math.max(first.getActiveTime(), second.getActiveTime());
            if (first.getVersion() < second.getVersion()) {
                dest = second;
            }
            dest.setFirstMsgId(firstMsgId);
            dest.setLastReadMsgId(lastReadMsgId);
            dest.setMaxMsgId(maxMsgId);
            dest.setActiveTime(activeTime);
            dest.setTitle(second.getTitle()); //use new title
        }
        return dest;
    }

    /**
     * Puts each non-null session into the cache under its id, replacing any entry without a
     * freshness check. It also reports each firstMsgId to setMinFirstMsgId. Always returns true.
     */
    protected boolean cacheSessions(List<Session> sessions) {
        synchronized (sessionCache) {
            for (Session session : sessions) {
                if (session != null) {
                    sessionCache.put(session.getSessionId(), session);
                    this.setMinFirstMsgId(session.getSessionId(), session.getFirstMsgId());
                }
            }
        }
        return true;
    }

    /**
     * With fullReplace, a cached copy is replaced only when isUpdateNewer says the incoming one is
     * newer. Without it, the incoming copy is merged with any cached one through mergeSession and
     * always stored. Returns whether the cache was written.
     */
    protected boolean updateCache(Session session, boolean fullReplace) {
        boolean result = true;

        synchronized (sessionCache) {
            String id = session.getSessionId();
            Session loaded = sessionCache.get(id);
            // True when nothing is cached or when merging; only a full replace of an existing
            // entry needs the freshness check.
            result = loaded == null || !fullReplace;
            if (!result) {
                result = isUpdateNewer(loaded, session);
            }
            if (result) {
                if (!fullReplace) {
                    // The merge may return the cached object itself when that object has the
                    // higher or equal version, so what gets stored can be a different instance
                    // from the argument.
                    session = mergeSession(loaded, session);
                }
                sessionCache.put(id, session);
            }
        }

        // Runs outside the cache lock. Even a rejected full replace still reports the incoming
        // firstMsgId; setMinFirstMsgId only lowers a stored value once its map is loaded.
        if (session != null) {
            this.setMinFirstMsgId(session.getSessionId(), session.getFirstMsgId());
        }
        return result;
    }

    public boolean matchesVersion(String sessionId, long version) {
        // Reads without loading members, so a session found only in the database is not cached. A
        // missing session yields false.
        Session session = getSession(sessionId, false);
        if (session != null) {
            return session.getVersion() == version;
        }
        return false;
    }

    /**
     * True when the session has messages beyond its first id. firstId comes from the min-first
     * map, falling back to the session's own firstMsgId when the map gives 0. Example: min-first
     * 40 and maxMsgId 45 gives true. With maxMsgId 40 it gives false, unless the session is an org
     * group whose initiator is the current account gid.
     */
    private boolean needsRefresh(Session session, long currentAssociateId) {

        long firstId = getMinFirstMsgId(session.getSessionId());
        if (firstId == 0L) {
            firstId = session.getFirstMsgId();
        }
        if (session.getMaxMsgId() <= firstId) {
            if (session.isOrgGroup() &&
                    session.getInitiator() == currentAssociateId) {
                // 社区只对自己处于 Admin 状态的维护
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns sessions sorted by Session's natural order, with max-show ids and members attached.
     * Returns null only when the cache is not used and the database query yields nothing.
     */
    private List<Session> loadSessions() {
        List<Session> sessions = null;

        // The cache serves the list only after a successful database load and only while it holds
        // entries. The new list holds the cached instances, so the loop below also updates the
        // cache.
        if (sessionsLoaded && sessionCache != null && sessionCache.size() > 0) {
            sessions = new ArrayList<>();
            synchronized (sessionCache) {
                for (Session session : sessionCache.values()) {
                    sessions.add(session);
                }
            }
        } else {
            String sql = Selector.from(Session.class, "sessions").toString();
            sessions = querySessions(sql);
            // No table, no rows or a database error. sessionsLoaded stays false, so the next call
            // queries again.
            if (sessions == null) {
                return null;
            }
            this.cacheSessions(sessions);
            sessionsLoaded = true;
        }

        Collections.sort(sessions);

        for (Session session : sessions) {
            // Replaces whatever maxShowId the row held with the preference-store value, or 0 when
            // the session has none.
            session.setMaxShowId(this.getMaxShowMsgId(session.getSessionId()));
            if (session.getMemberIds() == null) {
                List<Long> members = this.getMembers(session.getSessionId());
                // Only sessions with a null member list are filled. An empty list is left as it
                // is.
                session.setMemberIds(members);
            }
        }
        return sessions;
    }

    /**
     * Removes, in place, sessions that should not be listed. A service session stays only when the
     * owner's session DAO finds the session named by its display id. A chat session stays when
     * needsRefresh is true and, for custom types, more than 2 ids separate firstMsgId and
     * maxMsgId. A custom-type session is still dropped while MessageUtils reports offline. Every
     * other session is removed.
     */
    public void filterSessions(List<Session> sessions) {

        // The account gid that needsRefresh compares with an org group's initiator.
        long currentAssociateId = getOwner().getAccount().getGid();
        if (sessions != null) {
            for (int i = 0; i < sessions.size(); ++i) {
                Session session = sessions.get(i);
                if (session.isServiceSession()) {
                    Session associate = getOwner().getSessionDao().getSession(session.getDisplayId(), false);
                    if (associate == null) {
                        sessions.remove(i);
                        // Steps the index back so the element shifted into slot i is checked next.
                        i--;
                    }
                } else if (needsRefresh(session, currentAssociateId) &&
                        session.isChatType() && (!session.isCustomType() || session.getMaxMsgId() - session.getFirstMsgId() > 2)
                        ) {
                    // Example: a custom-type session with firstMsgId 10 and maxMsgId 15 passes the
                    // gap check since 5 > 2, but is removed here while offline. With maxMsgId 12
                    // the gap is only 2, so it reaches the final branch and is removed there.
                    if (session.isCustomType() && MessageUtils.isOffline()) {
                        sessions.remove(i);
                        i--;
                    }
                } else {
                    sessions.remove(i);
                    i--;
                }
            }
        }
    }


    /**
     * Loads under the lock, then filters the freshly built list. Filtering removes items from that
     * list only, not from the cache. Never returns null.
     */
    public List<Session> getSessions() {
        try {
            lock.lock();
            List<Session> sessionList = loadSessions();
            filterSessions(sessionList);
            return sessionList != null ? sessionList : new ArrayList<Session>();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Same load as getSessions without filterSessions, so service, non-chat and custom sessions
     * that getSessions would drop are all included.
     */
    public List<Session> getSessionsUnfiltered() {
        try {
            lock.lock();
            List<Session> sessionList = loadSessions();
            return sessionList != null ? sessionList : new ArrayList<Session>();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Writes every session through saveSession inside one transaction, creating the table first if
     * needed. The in-memory cache is left as it is. Returns false when the transaction throws a
     * DbException.
     */
    protected boolean replaceAll(final List<Session> sessions) {
        boolean result = true;
        try {
            this.getDb().runInTransaction(new DbManager.DbTransaction() {
                @Override
                public void run() throws DbException {
                    getDb().createTableIfNotExist(Session.class);
                    for (Session session : sessions) {
                        saveSession(session);
                    }
                }
            });
        } catch (DbException e) {
            LogUtils.error(e);
            result = false;
        }
        return result;
    }

    /**
     * Inserts the row with Session's own SQL and bound values, then stores its members. An insert
     * into a table that lacks the right column fails with a missing-column error. That case adds
     * the column and retries the insert once. Any other SQLite error is rethrown as DbException so
     * an enclosing transaction sees it.
     */
    private void saveSession(Session session) throws DbException {
        if (session != null) {
            try {
                getDb().getDatabase().execSQL(Session.getInsertSql(), session.toValueArray());
            } catch (SQLiteException e) {
                String error = e.toString();

                if (error.contains("table sessions has no column named right")) {
                    // Adding the column also zeroes every stored version; see addRightColumn.
                    addRightColumnSafe(getDb());
                    getDb().getDatabase().execSQL(Session.getInsertSql(), session.toValueArray());
                } else {
                    throw new DbException(e);
                }
            }
            // Members are saved only when the session carries a non-null list.
            addMembers(session.getSessionId(), session.getMemberIds());
        }
    }

    /**
     * Looks in the cache first. A cached session with no members gets them from getMembers and is
     * merged back into the cache. On a cache miss the row is read from the database, and it is
     * cached only when loadMember is true. A call with false for an uncached session therefore
     * queries the database every time.
     */
    public Session getSession(String sessionId, boolean loadMember) {
        Session session = null;
        if (sessionId != null) {
            session = sessionCache.get(sessionId);
        }

        if (session != null) {
            // The cached list is empty here, so getMembers falls back to the members table.
            if (session.getMemberIds() == null || session.getMemberIds().size() == 0) {
                session.setMemberIds(this.getMembers(sessionId));
                this.updateCache(session, false);
            }
        } else {
            String sql = Selector.from(Session.class, "sessions")
                    .where( "sessionId", "=", sessionId).toString();
            List<Session> sessions = querySessions(sql);
            if (sessions != null) {
                // executeQuery returns null rather than an empty list, so a non-null result always
                // has a first element.
                session = sessions.get(0);
            }
            if (session != null && loadMember) {
                session.setMemberIds(this.getMembers(session.getSessionId()));
                this.updateCache(session, false);
            }
        }
        return session;
    }

    /**
     * Compares against the database row, not the cache. The merged copy is written only when no
     * row exists or isUpdateNewer accepts the new one. Returns true even when the write is skipped
     * as not newer, and false only on DbException. The cache is not touched.
     */
    protected boolean updateSession(Session session) {
        boolean result;
        try {
            Session oldSession = null;
            String sql = Selector.from(Session.class, "sessions")
                    .where("sessionId", "=", session.getSessionId()).toString();
            List<Session> sessions = querySessions(sql);
            if (sessions != null) {
                oldSession = sessions.get(0);
            }

            if (oldSession == null || isUpdateNewer(oldSession, session)) {
                // With no stored row, mergeSession returns the incoming session unchanged.
                final Session finalSession = mergeSession(oldSession, session);
                this.getDb().runInTransaction(new DbManager.DbTransaction() {
                    @Override
                    public void run() throws DbException {
                        getDb().createTableIfNotExist(finalSession.getClass());
                        saveSession(finalSession);
                    }
                });
            }

            result = true;
        } catch (DbException e) {
            LogUtils.error(e);
            result = false;
        }
        return result;
    }

    /**
     * Deletes the row, then removes the session from the cache and from all three preference-store
     * id maps, writing each map back. A DbException from the delete skips all of these steps.
     */
    protected void removeSession(final String sessionId) {
        try {
            getDb().deleteById(Session.class, sessionId);
            synchronized (sessionCache) {
                sessionCache.remove(sessionId);
            }
            // Assigning the loaded map to the field makes later reads use this edited copy.
            maxShowMsgIds = this.getMaxShowMsgIds();
            maxShowMsgIds.remove(sessionId);
            this.saveMaxShowMsgIds(maxShowMsgIds);

            minFirstMsgIds = this.getMinFirstMsgIds();
            minFirstMsgIds.remove(sessionId);
            this.saveMinFirstMsgIds(minFirstMsgIds);

            nativeFirstMsgIds = this.getNativeFirstMsgIds();
            nativeFirstMsgIds.remove(sessionId);
            this.saveNativeFirstMsgIds(nativeFirstMsgIds);

        } catch (DbException e) {
            LogUtils.error(e.toString());
        }
    }

    /**
     * Returns the cached member list when it has entries. Otherwise reads member gids from the
     * members table through MemberDao, without caching them.
     */
    public List<Long> getMembers(String sessionId) {
        Session session = sessionCache.get(sessionId);
        if (session == null || session.getMemberIds() == null || session.getMemberIds().size() <= 0) {
            return this.getDbManager().getMemberGids(sessionId);
        }
        return session.getMemberIds();
    }

    /**
     * Returns false without writing when members is null; otherwise returns MemberDao's result.
     */
    protected boolean addMembers(String sessionId, List<Long> members) throws DbException {
        boolean result = false;
        if (members != null) {
            result = this.getDbManager().saveMembers(sessionId, members);
        }
        return result;
    }

    /**
     * Fills light sessions in place with local details and refetches stale ones from the server. A
     * session is refetched when it is missing locally, has a lower version than the light copy, or
     * has no members. Sessions found locally first get members, rights, title, cell id, deleted
     * flag, initiator, type and group copied over. Returns false when the server returns a
     * different number of sessions than were requested.
     */
    public boolean fillSessionDetails(List<Session> light_list) {
        boolean result = true;
        List<String> ids = new ArrayList<>();

        List<Session> newSessionList = null;
        for (Session lightSession : light_list) {
            String sessionId = lightSession.getSessionId();

            // Loading with members also caches the database copy, so the checks below see its
            // member list.
            Session fullSession = this.getSession(sessionId, true);
            if (fullSession == null
                    || fullSession.getVersion() < lightSession.getVersion()
                    || fullSession.getMemberIds() == null
                    || fullSession.getMemberIds().size() == 0) {
                ids.add(sessionId);
            }
            if (fullSession != null) {

                lightSession.setMemberIds(fullSession.getMemberIds());
                lightSession.setSessionRight(fullSession.getSessionRight());
                lightSession.setTitle(fullSession.getTitle());
                lightSession.setCellId(fullSession.getCellId());
                lightSession.setDeleted(fullSession.isDeleted());
                lightSession.setInitiator(fullSession.getInitiator());
                lightSession.setType(fullSession.getType());
                lightSession.setGroup(fullSession.isGroup());
                lightSession.setRight(fullSession.getRight());
            }
        }

        if (ids.size() > 0) {
            newSessionList = this.fetchSessions(ids);
            // A count mismatch only flags the result; the list is still updated with whatever came
            // back.
            if (newSessionList.size() != ids.size()) {
                result = false;
            }
            // Example: light list [A, B, C] with ids [B, C] and a server reply holding only B. A
            // keeps its copied local details, B is replaced by the server copy, C is removed, and
            // the method returns false.
            for (int index = 0; index < light_list.size(); index++) {
                String sessionId = light_list.get(index).getSessionId();
                // Matching is by id, so the order of the server reply does not matter.
                int newListIndex = -1;
                for (int j = 0; j < newSessionList.size(); j++) {
                    if (sessionId.equals(newSessionList.get(j).getSessionId())) {
                        newListIndex = j;
                        break;
                    }
                }
                if (newListIndex != -1) {
                    light_list.set(index, newSessionList.get(newListIndex));
                } else if (ids.contains(sessionId)) {
                    // Only requested ids are dropped. A light session that was never requested
                    // stays even though the reply lacks it.
                    light_list.remove(index);
                    index--;
                }
            }
        }
        return result;
    }

    /**
     * Posts {req:{from, count}} and parses the reply's sessList through parseSession. Those
     * entries carry only ids, times, version and visibility, with no comm details. An error reply
     * yields null.
     */
    public List<Session> fetchHistorySnippets(long requestMsgId, int maxCount) {
        JSONObject reqJson = new JSONObject();
        reqJson.put("from", requestMsgId);
        reqJson.put("count", maxCount);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("req", reqJson);
        return YDCipherHttp.post(YDURL.Session.HistorySnippet, jsonObject.toJSONString(), new ResponseParser<List<Session>>() {
            @Override
            public List<Session> parseSuccess(YDHttpResponse response) {


                return parseSessions(response.getJsonBody());

            }

            @Override
            public List<Session> parseError(YDHttpResponse response) {
                return null;
            }
        });
    }

    /**
     * Works like fetchHistorySnippets but for unread sessions, always starting from 0 and sending
     * no count.
     */
    public List<Session> fetchUnreadSnippets() {
        JSONObject jsonObject = new JSONObject();
        JSONObject reqJson = new JSONObject();
        reqJson.put("from", 0);
        jsonObject.put("req", reqJson);

        return YDCipherHttp.post(YDURL.Session.UnreadSnippet, jsonObject.toJSONString(), new ResponseParser<List<Session>>() {
            @Override
            public List<Session> parseSuccess(YDHttpResponse response) {


                return parseSessions(response.getJsonBody());

            }


            @Override
            public List<Session> parseError(YDHttpResponse response) {
                return null;
            }
        });
    }

    /**
     * Fetches one session by id. When the local copy's maxMsgId is lower than the server's, the
     * max-show id is reset to 0 both in storage and on the returned session. Returns null when the
     * server returns nothing.
     */
    public Session getSessionFromServer(String sessionId) {
        List<String> ids = new ArrayList<>();
        ids.add(sessionId);
        Session session = null;
        List<Session> sessions = this.fetchSessions(ids);
        // fetchSessions turns error replies into an empty list, so this size check also covers
        // failures.
        if (sessions.size() > 0) {
            session = sessions.get(0);
            Session old = this.getSession(sessionId, true);
            if (old != null && old.getMaxMsgId() < session.getMaxMsgId()) {
                getOwner().getSessionDao().setMaxShowMsgId(sessionId, 0L);
                session.setMaxShowId(0);
            }
        }
        return session;
    }

    /**
     * Wraps one session id and message id as a single pair for removeSessions.
     */
    public boolean removeRemoteSession(String sessionId, Long msgId) {
        List<Pair<String, Long>> pairs = new ArrayList<>();
        Pair<String, Long> pair = new Pair<>(sessionId, msgId);
        pairs.add(pair);
        return removeSessions(pairs);
    }


    /**
     * Posts {session:[{id, msgId}, ...]} for the given sessions, with no req wrapper. The fixed
     * assistant session id is left out. If nothing remains, it returns true without a request. A
     * null list returns false.
     */
    public boolean removeSessions(List<Pair<String, Long>> sessions) {
        boolean result = false;
        if (sessions != null) {

            JSONArray ids = new JSONArray();
            for (int i = 0; i < sessions.size(); ++i) {
                if (!sessions.get(i).first.equals("assistant-10000")) {
                    JSONObject j = new JSONObject();
                    j.put("id", sessions.get(i).first);
                    j.put("msgId", sessions.get(i).second);
                    ids.add(j);
                }
            }
            if (ids.size() == 0) {
                return true;
            }
            JSONObject reqJson = new JSONObject();
            reqJson.put("session", ids);

            result = YDCipherHttp.post(YDURL.Session.Remove, reqJson.toJSONString(), new ResponseParser<Boolean>() {
                @Override
                public Boolean parseSuccess(YDHttpResponse response) {
                    return true;
                }

                @Override
                public Boolean parseError(YDHttpResponse response) {
                    return false;
                }
            });
        }
        return result;
    }

    /**
     * isOrg selects the RCA update endpoint. Success returns the parsed session and a null
     * message. A status-code error whose JSON status code is 1007 returns a blank Session flagged
     * deleted, with no message. Every other error returns a null session with the server prompt.
     */
    public Pair<Session, String> updateTitle(boolean isOrg, String sessionId, String title, boolean beforeClear) {
        JSONObject reqJson = new JSONObject();
        reqJson.put("sessionId", sessionId);
        reqJson.put("title", title);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("req", reqJson);

        return YDCipherHttp.post(
                isOrg ? YDURL.RCA.SessionUpdate : YDURL.Session.TitleUpdated,
                jsonObject.toJSONString(),
                new ResponseParser<Pair<Session, String>>() {
                    @Override
                    public Pair<Session, String> parseSuccess(YDHttpResponse response) {
                        Session session = parseCommSessionSimple(response.getJsonBody());
                        return new Pair<>(session, null);
                    }

                    @Override
                    public Pair<Session, String> parseError(YDHttpResponse response) {
                        if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorMessage())) {
                            int code = response.getJsonBody().getJSONObject("status").getInteger("code");
                            if (code == 1007) {
                                Session session = new Session();
                                session.setDeleted(true);
                                return new Pair<Session, String>(session, null);
                            }
                        }
                        return new Pair<>(null, response.getPrompt());
                    }
                }
        );
    }

    /**
     * A null or empty member list returns null without a request. An empty removal list is passed
     * so that only the add key is sent.
     */
    public Pair<Session, String> updateMembers(boolean isOrg, String sessionId, List<Long> members) {

        if (members == null || members.size() == 0) {
            return null;
        }
        return this.sendMemberUpdate(isOrg, sessionId, members, new ArrayList<Long>());
    }

    /**
     * A null or empty member list returns null without a request. An empty add list is passed so
     * that only the rem key is sent.
     */
    public Pair<Session, String> removeMembers(boolean isOrg, String sessionId, List<Long> members) {

        if (members == null || members.size() == 0) {
            return null;
        }
        return this.sendMemberUpdate(isOrg, sessionId, new ArrayList<Long>(), members);
    }

    /**
     * Sends the add and rem keys only when non-empty, so both lists must be non-null. Reply
     * handling matches updateTitle, including the deleted placeholder for status code 1007.
     */
    private Pair<Session, String> sendMemberUpdate(boolean isOrg, String sessionId, List<Long> add, List<Long> rem) {
        JSONObject reqJson = new JSONObject();
        reqJson.put("sessionId", sessionId);
        if (add.size() > 0) {
            reqJson.put("add", add);
        }
        if (rem.size() > 0) {
            reqJson.put("rem", rem);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("req", reqJson);

        return YDCipherHttp.post(
                isOrg ? YDURL.RCA.SessionUpdate : YDURL.Session.MemberUpdated,
                jsonObject.toJSONString(),
                new ResponseParser<Pair<Session, String>>() {
                    @Override
                    public Pair<Session, String> parseSuccess(YDHttpResponse response) {
                        Session session = parseCommSessionSimple(response.getJsonBody());
                        return new Pair<>(session, null);
                    }

                    @Override
                    public Pair<Session, String> parseError(YDHttpResponse response) {
                        if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorMessage())) {
                            int code = response.getJsonBody().getJSONObject("status").getInteger("code");
                            if (code == 1007) {
                                Session session = new Session();
                                session.setDeleted(true);
                                return new Pair<Session, String>(session, null);
                            }
                        }
                        return new Pair<>(null, response.getPrompt());
                    }
                }
        );
    }

    /**
     * A missing sessList yields an empty list. Entries that fail to parse become null elements,
     * because parseSession returns null on JSONException.
     */
    protected List<Session> parseSessions(JSONObject jsonObject) {
        List<Session> list = new ArrayList<>();
        JSONArray sessions = jsonObject.getJSONArray("sessList");
        if (sessions != null) {
            for (int i = 0; i < sessions.size(); i++) {
                Session session = this.parseSession(sessions.getJSONObject(i));
                list.add(session);
            }
        }

        return list;

    }

    /**
     * Same shape as parseSessions, but each element is read with parseCommSession.
     */
    protected List<Session> parseSessionsWithComm(JSONObject jsonObject) {
        List<Session> list = new ArrayList<>();
        JSONArray sessions = jsonObject.getJSONArray("sessList");
        if (sessions != null) {
            for (int i = 0; i < sessions.size(); i++) {
                Session session = this.parseCommSession(sessions.getJSONObject(i));
                list.add(session);
            }
        }

        return list;

    }

    /**
     * Reads the shared session fields from the nested commSession object. The per-user fields
     * lastReadMsgId, firstMsgId, sessionRight and visibility come from the outer object. A missing
     * member array gives an empty member list. A JSONException is logged and the method returns
     * null.
     */
    public Session parseCommSession(JSONObject jsonObject) {
        Session session = null;
        try {
            JSONObject commSession = jsonObject.getJSONObject("commSession");
            session = new Session();
            session.setSessionId(commSession.getString("sessionId"));
            session.setType(commSession.getIntValue("type"));
            session.setGroup(commSession.getBoolean("isGroup"));
            session.setMaxMsgId(commSession.getLong("maxMsgId"));
            session.setActiveTime(commSession.getLong("activeTime"));
            session.setVersion(commSession.getIntValue("version"));
            session.setTitle(commSession.getString("title"));
            session.setInitiator(commSession.getLong("initiator"));
            session.setRight(commSession.getIntValue("right"));

            JSONArray members = commSession.getJSONArray("member");
            List<Long> list = new ArrayList<>();
            if (members != null) {
                for (int i = 0; i < members.size(); ++i) {
                    list.add(members.getLong(i));
                }
            }
            session.setMemberIds(list);

            session.setLastReadMsgId(jsonObject.getLong("lastReadMsgId"));
            session.setFirstMsgId(jsonObject.getLong("firstMsgId"));
            session.setSessionRight(jsonObject.getIntValue("sessionRight"));
            session.setVisibility(jsonObject.getIntValue("visibility"));
        } catch (JSONException e) {
            LogUtils.error(e.toString());
            session = null;
        }
        return session;
    }

    /**
     * Reads a light entry without commSession, so no title, type, members or rights are set. As a
     * side effect of parsing, a nonzero remMsgId is passed to the owner storage's updateMaxMsgId
     * for this session.
     */
    public Session parseSession(JSONObject json) {
        Session session = null;
        try {
            session = new Session();
            session.setSessionId(json.getString("sessionId"));
            session.setMaxMsgId(json.getLong("maxMsgId"));
            session.setActiveTime(json.getLong("activeTime"));
            session.setVersion(json.getIntValue("version"));
            session.setLastReadMsgId(json.getLong("lastReadMsgId"));
            session.setFirstMsgId(json.getLong("firstMsgId"));

            session.setVisibility(json.getIntValue("visibility"));
            // getLongValue gives 0 for an absent key, so entries without remMsgId skip the update.
            long remMsgId = json.getLongValue("remMsgId");
            if (remMsgId != 0) {
                getOwner().getStorage().updateMaxMsgId(session.getSessionId(), remMsgId, true);
            }
        } catch (JSONException e) {
            LogUtils.error(e.toString());
            session = null;
        }
        return session;
    }

    /**
     * Reads only the commSession part, for replies to update calls. Unlike parseCommSession, it
     * sets none of the read, first-message, right or visibility fields from the outer object, and
     * it expects the member array to be present.
     */
    public Session parseCommSessionSimple(JSONObject jsonObject) {
        Session session = null;
        try {
            JSONObject commSession = jsonObject.getJSONObject("commSession");
            session = new Session();
            session.setSessionId(commSession.getString("sessionId"));
            session.setType(commSession.getIntValue("type"));
            session.setGroup(commSession.getBoolean("isGroup"));
            session.setMaxMsgId(commSession.getLong("maxMsgId"));
            session.setActiveTime(commSession.getLong("activeTime"));
            session.setVersion(commSession.getIntValue("version"));
            session.setTitle(commSession.getString("title"));
            session.setInitiator(commSession.getLong("initiator"));
            session.setRight(commSession.getIntValue("right"));

            JSONArray members = commSession.getJSONArray("member");
            List<Long> list = new ArrayList<>();
            for (int i = 0; i < members.size(); ++i) {
                list.add(members.getLong(i));
            }
            session.setMemberIds(list);
        } catch (JSONException e) {
            LogUtils.error(e.toString());
            session = null;
        }
        return session;
    }


    /**
     * Returns null in three cases: the table does not exist, the query returns no rows, or a
     * DbException occurs. Callers rely on a non-null result being non-empty.
     */
    private List<Session> executeQuery(SqlInfo sqlInfo) {
        List<Session> sessions = null;
        try {
            if (!getDb().tableIsExist(Session.class)) {
                return null;
            }
            List<DbModel> result = getDb().findDbModelAll(sqlInfo);
            if (result == null || result.size() == 0) {
                return null;
            }
            sessions = new ArrayList<>();
            for (int i = 0; i < result.size(); i++) {
                Session queryResult = Session.fromCursor(result.get(i));
                sessions.add(queryResult);
            }
        } catch (DbException e) {
            LogUtils.error(e.toString());
            sessions = null;
        }
        return sessions;
    }

    private List<Session> querySessions(String sql) {
        return executeQuery(new SqlInfo(sql));
    }

    /**
     * Loads the map into the field on first call. An absent session reads as 0, which needsRefresh
     * treats as having no stored value.
     */
    public long getMinFirstMsgId(String sessionId) {
        long result = 0;
        if (minFirstMsgIds == null) {
            minFirstMsgIds = this.getMinFirstMsgIds();
        }
        if (minFirstMsgIds.containsKey(sessionId)) {
            result = minFirstMsgIds.get(sessionId);
        }
        return result;
    }

    /**
     * Returns the field once it is loaded. Otherwise parses the stored JSON array into a new map,
     * which this method does not assign. Any exception while reading or parsing rewrites the
     * stored string as an empty array and returns an empty map.
     */
    public HashMap<String, Long> getMinFirstMsgIds() {
        if (this.minFirstMsgIds != null) {
            return this.minFirstMsgIds;
        }
        HashMap<String, Long> map = new HashMap<String, Long>();
        try {
            String content = kvStore.getString("kCacheMinFirstMsgId");
            JSONArray array = JSON.parseArray(content);
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                map.put(object.getString("sessionId"), object.getLong("minFirstMsgId"));
            }
        } catch (Exception e) {
            kvStore.putString("kCacheMinFirstMsgId", "[]");
        }
        return map;
    }

    /**
     * Before the map is loaded, the value is always written. Once loaded, it is written only when
     * below the stored value, and an absent session reads as 0. Example: with 30 stored, 25 is
     * written and 35 leaves 30. Always returns true.
     */
    public boolean setMinFirstMsgId(String sessionId, long minFirstMsgId) {
        if (this.minFirstMsgIds == null || this.getMinFirstMsgId(sessionId) > minFirstMsgId) {
            HashMap<String, Long> map = this.getMinFirstMsgIds();
            synchronized (map) {
                map.put(sessionId, minFirstMsgId);
            }
            this.minFirstMsgIds = map;
            // Persists the whole map after each accepted change.
            this.saveMinFirstMsgIds(map);
        }
        return true;
    }

    private void saveMinFirstMsgIds(HashMap<String, Long> map) {
        JSONArray array = this.toMinFirstJson(map);
        kvStore.putString("kCacheMinFirstMsgId", array.toString());
    }


    /**
     * Also loads the map and assigns it to the field. Absent sessions read as 0.
     */
    public long getMaxShowMsgId(String sessionId) {
        this.maxShowMsgIds = this.getMaxShowMsgIds();
        Long value = maxShowMsgIds.get(sessionId);
        return value != null ? value : 0;
    }

    private HashMap<String, Long> getMaxShowMsgIds() {
        if (this.maxShowMsgIds != null) {
            return this.maxShowMsgIds;
        }
        HashMap<String, Long> map = new HashMap<>();
        try {
            String content = kvStore.getString("kCacheMaxShowMsgId");
            JSONArray array = JSON.parseArray(content);
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                map.put(object.getString("sessionId"), object.getLong("maxShowMsgId"));
            }
        } catch (Exception e) {
            kvStore.putString("kCacheMaxShowMsgId", "[]");
        }
        return map;
    }

    /**
     * When the map is loaded, returns false without writing if the value equals the stored one, or
     * if both values are positive and the new one is greater. Example: with 50 stored, 50 or 60 is
     * ignored, while 40, 0 or -1 is written. Before the map is loaded, every value is written.
     * Returns true after a write.
     */
    public boolean setMaxShowMsgId(String sessionId, long maxShowMsgId) {
        boolean result = false;
        if (this.maxShowMsgIds != null) {
            Long oldMax = this.getMaxShowMsgId(sessionId);
            if (oldMax == maxShowMsgId) {
                return result;
            } else if (maxShowMsgId > 0 && (oldMax > 0 && maxShowMsgId > oldMax)) {
                return result; //old is bigger
            }
        }

        HashMap<String, Long> maps = this.getMaxShowMsgIds();
        synchronized (maps) {
            maps.put(sessionId, maxShowMsgId);
            this.maxShowMsgIds = maps;
        }
        this.saveMaxShowMsgIds(maps);
        // A value of -1 also records the session's current maxMsgId as its native first message
        // id. This loads the session with its members.
        if (maxShowMsgId == -1) {
            Session session = this.getSession(sessionId, true);
            this.setNativeFirstMsgId(sessionId, session.getMaxMsgId());
        }
        return true;
    }

    private void saveMaxShowMsgIds(HashMap<String, Long> map) {
        JSONArray array = this.toMaxShowJson(map);
        kvStore.putString("kCacheMaxShowMsgId", array.toString());

    }

    /**
     * Lazily loads the map into the field. Absent sessions read as 0.
     */
    public long getNativeFirstMsgId(String sessionId) {
        long result = 0;
        if (nativeFirstMsgIds == null) {
            nativeFirstMsgIds = this.getNativeFirstMsgIds();
        }
        if (nativeFirstMsgIds.containsKey(sessionId)) {
            result = nativeFirstMsgIds.get(sessionId);
        }
        return result;
    }

    /**
     * Returns the field once it is loaded. Otherwise parses the stored array into a new unassigned
     * map. On any exception it resets the stored string to an empty array and returns an empty
     * map.
     */
    private HashMap<String, Long> getNativeFirstMsgIds() {
        if (this.nativeFirstMsgIds != null) {
            return this.nativeFirstMsgIds;
        }
        HashMap<String, Long> map = new HashMap<>();
        try {
            String content = kvStore.getString("kCacheNativeFirstMsgId");
            JSONArray array = JSON.parseArray(content);
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                map.put(object.getString("sessionId"), object.getLong("nativeFirstMsgId"));
            }
        } catch (Exception e) {
            kvStore.putString("kCacheNativeFirstMsgId", "[]");
        }
        return map;
    }

    /**
     * Writes and persists only when the value differs from the stored one (absent reads as 0),
     * then returns true. An unchanged value returns false with no write, so setting 0 for an
     * unknown session does nothing.
     */
    public boolean setNativeFirstMsgId(String sessionId, long nativeFirstMsgId) {
        boolean result = false;

        long oldFirstMsgId = this.getNativeFirstMsgId(sessionId);
        if (oldFirstMsgId != nativeFirstMsgId) {
            HashMap<String, Long> map = this.getNativeFirstMsgIds();

            map.put(sessionId, nativeFirstMsgId);
            this.nativeFirstMsgIds = map;
            result = true;
            this.saveNativeFirstMsgIds(map);
        } else {
            result = false;
        }
        return result;
    }

    private void saveNativeFirstMsgIds(HashMap<String, Long> map) {
        JSONArray array = this.toNativeFirstJson(map);
        kvStore.putString("kCacheNativeFirstMsgId", array.toString());
    }

    /**
     * Writes one {sessionId, nativeFirstMsgId} object per entry, the shape getNativeFirstMsgIds
     * reads back.
     */
    private JSONArray toNativeFirstJson(HashMap<String, Long> map) {
        JSONArray array = new JSONArray();
        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Long value = map.get(key);
            JSONObject object = new JSONObject();
            object.put("sessionId", key);
            object.put("nativeFirstMsgId", value);
            if (object != null) {
                array.add(object);
            }
        }
        return array;
    }

    /**
     * Writes one {sessionId, maxShowMsgId} object per entry, the shape getMaxShowMsgIds reads
     * back.
     */
    private JSONArray toMaxShowJson(HashMap<String, Long> map) {
        JSONArray array = new JSONArray();
        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Long value = map.get(key);
            JSONObject object = new JSONObject();
            object.put("sessionId", key);
            object.put("maxShowMsgId", value);
            array.add(object);
        }
        return array;
    }

    /**
     * Writes one {sessionId, minFirstMsgId} object per entry, the shape getMinFirstMsgIds reads
     * back.
     */
    private JSONArray toMinFirstJson(HashMap<String, Long> map) {
        JSONArray array = new JSONArray();
        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Long value = map.get(key);
            JSONObject object = new JSONObject();
            object.put("sessionId", key);
            object.put("minFirstMsgId", value);
            array.add(object);
        }
        return array;
    }

    /**
     * Looks up the session's entry and returns its fileId and color. It falls back to the global
     * entry when the id is null or has no entry, and returns null when neither exists. The config
     * is loaded into the field on first call.
     */
    public Pair<String, Integer> getBackground(String sessionId) {
        if (this.backgroundInfo == null) {
            this.backgroundInfo = getBackgroundConfig();
        }

        JSONObject bg = sessionId != null ? this.backgroundInfo.getJSONObject(sessionId) : null;
        if (bg == null) {
            bg = this.backgroundInfo.getJSONObject("global");
        }

        // getIntValue yields 0 when the color key is absent.
        return bg != null ? new Pair<String, Integer>(bg.getString("fileId"), bg.getIntValue("color")) : null;

    }

    /**
     * Returns the loaded field when present. Otherwise parses the stored JSON object, using an
     * empty object after a parse failure or a null result, and does not assign the field.
     */
    private JSONObject getBackgroundConfig() {
        JSONObject result = null;
        if (this.backgroundInfo != null) {
            return this.backgroundInfo;
        } else {
            try {
                String content = kvStore.getString("kCacheBackgroundInfo");
                result = JSON.parseObject(content);
            } catch (Exception e) {
                kvStore.putString("kCacheBackgroundInfo", "{}");
            }
            if (result == null) {
                result = new JSONObject();
            }
        }
        return result;
    }

    /**
     * A null session id sets the global entry. The entry goes into the loaded config when there is
     * one, otherwise into a freshly parsed copy, and the whole config is written back. Always
     * returns true.
     */
    public boolean setBackground(String sessionId, String fileId, int color) {
        JSONObject newBg = new JSONObject();
        newBg.put("fileId", fileId);
        newBg.put("color", color);
        JSONObject backgrounds = this.getBackgroundConfig();
        backgrounds.put(sessionId == null ? "global" : sessionId, newBg);
        kvStore.putString("kCacheBackgroundInfo", backgrounds.toJSONString());


        return true;
    }

    /**
     * Drops every per-session entry but keeps the global one, then persists the result.
     */
    public boolean resetBackground() {
        JSONObject backgrounds = this.getBackgroundConfig();
        JSONObject global = backgrounds.getJSONObject("global");
        backgrounds.clear();
        if (global != null) {
            backgrounds.put("global", global);
        }

        kvStore.putString("kCacheBackgroundInfo", backgrounds.toJSONString());

        return true;

    }

    /**
     * Posts {req:{sessionIds:[...]}} and parses sessList with parseSessionsWithComm. An error
     * reply and a success without a JSON body both give an empty list, so the parser itself never
     * returns null.
     */
    public List<Session> fetchSessions(List<String> ids) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sessionIds", ids);

        JSONObject reqJson = new JSONObject();
        reqJson.put("req", jsonObject);
        return YDCipherHttp.post(YDURL.Session.List, reqJson.toJSONString(), new ResponseParser<List<Session>>() {

            @Override
            public List<Session> parseSuccess(YDHttpResponse response) {

                if (response.getJsonBody() == null) {
                    return new ArrayList<>();
                }
                List<Session> sessionList = parseSessionsWithComm(response.getJsonBody());
                return sessionList;

            }

            @Override
            public List<Session> parseError(YDHttpResponse response) {
                return new ArrayList<>();
            }
        });
    }

    /**
     * isOrg selects the RCA update endpoint. Success returns the parsed session. Any error returns
     * a null session with the server prompt, with no special case for status code 1007.
     */
    public Pair<Session, String> updateRight(boolean isOrg, String sessionId, int right) {
        JSONObject reqJson = new JSONObject();
        reqJson.put("sessionId", sessionId);
        reqJson.put("right", right);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("req", reqJson);
        return YDCipherHttp.post(
                isOrg ? YDURL.RCA.SessionUpdate : YDURL.Session.UpdateRight,
                jsonObject.toJSONString(),
                new ResponseParser<Pair<Session, String>>() {

                    @Override
                    public Pair<Session, String> parseSuccess(YDHttpResponse response) {
                        Session session = parseCommSessionSimple(response.getJsonBody());
                        return new Pair<>(session, null);
                    }

                    @Override
                    public Pair<Session, String> parseError(YDHttpResponse response) {
                        return new Pair<>(null, response.getPrompt());
                    }
                }
        );
    }

    /**
     * The assignee goes under the owner key for org sessions and under the initiator key
     * otherwise. Replies are handled as in updateRight.
     */
    public Pair<Session, String> updateAdmin(boolean isOrg, String sessionId, long assignee) {
        JSONObject reqJson = new JSONObject();
        reqJson.put("sessionId", sessionId);
        if (isOrg) {
            reqJson.put("owner", assignee);
        } else {
            reqJson.put("initiator", assignee);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("req", reqJson);
        return YDCipherHttp.post(
                isOrg ? YDURL.RCA.SessionUpdate : YDURL.Session.UpdateAdmin,
                jsonObject.toJSONString(),
                new ResponseParser<Pair<Session, String>>() {

                    @Override
                    public Pair<Session, String> parseSuccess(YDHttpResponse response) {
                        Session session = parseCommSessionSimple(response.getJsonBody());
                        return new Pair<>(session, null);
                    }

                    @Override
                    public Pair<Session, String> parseError(YDHttpResponse response) {
                        return new Pair<>(null, response.getPrompt());
                    }
                }
        );
    }

    /**
     * Posts a bare {sessionId} without a req wrapper. Success gives code 0 and no message. An
     * error gives the JSON status code and the server prompt.
     */
    public Pair<Integer, String> exitSession(boolean isOrg, String sessionId) {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sessionId", sessionId);
        return YDCipherHttp.post(
                isOrg ? YDURL.RCA.SessionExit : YDURL.Session.Exit,
                jsonObject.toJSONString(),
                new ResponseParser<Pair<Integer, String>>() {

                    @Override
                    public Pair<Integer, String> parseSuccess(YDHttpResponse response) {

                        return new Pair<>(0, null);
                    }

                    @Override
                    public Pair<Integer, String> parseError(YDHttpResponse response) {
                        return new Pair<>(response.getJsonStatusCode(), response.getPrompt());
                    }
                }
        );
    }

    /**
     * Same request and reply shape as exitSession, sent to the destroy endpoints.
     */
    public Pair<Integer, String> destroySession(boolean isOrg, String sessionId) {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("sessionId", sessionId);
        return YDCipherHttp.post(
                isOrg ? YDURL.RCA.SessionDestroy : YDURL.Session.Destroy,
                jsonObject.toJSONString(),
                new ResponseParser<Pair<Integer, String>>() {

                    @Override
                    public Pair<Integer, String> parseSuccess(YDHttpResponse response) {

                        return new Pair<>(0, null);
                    }

                    @Override
                    public Pair<Integer, String> parseError(YDHttpResponse response) {
                        return new Pair<>(response.getJsonStatusCode(), response.getPrompt());
                    }
                }
        );
    }

}
