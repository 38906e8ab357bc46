/*
 * Search result for a matched UserInfo with a text and an index starting at 0. Through HasUserId
 * it reports the user's gid as its user id, so it can be used wherever a user id is expected.
 */
package im.xinda.youdu.datastructure.search;

import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.utils.HasUserId;

public class UserMatch extends Match implements HasUserId {
    private UserInfo user ;
    private String text ;
    private int index=0 ;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getText() {
        return text ;
    }

    public void setText(String text) {
        this.text = text ;
    }

    public UserInfo getUser() {
        return user ;
    }

    public void setUser(UserInfo user) {
        this.user = user ;
    }

    /**
     * The user must be set first, since the gid is read from it on each call rather than cached.
     */
    public long getGid() {
        return user.getGid();
    }

    @Override
    public long getUserId() {
        return getGid();
    }
}
