/*
 * Runs the global search behind the search screen. search() cancels any earlier search task and
 * starts one background job. For each result group chosen by moreGroup (null means every group),
 * the job runs one matcher and posts its list via "kSearchAllCompleted" with that group's key.
 * Contact matches also feed the session and collection searches, but only when the contact step
 * ran first in the same job. Chat-record search caches messages in fields shared with clearSearch
 * and getCachedMessages. searchSessionMessages runs separately on TaskExecutors and answers on the
 * main thread.
 */
package im.xinda.youdu.model;

import android.util.LongSparseArray;
import android.util.Pair;

import im.xinda.youdu.datastructure.search.AppMatch;
import im.xinda.youdu.datastructure.search.DeptMatch;
import im.xinda.youdu.datastructure.search.EntityMatch;
import im.xinda.youdu.datastructure.search.EntryListMatch;
import im.xinda.youdu.datastructure.search.ItemMatch;
import im.xinda.youdu.datastructure.search.Match;
import im.xinda.youdu.datastructure.search.UserMatch;
import im.xinda.youdu.datastructure.tables.MessageIndex;
import im.xinda.youdu.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.MatchResultInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.xutils.exception.DbException;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResultCallback;
import im.xinda.youdu.utils.task.AsyncTask2;
import im.xinda.youdu.utils.task.BackgroundJob;
import im.xinda.youdu.utils.task.BackgroundTaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchModel extends UserSearchModel {

    private ModelManagerImpl appContext;

    protected SearchModel(ModelManagerImpl appContext) {
        this.appContext = appContext;
    }

    /**
     * The one task slot used by search and loadUsersByName. Each new request asks
     * BackgroundTaskManager to cancel the previous task before this reference is overwritten.
     */
    private AsyncTask2 searchTask;

    @Override
    public void searchAll(String keyword, int pagePerCount, int limit) {
        search(keyword, null, pagePerCount, limit);
    }

    @Override
    public void search(final String keyword, final String moreGroup, final int pagePerCount, final int limit) {
        if (searchTask != null) {
            BackgroundTaskManager.cancelTask(searchTask);
        }

        searchTask = new AsyncTask2<>(new BackgroundJob() {
            @Override
            public Object call() throws Exception {
                return runInBackground();
            }

            public Void runInBackground() {
                List<Match> matchedUsers = null;
                // Contacts are also searched when only the session group is requested, because
                // searchChats needs the matched users; they are then posted under the contacts key
                // too.
                if (moreGroup == null || "1.result_contacts".equals(moreGroup) || "2.result_session".equals(moreGroup)) {
                    matchedUsers = searchContacts(keyword);
                    // An empty result with no t_search table is posted under
                    // "1.result_search_no_index", so listeners can tell a missing index apart from
                    // a search with no hits.
                    if (matchedUsers.isEmpty() && !hasSearchIndex()) {
                        postResults(keyword, "1.result_search_no_index", matchedUsers, pagePerCount, limit);
                    } else {
                        postResults(keyword, "1.result_contacts", matchedUsers, pagePerCount, limit);
                    }
                }
                if (moreGroup == null || "2.result_session".equals(moreGroup)) {
                    // matchedUsers is null here when moreGroup excluded the contact step, and then
                    // only title matches are returned.
                    List<Match> sessions = searchChats(keyword, pagePerCount, limit, matchedUsers);
                    postResults(keyword, "2.result_session", sessions, pagePerCount, limit);
                }
                if (moreGroup == null || "4.result_app".equals(moreGroup)) {
                    List<Match> apps = searchApps(keyword);
                    postResults(keyword, "4.result_app", apps, pagePerCount, limit);
                }
                if (moreGroup == null || "3.result_dept".equals(moreGroup)) {
                    List<Match> departments = searchDepartments(keyword);
                    postResults(keyword, "3.result_dept", departments, pagePerCount, limit);
                }
                if (moreGroup == null || "5.result_chat_record".equals(moreGroup)) {
                    // pagePerCount is passed as the offset, and groupCachedMessages returns an
                    // empty list for any nonzero offset.
                    List<Match> chatRecords = groupCachedMessages(keyword, pagePerCount, limit);
                    postResults(keyword, "5.result_chat_record", chatRecords, pagePerCount, limit);
                }
                if (moreGroup == null || "6.result_collection".equals(moreGroup)) {
                    // When moreGroup is "6.result_collection" alone, matchedUsers is null, so only
                    // keyword matches in collected messages are returned.
                    List<Match> collections = searchMessagesWithChats(keyword, matchedUsers, pagePerCount, limit);
                    postResults(keyword, "6.result_collection", collections, pagePerCount, limit);
                }
                return null;
            }
        });

        BackgroundTaskManager.submitTask(searchTask);
    }

    /**
     * Works in two passes. First, sessions whose title matches the keyword are collected and
     * sorted. Then, while the result is below limit, group sessions with a selected matched user
     * among their members are appended as Member matches. A null session list gives a null result,
     * which postResults forwards unchanged.
     */
    private List<Match> searchChats(String keyword, long lastIdentifier, int limit, List<Match> matchedUsers) {
        List<Session> sessions = appContext.getDataManager().getSessionDao().getSessions();
        if (sessions == null) {
            return null;
        }
        List<Match> result = new ArrayList<>(sessions.size());

        for (int i = 0; i < sessions.size(); ++i) {
            Session session = sessions.get(i);
            if (session.isDeleted()) continue;
            MatchResultInfo matchResult = AppCommonUtils.matchText(session.getTitle(), keyword);
            if (matchResult != null) {
                ItemMatch itemMatch = new ItemMatch();
                itemMatch.setMatchResult(matchResult);
                itemMatch.setItem(session);
                result.add(itemMatch);

                // Removing each matched session from the list keeps the member pass from adding it
                // a second time. i-- makes the loop revisit the same index. Example: removing
                // index 2 of [a,b,c,d] shifts d to index 2.
                sessions.remove(i);
                i--;
            }
        }

        // Only the title matches are sorted; member matches are appended afterwards in the order
        // of matchedUsers.
        Collections.sort(result);

        // fill up with group sessions that contain one of the matched users
        if (result.size() < limit && matchedUsers != null) {
            for (Match match : matchedUsers) {
                // Skips users whose matched field is hidden under the current name display mode,
                // as set in searchContacts.
                if (!match.getMatchResult().getSelected()) continue;
                UserMatch userMatch = (UserMatch) match;
                for (int i = 0; i < sessions.size(); ++i) {
                    Session session = sessions.get(i);
                    if (!session.isGroup() || session.getMemberIds() == null) {
                        continue;
                    }
                    if (session.getMemberIds().indexOf(userMatch.getGid()) == -1) {
                        continue;
                    }
                    ItemMatch itemMatch = new ItemMatch();
                    // Copies the user's match content, offsets and pinyin, so the group row
                    // highlights the member name that matched rather than the session title.
                    itemMatch.setMatchResult(new MatchResultInfo(MatchResultInfo.Type.Member
                            , match.getMatchResult().getContent(), match.getMatchResult().getMatchIndex(), match.getMatchResult().getMatchLen(), match.getMatchResult().getPinyin())
                    );
                    itemMatch.setText(userMatch.getText());
                    itemMatch.setIndex(userMatch.getIndex());

                    itemMatch.setItem(session);
                    result.add(itemMatch);

                    sessions.remove(i);
                    i--;
                    // The inner break ends the scan for this user, and the outer check below stops
                    // the whole member pass once limit is reached.
                    if (result.size() >= limit) {
                        break;
                    }
                }
                if (result.size() >= limit) {
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Queries users with no practical cap, keeps those AppCommonUtils.matchUser accepts, and
     * returns them sorted. An empty or null query result gives an empty list.
     */
    private List<Match> searchContacts(String keyword) {

        // long keywords made of digits and dashes are treated as numbers
        boolean isNumber = keyword.length() > 4 && AppCommonUtils.isDigitsOnly(keyword.replace("-", "0"));
        List<UserInfo> users = appContext.getDataManager().getOrgDao().searchUsers(keyword, 0L, Integer.MAX_VALUE, isNumber);
        List<Match> result = new ArrayList<>();
        if (users != null && !users.isEmpty()) {
            int nameDispMode = appContext.getDataManager().getSettingCache().contactShowMode();
            for (UserInfo user : users) {
                MatchResultInfo matchResult = AppCommonUtils.matchUser(user, keyword, isNumber);
                if (matchResult != null) {
                    // selected records whether the matched field is shown under the display mode.
                    // Later passes in this job use it to pick which users count.
                    matchResult.setSelected(AppCommonUtils.isMatchTypeVisible(matchResult.getMatchType(), nameDispMode));

                    UserMatch userMatch = new UserMatch();
                    userMatch.setUser(user);
                    userMatch.setMatchResult(matchResult);
                    // Index and text give the highlight offset within the display name formatted
                    // for the same mode.
                    int matchIdx = AppCommonUtils.getMatchOffset(user, matchResult.getMatchType(), nameDispMode);
                    userMatch.setIndex(matchIdx);
                    userMatch.setText(MessageUtils.formatUserName(user, nameDispMode));

                    result.add(userMatch);
                }
            }
            Collections.sort(result);
        }
        return result;
    }

    /**
     * Matches app display names against the keyword and returns the matches sorted. A null app
     * list gives an empty list.
     */
    private List<Match> searchApps(String keyword) {
        List<AppInfo> apps = appContext.getDataManager().getStorage().getEntAppList();
        List<Match> result = new ArrayList<>();
        if (apps != null) {
            for (int idx = 0; idx < apps.size(); ++idx) {
                AppInfo app = apps.get(idx);
                if (!app.isHidden()) {
                    continue;
                }
                MatchResultInfo matchResult = AppCommonUtils.matchText(app.getDisplayName(), keyword);
                if (matchResult != null) {
                    AppMatch appMatch = new AppMatch();
                    appMatch.setApp(app);
                    appMatch.setMatchResult(matchResult);
                    result.add(appMatch);
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Treats the presence of the t_search table in the org database as "index built". A
     * DbException is logged and reported as no index.
     */
    public boolean hasSearchIndex() {
        boolean hasSearchTable;
        try {
            hasSearchTable = appContext.getDataManager().getOrgDao().getOrgDb().tableIsExist("t_search");
        } catch (DbException exception) {
            exception.printStackTrace();
            hasSearchTable = false;
        }
        return hasSearchTable;
    }

    private List<MessageIndex> searchMessages(String keyword, int nextPosition, int limit) {
        return appContext.getDataManager().getMemberDao().queryCollectedByKey(keyword, nextPosition, limit);
    }

    private List<MessageIndex> searchMessagesIn(List<Long> sessions, int nextPosition, int limit) {
        return appContext.getDataManager().getMemberDao().queryBySenders(sessions, nextPosition, limit);
    }

    /**
     * Combines two sources. The first is collected messages whose text contains the keyword. The
     * second is messages sent by any matched user, found through queryBySenders. Messages whose
     * session is no longer known to the session model are skipped in both. Each entry is a Time
     * match carrying the message timestamp, and the combined list is sorted once at the end.
     */
    private List<Match> searchMessagesWithChats(String keyword, List<Match> userMatch, int nextPosition, int limit) {
        List<MessageIndex> messages = searchMessages(keyword, nextPosition, limit);
        if (messages == null) {
            return null;
        }

        List<Match> result = new ArrayList<>(messages.size());

        for (MessageIndex msg : messages) {
            if (appContext.getSessionModel().getSession(msg.getSessionId()) == null) continue;

            EntityMatch matchedMsg = new EntityMatch();
            // The range is stored on the MessageIndex itself as [start, start + keyword length),
            // for highlighting.
            int startIndex = msg.indexOfKeyIgnoreCase(keyword);
            msg.setRange(new Pair<>(startIndex, startIndex + keyword.length()));
            matchedMsg.setEntity(msg);
            matchedMsg.setMatchResult(new MatchResultInfo(
                    MatchResultInfo.Type.Time, msg.getKey(),
                    startIndex, keyword.length(), "")
            );
            matchedMsg.getMatchResult().setTimestamp(msg.getTime());
            result.add(matchedMsg);
        }

        if (userMatch == null || userMatch.size() <= 0) {
            Collections.sort(result);
            return result;
        }

        // Despite the variable name, this list holds sender gids taken from the matched users.
        List<Long> sessions = new ArrayList<>(userMatch.size());
        for (Match _match : userMatch) {
            UserMatch match = (UserMatch) _match;
            sessions.add(match.getGid());
        }

        List<MessageIndex> searchResult = searchMessagesIn(sessions, nextPosition, limit);
        if (searchResult == null) {
            Collections.sort(result);
            return result;
        }

        for (MessageIndex msg : searchResult) {
            if (appContext.getSessionModel().getSession(msg.getSessionId()) == null) continue;
            for (Match _match : userMatch) {
                UserMatch match = (UserMatch) _match;
                // Each message is attributed to the first matched user whose gid equals its
                // sender, and the break adds at most one entry per message.
                if (match.getGid() != msg.getSender()) {
                    continue;
                }
                EntityMatch matchedMsg = new EntityMatch();
                MatchResultInfo info = new MatchResultInfo(MatchResultInfo.Type.Time,
                        _match.getMatchResult().getContent(), _match.getMatchResult().getMatchIndex(),
                        _match.getMatchResult().getMatchLen(),
                        _match.getMatchResult().getPinyin()
                );
                info.setTimestamp(msg.getTime());
                // Forced to true, unlike the contact matches, so sender-based hits always count as
                // visible.
                info.setSelected(true);
                matchedMsg.setMatchResult(info);
                matchedMsg.setEntity(msg);
                matchedMsg.setText(match.getText());
                matchedMsg.setIndex(match.getIndex());

                result.add(matchedMsg);
                break;
            }
        }
        Collections.sort(result);
        return result;
    }

    @Override
    public void clearSearch() {
        // Resets all four cache fields, so the next groupCachedMessages call queries the database
        // again.
        cachedKeyword = null;
        cachedMessages = null;
        cachedGroups = null;
        lastKeyword = null;
    }

    @Override
    public List<MessageIndex> getCachedMessages(String keyword, String sessionId) {
        // Cached entries are only reused when the new keyword contains the cached one. Example:
        // cached "ab" serves "abc" but not "b". The entries returned are those grouped for the
        // last keyword passed to groupCachedMessages.
        if (cachedKeyword == null || !keyword.contains(cachedKeyword)) {
            return null;
        }
        if (cachedMessages == null) {
            return null;
        }
        for (Match match : cachedGroups) {
            EntryListMatch entity = (EntryListMatch) match;
            if (entity.getTitle().equals(sessionId)) {
                return entity.getEntries();
            }
        }
        return null;
    }

    /**
     * Keyword the database query last ran with. It stays unchanged while longer keywords reuse its
     * rows.
     */
    private String cachedKeyword;
    /**
     * Every message row returned for cachedKeyword, with no limit.
     */
    private List<MessageIndex> cachedMessages;
    /**
     * Result of the last grouping, returned as is while the keyword repeats.
     */
    private List<Match> cachedGroups;

    /**
     * Keyword that cachedGroups was built for.
     */
    private String lastKeyword;

    private List<Match> groupCachedMessages(String keyword, int offset, int count) {
        // Only the first page produces groups; later pages return an empty list.
        if (offset != 0) {
            return new ArrayList<>();
        }

        // a longer keyword can be filtered from the messages found for a shorter one
        if (cachedKeyword == null || cachedMessages == null || !keyword.contains(cachedKeyword)) {
            // Example: "ab" queries the database, then "abc" reuses those rows. A later "b" does
            // not contain the cached "ab", so it queries again.
            List<MessageIndex> messages = appContext.getDataManager().getMemberDao().queryByKey(keyword, 0, Integer.MAX_VALUE);
            cachedKeyword = keyword;
            cachedMessages = messages;
        }

        // Regrouping runs only when the keyword changed; the same keyword returns the previous
        // cachedGroups list object.
        if (lastKeyword == null || !lastKeyword.equals(keyword)) {
            List<Pair<String, List<MessageIndex>>> groups = new ArrayList<>();

            if (cachedMessages != null && cachedMessages.size() > 0) {
                Pair<String, List<MessageIndex>> group = null;
                for (MessageIndex msg : cachedMessages) {
                    // System sessions are excluded, and rows from a shorter cached keyword that
                    // lack the longer keyword get -1 and are dropped.
                    if (Session.isSystemSession(msg.getSessionId())) continue;
                    int startIndex = msg.indexOfKeyIgnoreCase(keyword);
                    if (startIndex == -1) {
                        continue;
                    }
                    // This overwrites the range on the cached MessageIndex, so it always reflects
                    // the most recent keyword.
                    msg.setRange(new Pair<>(startIndex, startIndex + keyword.length()));
                    group = null;
                    // Groups are looked up linearly and keep the order in which each session first
                    // appears in cachedMessages.
                    for (int i = 0; i < groups.size(); ++i) {
                        if (groups.get(i).first.equals(msg.getSessionId())) {
                            group = groups.get(i);
                            break;
                        }
                    }
                    if (group == null) {
                        group = new Pair<>(msg.getSessionId(), new ArrayList<MessageIndex>());
                        groups.add(group);
                    }
                    group.second.add(msg);
                }
            }

            List<Match> result = new ArrayList<>();
            for (Pair<String, List<MessageIndex>> group : groups) {
                // Groups whose session the session model no longer returns are left out of the
                // result.
                if (appContext.getSessionModel().getSession(group.first) == null) continue;
                EntryListMatch entries = new EntryListMatch();
                entries.setEntries(group.second);
                entries.setTitle(group.first);
                result.add(entries);
            }
            cachedGroups = result;
        }
        lastKeyword = keyword;

        return cachedGroups;
    }

    private List<Match> searchDepartments(String keyword) {
        // A closed org database gives an empty list. Otherwise the in-memory deptCache is scanned,
        // not the database.
        if (!appContext.getDataManager().getOrgDao().isOrgDbOpen()) {
            return new ArrayList<>();
        }
        List<Match> result = new ArrayList<>();
        LongSparseArray<OrgDeptInfo> departments = appContext.getDataManager().getOrgDao().deptCache;
        if (departments.size() > 0) {
            for (int i = 0; i < departments.size(); ++i) {
                OrgDeptInfo dept = departments.valueAt(i);
                MatchResultInfo matchResult = AppCommonUtils.matchText(dept.getDeptName(), keyword);
                if (matchResult != null) {
                    DeptMatch deptMatch = new DeptMatch();
                    deptMatch.setDept(dept);
                    deptMatch.setMatchResult(matchResult);
                    result.add(deptMatch);
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    @Override
    public void searchSessionMessages(final String sessionId, final String keyword, final int offset, final int count, final ResultCallback<List<MessageIndex>> callback) {
        // Runs on the global executor, so the calling thread never waits for the query.
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                final List<MessageIndex> list = appContext.getDataManager().getMemberDao().queryBySessionAndKey(sessionId, keyword, offset, count);

                if (list != null) {
                    Session chat = appContext.getDataManager().getSessionDao().getSession(sessionId, true);
                    for (int i = 0; i < list.size(); ++i) {
                        // Drops messages whose id is above the session's max message id. The i--
                        // keeps the index on the element that shifted into the removed slot.
                        if (list.get(i).getMsgId() > chat.getMaxMsgId()) {
                            list.remove(i);
                            i--;
                            continue;
                        }
                        int startIndex = list.get(i).indexOfKeyIgnoreCase(keyword);
                        list.get(i).setRange(new Pair<>(startIndex, startIndex + keyword.length()));
                    }
                }

                // The callback gets the list on the main thread, and may receive null when the
                // query returned null.
                if (callback != null) {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(list);
                        }
                    });

                }
            }
        });
    }

    /**
     * Shares searchTask with search, so starting a name lookup cancels a running global
     * search, and the reverse is also true.
     */
    @Override
    public void loadUsersByName(final String queryString, final ResultCallback<List<UserInfo>> callback) {
        if (searchTask != null) {
            BackgroundTaskManager.cancelTask(searchTask);
        }

        searchTask = new AsyncTask2<>(new BackgroundJob() {
            @Override
            public Object call() throws Exception {
                return runInBackground();
            }

            public Void runInBackground() {
                // With no callback the query is skipped entirely, since nothing would receive it.
                if (callback != null) {
                    // Always a name search: isNumber is false here, unlike in searchContacts.
                    List<UserInfo> users = appContext.getDataManager().getOrgDao().searchUsers(queryString, 0L, Integer.MAX_VALUE, false);
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        protected void run() throws Exception {
                            callback.onResult(users);
                        }
                    });
                }
                return null;
            }
        });
        BackgroundTaskManager.submitTask(searchTask);
    }

    private void postResults(String keyword, String moregroup, List<Match> userMatch, int pagePerCount, int limit) {
        // Every group shares one notification name. Listeners tell groups apart by the moregroup
        // key, and keyword, pagePerCount and limit are passed along with each list.
        NotificationCenter.post("kSearchAllCompleted",
                keyword, moregroup, userMatch, pagePerCount, limit);
    }
}
