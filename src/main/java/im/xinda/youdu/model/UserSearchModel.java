/*
 * Declares keyword search over users and messages for subclasses in this package, since the
 * constructor is package-private. searchAll and search take paging sizes and return nothing, while
 * searchSessionMessages and loadUsersByName deliver results through callbacks.
 */
package im.xinda.youdu.model;

import im.xinda.youdu.datastructure.tables.MessageIndex;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.utils.ResultCallback;

import java.util.List;

public abstract class UserSearchModel {
    UserSearchModel() {
    }

    public abstract List<MessageIndex> getCachedMessages(String keyword, String sessionId);

    public abstract void clearSearch();

    public abstract void searchAll(String keyword, int pagePerCount, int limit);

    public abstract void loadUsersByName(String name, ResultCallback<List<UserInfo>> callback);

    public abstract void search(String keyword, String moreGroup, int pagePerCount, int limit);

    public abstract void searchSessionMessages(String sessionId, String keyword, int offset, int count, ResultCallback<List<MessageIndex>> callback);

}
