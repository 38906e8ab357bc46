/*
 * Builds the hot contacts list on a background task and broadcasts it rather than returning it.
 * release() reads three gid lists from storage: frequent, recent and hot contacts. collectHotUsers
 * merges them and loads and filters their UserInfo rows. The survivors are turned into
 * UiSimpleUserInfo items and posted under "kHOTLISTNOTIFICATION".
 */
package im.xinda.youdu.model;

import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.UiSimpleUserInfo;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.utils.task.AsyncTask2;
import im.xinda.youdu.utils.task.BackgroundJob;
import im.xinda.youdu.utils.task.BackgroundTaskManager;

import java.util.ArrayList;
import java.util.List;

public final class HotListModel extends BaseModel {

    private ModelManagerImpl appContext;

    protected HotListModel(ModelManagerImpl appContext) {
        this.appContext = appContext;
    }

    @Override
    public void release() {
        // The work is submitted to BackgroundTaskManager, so release() returns at once and
        // listeners receive the list later through the notification.
        BackgroundTaskManager.submitTask(new AsyncTask2<>(new BackgroundJob() {
            @Override
            public Object call() throws Exception {
                return runInBackground();
            }

            public Void runInBackground() {
                List<Long> myFriends = appContext.getDataManager().getStorage().getFrequentContacts();
                List<Long> requestFriends = appContext.getDataManager().getStorage().getRecentContacts();
                List<Long> topUsers = appContext.getDataManager().getStorage().getHotContacts();

                // The argument order sets merge priority: frequent contacts come first, then
                // recent, then hot ones not already seen.
                List<UserInfo> hotUsers = collectHotUsers(myFriends, requestFriends, topUsers);
                List<UiSimpleUserInfo> temp = new ArrayList<>(hotUsers.size());
                for (UserInfo user : hotUsers) {
                    temp.add(UiSimpleUserInfo.UiSimpleUserInfoFactory.createFromUserInfo(user));
                }

                NotificationCenter.post("kHOTLISTNOTIFICATION", temp);
                return null;
            }
        }));
    }

    // merges the gid lists without duplicates and drops fake, deleted and own users
    private List<UserInfo> collectHotUsers(List<Long> myFriends, List<Long> requestFriends, List<Long> myVoters) {

        // gids keeps first-seen order. Example: frequent [5,7], recent [7,9] and hot [9,2] give
        // [5,7,9,2]. contains() is a linear scan, so merging costs grow with the square of the
        // total id count.
        List<Long> gids = new ArrayList<>();

        for (Long gid : myFriends) {
            if (!gids.contains(gid)) {
                gids.add(gid);
            }
        }

        for (Long gid : requestFriends) {
            if (!gids.contains(gid)) {
                gids.add(gid);
            }
        }
        for (Long gid : myVoters) {
            if (!gids.contains(gid)) {
                gids.add(gid);
            }
        }
        List<UserInfo> users = appContext.getDataManager().getOrgDao().getUsers(gids, null);
        List<UserInfo> result = new ArrayList<>();
        for (UserInfo user : users) {
            if (user.isFake() || user.isDeleted()) continue;
            // Compares by gid against the logged-in account, so the user never appears in their
            // own hot list.
            if(user.getGid()==appContext.getAccount().getGid()){
                continue;
            }
            result.add(user);
        }
        return result;
    }
}
