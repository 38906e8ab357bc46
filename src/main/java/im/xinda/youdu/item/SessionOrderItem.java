/*
 * Holds one session's sort data and, through compareTo, orders sessions for display. Pinned items
 * come before unpinned ones, then the order MessageUtils.compareSortKey gives for the times
 * decides, and sortName breaks ties. The pinned flag also serves as the owner mark for the member
 * picker, so setOwner changes the sort order too.
 */
package im.xinda.youdu.item;

import im.xinda.youdu.model.MessageUtils;

public class SessionOrderItem implements Comparable{
    private long time;  //消息发送时间
    private String sessionId;
    private String title;
    private String subtitle;
    private boolean muted;
    private String name;
    private String sortName;

    public boolean getPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    private boolean pinned;

    public SessionOrderItem() {

    }

    /**
     * Takes subtitle before title, unlike the field order; pinned and sortName are left unset.
     */
    public SessionOrderItem(long time, String sessionId,
                            String subtitle, String title, boolean muted, String name) {
        this.time = time;
        this.sessionId= sessionId;
        this.title = title;
        this.subtitle = subtitle;
        this.muted = muted;
        this.name = name;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTime() {
        return time;
    }

    public void setSortName(String name) {
        this.sortName = name;
    }

    public String getSortName() {
        return sortName;
    }

    public String getName() {
        return name;
    }

    /**
     * Pinned items come first; items with the same pinned state are ordered by time, then
     * sortName.
     */
    @Override
    public int compareTo(Object o) {
        // Casts the raw argument, so comparing with any other type throws ClassCastException.
        SessionOrderItem that = (SessionOrderItem)o;
        if (that.getPinned() != getPinned()) {
            // For example, this item pinned and that one unpinned returns -1, placing this item
            // first.
            return getPinned() ? -1 : 1;
        }

        int timeCmp = MessageUtils.compareSortKey(time, that.getTime());
        if (timeCmp == 0) {
            // Reached only when the times tie; it needs sortName set on this item, or the call
            // throws NullPointerException.
            return this.sortName.compareTo(that.getSortName());
        } else {
            return timeCmp;
        }
    }

    //---------------- names the member picker uses ----------------

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Marks the group owner; kept in the pinned flag.
     */
    public void setOwner(boolean owner) {
        // Sets pinned, so owners sort ahead of other members.
        this.pinned = owner;
    }
}
