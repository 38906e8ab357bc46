/*
 * Row of the messages table for one chat message, plus Transient fields kept only in memory: a
 * temporary id, extra JSON, a placeholder flag and whether content should be Base64-encoded.
 * Instances come from the ORM or from the two static factories. The factories build a message from
 * a raw cursor or a DbModel, and both send content through setContent so the encoding flag is
 * recomputed. The state column holds an int from MsgState, which isRead, isDeleted and markDeleted
 * interpret.
 */
package im.xinda.youdu.datastructure.tables;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.tencent.wcdb.Cursor;

import im.xinda.youdu.item.UIFileInfo;
import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;
import im.xinda.youdu.lib.xutils.db.annotation.Transient;
import im.xinda.youdu.lib.xutils.db.table.DbModel;
import im.xinda.youdu.model.MessageUtils;

import java.util.List;

@Table(name = "messages")
public class MessageInfo implements Cloneable{
    /**
     * msgState stores these explicit ints. isRead accepts both 5 and 6, so both read states count
     * as read, while 4 does not.
     */
    public static enum MsgState{
        MSG_SUCC(0),
        MSG_PENDING(1),
        MSG_FAIL(2),
        MSG_CREATE_SESSION(3),
        MSG_UNREAD(4),
        MSG_ISREAD_NOT_SERVER(5),
        MSG_ISREAD(6),
        MSG_DELETED(7),
        ;

        private int value;
        private MsgState(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Id(column = "id")
    private long id;
    @Column(column = "buin")
    private int buin;
    @Column(column = "sessionId")
    private String sessionId;
    @Column(column = "sender")
    private long sender;
    /**
     * Stored exactly as given; encoding happens only when the text is read through
     * getEncodedContent.
     */
    @Column(column = "content")
    private String content;
    @Transient
    private boolean contentEncoded; // whether getEncodedContent() Base64-encodes the content, not persistent into database

    @Column(column = "msgId")
    private long msgId;
    @Column(column = "sendTime")
    private long sendTime;
    @Column(column = "type")
    private int type;
    @Column(column = "offTime")
    private int offTime;
    /**
     * Holds a MsgState value; setMsgState accepts any int without checking it.
     */
    @Column(column = "msgState")
    private int msgState;
    @Transient
    private long tempId;
    @Transient
    private JSONObject extraJson ;
    /**
     * Set only by initAsEmpty and never cleared here. Being Transient, it is lost once the row is
     * stored and loaded again.
     */
    @Transient
    private boolean placeholder;

    public MessageInfo() {}

    /**
     * Makes this the empty message shown for a session that has none yet.
     */
    public void initAsEmpty() {
        placeholder = true;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getBuin() {
        return buin;
    }

    public void setBuin(int buin) {
        this.buin = buin;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getSender() {
        return sender;
    }

    public void setSender(long sender) {
        this.sender = sender;
    }

    public String getContent() {
        return content;
    }

    public String getEncodedContent() {
        // Converts the text to bytes with the platform default charset and encodes them without
        // line breaks. For example, content {"a":1} comes back as Base64 text, while plain text
        // without a brace is returned unchanged and null stays null.
        return content == null ? null : (contentEncoded ? Base64.encodeToString(content.getBytes(), Base64.NO_WRAP) :content);
    }

    public void setContent(String content) {
        // Any text containing '{' is flagged for encoding, and so is null, but getEncodedContent
        // returns null for null anyway. The flag is recomputed on every call, so it always follows
        // the latest content.
        contentEncoded = content == null || content.contains("{");
        this.content = content;
    }


    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public int getOffTime() {
        return offTime;
    }

    public void setOffTime(int offTime) {
        this.offTime = offTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTempId() {
        return tempId;
    }

    public void setTempId(long tempId) {
        this.tempId = tempId;
    }

    public boolean isDeleted() {
        return msgState == MsgState.MSG_DELETED.getValue();
    }

    public void markDeleted() {
        // Changes only the in-memory state; the row must be saved for the deletion to persist.
        msgState = MsgState.MSG_DELETED.getValue() ;
    }

    public boolean isRead() {
        return msgState == MsgState.MSG_ISREAD.getValue() || msgState == MsgState.MSG_ISREAD_NOT_SERVER.getValue() ;
    }

    public boolean isEncoded() {
        return contentEncoded;
    }

    public List<UIFileInfo> getFiles() {
        // Each call converts the whole message through MessageUtils again, so a caller needing the
        // list several times can keep it.
        return MessageUtils.toMessageItem(this).getAvailableFiles();
    }

    public int getMsgState() {
        return msgState;
    }

    public void setMsgState(int msgState) {
        this.msgState = msgState;
    }

    /**
     * Copies each column whose name matches a known field, in any column order, and ignores the
     * rest. The cursor must already be on a row. A null cursor yields a message with every field 0
     * or null. Transient fields are never filled here.
     */
    public static MessageInfo fromCursor(Cursor cursor) {
        MessageInfo info = new MessageInfo() ;
        if(cursor!=null){
            int cnt = cursor.getColumnCount() ;
            for(int i=0 ; i<cnt ; ++i){
                String name = cursor.getColumnName(i) ;
                if("id".equals(name)){
                    info.setId(cursor.getLong(i)) ;
                }
                else if("buin".equals(name)){
                    info.setBuin(cursor.getInt(i)) ;
                }
                else if("sessionId".equals(name)){
                    info.setSessionId(cursor.getString(i));
                }
                else if("sender".equals(name)){
                    info.setSender(cursor.getLong(i));
                }
                else if("content".equals(name)){
                    // Goes through setContent so that contentEncoded follows the loaded text, as
                    // in fromDbModel.
                    info.setContent(cursor.getString(i));
                }
                else if("msgId".equals(name)){
                    info.setMsgId(cursor.getLong(i));
                }
                else if("sendTime".equals(name)){
                    info.setSendTime(cursor.getLong(i)) ;
                }
                else if("type".equals(name)){
                    info.setType(cursor.getInt(i));
                }
                else if("offTime".equals(name)){
                    info.setOffTime(cursor.getInt(i));
                }
                else if("msgState".equals(name)){
                    info.setMsgState(cursor.getInt(i));
                }
            }
        }
        return info ;
    }
    /**
     * Sets only the columns the model reports as non-empty, so absent ones keep their defaults.
     * The model itself must not be null, since isEmpty is called on it straight away.
     */
    public static MessageInfo fromDbModel(DbModel dbModel){
        MessageInfo info = new MessageInfo() ;
        if(!dbModel.isEmpty("id")){
            info.setId(dbModel.getLong("id"));
        }
        if(!dbModel.isEmpty("buin")){
            info.setBuin(dbModel.getInt("buin"));
        }
        if(!dbModel.isEmpty("sessionId")){
            info.setSessionId(dbModel.getString("sessionId"));
        }
        if(!dbModel.isEmpty("sender")){
            info.setSender(dbModel.getLong("sender"));
        }
        if(!dbModel.isEmpty("content")){
            info.setContent(dbModel.getString("content"));
        }
        if(!dbModel.isEmpty("msgId")){
            info.setMsgId(dbModel.getLong("msgId"));
        }
        if(!dbModel.isEmpty("sendTime")){
            info.setSendTime(dbModel.getLong("sendTime"));
        }
        if(!dbModel.isEmpty("type")){
            info.setType(dbModel.getInt("type"));
        }
        if(!dbModel.isEmpty("offTime")){
            info.setOffTime(dbModel.getInt("offTime"));
        }
        if(!dbModel.isEmpty("msgState")){
            info.setMsgState(dbModel.getInt("msgState"));
        }
        return info ;
    }
    /*
    Whether msg is a system message
     */
    public boolean isSystemMessage() {
        // Only the exact type value 1000 counts; every other type returns false.
        return type == 1000 ;
    }

    public JSONObject getExtraJson() {
        return extraJson ;
    }

    public void setExtraJson(JSONObject extraJson) {
        this.extraJson = extraJson ;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone() ;
    }
}
