/*
 * Stores attachment data for one account in the attachment.db SQLite file: Attachment rows that
 * describe a file's state and path, and MessageAttachment rows that link each message to the files
 * it carries. getAttachment reads through a fileId-keyed in-memory cache before it queries the
 * database. The MessageAttachment methods query by session, message id, file id, type or time.
 * Incoming messages go through saveMessageFiles, which turns each one into records with
 * buildFileRecords and writes them all in one transaction with saveFileRecords. The base store
 * gets schema setup from the two static listeners through getTableListener and getUpgradeListener.
 */
package im.xinda.youdu.storage;

import android.util.Log;

import im.xinda.youdu.datastructure.tables.Attachment;
import im.xinda.youdu.datastructure.tables.KeyValueInfo;
import im.xinda.youdu.datastructure.tables.MessageAttachment;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.item.UIAudioInfo;
import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.item.UIImageInfo;
import im.xinda.youdu.item.UIVideoInfo;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.lib.xutils.DbManager.DbOpenListener;
import im.xinda.youdu.lib.xutils.DbManager.DbTransaction;
import im.xinda.youdu.lib.xutils.DbManager.DbUpgradeListener;
import im.xinda.youdu.lib.xutils.db.sqlite.Selector;
import im.xinda.youdu.lib.xutils.db.sqlite.WhereBuilder;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.segment.MsgSegmentBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentDao extends DatabaseStore{

    /**
     * Cache of Attachment objects keyed by fileId, filled only by getAttachment and
     * cacheAttachment. No entry is ever removed here, and saveAttachment, updateAttachment and
     * deleteAttachment leave the cache untouched, so a cached instance matches the database only
     * as far as callers keep it in step.
     */
    private ConcurrentHashMap<String, Attachment> attachmentCache = new ConcurrentHashMap<>();

    protected AttachmentDao(DataManager owner, String email) {
        super(owner, email);
    }

    @Override
    protected int getVersion() {
        // Version 3 matches the last user_version step written by upgradeListener; raising it
        // needs a matching upgrade branch.
        return 3;
    }

    @Override
    protected String getDbFileName() {
        // AvatarCache opens the same file name with the same version and listeners, so the two
        // stores share one schema.
        return "attachment.db";
    }

    @Override
    protected DbUpgradeListener getUpgradeListener() {
        return upgradeListener;
    }

    @Override
    protected DbOpenListener getTableListener() {
        return createListener;
    }

    /**
     * Creates the message attachment table and a unique index on (sessionId, msgId), which allows
     * at most one record per message. The CREATE UNIQUE INDEX has no IF NOT EXISTS, so it fails on
     * a database that already has the index. The catch covers every exception and only logs it, so
     * repeated calls just log that error and carry on.
     */
    private static void createTables(DbManager db) {
        try {
            db.createTableIfNotExist(MessageAttachment.class);

            db.getDatabase().execSQL("CREATE UNIQUE INDEX " +
                    "t_msg_attachment_index " +
                    "ON t_msg_attachment (sessionId, msgId);");
        } catch(Exception ex) {
            LogUtils.error(ex.toString());
        }
    }

    public static DbOpenListener createListener = new DbOpenListener() {

        @Override
        public void onTableOpened(DbManager db, Class<?> tableClazz) {
            // Runs each time the MessageAttachment table is opened, so the index is attempted
            // every time, and createTables absorbs the duplicate-index error.
            if (tableClazz == MessageAttachment.class) {
                createTables(db);
            }

            if (tableClazz == KeyValueInfo.class) {
                // KeyValueInfo tables are set up by AttachmentDatabase, not by this class.
                AttachmentDatabase.Companion.createTables(db);
            }
        }
    };

    public static DbUpgradeListener upgradeListener = new DbUpgradeListener() {

        @Override
        public void onUpgrade(final DbManager db, int oldVersion, int newVersion) {
            // The upgrade steps are chained, and each branch raises oldVersion so the next one
            // runs. For example, starting from version 1 the first block brings the database to 2,
            // and the version 2 block then adds isGif.
            if (oldVersion == 1) {

                try {
                    db.runInTransaction(new DbTransaction() {
                        @Override
                        public void run() throws DbException {
                            // 建表
                            db.createTableIfNotExist(MessageAttachment.class);
                            // Setting user_version inside the same transaction means a rollback
                            // undoes the version change together with the table change.
                            db.execNonQuery("PRAGMA main.user_version = 2;");
                        }
                    });

                    // Lets the version 2 block below run in the same upgrade call.
                    oldVersion = 2;
                } catch (DbException ex) {
                    LogUtils.error(ex);
                    // Stops the chain, so later steps are never applied to a database whose first
                    // step failed.
                    return;
                }
            }



            if (oldVersion == 2) {
                try {
                    db.runInTransaction(new DbTransaction() {
                        @Override
                        public void run() throws DbException {
                             // 建表
                             db.createTableIfNotExist(MessageAttachment.class);

                             // 版本3
                             db.execNonQuery("ALTER TABLE t_msg_attachment ADD isGif tinyint;");
                             db.execNonQuery("PRAGMA main.user_version = 3;");


                        }
                    });


                } catch (DbException ex) {
                    LogUtils.error(ex);
                }
            }
            // Only a database reported as version 3 gets the unique index here; new databases get
            // it through createListener.
            if (oldVersion == 3) {
                createTables(db);
            }

        }
    };

    /**
     * replace inserts the Attachment or overwrites the row with the same key; false means only
     * that the database call failed.
     */
    public boolean saveAttachment(Attachment attachment) {
        try {
            this.getDb().replace(attachment);
            return true;

        } catch (DbException ex) {
            LogUtils.error(ex);
            return false;
        }
    }

    /**
     * Matches only FILE-type rows with exactly this path. An empty result and a query failure both
     * come back as null, so callers cannot tell them apart.
     */
    public List<Attachment> findFileAttachments(String filePath) {
        try {
            List<Attachment> list = this.getDb().findAll(Selector.from(Attachment.class)
                    .where("filePath","=",filePath)
                    .and("attachmenType","=",MsgSegmentBase.ContentType.FILE.getValue()));

            if (null == list || 0 == list.size()) {
                return null;
            }

            return list;
        } catch (Exception ex) {
            LogUtils.error(ex);
            return null;
        }
    }

    /**
     * Always returns a non-null Attachment. A null fileId gets a fresh PENDING placeholder with an
     * empty path, and that placeholder is not cached. Otherwise a cached instance is returned as
     * is. On a miss the database is queried, and if no row exists a PENDING placeholder carrying
     * the fileId is built and cached, so later calls get that same object until cacheAttachment
     * replaces it.
     */
    public Attachment getAttachment(String fileId) {
        Attachment attachment;
        if (fileId == null) {
            LogUtils.error("request attachment but fileId is null");

            attachment = new Attachment();
            attachment.setFilePath("");
            attachment.setFileState(Attachment.AttachmentState.PENDING.getValue());
        }
        else {
            attachment = attachmentCache.get(fileId);
            if (attachment == null) {
                boolean queryFailed = false;
                try {
                    attachment = this.getDb().findFirst(Selector.from(Attachment.class)
                            .where("fileId", "=", fileId));
                } catch (DbException e) {
                    Log.e("attachment", e.getMessage());
                    // Marks the failure so the placeholder below is returned but not cached, and
                    // the next call queries the database again.
                    queryFailed = true;
                }

                if (attachment == null) {
                    attachment = new Attachment();
                    attachment.setFileId(fileId);
                    attachment.setFilePath("");
                    attachment.setFileState(Attachment.AttachmentState.PENDING.getValue());
                }

                if (!queryFailed) {
                    cacheAttachment(attachment);
                }

                // Turns a null path from the database into an empty string. This runs after
                // caching but on the same object, so the cached entry is normalised too.
                if (attachment.getFilePath() == null) {
                    attachment.setFilePath("");
                }
            }
        }

        return attachment;
    }

    /**
     * Skips null attachments and ones without a fileId, since the cache is keyed by fileId; an
     * existing entry for the same fileId is replaced.
     */
    public void cacheAttachment(Attachment att) {
        if (att == null || att.getFileId() == null) {
            return;
        }

        attachmentCache.put(att.getFileId(), att);
    }

    /**
     * Writes every record in one transaction and creates the table first if it is missing. A
     * record is skipped when a row with the same sessionId and msgId already exists, including one
     * saved earlier in this same loop, so a message with two files keeps only its first record.
     * Failures are logged, not thrown.
     */
    public void saveFileRecords(final List<MessageAttachment> records) {

        try {
            this.getDb().runInTransaction(new DbTransaction() {
                @Override
                public void run() throws DbException {
                    getDb().createTableIfNotExist(MessageAttachment.class);

                    for (int i = 0; i < records.size(); ++i) {
                        MessageAttachment record = records.get(i);
                        if (!existsRecord(record)) {
                            getDb().saveOrUpdate(record);
                        }
                    }
                }
            });
        } catch(DbException ex) {
            LogUtils.error(ex.toString());
        }
    }

    /**
     * Returns records of one type in the session whose msgId is at or below the given one, in
     * ascending msgId order; msgId 7, for example, gives the condition msgId < 8. Never returns
     * null: both a null result and a query failure become an empty list.
     */
    public List<MessageAttachment> findFileRecords(String sessionId, long msgId, MsgSegmentBase.ContentType type) {
        Selector selector = Selector.from(MessageAttachment.class).
                where("sessionId", "=", sessionId).
                and("fileType", "=", type.getValue()).
                and("msgId", "<", (msgId + 1)).
                orderBy("msgId");

        List<MessageAttachment> records = null;
        try {
            records = this.getDb().findAll(selector);
            if (records == null) {
                records = new ArrayList<MessageAttachment>();
            }
        } catch (DbException ex) {
            LogUtils.error(ex.toString());
            records = new ArrayList<MessageAttachment>();
        }
        return records;
    }

    /**
     * First record with this fileId, or null when there is none or the query fails.
     */
    public MessageAttachment findFileRecord(String fileId) {
        Selector selector = Selector.from(MessageAttachment.class).
                where("fileId", "=", fileId).
                offset(0).
                limit(1);

        List<MessageAttachment> records = null;
        try {
            records = this.getDb().findAll(selector);
            if (records != null && !records.isEmpty()) {
                return records.get(0);
            }
        } catch (DbException ex) {
            LogUtils.error(ex.toString());
        }
        return null;
    }

    /**
     * Removes only this session's MessageAttachment rows; Attachment rows and attachmentCache are
     * kept.
     */
    public boolean deleteBySession(String sessionId) {
        try {
            this.getDb().delete(MessageAttachment.class, WhereBuilder.create("sessionId", "=", sessionId));
            return true;
        } catch (DbException ex) {
            LogUtils.error(ex);
            return false;
        }
    }

    /**
     * Gathers records from all messages, skipping those for which buildFileRecords gives null, and
     * saves them together. Always returns true, because saveFileRecords reports no failure.
     */
    public boolean saveMessageFiles(List<MessageInfo> messages) {
        List<MessageAttachment> records = new ArrayList<MessageAttachment>();
        for (int i = 0; i < messages.size(); i++) {

            List<MessageAttachment> ret = buildFileRecords(messages.get(i));
            if (ret != null) {
                records.addAll(ret);
            }
        }

        saveFileRecords(records);
        return true;
    }

    /**
     * Builds one record per file of the message and copies the message id, sender, session and
     * send time onto each. The file info's subtype picks the file type and extra fields, and
     * anything that is not image, video or audio becomes FILE. Returns null for a null message and
     * an empty list when the message's file list is empty.
     */
    public List<MessageAttachment> buildFileRecords(MessageInfo message) {
        if (message == null) {
            return null;
        }

        List<MessageAttachment> records = new ArrayList<MessageAttachment>();
        List<UIFileInfo> fileInfos = message.getFiles();
        for (UIFileInfo fileInfo : fileInfos) {
            MessageAttachment r = new MessageAttachment();
            r.setMsgId(message.getMsgId());
            r.setSenderId(message.getSender());
            r.setSessionId(message.getSessionId());
            r.setMsgTime(message.getSendTime());
            r.setDisplayName(fileInfo.getFileName());
            r.setFileId(fileInfo.getFileId());
            r.setFileLength(fileInfo.getFileLength());

            if (fileInfo instanceof UIImageInfo) {
                UIImageInfo imgInfo = (UIImageInfo)fileInfo;
                r.setFileType(MsgSegmentBase.ContentType.IMAGE.getValue());
                r.setWidth(imgInfo.getWidth());
                r.setHeight(imgInfo.getHeight());
                r.setGif(imgInfo.isGif());
            } else if (fileInfo instanceof UIVideoInfo) {
                UIVideoInfo videoInfo = (UIVideoInfo)fileInfo;
                r.setFileType(MsgSegmentBase.ContentType.VIDEO.getValue());
                r.setWidth(videoInfo.getWidth());
                r.setHeight(videoInfo.getHeight());
                // Video duration goes into the voiceDuration column, which audio records use as
                // well.
                r.setVoiceDuration(videoInfo.getDuration());
            } else if (fileInfo instanceof UIAudioInfo) {
                UIAudioInfo audioInfo = (UIAudioInfo)fileInfo;
                r.setFileType(MsgSegmentBase.ContentType.AUDIO.getValue());
                r.setVoiceDuration(audioInfo.getDuration());
            } else {
                r.setFileType(MsgSegmentBase.ContentType.FILE.getValue());
            }

            records.add(r);
        }

        return records;
    }

    /**
     * Exact match on session and message; null when the query fails.
     */
    public List<MessageAttachment> findMessageFiles(String sessionId, long msgId) {
        List<MessageAttachment> records = null;
        try {
            records = this.getDb().findAll(Selector.from(MessageAttachment.class).where("sessionId", "=", sessionId)
                    .and("msgId", "=", msgId));
        } catch (DbException e) {
            LogUtils.error(e);
        }
        return records;
    }

    /**
     * Like findMessageFiles, but covers every message up to and including msgId, with no ordering
     * applied.
     */
    public List<MessageAttachment> findMessageFilesUpTo(String sessionId, long msgId) {
        List<MessageAttachment> records = null;
        try {
            records = this.getDb().findAll(Selector.from(MessageAttachment.class).where("sessionId", "=", sessionId)
                    .and("msgId", "<=", msgId));
        } catch (DbException e) {
            LogUtils.error(e);
        }
        return records;
    }

    /**
     * Finds other records that share this fileId. A record counts when its sessionId or its msgId
     * differs from the given ones.
     */
    public List<MessageAttachment> findOtherFileRecords(String fileId, String sessionId,
                                                         long msgId, int limit) {
        // One extra row is fetched because the given record itself may be among the matches, and
        // the unique index allows at most one such row. For example, limit 1 fetches 2 rows; if
        // one of them is (sessionId, msgId) it is dropped and 1 remains.
        List<MessageAttachment> records = null;
        try {
            records = this.getDb().findAll(Selector.from(MessageAttachment.class).
                    where("fileId", "=", fileId).
                    limit(limit + 1));
            if (records != null) {
                // Walks backwards so that remove(i) does not shift rows not yet checked.
                for (int i = records.size() - 1; i >= 0; i--) {
                    if (records.get(i).getMsgId() == msgId && records.get(i).getSessionId().equals(sessionId)) {
                        records.remove(i);
                    }
                }
                if (records.size() > limit) {
                    // Trims the list to limit when the given record was not among the fetched
                    // rows; subList returns a view backed by the fetched list.
                    records = records.subList(0, limit);
                }
            }

        } catch (DbException e) {
            LogUtils.error(e);
        }
        return records;
    }

    /**
     * True when at least one record for another message or session uses the same fileId; a limit
     * of 1 keeps the query small.
     */
    public boolean hasOtherFileRecord(String fileId, String sessionId, long msgId) {
        List<MessageAttachment> records = this.findOtherFileRecords(fileId, sessionId, msgId, 1);
        return (records != null && records.size() > 0);
    }

    /**
     * Looks the record up by the table's primary key; null when it is missing or the query fails.
     */
    public MessageAttachment getFileRecord(long id) {
        try {
            return this.getDb().findById(MessageAttachment.class, id);
        } catch (DbException e) {
            LogUtils.error(e);
        }
        return null;
    }

    /**
     * FILE records from every session except "assistant-10000", newest msgTime first; null when
     * the query fails.
     */
    public List<MessageAttachment> findNonAssistantFiles() {
        List<MessageAttachment> records = null;
        try {
            records = this.getDb().findAll(Selector.from(MessageAttachment.class).
                    where("fileType", "=", MsgSegmentBase.ContentType.FILE.getValue()).
                    and("sessionId", "<>", "assistant-10000").
                    orderBy("msgTime", true));
        } catch (DbException e) {
            LogUtils.error(e);
        }
        return records;
    }

    public MessageAttachment findFileRecordById(String fileId) {
        try {
            return this.getDb().findFirst(Selector.from(MessageAttachment.class).
                    where("fileId", "=", fileId));
        } catch (DbException e) {
            LogUtils.error(e);
        }
        return null;
    }

    /**
     * Image and video records outside "assistant-10000", chosen with an IN clause on fileType and
     * sorted newest first; null on failure.
     */
    public List<MessageAttachment> findImageAndVideoRecords() {
        List<MessageAttachment> records = null;
        try {
            List<Integer> fileTypes = new ArrayList<Integer>();
            fileTypes.add(MsgSegmentBase.ContentType.IMAGE.getValue());
            fileTypes.add(MsgSegmentBase.ContentType.VIDEO.getValue());

            records = this.getDb().findAll(Selector.from(MessageAttachment.class).
                    where("fileType", "in", fileTypes).
                    and("sessionId", "<>", "assistant-10000").
                    orderBy("msgTime", true));

        } catch (DbException e) {
            LogUtils.error(e);
        }
        return records;
    }

    /**
     * Matches on sessionId and msgId only, like the unique index, so any file of the same message
     * counts as already existing. A query error is printed and treated as not existing, so the
     * caller still tries the save.
     */
    private boolean existsRecord(MessageAttachment attachment) {
        MessageAttachment record = null;
        try {
            record = this.getDb().findFirst(Selector.from(MessageAttachment.class).
                    where("sessionId", "=",attachment.getSessionId()).
                    and("msgId", "=", attachment.getMsgId()));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return (record != null);
    }

    /**
     * Uses update, which writes to the row with the record's id rather than inserting a new one.
     */
    public void saveFileRecord(MessageAttachment record) {
        try {
            this.getDb().update(record);
        } catch (DbException ex) {
            LogUtils.error(ex);
        }
    }

    public void updateAttachment(Attachment attachment) {
        try {
            this.getDb().update(attachment);
        } catch (DbException ex) {
            LogUtils.error(ex);
        }
    }

    /**
     * Deletes the row but keeps any attachmentCache entry, so getAttachment can still return the
     * deleted attachment.
     */
    public void deleteAttachment(Attachment attachment) {
        try {
            this.getDb().delete(attachment);
        } catch (DbException ex) {
            LogUtils.error(ex);
        }
    }

    public void deleteFileRecord(MessageAttachment record) {
        try {
            this.getDb().delete(record);
        } catch (DbException ex) {
            LogUtils.error(ex);
        }
    }

    /** The newest record of the session, or null. */
    public MessageAttachment findFileRecordBySession(String sessionId) {
        try {
            return this.getDb().findFirst(Selector.from(MessageAttachment.class).
                    where("sessionId", "=", sessionId).orderBy("msgTime", true));
        } catch (DbException e) {
            LogUtils.error(e);
        }
        return null;
    }

    /** Records of one type in the session sent at or before msgTime; null when the query fails. */
    public List<MessageAttachment> findRecordsBefore(String sessionId, long msgTime, MsgSegmentBase.ContentType type) {
        try {
            return this.getDb().findAll(Selector.from(MessageAttachment.class).where("sessionId", "=", sessionId).
                    and("fileType", "=", type.getValue()).and("msgTime", "<=", msgTime));
        } catch (DbException e) {
            LogUtils.error(e);
        }
        return null;
    }
}
