package im.xinda.youdu.datastructure.tables;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.xutils.db.annotation.Column;
import im.xinda.youdu.lib.xutils.db.annotation.Id;
import im.xinda.youdu.lib.xutils.db.annotation.Table;
import im.xinda.youdu.lib.xutils.db.annotation.Transient;
import im.xinda.youdu.lib.xutils.db.table.DbModel;
import im.xinda.youdu.utils.AppCommonUtils;

import java.util.List;

@Table(name = "sessions")
public class Session implements Comparable {
    public static String fileAssistantId = "sysFileAssistant";
    @Column(column = "cellId")
    private long cellId;
    @Column(column = "type")
    private int type;
    @Column(column = "isGroup")
    private boolean group;
    @Column(column = "title")
    private String title;
    @Column(column = "maxMsgId")
    private long maxMsgId;
    @Column(column = "firstMsgId")
    private long firstMsgId;
    @Column(column = "activeTime")
    private long activeTime;
    @Column(column = "initiator")
    private long initiator;
    @Column(column = "version")
    private int version;
    @Id(column = "sessionId")
    private String sessionId;
    @Column(column = "lastReadMsgId")
    private long lastReadMsgId;
    @Column(column = "sessionRight")
    private int sessionRight;
    @Column(column = "visibility")
    private int visibility;
    @Transient
    private int readCount = -1;

    public boolean isPinned() {
        return pinTime > 0;
    }

    public long getPinTime() {
        return pinTime;
    }

    public void setPinTime(long pinTime) {
        this.pinTime = pinTime;
    }

    @Transient
    private long pinTime = 0L;

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public int getReadIndex() {
        return readIndex;
    }

    public void setReadIndex(int readIndex) {
        this.readIndex = readIndex;
    }

    @Transient
    private int readIndex = -1;

    @Column(column = "deleted")
    private boolean deleted;
    @Column(column = "maxShowId")
    private long maxShowId;
    //bit flags, see buildFlags
    @Column(column = "right")
    private int right;


    /**
     * Column order here must match toValueArray index by index; REPLACE overwrites any existing
     * row with the same sessionId.
     */
    public static String getInsertSql() {
        return "REPLACE INTO sessions(sessionId, type, isGroup, maxMsgId, activeTime, version, title, initiator, cellId, lastReadMsgId, firstMsgId,  sessionRight, visibility, deleted, maxShowId, right)  VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * Every value is turned into a string in the same order as getInsertSql, and booleans become
     * "true" or "false". Title and sessionId stay null when unset.
     */
    public String[] toValueArray() {
        return new String[]{sessionId, type + "", group + "", maxMsgId + "", activeTime + "",
                version + "", title, initiator + "", cellId + "",
                lastReadMsgId + "", firstMsgId + "",  sessionRight + "", visibility + "",
                deleted + "", maxShowId + "", right + ""};
    }

    /**
     * Visibility is added to the read position, so a session with maxMsgId 10, lastReadMsgId 7 and
     * visibility 3 counts as fully read.
     */
    public boolean isAllRead() {
        return maxMsgId <= lastReadMsgId + visibility;
    }

    /**
     * Clamped at zero so a read position ahead of maxMsgId never shows a negative count. For
     * example, 10 - 5 - 2 gives 3 unread.
     */
    public int getUnreadCount() {
        return Math.max(0, (int) (maxMsgId - lastReadMsgId - visibility));
    }


    /**
     * Chat types are 0 to 6 except 5, then 10, 11, 100 and 101. Any other code returns false.
     */
    public boolean isChatType() {
        if (type >= 0 && type <= 6) {
            return type != 5;
        } else if (type > 9 && type < 12) {
            return true;
        } else if (type == 100 || type == 101) {
            return true;
        }
        return false;
    }

    public String getDisplayId() {
        return isServiceSession() ? getBaseId(sessionId) : sessionId;
    }

    /**
     * Keeps the text before the first dash, so "abc-2" gives "abc". An id without a dash is
     * returned whole. A null id throws.
     */
    public static String getBaseId(String sessionId) {
        int index = sessionId.indexOf("-");
        if (index != -1) {
            return sessionId.substring(0, index);
        }
        return sessionId;
    }

    private List<Long> memberIds;

    public List<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(List<Long> ids) {
        memberIds = ids;
    }
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public long getMaxMsgId() {
        return maxMsgId;
    }

    public void setMaxMsgId(long maxMsgId) {
        this.maxMsgId = maxMsgId;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getInitiator() {
        return initiator;
    }

    public void setInitiator(long initiator) {
        this.initiator = initiator;
    }

    public long getCellId() {
        return cellId;
    }

    public void setCellId(long cellId) {
        this.cellId = cellId;
    }

    public long getLastReadMsgId() {
        return lastReadMsgId;
    }

    public void setLastReadMsgId(long lastReadMsgId) {
        this.lastReadMsgId = lastReadMsgId;
    }

    public long getFirstMsgId() {
        return firstMsgId;
    }

    public void setFirstMsgId(long firstMsgId) {
        this.firstMsgId = firstMsgId;
    }

    public int getSessionRight() {
        return sessionRight;
    }

    public void setSessionRight(int sessionRight) {
        this.sessionRight = sessionRight;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public long getMaxShowId() {
        return maxShowId == 0 ? maxMsgId : maxShowId;
    }

    public void setMaxShowId(long maxShowId) {
        this.maxShowId = maxShowId;
    }

    public long getLastViewTime() {
        return lastViewTime;
    }

    public void setLastViewTime(long lastViewTime) {
        this.lastViewTime = lastViewTime;
    }

    @Transient
    private long lastViewTime = 0;

    /**
     * The newest of view, pin and activity time decides the position in the list.
     */
    public long getLatestTime() {
        return Math.max(lastViewTime, Math.max(pinTime, activeTime));
    }

    /**
     * Pinned sessions sort before unpinned ones, and within each group the newest latest time
     * comes first. Equal times return 0, so the result is consistent with any stable sort.
     */
    @Override
    public int compareTo(Object another) {
        Session s = (Session) another;
        if (isPinned() ^ s.isPinned()) {
            return isPinned() ? -1 : 1;
        } else {
            long otherTime = s.getLatestTime();
            long thisTime = getLatestTime();
            if (thisTime > otherTime) {
                return -1;
            } else if (thisTime < otherTime) {
                return 1;
            } else {
                return 0;
            }
        }
    }


    public static boolean isAssistantSession(String sessionId) {
        return "assistant-10000".equals(sessionId);
    }

    public static boolean isSmsSession(String sessionId) {
        return sessionId.startsWith("sms-");
    }

    public static boolean isSystemSession(String sessionId) {
        return sessionId.startsWith("system");
    }

    public static boolean isBroadcastSession(String sessionId) {
        return sessionId.startsWith("broadcast");
    }

    /**
     * A normal session is one with no peer id parsed from "a-b" and none of the special prefixes.
     */
    public static boolean isNormalSession(String sessionId) {
        return parseOtherGid(sessionId) == 0
            && !isBroadcastSession(sessionId)
            && !isSystemSession(sessionId)
            && !isSmsSession(sessionId)
            && !isAssistantSession(sessionId);
    }

    /**
     * The id must look like "digits-digits". The part that is not the current account's gid is
     * returned. For "5-9" with my gid 5, the result is 9. Special ids and malformed ids give 0,
     * and a dash-less id is also logged.
     */
    public static Long parseOtherGid(String sessionId) {
        if (isBroadcastSession(sessionId) || isSystemSession(sessionId) || isAssistantSession(sessionId) || isSmsSession(sessionId)) return 0L;
        String[] ids = sessionId.split("-");
        if (ids.length != 2) {
            if (ids.length == 1) {
                LogUtils.error("getOtherGid sessionId : " + sessionId);
            }
            return 0L;
        }
        // When neither side equals my gid, the first part is returned. Long.parseLong can still
        // throw for a digit run that is too long for a long.
        return AppCommonUtils.isDigitsOnly(ids[0]) && AppCommonUtils.isDigitsOnly(ids[1]) ? ("" + AppContext.instance.getDataManager().getAccount().getGid()).equals(ids[0]) ? Long.parseLong(ids[1]) : Long.parseLong(ids[0]) : 0L;
    }

    /**
     * Only type 0 or 10 sessions that have members qualify. The second member is preferred when it
     * is not me. A "me-me" self session returns my own id.
     */
    public long getOtherUserId() {
        if (!isSingleChat() || memberIds == null) return 0L;
        long myId = AppContext.instance.getDataManager().getAccount().getGid();
        // Unboxed comparison against myId, so this is a value check, not a reference check.
        if (memberIds.size() > 1 && memberIds.get(1) != myId) return memberIds.get(1);
        if (memberIds.size() > 0 && memberIds.get(0) != myId) return memberIds.get(0);
        return sessionId.equals(myId + "-" + myId) ? myId : 0L;
    }

    public boolean isCustomType() {
        return type == 100;
    }

    public boolean isServiceSession() {
        return type == 6;
    }


    public boolean isMultiChat() {
        return type == 4;
    }

    public boolean isSingleChat() {
        return type == 0 || type == 10;
    }

    public boolean isDiscussion() {
        return type == 3;
    }

    public boolean isTempGroup() {
        return type == 2;
    }


    public boolean isOrgGroup() {
        return type == 1 || type == 11;
    }

    public boolean isSelectable() {
        return isMultiChat() || isDiscussion() || isTempGroup() || isOrgGroup();
    }


    public boolean isTypeTen() {
        return type == 10;
    }

    public boolean isOrgSession() {
        return type == 11;
    }

    public boolean hasCompanyType() {
        return isCompanyTypeCode(type);
    }

    public static boolean isCompanyTypeCode(int type) {
        return type == 10 || type == 11;
    }

    public boolean isFileAssistant() {
        return isFileAssistantId(sessionId);
    }

    public static boolean isFileAssistantId(String sessionId) {
        return sessionId.startsWith(Session.fileAssistantId);
    }

    public static boolean isWebType(int type) {
        return type == 6;
    }


    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }


    /**
     * Only columns present and non-empty in the row are copied. Missing columns keep the defaults:
     * 0, false or null.
     */
    public static Session fromCursor(DbModel model) {
        Session session = new Session();
        if (!model.isEmpty("sessionId")) {
            session.setSessionId(model.getString("sessionId"));
        }
        if (!model.isEmpty("type")) {
            session.setType(model.getInt("type"));
        }
        if (!model.isEmpty("isGroup")) {
            session.setGroup(model.getBoolean("isGroup"));
        }
        if (!model.isEmpty("maxMsgId")) {
            session.setMaxMsgId(model.getLong("maxMsgId"));
        }
        if (!model.isEmpty("activeTime")) {
            session.setActiveTime(model.getLong("activeTime"));
        }
        if (!model.isEmpty("version")) {
            session.setVersion(model.getInt("version"));
        }
        if (!model.isEmpty("title")) {
            session.setTitle(model.getString("title"));
        }
        if (!model.isEmpty("initiator")) {
            session.setInitiator(model.getLong("initiator"));
        }
        if (!model.isEmpty("cellId")) {
            session.setCellId(model.getLong("cellId"));
        }
        if (!model.isEmpty("lastReadMsgId")) {
            session.setLastReadMsgId(model.getLong("lastReadMsgId"));
        }
        if (!model.isEmpty("firstMsgId")) {
            session.setFirstMsgId(model.getLong("firstMsgId"));
        }
        if (!model.isEmpty("sessionRight")) {
            session.setSessionRight(model.getInt("sessionRight"));
        }
        if (!model.isEmpty("visibility")) {
            session.setVisibility(model.getInt("visibility"));
        }
        if (!model.isEmpty("deleted")) {
            session.setDeleted(model.getBoolean("deleted"));
        }
        if (!model.isEmpty("maxShowId")) {
            session.setMaxShowId(model.getLong("maxShowId"));
        }
        if (!model.isEmpty("right")) {
            session.setRight(model.getInt("right"));
        }

        return session;
    }

    /**
     * Bit 1 allows hide, bit 2 allows show-first, bit 4 marks has-show-first. For example, (true,
     * false, true) gives 5.
     */
    public static int buildFlags(boolean allowHide, boolean allowShowFirst, boolean hasShowFirst) {
        int right = 0;
        if (allowHide) right = right | 1;
        if (allowShowFirst) right = right | 2;
        if (hasShowFirst) right = right | 4;
        return right;
    }


    public boolean hasFlag4() {
        return (right & 4) != 0;
    }


    public boolean hasFlag1() {
        return (right & 1) != 0;
    }

    public boolean hasFlag2() {
        return (right & 2) != 0;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getRight() {
        return right;
    }

    /**
     * The smaller id always comes first, so both users build the same id. For example, (9, 5)
     * gives "5-9".
     */
    public static String buildSessionId(long myId, long otherId) {
        return myId < otherId ? myId + "-" + otherId : otherId + "-" + myId;
    }

    // Display caches filled by MessageUtils when a group title is built; -1 means not counted yet.
    @Transient
    private int deletedCount = -1;
    @Transient
    private int entCount = -1;
    // Unread count taken from the account's local unread map.
    @Transient
    private long localUnreadCount;

    // Reminder shown on the session list row; no reminder is recorded on sessions yet.
    @Transient
    private int remindFlag;

    public int getRemindFlag() {
        return remindFlag;
    }

    public int getDeletedCount() {
        return deletedCount;
    }

    public void setDeletedCount(int deletedCount) {
        this.deletedCount = deletedCount;
    }

    public int getEntCount() {
        return entCount;
    }

    public void setEntCount(int entCount) {
        this.entCount = entCount;
    }

    public void setUnreadCount(long unreadCount) {
        this.localUnreadCount = unreadCount;
    }

    public boolean containsSelf() {
        return memberIds != null && memberIds.contains(AppContext.instance.getDataManager().getAccount().getGid());
    }

    public int getMemberCount() {
        return memberIds == null ? 0 : memberIds.size();
    }

    /**
     * The count is left out of a title while the members are not loaded.
     */
    public boolean isMemberCountHidden() {
        return memberIds == null;
    }

    /**
     * The draft text saved for this session in the account's draft list, or null when none.
     */
    public String getDraft() {
        for (com.alibaba.fastjson.JSONObject item : AppContext.instance.getDataManager().getStorage().getDrafts()) {
            if (sessionId != null && sessionId.equals(item.getString("sessionId"))) {
                return item.getString("content");
            }
        }
        return null;
    }

    /**
     * A negative read count is treated as 0. A group whose remaining count works out to exactly
     * zero still reports 1. This requires member ids to be set.
     */
    public int getRemainingMembers() {
        int remaining = getMemberIds().size() - Math.max(0, getReadCount());
        return remaining == 0 && isGroup() ? 1 : remaining;
    }


}
