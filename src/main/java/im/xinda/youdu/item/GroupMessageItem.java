/*
 * Represents one group message: sender name, gid, time, message id, text and session id. It
 * converts to and from a fastjson object under the keys name, time, gid, content, msgId and
 * sessionId, so toJson output can be passed back to the JSONObject constructor. A copy constructor
 * duplicates all six fields, and the last block reads and writes the same fields under
 * quoted-message names.
 */
package im.xinda.youdu.item;

import com.alibaba.fastjson.JSONObject;

public class GroupMessageItem {
    private String name;
    private long gid;
    private long time;
    private long msgId;
    private String content;

    /**
     * Copies all six fields, sessionId included, so the new item matches toJson output of the
     * source.
     */
    public GroupMessageItem(GroupMessageItem item) {
        this.content = item.content;
        this.name = item.name;
        this.gid = item.gid;
        this.time = item.time;
        this.msgId = item.msgId;
        this.sessionId = item.sessionId;
    }

    /**
     * Fields are read in order inside one try, and getLong returns a Long that is unboxed into a
     * long field. A missing gid key therefore throws at the unboxing and is swallowed: content and
     * name are set, but gid, msgId, time and sessionId keep 0 or null.
     */
    public GroupMessageItem(JSONObject jsonObject) {
        try {
            this.content = jsonObject.getString("content");
            this.name = jsonObject.getString("name");
            this.gid = jsonObject.getLong("gid");
            this.msgId = jsonObject.getLong("msgId");
            this.time = jsonObject.getLong("time");
            this.sessionId = jsonObject.getString("sessionId");
        } catch (Exception e) {

        }
    }

    public GroupMessageItem() {
    }

    /**
     * Emits every field even when null or 0, so the JSON always carries all six keys.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", this.name);
        jsonObject.put("time", this.time);
        jsonObject.put("gid", this.gid);
        jsonObject.put("content", this.content);
        jsonObject.put("msgId", this.msgId);
        jsonObject.put("sessionId", this.sessionId);
        return jsonObject;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private String sessionId;

    //---------------- quoted message fields as the message parser names them ----------------
    // name holds the sender's name, gid the sender, time the send time and content the text.

    public String getSenderName() {
        // Same field as getName; the quoted-message names add no storage of their own.
        return name;
    }

    public void setSenderName(String senderName) {
        this.name = senderName;
    }

    public long getSenderId() {
        return gid;
    }

    /**
     * Writes gid, so getGid and getSenderId both return the sender.
     */
    public void setSender(long sender) {
        this.gid = sender;
    }

    public String getText() {
        return content;
    }

    public long getTimestamp() {
        return time;
    }
}
