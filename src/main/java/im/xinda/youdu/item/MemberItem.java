/*
 * Wraps one user for a member list with a display name computed on demand, an avatar url and a
 * count.
 */
package im.xinda.youdu.item;

import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.AppCommonUtils;

public class MemberItem {

    public String getDisplayName() {
        return displayName;
    }

    public void ensureDisplayName() {
        // Computes the name only while displayName is empty. It takes the user's Chinese name, or
        // the account when that name is empty, and passes it through
        // AppCommonUtils.toPinyinUppercase. setUser must run first, because a null user fails
        // here.
        if (StringUtils.isEmpty(displayName)) {
            displayName = AppCommonUtils.toPinyinUppercase(
                    (StringUtils.isEmpty(user.getChsName()) ? user.getAccount()
                            : user.getChsName()));
        }
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    private UserInfo user;
    private String displayName;

    private String avatarUrl;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    private int count;

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

}
