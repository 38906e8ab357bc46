package im.xinda.youdu.item;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.util.Pair;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TextFormatter;

/**
 * One row of the recent session list, holding the preformatted preview text and draft.
 */
public class SessionListItem implements Comparable {
    private long msgTime;  //消息发送时间
    private String sessionId;
    private String title;
    private String senderName;
    private String content;
    private int unreadCount;
    private boolean hasNewMsg;
    private long updateTime;  //会话最后一次更新时间
    private long pinTime;     //置顶时间
    private boolean atMe;
    private int sessionType; //单发、普通群、广播群、web群
    /**
     * Only used for sorting local groups that have no messages yet.
     */
    private long localTime;    //本地创建时间，仅用于没有任何消息的本地群排序
    private SpannableStringBuilder displayText;
    private boolean needsRefresh;
    private String draft;
    private SpannableStringBuilder draftText;
    private boolean hasNewReply;

    public boolean hasMentionTime() {
        return mentionTime > 0;
    }

    public void setMentionTime(long mentionTime) {
        this.mentionTime = mentionTime;
    }

    private long mentionTime;

    /**
     * The newest of local creation, mention and message time; drives sorting.
     */
    public long getLatestTime() {
        return Math.max(localTime, Math.max(mentionTime, msgTime));
    }

    public void setLocalTime(long localTime) {
        this.localTime = localTime;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }


    public void setHasNewReply(boolean hasNewReply) {
        this.hasNewReply = hasNewReply;
    }

    public boolean getNeedsRefresh() {
        return needsRefresh;
    }

    public void markNeedsRefresh() {
        this.needsRefresh = true;
    }

    /**
     * Flags the row for a later refresh, then rebuilds the preview from the given text.
     */
    public void updateContent(String msgSendName){
        markNeedsRefresh();
        setContent(msgSendName);
    }

    public void setContentRaw(String content){
        setContent(content);
    }

    public long getPinTime() {
        return pinTime;
    }

    public void setPinTime(long pinTime) {
        this.pinTime = pinTime;
    }

    public SessionListItem(String sessionId, long updateTime, String title, long pinTime, String senderName, String content,
                           long msgTime, int unreadCount,
                           boolean hasNewMsg, boolean atMe, int sessionType, long localTime) {
        setSessionId(sessionId);
        setUpdateTime(updateTime);
        setTitle(title);
        setPinTime(pinTime);
        setSenderName(senderName);
        setContent(content);
        setMsgTime(msgTime);
        setUnreadCount(unreadCount);
        setHasNewMsg(hasNewMsg);
        setAtMe(atMe);
        setSessionType(sessionType);
        setLocalTime(localTime);
    }

    public SessionListItem(String sessionId, long msgId, String title, long senderGid, String senderName, String content,
                           long orderTime, String draft, boolean muted, boolean atMe, boolean top, int remindFlag) {
        setSessionId(sessionId);
        setTitle(title);
        setSenderName(senderName);
        setContent(content);
        setUpdateTime(msgId);
        setMsgTime(orderTime);
        if (draft != null) {
            setDraft(draft);
        }
        setMuted(muted);
        setAtMe(atMe);
        setPinTime(top ? orderTime : 0);
        setHasNewReply(remindFlag != 0);
    }

    /**
     * A draft always wins. With unread messages, a new-message count or a highlighted reply tag is
     * shown; otherwise the plain preview.
     */
    public SpannableStringBuilder getDisplayText() {
        if (draftText != null) {
            return draftText;
        } else {
            if (!this.hasNoUnread()) {
                // hasNewMsg is checked before hasNewReply, so a reply tag is hidden while there is
                // a new message.
                if (this.hasNewMsg) {
                    return new SpannableStringBuilder(ResourceUtils.getString(
                            ResourceIds.StringRes.fs_new_msg_amount, "" + getUnreadCount()));
                }

                 else if (hasNewReply) {
                     String newData = String.format("[%s] ", ResourceUtils.getString(
                             ResourceIds.StringRes.you_have_a_new_reply));

                     // Highlights the whole tag, from 0 to its length, then appends the normal
                     // preview.
                     return AppCommonUtils.ellipsizeWithHighlight(
                             newData, new Pair<>(0, newData.length()),
                             100, Color.argb(255, 255, 119, 0)).append(displayText);
                }

            }
            return displayText;
        }

    }

    //显示在最近会话列表的@消息
    public boolean hasVisibleAtMe() {
        return this.atMe && !this.hasNoUnread();
    }

    public void setAtMe(boolean atMe) {
        this.atMe = atMe;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public boolean getHasNewMsg() {
        return hasNewMsg;
    }

    public void setHasNewMsg(boolean hasNewMsg) {
        this.hasNewMsg = hasNewMsg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Falls back to local creation time when the session has no message time, 0.
     */
    public long getDisplayTime() {
        return msgTime == 0 ? localTime : msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public String getContent() {
        return content;
    }

    /**
     * Rebuilds displayText, so set senderName first; the sender prefix is part of the text.
     */
    public void setContent(String content) {
        this.content = content;
        String name = getSenderName() != null ? getSenderName() + ": " : "";
        String nameAndContent = name + getContent();
        final int contentLimit = 100;
        // Name plus content is cut to 100 chars before formatting. Example: a 12-char prefix with
        // 150 chars of content keeps the first 88 content chars.
        if (nameAndContent.length() > contentLimit) {
            nameAndContent = nameAndContent.substring(0, contentLimit);
        }
        displayText = new SpannableStringBuilder(nameAndContent);
        TextFormatter formatter = new TextFormatter();
        formatter.format(AppContext.instance.getContext(), nameAndContent, displayText);
    }

    /**
     * Clears the sender so the placeholder has no name, and resets needsRefresh.
     */
    public void updateEmptyText() {
        setSenderName(null);
        needsRefresh = false;
        // Broadcast and system sessions are checked by id before the session type.
        if (Session.isBroadcastSession(sessionId)) {
            setContent(ResourceUtils.getString(ResourceIds.StringRes.no_broadcast_msg));
        } else if (Session.isSystemSession(sessionId)) {
            setContent(ResourceUtils.getString(ResourceIds.StringRes.no_system_msg));
        }else if (Session.isWebType(sessionType)) {
            setContent(ResourceUtils.getString(ResourceIds.StringRes.no_msgs));
        } else {
            setContent(ResourceUtils.getString(ResourceIds.StringRes.no_msgs_in_session));
        }
    }

    public void updateNewGroupText() {
        setSenderName(null);
        boolean isSpecialGroup = false;
        if (Session.isBroadcastSession(sessionId)) {
            setContent(ResourceUtils.getString(ResourceIds.StringRes.no_broadcast_msg));
            isSpecialGroup = true;
        } else if (Session.isSystemSession(sessionId)) {
            setContent(ResourceUtils.getString(ResourceIds.StringRes.no_system_msg));
            isSpecialGroup = true;
        }

        if (!isSpecialGroup) {
            // Sessions of type 6 get an empty preview instead of the new-group text.
            setContent(sessionType == 6 ? ""
                    : ResourceUtils.getString(ResourceIds.StringRes.you_have_create_a_new_group));
        }
    }

    /**
     * Sets content directly, skipping the 100-char cut and formatter in setContent; the highlight
     * covers just the trailing voice label.
     */
    public void setVoiceText() {
        content = ResourceUtils.getString(ResourceIds.StringRes.voice);
        String name = getSenderName() != null ? getSenderName() + ": " : "";
        String nameAndContent = name + getContent();
        displayText = AppCommonUtils.ellipsizeWithHighlight(nameAndContent,
                new Pair<>(nameAndContent.length() - content.length(), nameAndContent.length()),
                100, Color.argb(255, 239, 68, 80));
    }

    /**
     * The draft label plus text is cut to 100 chars, and the label is highlighted. A label longer
     * than the cut would push the highlight range past the end.
     */
    public void setDraft(String draft) {
        this.draft = draft;
        String data = ResourceUtils.getString(ResourceIds.StringRes.draft) + " " + draft;
        final int contentLimit = 100;
        if (data.length() > contentLimit) {
            data = data.substring(0, contentLimit);
        }
        String prefix = ResourceUtils.getString(ResourceIds.StringRes.draft) + " ";

        draftText = AppCommonUtils.ellipsizeWithHighlight(data, new
                        Pair<>(0, prefix.length()),
                100, Color.argb(255, 239, 68, 80));


        TextFormatter formatter = new TextFormatter();
        formatter.format(AppContext.instance.getContext(), data, draftText);
    }

    public String getDraft() {
        return draft;
    }

    /**
     * Clearing the draft makes getDisplayText fall back to the message preview.
     */
    public void clearDraft() {
        draft = null;
        draftText = null;
    }

    public boolean hasNoUnread() {
        return unreadCount == 0;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Counts above 99 show a fixed ellipsis badge; zero or negative shows nothing.
     */
    public String getUnreadBadge() {
        if (this.unreadCount > 0) {
            if (this.unreadCount > 99) {
                return "···";
            } else {
                return  "" + this.unreadCount;
            }
        } else {
            return "";
        }
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    /**
     * Items with a mention time come first; otherwise newer latest times come first, and equal
     * times compare as 0.
     */
    @Override
    public int compareTo(Object another) {

        boolean pin1 = this.hasMentionTime();
        boolean pin2 = ((SessionListItem) another).hasMentionTime();
        int res = 0;
        if (pin1 == pin2) {
            res = this.getLatestTime() == ((SessionListItem) another).getLatestTime() ? 0 : (this.getLatestTime() > ((SessionListItem) another).getLatestTime() ? -1 : 1);
        } else {
            res = hasMentionTime() ? -1 : 1;
        }

        return res;

    }

    //---------------- names the message parser uses ----------------

    /**
     * The last message is a voice message the user has not played: the preview says so.
     */
    public void setVoiceUnplayed() {
        setVoiceText();
    }

    public void markRead() {
        setUnreadCount(0);
        setHasNewMsg(false);
    }

    /**
     * Marks the session unread with at least one unread message.
     */
    public void markUnread() {
        if (unreadCount == 0) {
            setUnreadCount(1);
        }
    }

    //---------------- names the session list screen uses ----------------
    // As the list adapter reads them: updateTime holds the last message id, pinTime the last
    // sender's gid, hasNewMsg the muted state, mentionTime the sticky (pin) time and needsRefresh
    // a failed send.

    private boolean unreadMark;

    public long getLastMsgId() {
        return updateTime;
    }

    public long getSenderGid() {
        return pinTime;
    }

    public int getType() {
        return sessionType;
    }

    public boolean isMuted() {
        return hasNewMsg;
    }

    public void setMuted(boolean muted) {
        setHasNewMsg(muted);
    }

    public boolean isSticky() {
        return hasMentionTime();
    }

    public boolean isAllRead() {
        return hasNoUnread() && !unreadMark;
    }

    /**
     * Marked unread by the user, whatever the unread count.
     */
    public boolean hasUnreadMark() {
        return unreadMark;
    }

    public void setUnreadMark(boolean unreadMark) {
        this.unreadMark = unreadMark;
    }

    /**
     * Read by the user on this device: no unread messages and no unread mark.
     */
    public void setManualRead(boolean manualRead) {
        if (manualRead) {
            markRead();
            unreadMark = false;
        }
    }

    public void markLastMessageUnread() {
        markUnread();
    }

    public void markSendFailed() {
        markNeedsRefresh();
    }

    public void setFailTip(String tip) {
        markNeedsRefresh();
        setContent(tip);
    }

    public void setPendingTip(String tip) {
        needsRefresh = false;
        setContent(tip);
    }

    /**
     * The session's messages are gone: the preview says there are none.
     */
    public void clearMessage() {
        updateEmptyText();
    }

    /**
     * The preview text without the sender's name, to be set again after the name changed.
     */
    public String buildContent() {
        return content;
    }
}
