/*
 * Holds one chat group's data through plain getters and setters: title, description, the member
 * list as a fastjson array, start, end and create times, session id, owner id and two flags. The
 * setters in the last block write a system or broadcast message into these same group fields. A
 * reader of such a message must therefore use the group getters; for example, getCreateTime
 * returns the value given to setMsgId. Strings and members stay null until set.
 */
package im.xinda.youdu.item;

import com.alibaba.fastjson.JSONArray;

public class ChatGroupInfo {

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String title;      //群名称

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    private String description;

    public boolean getArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    private boolean archived;

    public JSONArray getMembers() {
        return members;
    }

    public void setMembers(JSONArray members) {
        this.members = members;
    }

    private JSONArray members;   //成员列表

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    private long startTime;

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    private long endTime;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private String sessionId;  //会话ID

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    private boolean selected;

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    private long createTime;

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    private String ownerId;

    //---------------- system / broadcast message fields as the message parser names them -------
    // The list shows sessionId as the message title and ownerId as its sender text; archived
    // marks it unread, members holds the body, startTime the send time, createTime the message
    // id, endTime the sender's gid and description the receivers.

    public void setUnread(boolean unread) {
        // Writes the archived field, so after setUnread(true) getArchived() returns true.
        this.archived = unread;
    }

    /**
     * Stores the reference as given, so later changes to the passed array show through getMembers.
     */
    public void setBody(JSONArray body) {
        this.members = body;
    }

    public void setSendTime(long sendTime) {
        // The send time lands in startTime and is read back with getStartTime.
        this.startTime = sendTime;
    }

    public void setMsgId(long msgId) {
        this.createTime = msgId;
    }

    /**
     * The long sender id goes into endTime, so getEndTime returns the sender rather than a time.
     */
    public void setSender(long sender) {
        this.endTime = sender;
    }

    public void setReceivers(String receivers) {
        // The receivers text overwrites description, so one object cannot hold both.
        this.description = receivers;
    }

    public void setFrom(String from) {
        // Overwrites ownerId, which getOwnerId then returns as the sender text.
        this.ownerId = from;
    }
}
