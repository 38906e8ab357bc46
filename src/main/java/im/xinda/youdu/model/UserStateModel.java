/*
 * Keeps the online state (a platform code) of users in two caches: one for users of the own
 * enterprise and one for users of other enterprises. It also follows or unfollows those users
 * through ApiClient2. Incoming batches arrive via updateUserStates and pass to applyStates, which
 * stores them, posts department-level online notifications, and fires the callbacks of pending
 * queries on the main thread. Only users not already cached are followed. When the local cache
 * grows past 500 entries, a prefix of the oldest entries that have not been read for 10 minutes is
 * evicted and unfollowed.
 */
package im.xinda.youdu.model;

import android.util.LongSparseArray;
import android.util.Pair;

import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.jgapi.UserState;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.utils.HasUserId;
import im.xinda.youdu.utils.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UserStateModel extends UserStateService {
    static final int lazyThreshold = 500;
    /**
     * 10 × 60 × 1000 = 600000 ms.
     */
    static final long stateTtlMillis = 10 * 60 * 1000;

    /**
     * Insertion-ordered, and re-putting a key keeps its original position, so eviction scans
     * entries by when each gid was first stored.
     */
    private LinkedHashMap<Long, Integer> localStates = new LinkedHashMap<>();
    /**
     * No entries are removed here; stopStateSync resets them to state 0 instead.
     */
    private LongSparseArray<Integer> otherEntStates = new LongSparseArray<>();

    /**
     * Updated only when getUserStateText successfully resolves a text.
     */
    private LongSparseArray<Long> lastAccessTimes = new LongSparseArray<>();

    private ModelManagerImpl context = null;
    /**
     * Maps a query key to the gids it watches and the callback to fire when any of them changes.
     */
    private Map<String, Pair<List<Long>, ResultCallback<Boolean>>> pendingCallbacks = new HashMap<>();

    protected UserStateModel(ModelManagerImpl context) {
        this.context = context;
    }

    @Override
    public void refreshStates() {
        loadAllStates();
        loadSelfState();
    }

    private void applyStates(final ArrayList<UserState> states, boolean rca) {

        // Sorts the caller's list in place by gid, ascending.
        Collections.sort(states, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareStates((UserState)o1, (UserState)o2);
            }

            public int compareStates(UserState s1, UserState s2) {
                if (s1.getGid() < s2.getGid())
                    return -1;
                else if (s1.getGid() > s2.getGid())
                    return 1;
                else
                    return 0;
            }
        });

        final List<Integer> entIds = new ArrayList<>();

        if (rca) {
            for (UserState state : states) {
                otherEntStates.put(state.getGid(), state.getState());
                // For other-enterprise batches, each distinct enterprise id taken from a gid gets
                // one notification.
                int entId = UserInfo.getEntId(state.getGid());
                if (!entIds.contains(entId))
                    entIds.add(entId);
            }
        } else {

            // Local batches are reported under enterprise key 0.
            entIds.add(0);

            long myGid = context.getAccountModel().getGid();
            for (UserState state : states) {
                localStates.put(state.getGid() , state.getState());
                if (state.getGid() == myGid) {
                    NotificationCenter.post("kSelfStateReceived", true);
                }
            }
        }

        for (Integer entKey: entIds) {
            // The notification is posted only when department 0 of that enterprise is cached.
            UiDepartmentInfo dept = context.getDepartmentModel().getCachedDept(entKey, 0L);
            if (dept != null) {
                final List<Long> onlineGids = MessageUtils.collectOnlineGids(dept, states);
                NotificationCenter.post("kStateDeptInfoNotification", isOnline(), entKey, onlineGids);
            }

        }


        // Each pending query fires its callback at most once per batch because of the break.
        // Entries stay registered until cancelUserStatesQuery removes them by key.
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                final List<Pair<List<Long>, ResultCallback<Boolean>>> pendingPairs;
                synchronized (pendingCallbacks) {
                    // A snapshot is taken under the lock, so the callbacks run without holding it
                    // and concurrent put or remove calls are tolerated.
                    pendingPairs = new ArrayList<>(pendingCallbacks.values());
                }
                for (final Pair<List<Long>, ResultCallback<Boolean>> pair: pendingPairs) {
                    for (UserState state: states) {
                        final int index = pair.first.indexOf(state.getGid());
                        if (index != -1) {

                            TaskExecutors.mainThread().execute(new Task() {
                                @Override
                                public void run() throws Exception {
                                    if (pair.second != null) {
                                        // The callback only ever receives true.
                                        pair.second.onResult(true);
                                    }
                                }
                            });

                            break;
                        }

                    }

                }
            }
        });

    }

    private Pair<ArrayList<Long>,ArrayList<Long>> partitionIds(List<HasUserId> ids) {
        ArrayList<Long> localIds = new ArrayList<>();
        ArrayList<Long> otherEntIds = new ArrayList<>();

        if (ids != null) {
            for (HasUserId id : ids) {
                long userId = id.getUserId();
                // Users already cached are left out, so only unknown users are followed.
                if (UserInfo.isOtherEnt(id.getUserId())) {
                    if (otherEntStates.get(userId) == null) {
                        otherEntIds.add(userId);
                    }
                } else {
                    if (!localStates.containsKey(userId))
                        localIds.add(id.getUserId());
                }
            }
        }
        return new Pair<ArrayList<Long>, ArrayList<Long>>(localIds, otherEntIds);
    }

    public void loadStates(List<Long> invalidIds) {
        // Mutates the argument, and the cast requires it to be an ArrayList. queryUserStates
        // passes a copy, so the caller's gids stay unchanged.
        invalidIds.removeAll(localStates.keySet());
        if (invalidIds.size() > 0)
            syncStates((ArrayList<Long>)invalidIds, false);
    }

    @Override
    public void updateStates(List<HasUserId> users) {


        Pair<ArrayList<Long>,ArrayList<Long>> pair = partitionIds(users);
        if (pair.first.size() > 0)
            syncStates(pair.first, false);

        if (pair.second.size() > 0)
            syncStates(pair.second, true);

    }

    @Override
    public void queryUserStates(final String key, List<Long> gids, ResultCallback<Boolean> resultCallback) {

        synchronized (pendingCallbacks) {
            // Reusing a key replaces the earlier query.
            pendingCallbacks.put(key, new Pair<>(gids, resultCallback));
        }

        // When every gid is already cached, no request is sent, and the callback fires only when a
        // later batch contains one of them.
        loadStates(new ArrayList<Long>(gids));
    }

    @Override
    public void cancelUserStatesQuery(String key) {
        synchronized (pendingCallbacks) {
            pendingCallbacks.remove(key);
        }
    }

    @Override
    public String getSelfState() {
        long gid = context.getAccountModel().getGid();
        return getUserStateText(gid);
    }

    @Override
    public int getUserState(long gid) {
        int state = getUserPlatform(gid);
        return classifyState(state);
    }

    @Override
    public boolean isOnline() {
        return ApiClient2.getInstance().getConnectState() == 3;
    }

    @Override
    public int getUserPlatform(long gid) {
        Integer platform = null;
        if (UserInfo.isOtherEnt(gid)) {
            platform = otherEntStates.get(gid);
        } else {
            platform = localStates.get(gid);
        }

        // An unknown user reports platform 0.
        return platform == null ? 0 : platform;
    }

    @Override
    public String getUserStateText(long gid) {
        int platform = getUserPlatform(gid);
        String state = "";
        // An out-of-range platform returns "" and records no access time, so only successful reads
        // protect a gid from eviction.
        if (platform < stateTexts.length && platform >= 0) {
            lastAccessTimes.put(gid, System.currentTimeMillis());
            state = stateTexts[platform];
        }

        return state;
    }

    private void syncStates(ArrayList<Long> userIds, boolean rca) {
        if (rca) {
            ApiClient2.getInstance().followRcaUserState(userIds);
        } else {
            ApiClient2.getInstance().followUserState(userIds);
        }
    }

    @Override
    public void updateUserStates(ArrayList<UserState> states, boolean rca) {
        applyStates(states, rca);
    }

    public void loadSelfState() {

        TaskExecutors.mainThread().execute(new Task() {
            @Override
            public void run() throws Exception {
                long gid = context.getAccountModel().getGid();
                ArrayList<Long> gids = new ArrayList<>();
                gids.add(gid);
                syncStates(gids, false);
            }
        });
    }

    @Override
    public void startStateSync() {
        TaskExecutors.mainThread().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Re-follows every other-enterprise user seen so far.
                ArrayList<Long> gids = new ArrayList<>(otherEntStates.size());
                for (int i = 0; i < otherEntStates.size(); i++) {
                    gids.add(otherEntStates.keyAt(i));
                }
                syncStates(gids, true);
            }
        });
    }

    @Override
    public void stopStateSync() {
        // reset all other-enterprise users to state 0
        final ArrayList<UserState> states = new ArrayList<>(otherEntStates.size());
        for (int i = 0; i < otherEntStates.size(); i++) {
            states.add(new UserState(otherEntStates.keyAt(i), 0));
        }

        if (states.size() != 0) {
            TaskExecutors.mainThread().execute(new Task() {
                @Override
                public void run() throws Exception {
                    // Going through applyStates with rca true fires the same notifications and
                    // pending callbacks that a real batch would.
                    applyStates(states, true);
                }
            });
        }


    }

    private void loadAllStates() {
        TaskExecutors.mainThread().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Eviction runs first, so evicted gids are not followed again.
                evictOldStates();
                ArrayList<Long> gids = new ArrayList<>(localStates.keySet());
                syncStates(gids, false);
            }
        });
    }

    private boolean isEvictable(long gid) {

        if (localStates.size() <= lazyThreshold)
            return false;

        Long lastTime = lastAccessTimes.get(gid);
        // A gid that was never read can be evicted.
        if (lastTime == null)
            return true;

        long now = System.currentTimeMillis();
        // Example: a gid last read at time t can be evicted once the current time is past t +
        // 600000.
        if (lastTime + stateTtlMillis < now) {
            lastAccessTimes.remove(gid);
            return true;
        }
        return false;
    }

    private void evictOldStates() {
        if (localStates.size() <= lazyThreshold)
            return;

        ArrayList<Long> evictGids = new ArrayList<>();

        for (Long gid: localStates.keySet()) {
            if (isEvictable(gid)) {
                evictGids.add(gid);

                // Example: with 503 entries whose first three are evictable, three are removed and
                // the loop stops at 500.
                if (localStates.size() - evictGids.size() <= lazyThreshold)
                    break;
            } else {
                // The scan stops at the first entry that cannot be evicted, so only a leading run
                // of the oldest entries is dropped.
                break;
            }
        }

        if (evictGids.size() > 0) {
            for (Long gid: evictGids) {
                localStates.remove(gid);
            }
            ApiClient2.getInstance().unfollowUserState(evictGids);
        }

        // Runs only when the cache was above the threshold, and re-follows the own gid in case it
        // was just evicted.
        loadSelfState();
     }

}
