/*
 * Stores and fetches chat messages for one user. Confirmed messages live in the messages table,
 * messages kept locally by saveMessage live in t_temp_msg, receipts live in receipt_info and
 * session entries are LocalMessage rows. An in-memory LRU cache keyed by session and msgId sits in
 * front of the message reads: they check the cache first, fall back to SQL and cache every row
 * they load. Other methods post JSON bodies through YDCipherHttp and turn each response into
 * messages, states, receipts or a status code, returning a fallback value on error. The
 * per-session lists of mentioned message ids are held in a field and mirrored as a JSON array in
 * the user preferences, and static listeners create the schema and upgrade it step by step to
 * version 4.
 */
package im.xinda.youdu.storage;

import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.tencent.wcdb.Cursor;

import im.xinda.youdu.datastructure.tables.LocalMessage;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.ReceiptInfo;
import im.xinda.youdu.datastructure.tables.TempMessage;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.util.IOUtils;
import im.xinda.youdu.lib.xutils.db.table.DbModel;
import im.xinda.youdu.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.lib.xutils.db.sqlite.SqlInfo;
import im.xinda.youdu.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.model.AssistantModel;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.model.ResponseParser;
import im.xinda.youdu.model.YDCipherHttp;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import android.util.LruCache;
import im.xinda.youdu.utils.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MessageDb extends DatabaseStore {

    /**
     * In-memory copy of the mention lists: sessionId maps to a pair of (message ids, reply ids).
     * It stays null until saveAtMsgCache or clearAtMsgIds assigns it; until then loadAtMsgCache
     * re-parses the stored JSON on every call.
     */
    private HashMap<String, Pair<List<Long>, List<Long>>> atMsgCache;
    /**
     * Preference key under which the mention lists are stored as a JSON array of {sessionId,
     * msgId, reply} objects.
     */
    private final String cacheKey = "kCacheAtMsgIdList";
    /**
     * Holds up to 10000 messages, keyed by sessionId, a colon and msgId as one string.
     * cacheMessage writes under a lock on this cache; reads and evictAll do not take the lock.
     */
    private final LruCache<String, MessageInfo> messageCache = new LruCache<>(10000);
    /**
     * Per-user preference store taken from the owner; it holds only the serialized mention lists.
     */
    private Preferences prefs;

    /**
     * Binds the store to the owner's user code and takes the owner's user cache as the preference
     * store for the mention lists.
     */
    protected MessageDb(DataManager owner, String userCode) {
        super(owner, userCode);
        prefs = owner.getUserCache();
    }
    /**
     * Runs one migration step for each version passed through. Step i takes the schema from
     * version i to i+1, so an upgrade from 1 to 4 runs cases 1, 2 and 3 in that order. Versions
     * with no case, such as 0, do nothing.
     */
    protected static DbManager.DbUpgradeListener upgrader = new DbManager.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbManager dbManager, int oldVersion, int newVersion) {
            for (int i=oldVersion; i<newVersion; i++) {
                switch (i) {
                    case 1:
                        MessageDb.fixAssistantMessages(dbManager);
                        break;
                    case 2:
                        MessageDb.migrateToV2(dbManager);
                        break;
                    case 3:
                        MessageDb.migrateToV3(dbManager);
                        break;
                }
            }
        }
    };
    @Override
    protected DbManager.DbUpgradeListener getUpgradeListener() {
        return upgrader;
    }

    /**
     * Runs when a table is opened, so the unique (sessionId, msgId) index is created together with
     * the messages and receipt_info tables. Any other class opened passes through without extra
     * work.
     */
    protected static DbManager.DbOpenListener tableCreator = new DbManager.DbOpenListener() {
        @Override
        public void onTableOpened(DbManager db, Class<?> cls) {
            if (cls == MessageInfo.class) {
                createMessageTable(db);
            } else if (cls == ReceiptInfo.class) {
                createReceiptTable(db);
            }
        }
    };

    @Override
    protected DbManager.DbOpenListener getTableListener() {
        return tableCreator;
    }
    @Override
    protected int getVersion() {
        // Must match the highest step handled in the upgrade listener plus one; raising it without
        // adding a case runs no migration for the new step.
        return 4;
    }

    @Override
    protected String getDbFileName() {
        return "message.Db";
    }

    /**
     * Rewrites the two lowest-msgId messages of the assistant session with freshly built welcome
     * and usage-guide content. Nothing happens if that session holds fewer than two messages, and
     * a database error is only logged.
     */
    private static void fixAssistantMessages(DbManager db) {
        try {
            // The false flag sorts by msgId ascending, so index 0 is the lowest msgId, which
            // receives the welcome text, and index 1 receives the usage guide.
            List<MessageInfo> welcomeMsgs = db.findAll(Selector.from(MessageInfo.class)
                    .where("sessionId", "=", "assistant-10000")
                    .limit(2).offset(0).orderBy("msgId", false));
            if (welcomeMsgs != null && welcomeMsgs.size() >= 2) {
                MessageInfo msg1 = welcomeMsgs.get(0);
                msg1.setContent(AssistantModel.buildWelcomeMessage());

                MessageInfo msg2 = welcomeMsgs.get(1);
                msg2.setContent(AssistantModel.buildUsageGuideMessage());
                db.saveAll(welcomeMsgs);
            }
        } catch (DbException e) {
            LogUtils.error(e.toString());
        }
    }

    /**
     * Creates the messages table and its unique (sessionId, msgId) index. The index statement has
     * no IF NOT EXISTS, so when the index is already there it throws; the exception is only
     * logged, and the table creation before it still holds.
     */
    private static void createMessageTable(DbManager db) {
        try {
            db.createTableIfNotExist(MessageInfo.class);
            // This unique index is what makes a second row with the same sessionId and msgId fail
            // on insert; updateOrInsertMessages relies on finding existing rows first so that it
            // updates them instead.
            db.getDatabase().execSQL("CREATE UNIQUE INDEX messages_index ON messages (sessionId, msgId);");
        } catch (Exception e) {
            LogUtils.error(e.toString());
        }
    }

    /**
     * Same pattern as createMessageTable for receipt_info; replaceReceipts copies the existing row
     * id onto a receipt before saving so this index does not reject a repeat.
     */
    private static void createReceiptTable(DbManager db) {
        try {
            db.createTableIfNotExist(ReceiptInfo.class);
            db.getDatabase().execSQL("CREATE UNIQUE INDEX receipt_info_index ON receipt_info (sessionId, msgId);");
        } catch (Exception e) {
            LogUtils.error(e.toString());
        }
    }

    /**
     * Adds a sendTime column to t_temp_msg; NOT NULL DEFAULT 0 lets rows already in the table take
     * the value 0.
     */
    private static void addSendTimeColumn(DbManager db) {
        db.addColumn(TempMessage.class, "" +
                "ALTER TABLE 't_temp_msg' ADD 'sendTime' BIGINT NOT NULL DEFAULT 0");
    }

    /**
     * Version 2 step: only makes sure the messages table and its index exist.
     */
    private static void migrateToV2(DbManager db) {
        createMessageTable(db);
    }

    /**
     * Version 3 step: adds sendTime to the temp table.
     */
    private static void migrateToV3(DbManager db) {
        addSendTimeColumn(db);
    }

    /**
     * Only messages with a positive msgId are cached, so a null message or a temp message with a
     * negative id is never stored. A second put under the same key replaces the older object.
     */
    public void cacheMessage(MessageInfo msg) {
        if (msg != null && msg.getMsgId() > 0) {
            synchronized (messageCache) {
                messageCache.put(msg.getSessionId() + ":" + msg.getMsgId(), msg);
            }
        }
    }

    protected void clearMessageCache(String sessionId) {
        // Clears the whole cache; sessionId is not used.
        messageCache.evictAll();
    }

    /**
     * Plain INSERT into messages with every value bound as a string. A row whose sessionId and
     * msgId already exist hits the unique index and throws; the caller catches that per message.
     */
    private void insertMessage(MessageInfo msg) {
        getDb().getDatabase().execSQL("INSERT INTO messages(buin, sessionId, msgId, type, sender, " +
                "            sendTime, content, msgState, offTime) " +
                "            VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[]{
                "" + msg.getBuin(), msg.getSessionId(), "" + msg.getMsgId(), "" + msg.getType(),
                "" + msg.getSender(),
                "" + msg.getSendTime(), msg.getContent(),
                "" + msg.getMsgState(), "" + msg.getOffTime()});
    }

    /**
     * Maps each sessionId to the (msgId, row id) pairs of messages that already have a database
     * row. Messages with no row id yet (id 0 or less) are grouped by session and looked up with
     * one IN query per session. Messages that already carry a positive row id are added without a
     * query. Example: msgs A(s1, msgId 5, id 0) and B(s1, msgId 6, id 42), with msgId 5 stored
     * under row 17, give s1 -> [(5,17), (6,42)].
     */
    private HashMap<String, List<Pair<Long, Long>>> buildSessionPairs(List<MessageInfo> messages) {
        // Organize msgIds by Sessions
        HashMap<String, List<Long>> sessions = new HashMap<>();
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() > 0) continue;

            String sessionId = messages.get(i).getSessionId();

            List<Long> msgIds = sessions.get(sessionId);
            if (msgIds == null) {
                msgIds = new ArrayList<Long>();
                sessions.put(sessionId, msgIds);
            }
            msgIds.add(messages.get(i).getMsgId());
        }

        HashMap<String, List<Pair<Long, Long>>> sessionPairs = new HashMap<>();
        for (Map.Entry<String, List<Long>> entry: sessions.entrySet()) {
            // findDbIds returns null when nothing is stored or the query fails, so such sessions
            // get no entry and their messages are all treated as new.
            List<Pair<Long, Long>> result = findDbIds(entry.getKey(), entry.getValue());
            if (result != null) {
                sessionPairs.put(entry.getKey(), result);
            }
        }

        for (MessageInfo msg: messages) {
            if (msg.getId() > 0) {
                String sessionId = msg.getSessionId();
                List<Pair<Long, Long>> pairs = sessionPairs.get(sessionId);
                if (pairs == null) {
                    pairs = new ArrayList<>();
                    sessionPairs.put(sessionId, pairs);
                }

                pairs.add(new Pair<Long, Long>(msg.getMsgId(), msg.getId()));
            }
        }
        return sessionPairs;
    }

    /**
     * Inside one transaction, updates msgId, msgState and sendTime of messages that already have a
     * row and inserts the rest. Returns true for a null list. Returns false only when the
     * transaction itself throws; a single failing UPDATE or INSERT is logged and the loop goes on.
     */
    protected boolean updateOrInsertMessages(List<MessageInfo> messages) {
        boolean success = true;
        if (messages != null) {
            try {
                getDb().runInTransaction(new DbManager.DbTransaction() {
                    @Override
                    public void run() throws DbException {
                        List<MessageInfo> newMsgs = new ArrayList<>();
                        final String tableName = "messages";
                        // Creating the table before buildSessionPairs lets its lookups and the
                        // inserts below run on a fresh database.
                        getDb().createTableIfNotExist(MessageInfo.class);
                        // Maps sessionId to (msgId, row id) pairs of messages already stored
                        HashMap<String, List<Pair<Long ,Long>>> sessionPairs = buildSessionPairs(messages);

                        for (int i = 0; i < messages.size(); i++) {
                            MessageInfo message = messages.get(i);

                            List<Pair<Long, Long>> pairs = sessionPairs.get(message.getSessionId());
                            Pair<Long, Long> found = null;
                            if (pairs != null) {
                                for (Pair<Long, Long> pair: pairs) {
                                    // pair.first is unboxed here, so msgIds are compared by value.
                                    if (pair.first == message.getMsgId()) {
                                        found = pair;
                                        break;
                                    }
                                }
                            }
                            if (found != null) {
                                // Copies the stored row id onto the caller's object so it carries
                                // the row id after this call.
                                message.setId(found.second);
                                try {
                                    getDb().getDatabase().execSQL("UPDATE " + tableName + " SET msgId = ?, msgState = ?, sendTime = ? WHERE id = ?",
                                            new String[]{"" + message.getMsgId(), "" + message.getMsgState(), "" + message.getSendTime(), "" + message.getId()});
                                } catch (Exception e) {
                                    LogUtils.error(e.toString());
                                }
                            } else {
                                newMsgs.add(message);
                            }
                        }
                        // The member and org-info stores get the new messages before they are
                        // inserted; updated messages are not passed to them.
                        getOwner().getMemberDao().saveMessages(newMsgs);
                        getOwner().getOrgInfoDao().saveMessageFiles(newMsgs);
                        for (MessageInfo msg: newMsgs) {
                            try {
                                insertMessage(msg);
                            } catch (Exception e) {
                                LogUtils.error(e.toString());
                            }
                        }
                    }
                });
            } catch (DbException e) {
                LogUtils.error(e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Loads rows matching any of the (sessionId, msgId) keys in one query and caches each row
     * found. Example with two keys: " sessionId=? AND msgId=?  OR  sessionId=? AND msgId=? " bound
     * to [s1, m1, s2, m2]. Because AND binds tighter than OR in SQL, each key matches as its own
     * pair. Returns null for a null or empty key list, and rows come back in database order, not
     * key order.
     */
    public List<MessageInfo> queryMessagesByKeys(List<Pair<String, Long>> msgKeys) {
        List<MessageInfo> messages = null;
        if (msgKeys != null && msgKeys.size() != 0) {
            String sql = "SELECT * FROM messages WHERE ";
            Object[] bindArgs = new Object[msgKeys.size() * 2];
            for (int i = 0; i < msgKeys.size(); i++) {
                Pair<String, Long> key = msgKeys.get(i);
                bindArgs[i * 2] = key.first;
                bindArgs[i * 2 + 1] = key.second;
                if (i > 0) {
                    sql += " OR ";
                }
                sql += " sessionId=? AND msgId=? ";
            }
            messages = queryMessages(new SqlInfo(sql, bindArgs));
            if (messages != null) {
                for (int i = 0; i < messages.size(); i++) {
                    cacheMessage(messages.get(i));
                }
            }
        }
        return messages;
    }

    /**
     * Returns a list in the same order as msgKeys, with one slot per key. Cached entries are used
     * first, and only the misses go to the database in one query. Keys found in neither place stay
     * null in their slot. Null or empty input returns null.
     */
    public List<MessageInfo> getCachedMessagesByKeys(List<Pair<String, Long>> msgKeys) {
        if (msgKeys == null || msgKeys.size() == 0) {
            return null;
        }
        List<MessageInfo> subresult = new ArrayList<>();
        List<Pair<String, Long>> subkeys = new ArrayList<>();
        for (Pair<String, Long> key: msgKeys) {
            String sessionId = key.first;
            long msgId = key.second;
            MessageInfo msg = messageCache.get(sessionId + ":" + msgId);
            subresult.add(msg);
            if (msg == null) {
                subkeys.add(key);
            }
        }
        // When every key was a cache hit, subkeys is empty, queryMessagesByKeys returns null and
        // the merge loop is skipped.
        List<MessageInfo> dbLookup = queryMessagesByKeys(subkeys);
        if (dbLookup != null) {
            // Each empty slot is filled by scanning the database rows for the same sessionId and
            // msgId; rows are matched by value, not by position.
            for (int i = 0; i < subresult.size(); i++) {
                if (subresult.get(i) == null) {
                    for (int j = 0; j < dbLookup.size(); j++) {
                        if (dbLookup.get(j).getSessionId().equals(msgKeys.get(i).first) &&
                                dbLookup.get(j).getMsgId() == msgKeys.get(i).second) {
                            subresult.set(i, dbLookup.get(j));
                            break;
                        }
                    }
                }
            }
        }
        return subresult;
    }

    /**
     * Cache first, then a single-row database lookup; a miss stays uncached because cacheMessage
     * ignores null, so the next call queries again.
     */
    public MessageInfo getMessage(String sessionId, long msgId) {
        MessageInfo msg = messageCache.get(sessionId + ":" + msgId);
        if (msg == null) {
            msg = findMessage(sessionId, msgId);
            cacheMessage(msg);
        }
        return msg;
    }

    /**
     * Returns the message with the highest msgId below msgId in the session (the true flag sorts
     * descending), skipping rows whose msgState is 7, or null when none exists. The result is not
     * cached.
     */
    public MessageInfo getLastMessageBefore(String sessionId, long msgId) {
        List<MessageInfo> msgs = queryMessagesBySql(Selector.from(MessageInfo.class, "messages")
                .where("sessionId", "=", sessionId)
                .and("msgId", "<", msgId)
                .and("msgState", "!=", 7)
                .orderBy("msgId", true)
                .limit(1).offset(0)
                .toString());
        return msgs == null || msgs.size() == 0 ? null : msgs.get(0);
    }

    /**
     * Returns an array with one slot per msgId from from to to, inclusive, filled from the cache
     * and then the database; slots with no stored message stay null. Example: from 100, to 104
     * gives count 5 and slot index msgId - 100. to must be at least from - 1: to = from - 1 gives
     * an empty array, and anything smaller makes a negative array size and throws.
     */
    public MessageInfo[] getMessageRange(String sessionId, long from, long to) {
        int count = (int)(to - from + 1);
        MessageInfo[] infos = new MessageInfo[count];
        List<Long> missing = new ArrayList<Long>();
        for (long i = from; i <= to; i++) {
            MessageInfo msg = messageCache.get(sessionId + ":" + i);
            infos[(int)(i - from)] = msg;
            if (msg == null) {
                missing.add(i);
            }
        }
        if (missing.size() > 0) {
            Selector selector;
            // Fewer than 10 misses are fetched by exact id with IN. More misses fetch the whole
            // range instead, capped at twice count so duplicate rows can still show up.
            if (missing.size() < 10) {
                selector = Selector.from(MessageInfo.class, "messages")
                        .where("sessionId", "=", sessionId)
                        .and("msgId", "in", missing)
                        .orderBy("msgId");
            } else {
                selector = Selector.from(MessageInfo.class, "messages")
                        .where("sessionId", "=", sessionId)
                        .and("msgId", ">=", from)
                        .and("msgId", "<=", to)
                        .limit(count << 1).offset(0);
            }
            List<MessageInfo> msgs = queryMessagesBySql(selector.toString());
            // Fix Duplicate Msgid
            if (msgs != null) {
                // More rows than slots can only mean repeated msgIds, which are dropped here
                // before slots are filled.
                if (msgs.size() > count) {
                    LogUtils.error("getMessageInfo "+from+","+to+","+msgs.size() + "," + sessionId);
                    removeDuplicateMsgIds(msgs);
                }
                for (int i = 0; i < msgs.size(); i++) {
                    long index = msgs.get(i).getMsgId() - from;
                    // The bound check keeps a row with an unexpected msgId from writing outside
                    // the array; such a row is still cached.
                    if (index >= 0 && index < count) {
                        infos[(int) index] = msgs.get(i);
                    }
                    cacheMessage(msgs.get(i));
                }
            }
        }
        return infos;
    }

    /**
     * Keeps the first row seen for each msgId and removes later ones from the list in place. The
     * i-- after remove makes sure the element shifted into slot i is checked too. Removed rows are
     * deleted from the database on the message executor, so the delete finishes after this method
     * returns.
     */
    private void removeDuplicateMsgIds(List<MessageInfo> msgs) {
        HashSet<Long> msgIds = new HashSet<>();
        final List<MessageInfo> duplicatedMsgs = new ArrayList<>();
        for (int i = 0; i < msgs.size(); ++i) {
            long msgId = msgs.get(i).getMsgId();
            if (msgIds.contains(msgId)) {
                duplicatedMsgs.add(msgs.get(i));
                msgs.remove(i);
                --i;
            } else {
                msgIds.add(msgId);
            }
        }
        if (duplicatedMsgs.size()>0) {
            LogUtils.error("deleteSameMsgIdInfo size :" + duplicatedMsgs.size());
            getOwner().getMessageDbExecutor().submitRunnable(new Task() {

                @Override
                public void run() throws Exception {
                    try {
                        getDb().deleteAll(duplicatedMsgs);
                    } catch (DbException e) {
                        LogUtils.error(e.toString());
                    }
                }
            });
        }
    }

    /**
     * Returns up to count messages with msgId above msgId in ascending order and caches them, or
     * null when none match or the query fails.
     */
    public List<MessageInfo> getMessagesAfter(String sessionId, long msgId, int count) {
        List<MessageInfo> msgs = queryMessagesBySql(Selector.from(MessageInfo.class, "messages")
                .where("sessionId", "=", sessionId)
                .and("msgId", ">", msgId)
                .limit(count).offset(0)
                .orderBy("msgId", false).toString());
        if (msgs == null || msgs.size() == 0) {
            return null;
        }
        for (int i = 0; i < msgs.size(); i++) {
            cacheMessage(msgs.get(i));
        }
        return msgs;
    }

    /**
     * Returns up to count messages with msgId up to and including msgId, newest first. Rows with a
     * negative msgId are dropped from the list and not cached. The null check runs before that
     * filtering, so if every row was negative the result is an empty list rather than null.
     */
    public List<MessageInfo> getMessagesBefore(String sessionId, long msgId, int count) {
        List<MessageInfo> msgs = queryMessagesBySql(Selector.from(MessageInfo.class, "messages")
                .where("sessionId", "=", sessionId)
                .and("msgId", "<=", msgId)
                .limit(count).offset(0)
                .orderBy("msgId", true).toString());
        if (msgs == null || msgs.size() == 0) {
            return null;
        }
        for (int i = 0; i < msgs.size(); i++) {
            if (msgs.get(i).getMsgId() < 0) {
                msgs.remove(i);
                i--;
            } else {
                cacheMessage(msgs.get(i));
            }
        }
        return msgs;
    }

    /**
     * Counts the messages of the session with msgId after fromMsgId and up to maxMsgId that are not
     * marked deleted. A missing table or a failed query counts 0.
     */
    public long countUnread(String sessionId, long fromMsgId, long maxMsgId) {
        try {
            // A missing table counts as 0 instead of making the query throw.
            if (getDb().tableIsExist("messages")) {
                Cursor cursor = getDb().execQuery(new SqlInfo("SELECT COUNT(*) FROM messages WHERE sessionId = ? AND msgId > ? AND msgId <= ? AND msgState <> ?",
                        sessionId, fromMsgId, maxMsgId, MessageInfo.MsgState.MSG_DELETED.getValue()));
                if (cursor != null) {
                    try {
                        // COUNT(*) always yields one row; the moveToNext check still guards an
                        // empty cursor by giving 0.
                        return cursor.moveToNext() ? cursor.getLong(0) : 0L;
                    } finally {
                        IOUtils.closeQuietly(cursor);
                    }
                }
            }
        } catch (DbException e) {
            LogUtils.error(e.toString());
        }
        return 0L;
    }

    /**
     * Runs a SELECT on messages and maps each row with MessageInfo.fromCursor. Returns null when
     * the table is missing, the cursor is null or any error occurs, and an empty list when no row
     * matches. The cursor is closed even when mapping fails.
     */
    private List<MessageInfo> queryMessages(SqlInfo sql) {
        try {
            if (getDb().tableIsExist("messages")) {
                Cursor cursor = getDb().execQuery(sql);
                List<MessageInfo> result = null;
                if (cursor != null) {
                    result = new ArrayList<MessageInfo>();
                    try {
                        while (cursor.moveToNext()) {
                            MessageInfo msg = MessageInfo.fromCursor(cursor);
                            result.add(msg);
                        }

                    } catch (Throwable e) {
                        // Any failure while reading rows is wrapped as DbException so the catch
                        // below logs it and the method returns null rather than a partial list.
                        throw new DbException(e);
                    } finally {
                        IOUtils.closeQuietly(cursor);
                    }
                }
                return result;
            }
        } catch (DbException e) {
            LogUtils.error(e.toString());
        }
        return null;
    }

    private List<MessageInfo> queryMessagesBySql(String sql) {
        return queryMessages(new SqlInfo(sql));
    }

    /**
     * Runs a query on t_temp_msg and maps each row to a MessageInfo whose state is forced to
     * MSG_FAIL, whatever the row holds. Returns null when the table is missing, no row matches or
     * the query fails.
     */
    private List<MessageInfo> queryTempMessages(String sql) {
        List<MessageInfo> result = null;
        try {
            if (getDb().tableIsExist("t_temp_msg"))
              {
                List<DbModel> tempMsgs = getDb().findDbModelAll(new SqlInfo(sql));
                if (tempMsgs != null && tempMsgs.size() != 0) {
                    result = new ArrayList<MessageInfo>();
                    for (int i = 0; i < tempMsgs.size(); i++) {
                        MessageInfo msg = MessageInfo.fromDbModel(tempMsgs.get(i));
                        msg.setMsgState(MessageInfo.MsgState.MSG_FAIL.getValue());
                        result.add(msg);
                    }
                }
            }
        }
        catch (DbException e) {
            LogUtils.error(e.toString());
        }
        return result;
    }

    /**
     * Returns (msgId, row id) pairs for the given msgIds that exist in the session, or null when
     * none are stored or the query fails. Each returned row is matched back to the requested id by
     * value, and the limit of Integer.MAX_VALUE only sets a LIMIT clause that never truncates.
     */
    private List<Pair<Long, Long>> findDbIds(String sessionId, List<Long> msgIds) {
        Selector selector = Selector.from(MessageInfo.class, "messages")
                .where("sessionId", "=", sessionId)
                .and("msgId", "in", msgIds)
                .limit(Integer.MAX_VALUE).offset(0);
        List<Pair<Long, Long>> result = null;
        List<DbModel> infos;
        try {
            if (getDb().tableIsExist(MessageInfo.class)) {
                infos = getDb().findDbModelAll(new SqlInfo(selector.toString()));
                if (infos != null && infos.size() != 0) {
                    result = new ArrayList<>();
                    for (DbModel m : infos) {
                        for (long id : msgIds) {
                            if (m.getLong("msgId") == id) {
                                result.add(new Pair<>(id, m.getLong("id")));
                                break;
                            }
                        }
                    }
                }
            }
        } catch (DbException e) {
            LogUtils.error(e.toString());
        }
        return result;
    }

    /**
     * Database-only lookup that ignores the cache; callers decide whether to cache the result.
     */
    private MessageInfo findMessage(String sessionId, long msgId) {
        List<MessageInfo> msgs = queryMessagesBySql(Selector.from(MessageInfo.class, "messages")
                .where("sessionId", "=", sessionId)
                .and("msgId", "=", msgId)
                .limit(1).offset(0).toString());
        return msgs == null || msgs.size() == 0 ? null : msgs.get(0);
    }
    /**
     * Returns, per session, the temp message with the smallest msgId among those below 0. Rows
     * with null content are deleted from t_temp_msg on the way and left out. Example: a session
     * with msgIds -1 and -3 maps to the -3 message.
     */
    public HashMap<String, MessageInfo> getEarliestTempMessages() {
        HashMap<String, MessageInfo> result = new HashMap<String, MessageInfo>();
        try {
            List<MessageInfo> all = queryTempMessages("select sessionId,sender,content,msgId,type from t_temp_msg where msgId < 0");
            if (all != null && all.size() != 0) {
                for (int i = 0; i < all.size(); i++) {
                    if (all.get(i).getContent() == null) {
                        // A DbException from this delete ends the whole method, which then returns
                        // an empty map even if other sessions had valid rows.
                        getDb().delete(TempMessage.class, WhereBuilder.create("sessionId", "=", all.get(i).getSessionId()).and("msgId", "=", all.get(i).getMsgId()));
                        all.remove(i);
                        // Stepping back after remove keeps the next element, which shifted into
                        // slot i, from being skipped.
                        i--;
                    }
                }
                for (int i = 0; i < all.size(); i++) {
                    MessageInfo msg = result.get(all.get(i).getSessionId());
                    if (msg == null || msg.getMsgId() > all.get(i).getMsgId()) {
                        result.put(all.get(i).getSessionId(), all.get(i));
                    }
                }
            }
        } catch (DbException e) {
            LogUtils.error(e.toString());
        }
        return result;
    }

    /**
     * Looks up one temp message by session and msgId; the result comes from queryTempMessages and
     * so always carries MSG_FAIL state.
     */
    public MessageInfo findTempMessage(String sessionId, long msgId) {
        List<MessageInfo> msgs = queryTempMessages(Selector.from(TempMessage.class)
                .where("sessionId", "=", sessionId)
                .and("msgId", "=", msgId).toString());

        return msgs == null || msgs.size() == 0 ? null : msgs.get(0);
    }

    /**
     * Returns the session's temp messages with negative msgId, sorted by msgId descending, or null
     * when none exist. Example: ids -3, -1, -2 come back as -1, -2, -3.
     */
    public List<MessageInfo> getTempMessages(String sessionId) {
        List<MessageInfo> result = queryTempMessages(Selector.from(TempMessage.class)
                .where("sessionId", "=", sessionId)
                .and("msgId", "<", 0).toString());
        if (result == null || result.size() == 0) {
            return null;
        }
        Collections.sort(result, new Comparator(){

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareMsgId((MessageInfo) lhs, (MessageInfo) rhs);
            }

            public int compareMsgId(MessageInfo lhs, MessageInfo rhs) {
                return lhs.getMsgId() > rhs.getMsgId() ? -1 : lhs.getMsgId() == rhs.getMsgId() ? 0 : 1;
            }
        });
        return result;
    }

    /**
     * Deletes the session from messages and then from t_temp_msg with the same condition, outside
     * a transaction; if the second delete fails the method returns false with the message rows
     * already removed. Cached entries are left in place.
     */
    public boolean deleteSession(String sessionId) {
        try {
            WhereBuilder wb = WhereBuilder.create("sessionId", "=", sessionId);
            getDb().delete(MessageInfo.class, wb);
            getDb().delete(TempMessage.class, wb);
        } catch (DbException e) {
            LogUtils.error(e);
            return false;
        }
        return true;
    }

    /**
     * Fetches a single message from the server by asking for the range msgId to msgId; returns
     * null when the server returns nothing or the request fails with status 1007.
     */
    public MessageInfo getMessageAt(String sessionId, long msgId) {
        List<MessageInfo> msgs = fetchMessageList(sessionId, msgId, msgId);
        return msgs == null || msgs.size() == 0 ? null : msgs.get(0);
    }

    /**
     * Posts {"req": {sessionId, from, to}} and parses the msgList of the response. On error it
     * returns null for JSON status 1007 and an empty list for any other failure, so callers can
     * tell the two apart.
     */
    public List<MessageInfo> fetchMessageList(String sessionId, long from, long to) {
        JSONObject reqBody = new JSONObject();
        reqBody.put("sessionId", sessionId);
        reqBody.put("from", from);
        reqBody.put("to", to);

        JSONObject body = new JSONObject();
        body.put("req", reqBody);

        return YDCipherHttp.post(YDURL.Message.List, body.toString(), new ResponseParser<List<MessageInfo>>() {
            @Override
            public List<MessageInfo> parseError(YDHttpResponse response) {
                List<MessageInfo> messages;
                if (response.getJsonStatusCode() == 1007) {
                    messages = null;
                } else {
                    messages = new ArrayList<>();
                }
                return messages;
            }

            @Override
            public List<MessageInfo> parseSuccess(YDHttpResponse response) {
                JSONObject rspBody = response.getJsonBody();
                return parseMessageList(rspBody);
            }
        });

    }

    /**
     * Posts a read mark for msgId with offTime sent as "time" and keepReceipt set to true. The
     * parsed result is not used.
     */
    public void markRead(String sessionId, long msgId, long offTime) {
        JSONObject reqBody = new JSONObject();
        reqBody.put("sessionId", sessionId);
        reqBody.put("time", offTime);
        reqBody.put("msgId", msgId);
        reqBody.put("keepReceipt", true);

        JSONObject body = new JSONObject();
        body.put("req", reqBody);

        Boolean result = YDCipherHttp.post(YDURL.Message.ReadSet, body.toJSONString(), new ResponseParser<Boolean>() {
            @Override
            public Boolean parseError(YDHttpResponse response) {
                return false;
            }

            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return true;
            }
        });
    }

    /**
     * Parses every entry of msgList with parseMessage and passes the whole batch to the message
     * model's addRecentContacts. A response without msgList yields an empty list and skips that
     * call.
     */
    private List<MessageInfo> parseMessageList(JSONObject rspBody) {
        List<MessageInfo> messages = new ArrayList<MessageInfo>();
        JSONArray list = rspBody.getJSONArray("msgList");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                MessageInfo msg = parseMessage(list.getJSONObject(i));
                messages.add(msg);
            }
            AppModelManager.getAppModel().getMessageModel().addRecentContacts(messages);
        }
        return messages;
    }

    /**
     * Posts the session ids as the "sessions" array and parses ack.msgs of the reply. An empty id
     * list returns null without a request, and a failed request also returns null.
     */
    public List<MessageInfo> fetchLastMessages(List<String> sessionIdList) {
        if (sessionIdList.size() == 0) {
            return null;
        }
        JSONArray sessions = new JSONArray();
        sessions.addAll(sessionIdList);

        JSONObject body = new JSONObject();
        body.put("sessions", sessions);

        return YDCipherHttp.post(YDURL.Message.LastList, body.toJSONString(), new ResponseParser<List<MessageInfo>>() {
            @Override
            public List<MessageInfo> parseError(YDHttpResponse response) {
                return null;
            }

            @Override
            public List<MessageInfo> parseSuccess(YDHttpResponse response) {
                JSONArray list = response.getJsonBody().getJSONObject("ack").getJSONArray("msgs");
                return parseMessageArray(list);
            }
        });
    }


    /**
     * Fields present in json are copied over. buin, sender and offTime are set only when their keys
     * exist. Content is Base64-decoded as UTF-8. State is always MSG_SUCC.
     */
    public MessageInfo parseMessage(JSONObject json) {
        MessageInfo info = new MessageInfo();
        try {
            if (json.containsKey("buin")) {
                info.setBuin(json.getInteger("buin"));
            }
            info.setSessionId(json.getString("sessionId"));

            if (json.containsKey("sender")) {
                info.setSender(json.getLong("sender"));
            }
            info.setContent(MessageUtils.decodeBase64Utf8(json.getString("content")));
            info.setMsgId(json.getLong("msgId"));
            info.setSendTime(json.getLong("sendTime"));
            if (json.containsKey("offTime")) {
                info.setOffTime(json.getInteger("offTime"));
            }
            info.setMsgState(MessageInfo.MsgState.MSG_SUCC.getValue());
            // A receipt object turns the message into type 1000 and keeps the receipt as its extra
            // JSON, which buildReceipt later reads.
            JSONObject receiptObj = json.getJSONObject("receipt");
            if (receiptObj != null) {
                info.setType(1000);
                info.setExtraJson(receiptObj);
            }
        } catch (JSONException e) {
            LogUtils.error(e.toString());
        }

        return info;
    }

    /**
     * Keeps one list slot per input entry: an entry that fails to parse becomes null, so positions
     * still line up with the array. A null array gives an empty list.
     */
    public List<MessageInfo> parseMessageArray(JSONArray lastMsgArray) {
        List<MessageInfo> lastMsgList = new ArrayList<MessageInfo>();
        if (lastMsgArray != null) {
            for (int i = 0; i < lastMsgArray.size(); i++) {
                MessageInfo msg;
                try {
                    msg = parseMessage(lastMsgArray.getJSONObject(i));
                } catch (JSONException e) {
                    LogUtils.error(e.toString());
                    msg = null;
                }
                lastMsgList.add(msg);
            }
        }
        return lastMsgList;
    }

    /**
     * Returns the highest msgId in (fromMsgId, toMsgId] for the session among rows not marked
     * deleted, or -1 when none. With no matching row MAX yields NULL; reading that, or a null
     * model, throws inside the inner try and gives -1.
     */
    public synchronized long getMaxMsgId(String sessionId, long fromMsgId, long toMsgId) {
        long msgId = -1;
        String sql = "select max(msgId) as msgId from messages where sessionId = ? and msgId > " + fromMsgId + " and msgId <= " + toMsgId + " and msgState <> " + MessageInfo.MsgState.MSG_DELETED.getValue();
        try {
            DbModel model = getDb().findDbModelFirst(new SqlInfo(sql, new Object[]{sessionId}));
            try {
                msgId = model.getLong("msgId");
            } catch (Exception e) {
                msgId = -1;
            }
        } catch (DbException e) {
            LogUtils.error(e);
        }
        return msgId;
    }

    /**
     * Returns the msgId to use for the next temp message in the session. Example: a smallest
     * stored id of -3 gives -4, and 0 gives -1. A positive smallest id leaves -1, and an empty
     * table or unreadable result also gives -1. The table is created first so the query never
     * fails for a missing table.
     */
    public long getMinTempMsgId(String sessionId) {
        long msgId = -1;
        String sql = "select min(msgId) as msgId from t_temp_msg where sessionId = ?";
        try {
            getDb().createTableIfNotExist(TempMessage.class);
            DbModel model = getDb().findDbModelFirst(new SqlInfo(sql, new Object[]{sessionId}));
            try {
                long minId = model.getLong("msgId");
                // Temp messages use non-positive ids; the next one is one below the smallest
                if (minId <= 0) {
                    msgId = minId - 1;
                }
            } catch (Exception e) {
                msgId = -1;
            }
        } catch (DbException e) {
            LogUtils.error(e);
        }
        return msgId;
    }

    /**
     * Posts {"msg": {sessionId, msgId}} and returns true only when the response state equals 1;
     * any error gives false.
     */
    public boolean fetchMessageState(String sessionId, long msgId) {
        JSONObject reqBody = new JSONObject();
        reqBody.put("sessionId", sessionId);
        reqBody.put("msgId", msgId);

        JSONObject body = new JSONObject();
        body.put("msg", reqBody);

        return YDCipherHttp.post(YDURL.Message.State.Single,
                body.toJSONString(),
                new ResponseParser<Boolean>() {
            @Override
            public Boolean parseError(YDHttpResponse response) {
                return false;
            }

            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                JSONObject rspBody = response.getJsonBody();
                return rspBody.getIntValue("state") == 1;
            }
        });
    }

    /**
     * Returns one boolean per entry of the response's state array, in the server's order, each
     * true when its state is 1. Errors and an empty body give an empty list.
     */
    public List<Boolean> fetchMessageStates(String sessionId, List<Long> msgIds) {
        JSONObject reqBody = new JSONObject();
        reqBody.put("sessionId", sessionId);
        JSONArray idArray = new JSONArray();
        idArray.addAll(msgIds);
        reqBody.put("msgId", idArray);

        JSONObject body = new JSONObject();
        body.put("msg", reqBody);

        return YDCipherHttp.post(YDURL.Message.State.Multi,
                body.toJSONString(),
                new ResponseParser<List<Boolean>>() {
            @Override
            public List<Boolean> parseError(YDHttpResponse response) {
                return new ArrayList<>();
            }

            @Override
            public List<Boolean> parseSuccess(YDHttpResponse response) {
                if (response.getJsonBody() == null) {
                    return new ArrayList<>();
                }

                List<Boolean> states = new ArrayList<>();
                JSONArray stateObjs = response.getJsonBody().getJSONArray("state");
                for (int i=0; i<stateObjs.size(); i++) {
                    states.add(stateObjs.getJSONObject(i).getIntValue("state") == 1);
                }
                return states;
            }
        });
    }

    /**
     * Posts the msgIds with state 1 for true or 0 for false; success means the response's status
     * code is 0.
     */
    public boolean setMessageStates(String sessionId, List<Long> msgIds, boolean state) {
        JSONObject reqBody = new JSONObject();
        reqBody.put("sessionId", sessionId);

        JSONArray idArray = new JSONArray();
        idArray.addAll(msgIds);
        reqBody.put("msgId", idArray);
        reqBody.put("state", state ? 1 : 0);

        JSONObject body = new JSONObject();
        body.put("msgState", reqBody);

        return YDCipherHttp.post(YDURL.Message.State.Set,
                body.toJSONString(),
                new ResponseParser<Boolean>() {
                    @Override
                    public Boolean parseError(YDHttpResponse response) {
                        return false;
                    }

                    @Override
                    public Boolean parseSuccess(YDHttpResponse response) {
                        if (response.getJsonBody() == null) {
                            return false;
                        }

                        return response.getJsonBody().getJSONObject("status").getIntValue("code") == 0;
                    }
                });
    }

    /**
     * Returns the in-memory mention lists if loaded, otherwise parses them from preferences into a
     * new map. The parsed map is not stored in the field, so edits only persist when passed to
     * saveAtMsgCache. Any parse failure, including no stored string, resets the stored value to
     * "[]" and returns the entries read before the failure.
     */
    public HashMap<String, Pair<List<Long>, List<Long>>> loadAtMsgCache() {
        HashMap<String, Pair<List<Long>, List<Long>>> cache;

        if (atMsgCache != null) {
            cache = atMsgCache;
        } else {
            cache = new HashMap<>();
            try {
                JSONArray items = JSON.parseArray(prefs.getString(cacheKey));
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String sessionId = item.getString("sessionId");
                    List<Long> msgIds = JSON.parseArray(item.getString("msgId"), Long.class);
                    List<Long> replies = JSON.parseArray(item.getString("reply"), Long.class);

                    cache.put(sessionId, new Pair<>(msgIds, replies));
                }
            } catch (Exception e) {
                prefs.putString(cacheKey, "[]");
            }
        }
        return cache;
    }

    /**
     * Builds one {sessionId, msgId, reply} object for storage. Lists go through toString and back
     * through the JSON parser, e.g. [5, 7] becomes the JSON array [5,7], and a null list is
     * written as an empty array. Returns null if parsing fails.
     */
    private JSONObject serializeAtMsgCache(String sessionId, List<Long> msgIds, List<Long> replies) {
        JSONObject sessionItem = null;
        try {
            sessionItem = new JSONObject();
            sessionItem.put("sessionId", sessionId);
            sessionItem.put("msgId", JSON.parseArray(msgIds == null ? "[]" : msgIds.toString()));
            sessionItem.put("reply", JSON.parseArray(replies == null ? "[]" : replies.toString()));
        } catch (JSONException e) {
            LogUtils.error(e.toString());
            sessionItem = null;
        }
        return sessionItem;
    }

    /**
     * Adds every msgId as a plain mention and every reply id as both a mention and a reply, then
     * writes the whole map back to preferences and the field.
     */
    public void saveAtMsgIds(String sessionId, List<Long> msgIds, List<Long> replies) {
        HashMap<String, Pair<List<Long>, List<Long>>> cache = loadAtMsgCache();

        for (int i=0; i<msgIds.size(); i++) {
            addAtMsgId(cache, sessionId, msgIds.get(i), false);
        }
        for (int i=0; i<replies.size(); i++) {
            addAtMsgId(cache, sessionId, replies.get(i), true);
        }
        saveAtMsgCache(cache);
    }

    /**
     * Makes the given map the in-memory copy and overwrites the stored JSON with its serialized
     * form.
     */
    public void saveAtMsgCache(HashMap<String, Pair<List<Long>, List<Long>>> cache) {
        atMsgCache = cache;
        JSONArray items = serializeAtMsgCache(cache);
        prefs.putString(cacheKey, items.toString());
    }

    /**
     * Adds msgId to the session's mention list if absent and, for a reply, also to its reply list.
     * A missing session gets two new empty lists first. Example: adding 5 as a reply to an unseen
     * session gives ([5], [5]); adding 5 again changes nothing.
     */
    public void addAtMsgId(HashMap<String, Pair<List<Long>, List<Long>>> cache, String sessionId, Long msgId, boolean reply) {
        Pair<List<Long>, List<Long>> sessionItem = cache.get(sessionId);
        if (sessionItem == null) {
            List<Long> msgIds = new ArrayList<>();
            List<Long> replies = new ArrayList<>();
            sessionItem = new Pair<>(msgIds, replies);

            cache.put(sessionId, sessionItem);
        }
        List<Long> msgIds = sessionItem.first;
        if (msgIds == null) {
            msgIds = new ArrayList<>();
        }
        if (!msgIds.contains(msgId)) {
            msgIds.add(msgId);
        }

        if (reply) {
            List<Long> replies = sessionItem.second;
            if (replies == null) {
                replies = new ArrayList<>();
            }
            if (!replies.contains(msgId)) {
                replies.add(msgId);
            }
        }
    }

    /**
     * Serializes every session with a non-null pair into the stored array; sessions whose item
     * fails to serialize are left out.
     */
    private JSONArray serializeAtMsgCache(HashMap<String, Pair<List<Long>, List<Long>>> cache) {
        JSONArray array = new JSONArray();

        for (HashMap.Entry<String, Pair<List<Long>, List<Long>>> entry: cache.entrySet()) {
            String sessionId = entry.getKey();
            Pair<List<Long>, List<Long>> item = entry.getValue();
            if (item != null) {
                JSONObject sessionItem = serializeAtMsgCache(sessionId, item.first, item.second);
                if (sessionItem != null) {
                    array.add(sessionItem);
                }
            }
        }
        return array;
    }

    /**
     * Posts a recall request to the RCA or regular endpoint depending on rca. Returns 0 on
     * success, the server's JSON status code when the failure is a status-code error, 404 for an
     * HTTP 404, and -1 for anything else. The status-code check runs first.
     */
    public Integer recallMessage(boolean rca, String sessionId, long msgId) {
        JSONObject reqBody = new JSONObject();
        reqBody.put("sessionId", sessionId);
        reqBody.put("msgId", msgId);
        final JSONObject body = new JSONObject();
        body.put("req", reqBody);

        return YDCipherHttp.post(rca ? YDURL.RCA.MessageRecall : YDURL.Message.RevocationMessage
                ,body.toJSONString(), new ResponseParser<Integer>() {
                    @Override
                    public Integer parseError(YDHttpResponse response) {
                        if (YDHttpResponse.HttpError.StatusCodeError.getErrorString().equals(response.getErrorString2())) {
                            return response.getJsonStatusCode();
                        }
                        if (response.getHttpStatusCode() == 404) {
                            return 404;
                        }
                        return -1;
                    }

                    @Override
                    public Integer parseSuccess(YDHttpResponse response) {
                        return 0;
                    }
                });
    }

    /**
     * Returns the events array of the response, or null on error; the response body must be
     * present on success.
     */
    public JSONArray fetchEvents() {
        return YDCipherHttp.postEmpty(YDURL.Message.EventGet, new ResponseParser<JSONArray>() {
            @Override
            public JSONArray parseError(YDHttpResponse response) {
                return null;
            }

            @Override
            public JSONArray parseSuccess(YDHttpResponse response) {
                JSONArray messages = response.getJsonBody().getJSONArray("events");
                return messages;
            }
        });
    }

    /**
     * Id 0 is rejected with false and no request is sent.
     */
    public boolean markEventRead(long id) {
        if (id == 0) return false;

        final JSONObject body = new JSONObject();
        body.put("id", id);

        return YDCipherHttp.post(YDURL.Message.EventRead, body.toJSONString(), new ResponseParser<Boolean>() {
            @Override
            public Boolean parseError(YDHttpResponse response) {
                return false;
            }

            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return true;
            }
        });
    }

    /**
     * Does nothing when the session has no entry; otherwise removes it, keeps the map in the field
     * and rewrites the stored JSON.
     */
    public void clearAtMsgIds(String sessionId) {
        HashMap<String, Pair<List<Long>, List<Long>>> cache = loadAtMsgCache();
        if (!cache.containsKey(sessionId)) return;

        cache.remove(sessionId);
        atMsgCache = cache;
        JSONArray items = serializeAtMsgCache(cache);
        prefs.putString(cacheKey, items.toString());
    }


    /**
     * Saves the message as a temp-table record and copies the row id assigned by the save back
     * onto msg. Returns false and leaves msg unchanged when saving fails.
     */
    public boolean saveMessage(MessageInfo msg) {
        try {
            TempMessage tmp = MessageUtils.toDbRecord(msg);
            getDb().save(tmp);
            msg.setId(tmp.getId());
            return true;
        } catch (DbException e) {
            LogUtils.error(e);
        }
        return false;
    }

    /**
     * Deletes the matching temp row on the message executor, so the delete runs after this method
     * returns and its failure is only logged.
     */
    public void deleteMessage(String sessionId, long msgId) {
        getOwner().getMessageDbExecutor().submitRunnable(new Task() {
            @Override
            public void run() throws Exception {
                try {
                    getDb().delete(TempMessage.class, WhereBuilder.create("sessionId", "=", sessionId).and("msgId", "=", msgId));
                } catch (DbException e) {
                    LogUtils.error(e);
                }
            }
        });
    }
    /**
     * Same lookup as findTempMessage, limited to one row.
     */
    public MessageInfo getFirstTempMessage(String sessionId, long id) {
        List<MessageInfo> temp = queryTempMessages(Selector.from(TempMessage.class).where("sessionId", "=",sessionId).and("msgId", "=", id).limit(1).offset(0).toString());
        return temp == null || temp.isEmpty() ? null : temp.get(0);
    }

    /**
     * A null message counts as success without touching the database; false only when the save
     * throws.
     */
    public boolean saveSessionInfo(LocalMessage message) {
        if ( message != null) {
            try {
                getDb().save(message);
            } catch (DbException e) {
                LogUtils.error(e);
                return false;
            }
        }
        return true;
    }

    /**
     * Loads every LocalMessage whose id sorts strictly between sessionId + "://" and sessionId +
     * ":/}" under string comparison, which covers ids that start with sessionId + ":/" followed by
     * characters between '/' and '}'. Returns null when none match or the query fails.
     */
    public List<LocalMessage> getSessionInfos(String sessionId) {
        List<LocalMessage> result = null;
        try {
            String startId = sessionId + "://";
            String endId = sessionId + ":/}";
            result = getDb().findAll(
                    Selector.from(LocalMessage.class)
                            .where("id", ">", startId)
                            .and("id", "<", endId)
                            .offset(0));
            if (result == null || result.isEmpty()) {
                result = null;
            }
        } catch (DbException e) {
            LogUtils.error(e.toString());
            result = null;
        }
        return result;
    }

    /**
     * Deletes the single entry whose id LocalMessage.makeId builds from the session and creation
     * time; false only when the delete throws.
     */
    public boolean deleteSessionInfo(String sessionId, long createAt) {
        try {
            getDb().delete(LocalMessage.class,
                    WhereBuilder.create("id", "=", LocalMessage.makeId(sessionId, createAt)));
        } catch (DbException e) {
            LogUtils.error(e);
            return false;
        }
        return true;
    }

    /**
     * Content written over a cleared message: an empty text array with msgType 20.
     */
    public static String buildEmptyMessageContent() {
        JSONObject content = new JSONObject();
        content.put("text", new JSONArray());
        content.put("msgType", 20);
        return content.toJSONString();
    }

    /**
     * Loads the message from the database rather than the cache, replaces its content with the
     * empty form and saves it. The cache is then refreshed so later reads see the cleared content.
     * Returns null when the message is not stored or the save fails.
     */
    public MessageInfo clearMessageContent(String sessionId, long msgId) {
        MessageInfo msg = findMessage(sessionId, msgId);
        if (msg == null) {
            return null;
        }
        msg.setContent(buildEmptyMessageContent());
        try {
            getDb().saveOrUpdate(msg);
            cacheMessage(msg);
            return msg;
        } catch (Exception e) {
            LogUtils.error(e.toString());
        }
        return null;
    }

    /**
     * Saves all receipts in one transaction so a failure leaves none of them written. A null or
     * empty list returns true without opening a transaction.
     */
    boolean saveReceipts(final List<ReceiptInfo> receiptInfos) {
        if (receiptInfos != null && receiptInfos.size() > 0) {
            try {
                getDb().runInTransaction(new DbManager.DbTransaction() {
                    @Override
                    public void run() throws DbException {
                        replaceReceipts(receiptInfos);
                    }
                });
            } catch (Exception e) {
                LogUtils.error(e);
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a receipt only from a system message carrying extra JSON, storing that JSON as the
     * receipt string; otherwise returns null.
     */
    public ReceiptInfo buildReceipt(MessageInfo msg) {
        ReceiptInfo receiptInfo = null;
        if (msg != null && msg.isSystemMessage() && msg.getExtraJson() != null) {
            receiptInfo = new ReceiptInfo();
            receiptInfo.setReceipt(msg.getExtraJson().toJSONString());
            receiptInfo.setSessionId(msg.getSessionId());
            receiptInfo.setMsgId(msg.getMsgId());
        }
        return receiptInfo;
    }

    /**
     * Returns receipts for the messages that yield one, or null when none do, so an empty list is
     * never returned.
     */
    public List<ReceiptInfo> buildReceipts(List<MessageInfo> msgs) {

        List<ReceiptInfo> receiptInfos = null;
        if (msgs != null && msgs.size() != 0) {
            for (MessageInfo msg : msgs) {
                ReceiptInfo receiptInfo = buildReceipt(msg);
                if (receiptInfo != null) {
                    if (receiptInfos == null) {
                        receiptInfos = new ArrayList<>();
                    }
                    receiptInfos.add(receiptInfo);
                }
            }
        }
        return receiptInfos;
    }

    /**
     * Finds receipts of the session whose msgId is in msgIdList; any error gives null.
     */
    public List<ReceiptInfo> queryReceipts(String sessionId, List<Long> msgIdList) {
        List<ReceiptInfo> result;
        try {
            Selector selector = Selector.from(ReceiptInfo.class)
                    .where("sessionId", "=", sessionId)
                    .and("msgId", "in", msgIdList);
            result = getDb().findAll(selector);

        } catch (Exception e) {
            LogUtils.error(e);
            result = null;
        }
        return result;
    }

    /**
     * Returns the first receipt for the session and msgId, or null when none exists or the query
     * fails.
     */
    public ReceiptInfo findReceipt(String sessionId, long msgId) {
        ReceiptInfo result;
        try {
            Selector selector = Selector.from(ReceiptInfo.class)
                    .where("sessionId", "=", sessionId)
                    .and("msgId", "=", msgId);
            List<ReceiptInfo> list = getDb().findAll(selector);
            result = list != null && list.size() > 0 ? list.get(0) : null;

        } catch (Exception e) {
            LogUtils.error(e);
            result = null;
        }
        return result;
    }

    /**
     * A receipt with id 0 takes the row id of any stored receipt for the same session and msgId.
     * saveOrUpdate then updates that row instead of inserting a duplicate, which the unique
     * (sessionId, msgId) index would reject.
     */
    private void replaceReceipts(List<ReceiptInfo> receipts) throws DbException {
        if (receipts != null) {
            getDb().createTableIfNotExist(ReceiptInfo.class);
            for (ReceiptInfo receipt : receipts) {
                if (receipt.getId() == 0) {
                    ReceiptInfo old = findReceipt(receipt.getSessionId(), receipt.getMsgId());
                    if (old != null) {
                        receipt.setId(old.getId());
                    }
                }
                getDb().saveOrUpdate(receipt);
            }
        }
    }

    /**
     * Merges read-by ids into the stored receipt JSON, or into a new receipt when none is stored,
     * and returns it without saving. Each id becomes a string key set to true. Example:
     * {"12":true} merged with [34] gives {"12":true,"34":true}. Empty ids, a null session or msgId
     * 0 return null.
     */
    private ReceiptInfo mergeReadReceipt(String sessionId, long msgId, JSONArray readReceiptIds) {
        if (readReceiptIds == null || readReceiptIds.size() == 0) return null;
        if (sessionId == null || msgId == 0) return null;

        ReceiptInfo result = findReceipt(sessionId, msgId);
        if (result == null) {
            result = new ReceiptInfo();
            result.setSessionId(sessionId);
            result.setMsgId(msgId);
        }
        // A receipt with no stored JSON parses to null and starts from an empty object.
        JSONObject old = JSON.parseObject(result.getReceipt());
        if (old == null) {
            old = new JSONObject();
        }

        for (int i = 0; i < readReceiptIds.size(); i++) {
            old.put(readReceiptIds.getLongValue(i) + "", true);
        }
        result.setReceipt(old.toJSONString());
        return result;
    }
    /**
     * Posts sessionId and msgId with no "req" wrapper and merges the returned read array into the
     * local receipt. The merged receipt is returned unsaved, or null on error or an empty read
     * list.
     */
    public ReceiptInfo fetchReceiptStatus(final String _sessionId, final long _msgId) {
        JSONObject reqBody = new JSONObject();
        reqBody.put("sessionId", _sessionId);
        reqBody.put("msgId", _msgId);

        return YDCipherHttp.post(YDURL.Message.ReceiptStatus, reqBody.toJSONString(), new ResponseParser<ReceiptInfo>() {
            @Override
            public ReceiptInfo parseError(YDHttpResponse response) {
                return null;
            }

            @Override
            public ReceiptInfo parseSuccess(YDHttpResponse response) {
                ReceiptInfo receiptInfo = null;
                if (response.getJsonBody() != null) {
                    JSONArray readReceiptIds = response.getJsonBody().getJSONArray("read");
                    receiptInfo = mergeReadReceipt(_sessionId, _msgId, readReceiptIds);
                }
                return receiptInfo;
            }
        });

    }
    /**
     * Posts the caller's JSON unchanged; true only on a successful response.
     */
    public boolean setReceipts(String jsonString) {
        return YDCipherHttp.post(YDURL.Message.ReceiptMultiSet, jsonString, new ResponseParser<Boolean>() {
            @Override
            public Boolean parseError(YDHttpResponse response) {
                return false;
            }

            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return true;
            }

        });
    }

    /**
     * Asks for receipts newer than lastVersion and returns the server's new version with the
     * merged receipts. Entries that merge to null are skipped. Errors and an empty body return
     * null, while a missing list gives the version with an empty list.
     */
    public Pair<Long, List<ReceiptInfo>> fetchNewReceipts(long lastVersion) {
        JSONObject reqBody = new JSONObject();
        reqBody.put("version", lastVersion);

        return YDCipherHttp.post(YDURL.Message.ReceiptNew, reqBody.toJSONString(), new ResponseParser<Pair<Long, List<ReceiptInfo>>>() {
            @Override
            public Pair<Long, List<ReceiptInfo>> parseError(YDHttpResponse response) {
                return null;
            }

            @Override
            public Pair<Long, List<ReceiptInfo>> parseSuccess(YDHttpResponse response) {
                Pair<Long, List<ReceiptInfo>> result = null;
                if (response.getJsonBody() != null) {
                    long version = response.getJsonBody().getLongValue("version");
                    JSONArray items = response.getJsonBody().getJSONArray("list");
                    List<ReceiptInfo> receiptInfos = new ArrayList<>();

                    if( items != null) {
                        for (int i = 0; i < items.size(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            ReceiptInfo receiptInfo = mergeReadReceipt(item.getString("sessionId"), item.getLongValue("msgId"), item.getJSONArray("read"));
                            if (receiptInfo != null) {
                                receiptInfos.add(receiptInfo);
                            }
                        }
                    }
                    result = new Pair<>(version, receiptInfos);
                }
                return result;
            }
        });
    }
}
