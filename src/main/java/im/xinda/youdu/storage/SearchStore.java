/*
 * Keeps a per-account search index of chat messages. Each message is reduced to a plain-text
 * summary and stored as a MessageIndex row keyed by session and message id; rows are then found
 * with LIKE patterns across all sessions, within one session, by sender, or among rows with a
 * nonzero collectTime. The database opens lazily through the base class's getDb, which installs
 * the version-2 upgrade listener and the table-opened listener. Both listeners lead to
 * createTableAndIndex, so the table and its unique (sessionId, msgId) index exist whether the file
 * is new or upgraded from version 1. Database errors are logged and turned into false, null or no
 * change rather than thrown.
 */
package im.xinda.youdu.storage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.datastructure.tables.MessageIndex;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.segment.MsgSegmentBase;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.EmojiTable;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchStore extends DatabaseStore {


    /**
     * The loop applies one step per version from oldVersion up to newVersion - 1, and only step 1
     * has work. Upgrading 1 to 2 gives fromVersion = 1, so upgradeDb runs once; a file already at
     * version 2 runs nothing.
     */
    public static DbManager.DbUpgradeListener upgradeListener = new DbManager.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
            for(int fromVersion = oldVersion; fromVersion < newVersion; fromVersion++) {
                switch (fromVersion) {
                    case 1:
                        upgradeDb(db);
                        break;
                }
            }
        }
    };

    /**
     * Called with the class whose table was opened; only MessageIndex leads to table and index
     * creation, and other classes are ignored.
     */
    public static DbManager.DbOpenListener tableCreatedListener = new DbManager.DbOpenListener() {
        @Override
        public void onTableOpened(DbManager db, Class<?> clazz) {
            if (clazz == MessageIndex.class) {
                createTableAndIndex(db);
            }
        }
    };

    protected SearchStore(DataManager owner, String dbFileName) {
        super(owner,dbFileName);
    }

    @Override
    protected String getDbFileName() {
        // Passed to DbManager.create together with the dbFileName given to the constructor.
        return "search.db";
    }


    @Override
    protected int getVersion() {
        // Raising this from 1 to 2 is what makes onUpgrade run for older files; a further bump
        // needs its own case in upgradeListener.
        return 2;
    }

    @Override
    protected DbManager.DbUpgradeListener getUpgradeListener() {
        return upgradeListener;
    }

    @Override
    protected DbManager.DbOpenListener getTableListener() {
        return tableCreatedListener;
    }

    private static void upgradeDb(DbManager db) {
        createTableAndIndex(db);
    }

    /**
     * The CREATE UNIQUE INDEX has no IF NOT EXISTS, so when the index already exists execSQL
     * throws and the catch only logs it; this is what lets both listeners call here repeatedly.
     * The unique index forbids a second row for the same session and message.
     */
    private static void createTableAndIndex(DbManager db) {
        try {
            db.createTableIfNotExist(MessageIndex.class);
            db.getDatabase().execSQL("CREATE UNIQUE INDEX msgindex_index ON msgindex (sessionId, msgId);");
        } catch (Exception e) {
            LogUtils.error(e.toString());
        }
    }

    private String buildSummary(MessageInfo entity) {
        return toSummaryText(MessageUtils.parseMsgContent(entity));
    }

    /**
     * A null list is ignored, and messages that toEntity rejects (null or negative msgId) are
     * dropped before the batch save.
     */
    public void saveMessages(List<MessageInfo> indexMsgs) {
        if ((indexMsgs == null)){
            return;
        }
        List<MessageIndex> indexList = new ArrayList<>();
        for (MessageInfo msg : indexMsgs) {
            MessageIndex index = toEntity(msg);
            if (index != null) {
                indexList.add(index);
            }
        }
        saveEntities(indexList);
    }

    /**
     * Returns null for a null message or a negative msgId. The key is the summary text, which is
     * empty for message types toSummaryText does not handle; saveEntities later skips such rows.
     */
    private MessageIndex toEntity(MessageInfo msg) {
        MessageIndex index = null;
        if (msg != null) {
            if (msg.getMsgId() >= 0) {
                index = new MessageIndex();
                index.setSessionId(msg.getSessionId());
                index.setMsgId(msg.getMsgId());
                index.setSender(msg.getSender());
                index.setTime(msg.getSendTime());
                index.setKey(buildSummary(msg));
            }
        }
        return index;
    }

    /**
     * Returns true even when no row matched; false only when the delete throws DbException.
     */
    public boolean deleteBySession(final String sessionId) {
        try {
            getDb().delete(MessageIndex.class, WhereBuilder.create("sessionId","=", sessionId));
        } catch (DbException e1) {
            LogUtils.error(e1);
            return false;
        }
        return true;
    }

    /**
     * All deletes run in one transaction, so a DbException in any of them returns false. If the
     * table does not exist nothing is deleted and the result is still true.
     */
    public boolean deleteMessages(final String sessionId, final ArrayList<Long> msgIds) {
        try {
            getDb().runInTransaction(new DbManager.DbTransaction() {
                @Override
                public void run() throws DbException {
                    if (getDb().tableIsExist(MessageIndex.class)) {
                        // Doubling single quotes lets the session id sit inside a SQL string
                        // literal; the Long ids are concatenated as numbers.
                        String quotedSessionId = String.valueOf(sessionId).replace("'", "''");
                        for (Long id : msgIds) {
                            getDb().execNonQuery("DELETE FROM msgindex WHERE sessionId = '" + quotedSessionId + "' AND msgId = " + id);
                        }
                    }
                }
            });
        } catch (DbException e) {
            LogUtils.error(e);
            return false;
        }

        return true;
    }

    /* 保存索引消息
        * @param entities 索引消息列表
        */
    private void saveEntities(final List<MessageIndex> entities) {
        // An empty batch returns before getDb is called, so nothing is opened or written.
        if (entities == null || entities.size() == 0) {
            return;
        }
        try {
            getDb().runInTransaction(new DbManager.DbTransaction() {
                @Override
                public void run() throws DbException {
                    // Creating the table inside the transaction lets the save work even if the
                    // open listener has not created it yet.
                    getDb().createTableIfNotExist(MessageIndex.class);

                    for (int i = 0; i < entities.size(); i++) {
                        MessageIndex info = entities.get(i);
                        // Blank keys are not indexed. A row that already exists for the same
                        // session and message is left as it is, so saving again never overwrites
                        // its key or collectTime.
                        if ((info.getKey() != null) && !AppCommonUtils.isBlank(info.getKey())) {
                            MessageIndex entity = findEntity(info.getSessionId(),info.getMsgId());
                            if (entity == null) {
                                getDb().saveOrUpdate(info);
                            }
                        }
                    }
                }

            });
        } catch (DbException e) {
            LogUtils.error(e);
        }
    }

    /**
     * Only an existing row is updated; if none is found nothing happens. replace writes the whole
     * row back with the new collectTime.
     */
    protected void updateMessageTime(String sessionId, long msgId, long collectTime) {
        MessageIndex index = findEntity(sessionId, msgId);
        if (index != null) {
            index.setCollectTime(collectTime);
            try {
                getDb().replace(index);
            } catch (DbException e) {
                LogUtils.error(e);
            }
        }
    }

    /**
     * Returns the first matching row, or null both when none matches and when the query fails
     * (logged), so callers cannot tell an error from absence.
     */
    private MessageIndex findEntity(String sessionId, long msgId) {
        MessageIndex entity = null;
        Selector entitySelector = Selector.from(MessageIndex.class).where("sessionId", "=", sessionId)
                .and("msgId", "=", msgId)
                .limit(1)
                .offset(0);
        List<MessageIndex> entityList = null;
        try {
            entityList = getDb().findAll(entitySelector);
            if (entityList != null && entityList.size() != 0) {
                entity = entityList.get(0);
            }
        } catch (DbException e) {
            LogUtils.error(e);
        }
        return entity;
    }

    /**
     * The key is escaped for LIKE with backslash as the escape character and bound as a parameter,
     * while limit and offset are concatenated as ints. Results come newest first by time; null if
     * the table is missing or the query fails.
     */
    public List<MessageIndex> queryByKey(String key, int offset, int limit) {
        String processedKey = AppCommonUtils.escapeLikePattern(key);
        String[] args = new String[]{processedKey};
        List<MessageIndex> indexList = null;
        try {
            if (getDb().tableIsExist(MessageIndex.class))
                indexList = getDb().cursorToEntities(MessageIndex.class,
                        getDb().getDatabase().rawQuery("select * from msgindex where key like ? escape '\\' order by time desc " +
                                " LIMIT " + limit + " OFFSET " + offset, args));
        } catch (DbException e) {
            LogUtils.error(e);
        }
        return indexList;
    }

    /**
     * String.valueOf turns a null sessionId into the text "null", which is bound as the first
     * parameter; paging and ordering work as in queryByKey.
     */
    public List<MessageIndex> queryBySessionAndKey(String sessionId,String key, int offset, int limit) {
        String processedKey = AppCommonUtils.escapeLikePattern(key);
        String[] args = new String[]{String.valueOf(sessionId), processedKey};
        List<MessageIndex> indexList = null;
        try {
            if (getDb().tableIsExist(MessageIndex.class))
                indexList = getDb().cursorToEntities(MessageIndex.class,
                        getDb().getDatabase().rawQuery("select * from msgindex where sessionId = ?" +
                                " and key like ? escape '\\' order by time desc " +
                                " LIMIT " + limit + " OFFSET " + offset, args));
        } catch (DbException e) {
            LogUtils.error(e.toString());
        }
        return indexList;
    }

    /**
     * Only rows with a nonzero collectTime from the given senders are returned. There is no
     * ordering, so the page order is whatever the database returns; any exception gives null.
     */
    public List<MessageIndex> queryBySenders(List<Long> senders, int offset, int limit) {
        List<MessageIndex> index;
        try {
            Selector entitySelector = Selector.from(MessageIndex.class)
                    .where("collectTime", "!=", 0)
                    .and("sender", "in", senders)
                    .limit(limit)
                    .offset(offset);
            index = getDb().findAll(entitySelector);
        } catch (Exception e) {
            LogUtils.error(e);
            index = null;
        }
        return index;
    }

    /**
     * Same matching as queryByKey, but limited to rows with a nonzero collectTime and ordered by
     * collectTime, newest first.
     */
    public List<MessageIndex> queryCollectedByKey(String key,int offset, int limit) {
        String processedKey = AppCommonUtils.escapeLikePattern(key);
        String[] args = new String[]{processedKey};
        List<MessageIndex> indexList = null;
        try {
            if (getDb().tableIsExist(MessageIndex.class))
                indexList = getDb().cursorToEntities(MessageIndex.class,
                        getDb().getDatabase().rawQuery("SELECT * FROM msgindex WHERE collectTime != 0 AND key like ? escape '\\' order by collectTime desc " +
                                " LIMIT " + limit + " OFFSET " + offset, args));
        } catch (DbException e) {
            LogUtils.error(e);
        }
        return indexList;
    }


    /**
     * Builds the searchable text from parsed message JSON. For text, image-text and @ messages,
     * txt items are appended as they are, emoji become their name in square brackets and each
     * image becomes one space. For example, items txt "hi", an emoji and an img give "hi[name] ".
     * Files give their name, locations give a bracketed resource prefix plus the title, and other
     * types give "". If an exception occurs while the text is built, result is still "" when it is
     * returned.
     */
    public static String toSummaryText(JSONObject msg) {
        StringBuilder summary = new StringBuilder();
        if (msg == null) {
            return "";
        }
        String result = "";
        try {
            switch (msg.getIntValue("msgType")) {
                case MsgSegmentBase.SEGMENT_TYPE_PLAIN_TEXT:
                case MsgSegmentBase.SEGMENT_TYPE_IMG_TEXT:
                case MsgSegmentBase.SEGMENT_TYPE_AT: {
                    JSONArray texts = msg.getJSONArray("text");
                    for (int index = 0; index < texts.size(); index++) {
                        JSONObject item = texts.getJSONObject(index);
                        if (item.containsKey("img")) {
                            summary.append(" ");
                        } else {
                            String text = "";
                            if (item.containsKey("txt")) {
                                text = item.getString("txt");
                            } else if(item.containsKey("em")){
                                String emoji = item.getString("em");
                                emoji = EmojiTable.getEmojiName(emoji);
                                text = "[" + emoji + "]";
                            }
                            summary.append(text);
                        }
                    }
                    result = summary.toString();
                    // Drop the leading "@sender" that a reply to a referenced message starts with
                    if (msg.containsKey("reference")) {
                        JSONObject referJo = msg.getJSONObject("reference");
                        String name = "@" + referJo.getString("senderName");
                        // With senderName "Bob", the text "@Bob hello" becomes " hello"; the
                        // leading space stays.
                        if(result.startsWith(name)) {
                            result = result.substring(name.length(),result.length());
                        }
                    }
                    break;
                }
                case MsgSegmentBase.SEGMENT_TYPE_FILE:
                case MsgSegmentBase.SEGMENT_TYPE_QINIU_FILE:
                    String name = msg.getString("name");
                    if (name != null) {
                        summary.append(name);
                    }
                    result = summary.toString();
                    break;
                case MsgSegmentBase.SEGMENT_TYPE_LOCATION:
                    String title = msg.getString("title");
                    if (title != null) {
                        summary.append(ResourceUtils.getString(ResourceIds.StringRes.location_with_bracket));
                        summary.append(title);
                    }
                    result = summary.toString();
                    break;

                default:
                    break;
            }

        }catch (Exception e) {
            LogUtils.error(e);
        }
        return result;
    }

}
