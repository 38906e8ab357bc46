package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.EventNotifier;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.graphics.ImageUtils;
import im.xinda.youdu.graphics.SessionPrefs;
import im.xinda.youdu.item.AgoraActionInfo;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.item.GroupPageQuery;
import im.xinda.youdu.item.MessageBatch;
import im.xinda.youdu.item.GroupMessageItem;
import im.xinda.youdu.item.SessionInfo;
import im.xinda.youdu.item.UiDepartmentInfo;
import im.xinda.youdu.item.UiSimpleUserInfo;
import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.service.MessageSyncDelegate;
import im.xinda.youdu.storage.MessageDb;
import im.xinda.youdu.storage.SessionDb;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;
import im.xinda.youdu.utils.TimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Overrides the SessionModel hooks onSessionMessage, onSessionPush and reopenSession. The class is
 * final and its constructor is protected, so instances can only be created from inside this
 * package.
 */
public final class SessionManager extends SessionModel {
    /**
     * True from the moment fetchSessions submits its task until that task clears it, either just
     * before the load-end events or on failure.
     */
    private boolean loadingSessions = false;
    /**
     * Counts loadSessions calls. It is incremented on the caller's thread and decremented or reset
     * in main-thread tasks, and a value above 1 means more calls arrived while a load was running.
     */
    private int findRequests = 0;
    /**
     * Source of every collaborator used here: account info, data manager and DAOs, and the chat,
     * file, org, download and agora models.
     */
    private ModelManagerImpl context;

    protected SessionManager(ModelManagerImpl context) {
        this.context = context;
    }

    @Override
    protected void onSessionMessage(MessageInfo info){
        if(context.getAccountInfo().getUserId() == info.getSender()){

        }
        // Hands the message's session id, message id and send time to updateMaxMsgId with the flag
        // true, so the stored maximum for the session follows each message delivered to this hook.
        context.getDataManager().updateMaxMsgId(info.getSessionId(),info.getMsgId(),info.getSendTime(),true);
    }

    @Override
    public void initialize() {
        // Startup runs the full sync with fetchAgora false, so getAgoraModel().refreshSessions()
        // is skipped on this path.
        fetchSessions(false);
    }

    @Override
    protected void onSessionPush(final PushSessionInfo pushInfo) {
        // Runs on the global executor because it may make a blocking server fetch and a
        // synchronous save.
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                if (LogUtils.debugEnabled) LogUtils.debug("session msg:" + pushInfo.getSessionId() + "," + pushInfo.getSessionVer());

                Session old = getSession(pushInfo.getSessionId());
                // Refetches only when the session is unknown locally or the pushed version is
                // higher. For example, with a local version of 5, a push carrying 5 does nothing
                // and a push carrying 6 fetches.
                if (old == null || old.getVersion() < pushInfo.getSessionVer()) {
                    Session session = context.getDataManager().getSessionDao().getSessionFromServer(pushInfo.getSessionId());
                    if (session != null) {
                        // The session is saved before any event is posted, so listeners that
                        // reread it see the new data.
                        context.getDataManager().saveSessionSync(session);

                        String sessionId = session.getSessionId();

                        String title = session.getTitle();
                        // When old is null, every event in this block fires, because the session
                        // is new to this device. A null new title never counts as a title change.
                        if (old == null || (title != null && !title.equals(old.getTitle()))) {
                            NotificationCenter.post("kSessionTitleChange", sessionId, title);
                        }
                        // Membership change is detected only by comparing member counts, so
                        // replacing one member with another, which leaves the count unchanged,
                        // posts no event.
                        if (old == null || session.getMemberIds().size() != old.getMemberIds().size()) {
                            NotificationCenter.post("kSessionMemberChange", sessionId);
                        }
                        if (old != null) {
                            // The admin and right checks exclude each other: when the initiator
                            // changed, kSessionRightChange is not posted even if the right changed
                            // too.
                            if (old.getInitiator() != session.getInitiator()) {
                                NotificationCenter.post("kSessionAdminChange", sessionId);
                            }
                            else {
                                if (old.getRight() != session.getRight()) {
                                    NotificationCenter.post("kSessionRightChange", sessionId);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void markSessionRead(String sessionId) {
        context.getDataManager().markSessionRead(sessionId);
    }

    @Override
    public void renameSession(final String sessionId, final String title, final ResultCallback<Pair<Boolean, String>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The session must already exist locally, because old is dereferenced; its
                // hasCompanyType value is passed through to the DAO's updateTitle.
                Session old = context.getSessionModel().getSession(sessionId);
                Pair<Session, String> tmp = context.getDataManager().getSessionDao().updateTitle(old.hasCompanyType(), sessionId, title, false);
                // applyPairResult saves the returned session and answers the callback. The title
                // event fires only when that save succeeded, and it carries the requested title
                // rather than the title of the returned session.
                if (applyPairResult(tmp, callback)) {
                    NotificationCenter.post("kSessionTitleChange", sessionId, title);
                }
            }
        });
    }

    @Override
    public void addSessionMembers(final String sessionId, final List<Long> memberIds, final ResultCallback<Pair<Boolean, String>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                final Session old = context.getSessionModel().getSession(sessionId);
                // When a non-company group gets members from another enterprise, a new group is
                // created instead of changing this one. In that branch the result arrives as a
                // CREATE_MULTIPLE_SESSION_SUCCESS event from createMultiSession, not through the
                // callback.
                if (! old.hasCompanyType() && AppCommonUtils.containsOtherEnterprise(memberIds)) {// 普通群里面添加外部成员的新群
                    // This appends the existing members to the caller's list. createMultiSession
                    // runs removeDuplicates on the list before building its request.
                    memberIds.addAll(old.getMemberIds());
                    createMultiSession(memberIds, StringUtils.isEmpty(old.getTitle()) ? "" : old.getTitle());
                } else {
                    Pair<Session, String> pair = context.getDataManager().getSessionDao().updateMembers(old.hasCompanyType(), sessionId, memberIds);
                    if (applyPairResult(pair, callback)) {
                        NotificationCenter.post("kSessionMemberChange", sessionId);
                    }
                }

            }
        });
    }

    @Override
    public void removeSessionMembers(final String sessionId, final List<Long> memberIds, final ResultCallback<Pair<Boolean, String>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                Session old = context.getSessionModel().getSession(sessionId);
                // Same flow as addSessionMembers without the cross-enterprise branch: the DAO
                // call, then a save through applyPairResult, then the member event when the save
                // succeeds.
                Pair<Session, String> tmp = context.getDataManager().getSessionDao().removeMembers(old.hasCompanyType(), sessionId, memberIds);
                if (applyPairResult(tmp, callback)) {
                    NotificationCenter.post("kSessionMemberChange", sessionId);
                }
            }
        });
    }

    /**
     * A null session returns false. A deleted session is passed to deleteSession, which works
     * asynchronously, and also returns false, so callers report failure and post no change event.
     * Any other session is saved after copying in four stored fields.
     */
    private boolean saveSession(Session session) throws Exception {
        boolean result = false;
        if (session != null) {
            if (session.isDeleted()) {
                deleteSession(session.getSessionId());
            } else {
                // A stored copy must exist, because last is dereferenced on the next lines.
                Session last = context.getDataManager().getSessionDao().getSession(session.getSessionId(), true);

                // Last-read id, first message id, visibility and right are taken from the stored
                // copy, so the incoming object cannot replace these stored values.
                session.setLastReadMsgId(last.getLastReadMsgId());
                session.setFirstMsgId(last.getFirstMsgId());
                session.setVisibility(last.getVisibility());
                session.setSessionRight(last.getSessionRight());

                boolean status = context.getDataManager().saveSessionSync(session);
                result = status;
            }
        }

        return result;
    }

    @Override
    public void fetchSessions(final boolean fetchAgora) {
        // Guards against overlapping loads. The flag is cleared inside the task before the
        // load-end notifications or when the task fails, so a second call during a load does nothing.
        if (!loadingSessions) {
            loadingSessions = true;
            TaskExecutors.global().execute(new Task() {
                @Override
                public void run() throws Exception {
                    try {
                    // kLoadSessionStart is posted from the worker thread before any network work
                    // starts.
                    NotificationCenter.post("kLoadSessionStart");

                    if (LogUtils.debugEnabled) LogUtils.debug("network start pull sessions");

                    // pullSessions returns null when either snippet fetch returns null. The rest
                    // of the task still runs with an empty list and status false, so the app list,
                    // shortcuts, end events and download sync still happen.
                    Pair<Boolean, List<Session>> result = pullSessions();
                    if (LogUtils.debugEnabled) LogUtils.debug("network start check or pull message");

                    boolean status = result != null && result.first;

                    List<Session> sessions = result == null ? new ArrayList<Session>() : result.second;
                    // Versions are cached before fetchLastMessages reads messages for the same
                    // sessions.
                    cacheSessionVersions(sessions);
                    // 显示最近聊天消息，如果本地没有则从服务端获取
                    final List<MessageInfo> latestMessageInfos = fetchLastMessages(sessions);

                    if (LogUtils.debugEnabled) LogUtils.debug("network start check session's member");


                    // Member ids of all sessions are deduplicated first, so each user is requested
                    // once in a single fetchUsers call.
                    ArrayList<Long> memberIds = collectMemberIds(sessions);
                    context.getDataManager().getOrgDao().fetchUsers(memberIds);

                    if (LogUtils.debugEnabled) LogUtils.debug("network start pull at message");


                    // Runs synchronously in this task; only the markEventRead step that follows it
                    // is queued as a separate task.
                    syncSessionEvents();

                    // 本地有修改的msgId时，不修改MaxShowId
                    for (int i = 0; i < sessions.size(); i++) {
                        // getSession here still returns the stored copy from before saveSessions
                        // at 231 runs, so the check compares the pulled maximum with the old local
                        // one. Example: stored show id 500 and old local max 500 with pulled max
                        // 520 resets the show id to 0 in the DAO and on the session, while a
                        // pulled max of 500 keeps 500.
                        long maxShowId = context.getDataManager().getSessionDao().getMaxShowMsgId(sessions.get(i).getSessionId());
                        if (maxShowId != 0) {
                            Session old = getSession(sessions.get(i).getSessionId());
                            if (old == null || old.getMaxMsgId() < sessions.get(i).getMaxMsgId()) {
                                maxShowId = 0;
                                context.getDataManager().getSessionDao().setMaxShowMsgId(sessions.get(i).getSessionId(), 0);
                            }
                        }
                        sessions.get(i).setMaxShowId(maxShowId);
                    }

                    if (LogUtils.debugEnabled) LogUtils.debug("network start pull save sessions");

                    // With nothing pulled, nothing is saved and the session flag keeps its
                    // previous value.
                    if (sessions.size() > 0) {
                        context.getDataManager().saveSessions(sessions);
                        SessionPrefs.setSessionFlag(true);
                    }

                    if (fetchAgora) {
                        context.getAgoraModel().refreshSessions();
                    }

                    if (LogUtils.debugEnabled) LogUtils.debug("network start pull app infos");

                    // Refreshes the enterprise app list, which later getAppInfo lookups read.
                    context.getDataManager().getStorage().refreshEntAppList();
                    // Refreshes cached shortcuts; no callback is supplied.
                    context.getFileModel().loadCachedShortcuts((ResultCallback) null);

                    // Cleared before the end events so that a listener calling fetchSessions in
                    // response to kLoadSessionEnd starts a new load instead of being ignored.
                    loadingSessions = false;
                    NotificationCenter.post("kSessionInfoList", status);
                    NotificationCenter.post("kLoadSessionEnd");


                    // latestMessageInfos holds exactly one entry per session in the same order, so
                    // i indexes both lists. An entry is null when the message was neither stored
                    // locally nor returned by the batch fetch.
                    for (int i = 0; i < latestMessageInfos.size(); i++) {
                        if (latestMessageInfos.get(i) != null && !latestMessageInfos.get(i).isDeleted()) {
                            // Service sessions are forwarded only when their app is known to the
                            // file model without a remote lookup (the false argument).
                            if (!sessions.get(i).isServiceSession() || AppModelManager.getAppModel().getFileModel().getAppInfo(sessions.get(i).getDisplayId(), false) != null) {
                                EventNotifier notifier = AppContext.instance.getEventNotifier();
                                if (notifier != null) {

                                    // The open conversation gets kPullNewSessionInfo with the
                                    // fresh session before the notifier receives its message.
                                    if (sessions.get(i).getSessionId().equals(notifier.getCurrentSessionId())) {
                                        NotificationCenter.post("kPullNewSessionInfo", sessions.get(i));
                                    }

                                    notifier.onMessage(latestMessageInfos.get(i));
                                }
                            }
                        }
                    }

                    if (LogUtils.debugEnabled) LogUtils.debug("network start beforehandPullMessageInfo");

                    // Queues a sync of the 20 ids just below each session's show id. For example,
                    // a show id of 520 queues the range 500 to 520, and sessions whose show id is
                    // -1 are skipped.
                    for (int i = 0; i < sessions.size(); i++) {
                        long maxMsgId = sessions.get(i).getMaxShowId();
                        if (maxMsgId != -1) {
                            MessageSyncDelegate.getInstance().enqueueSync(AppContext.instance.getContext(), sessions.get(i).getSessionId(), maxMsgId - 20, maxMsgId);
                        }
                    }

                    if (LogUtils.debugEnabled) LogUtils.debug("network start checkAvatarIfUpdated");

                    // Clear work is queued only after a successful pull. The key is the session id
                    // for org groups and the other user's id as text otherwise; for example, other
                    // user 1024 gives "1024".
                    if (status) {
                        for (int i = 0; i < sessions.size(); i++) {
                            String key = sessions.get(i).getSessionId();
                            if (!sessions.get(i).isOrgGroup()) {
                                key = "" + sessions.get(i).getOtherUserId();
                            }

                            MessageSyncDelegate.getInstance().enqueueClear(AppContext.instance.getContext(), key);
                        }
                    }

                    // Download sync runs last and receives the same fetchAgora flag.
                    context.getDownloadModel().syncSession(fetchAgora);
                    } catch (Exception e) {
                        // Clears the guard on failure so that later calls can start a new load,
                        // then rethrows so the executor sees the error.
                        loadingSessions = false;
                        throw e;
                    }
                }
            });
        }
    }

    @Override
    public MessageInfo getLastMessage(String sessionId) {
        // Local read; resolveLastMessage dereferences the session, so the session must exist
        // locally.
        Session session = getSession(sessionId);
        // Each row describes a deleted session, with fields sessionId, maxMsgId, recoverMsgId,
        // recoverTime and unpulled.
        List<JSONObject> rows = context.getDataManager().getStorage().getDeletedSessions();

        List<MessageInfo> messageInfos = context.getDataManager().getMessageDao().getTempMessages(sessionId);
        // Uses the newest failed message when there are any. A null or empty list gives no
        // message.
        MessageInfo messageInfo = messageInfos == null || messageInfos.isEmpty() ? null : messageInfos.get(messageInfos.size() - 1);

        return resolveLastMessage(session, rows, messageInfo);
    }

    /**
     * Returns null when the session counts as deleted, and callers drop it from their lists in
     * that case. Otherwise it returns lastMsg, or a stored message at or below the show id, or a
     * placeholder, so a non-deleted session always yields a non-null message. As side effects, it
     * sets the session's last view time from a matching row and may set its show id.
     */
    private MessageInfo resolveLastMessage(Session session, List<JSONObject> rows, MessageInfo lastMsg) {
        String sessionId = session.getSessionId();

        boolean deleted = false;
        long maxDeletedMsgId = 0;
        boolean synced = false;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.get(i);
            String recoverSessionId = row.getString("sessionId");
            // Only the first row for this session is used; the loop breaks after it.
            if (recoverSessionId.equals(sessionId)) {
                maxDeletedMsgId = row.getLongValue("maxMsgId");
                // Nothing newer than the deletion point has arrived. An ordinary session is then
                // deleted, while a service session also needs its recover point to lie below the
                // deletion point.
                if (maxDeletedMsgId >= session.getMaxMsgId()) {
                    if (! session.isServiceSession()) {
                        deleted = true;
                    } else {
                        if (session.isFileAssistant()) {
                            // File assistant example: first id 100 and deleted max 100 lower the
                            // deletion point to 99; with recoverMsgId 99 the test 99 < 99 is
                            // false, so it is not deleted.
                            if (maxDeletedMsgId == session.getFirstMsgId()) {
                                maxDeletedMsgId -= 1;
                            }
                        }

                        long recoverMsgId = row.getLongValue("recoverMsgId");
                        deleted = recoverMsgId < maxDeletedMsgId;
                    }
                }
                // The view time is copied from the row even when the session does not count as
                // deleted.
                session.setLastViewTime(row.getLongValue("recoverTime"));
                // getBoolean returns a Boolean that may be null; checking first keeps a missing
                // field from failing when it is unboxed to boolean.
                if (row.getBoolean("unpulled") != null) {
                    synced = row.getBoolean("unpulled");
                }
                break;
            }
        }

        MessageInfo result;
        if (deleted) {
            result = null;
        } else {
            result = lastMsg;
            if (result == null) {

                // The show id is reread from the DAO, which replaces whatever value the session
                // object carried.
                session.setMaxShowId(context.getDataManager().getSessionDao().getMaxShowMsgId(sessionId));
                long maxShowId = session.getMaxShowId();
                if (maxShowId != -1) {
                    result = context.getDataManager().getMessageDao().getMessage(sessionId, maxShowId);


                    if (result == null || result.isDeleted()) {
                        // Passing maxShowId + 1 asks for the last message before that value. For
                        // example, show id 40 asks for the last message before 41, so message 40
                        // itself is not returned by this call.
                        result = context.getDataManager().getMessageDao().getLastMessageBefore(sessionId, (maxShowId + 1));
                    }
                }

                // When the row's unpulled flag is set, a message at or below the deletion point is
                // dropped. For example, with deletion point 50, message 48 becomes null and the
                // placeholder below is used.
                if (synced && result != null) {
                    if (result.getMsgId() <= maxDeletedMsgId) {
                        result = null;
                    }
                }
            }

            if (result == null) {
                // The placeholder has empty content built by MessageDb and takes the session's
                // maximum message id as its id.
                result = new MessageInfo();
                result.setContent(MessageDb.buildEmptyMessageContent());
                result.setMsgId(session.getMaxMsgId());
            }
        }

        return result;
    }

    /**
     * Sends (session id, max message id) pairs to queryMessagesByKeys in batches of 100. For
     * example, 250 sessions produce calls after the 100th and 200th pairs and a final call with
     * the remaining 50.
     */
    private void cacheSessionVersions(List<Session> sessions) {
        List<Pair<String, Long>> versions = new ArrayList<Pair<String, Long>>();
        for (Session session : sessions) {
            versions.add(new Pair<String, Long>(session.getSessionId(), session.getMaxMsgId()));
            if (versions.size() % 100 == 0) {
                context.getDataManager().getMessageDao().queryMessagesByKeys(versions);
                versions.clear();
            }
        }
        if (versions.size() > 0) {
            context.getDataManager().getMessageDao().queryMessagesByKeys(versions);
        }
    }

    @Override
    public void loadSessions(final ResultCallback<MessageBatch> callback) {
        // Incremented before the check, so any call made while a load is running just raises the
        // count and returns at 397.
        findRequests++;

        // A skipped call's callback is not stored. The rerun at 478 reports to the callback of the
        // call that started the running load.
        if (findRequests > 1) {
            return;
        }

        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                try {
                if (LogUtils.debugEnabled) LogUtils.debug("native find session list start");

                MessageBatch messageBatch = new MessageBatch();
                List<Session> sessions = context.getDataManager().getSessionDao().getSessions();
                if (LogUtils.debugEnabled) LogUtils.debug("native find session list query");

                messageBatch.setCount(sessions == null ? 0 : sessions.size());
                if (callback != null) {
                    // The callback is called twice: here with only the count and total 4, and at
                    // the end with messages, sessions and total 1.
                    messageBatch.setTotal(4);
                    callback.onResult(messageBatch);
                }

                List<MessageInfo> messageInfos;
                if (sessions == null || sessions.size() == 0) {
                    messageInfos = new ArrayList<>();
                    sessions = new ArrayList<>();
                } else {
                    // Unread counts from storage are applied to the sessions in place.
                    MessageUtils.applyUnreadCounts(sessions, context.getDataManager().getStorage().getUnreadCounts());

                    List<JSONObject> rows = context.getDataManager().getStorage().getDeletedSessions();
                    if (LogUtils.debugEnabled) LogUtils.debug("native find session list deletedSessionIds");


                    // Map from session id to that session's earliest unsent message; this becomes
                    // the lastMsg argument of resolveLastMessage.
                    HashMap<String, MessageInfo> failSendMap = context.getDataManager().getMessageDao().getEarliestTempMessages();
                    if (LogUtils.debugEnabled) LogUtils.debug("native find session list failSendMap");

                    cacheSessionVersions(sessions);

                    if (LogUtils.debugEnabled) LogUtils.debug("native find session size:" + sessions.size());

                    // A session recovered by recoverFileAssistant is appended if the stored list
                    // lacks it, as long as getSession finds it.
                    if (hasPendingSession && pendingSessionId != null) {
                        ensureSessionInList(sessions, pendingSessionId);
                    }

                    messageInfos = new ArrayList<>(sessions.size());
                    for (int i = 0; i < sessions.size(); i++) {
                        Session session = sessions.get(i);

                        MessageInfo msgInfo = failSendMap.get(sessions.get(i).getSessionId());
                        msgInfo = resolveLastMessage(session, rows, msgInfo);
                        if (msgInfo != null) {
                            messageInfos.add(msgInfo);

                            // Once more than 100 messages are collected, the list is cut at the
                            // first session whose message is not from today's day and week. For
                            // example, if the 101st message was sent yesterday, sessions becomes
                            // its first 101 entries and the loop ends.
                            if (messageInfos.size() > 100) {
                                long currentTime = System.currentTimeMillis();
                                long startTime = msgInfo.getSendTime();
                                if (TimeFormatter.diffDays(startTime, currentTime) > 0 || TimeFormatter.diffWeeks(startTime, currentTime) > 0) {
                                    // subList keeps sessions the same length as messageInfos, so
                                    // the two stay index-aligned.
                                    sessions = sessions.subList(0, messageInfos.size());
                                    break;
                                }
                            }
                        } else {
                            // Removing the session keeps the two lists aligned, and i-- makes the
                            // next element get checked at the same index.
                            sessions.remove(i);
                            i--;
                        }
                    }
                }


                if (LogUtils.debugEnabled) LogUtils.debug("native find session list end ");

                if (callback != null) {
                    messageBatch.setMessages(messageInfos);
                    messageBatch.setItems(sessions);
                    messageBatch.setTotal(1);
                    callback.onResult(messageBatch);
                }

                // The count is adjusted on the main thread. Example: three calls during a load
                // leave the count at 3, which becomes 2 here, so it is reset to 0 and loadSessions
                // runs once more, raising the count back to 1.
                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        findRequests--;
                        if (findRequests > 0) {
                            findRequests = 0;
                            loadSessions(callback);
                        }
                    }
                });
                } catch (Exception e) {
                    // On failure the count is reset on the main thread so that later calls are not
                    // blocked, then the error is rethrown.
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            findRequests = 0;
                        }
                    });
                    throw e;
                }
            }
        });

    }

    /**
     * Linear scan by session id. A missing session is appended at the end only if getSession finds
     * it locally.
     */
    private void ensureSessionInList(List<Session> sessions, String sessionId) {
        boolean found = false;
        for (int i = 0; i < sessions.size(); i++) {
            if (sessions.get(i).getSessionId().equals(sessionId)) {
                found = true;
                break;
            }
        }

        if (! found) {
            Session session = getSession(sessionId);
            if (session != null) {
                sessions.add(session);
            }
        }
    }

    @Override
    public void refreshSessions() {
        // Applies pending sync events without the rest of a full fetch.
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                syncSessionEvents();
            }
        });
    }

    /**
     * Runs handleSyncEvents on the calling thread. Only when it reports success are events up to
     * the returned highest id marked read, and that marking happens in a separate task.
     */
    public void syncSessionEvents() {
        final Pair<Boolean, Long> tmp = handleSyncEvents(context.getDataManager().getMessageDao().fetchEvents());
        if (tmp.first) {
            TaskExecutors.global().execute(new Task() {
                @Override
                public void run() throws Exception {
                    context.getDataManager().getMessageDao().markEventRead(tmp.second);
                }
            });
        }
    }

    /**
     * A null array returns (false, 0). Otherwise it loads the at-message cache, applies each event
     * by type and tracks the highest event id. It then forwards the collected call actions, saves
     * the cache and returns (true, highest id) when that id is non-zero.
     */
    public Pair<Boolean, Long> handleSyncEvents(JSONArray events) {
        if (events != null) {
            HashMap<String, Pair<List<Long>, List<Long>>> sessions = context.getDataManager().getMessageDao().loadAtMsgCache();

            long rowid = 0;
            List<AgoraActionInfo> list = null;
            try {
                for (int i = 0; i < events.size(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    int eventType = event.getIntValue("eventType");

                    long id = event.getLongValue("id");
                    // The result id is the maximum, not the last seen. For example, ids 7, 12 and
                    // 9 give 12.
                    rowid = Math.max(id, rowid);

                    JSONObject content = event.getJSONObject("content");

                    if (eventType == 10) {//回复消息推送
                        String sessionId = content.getString("sessionId");
                        long msgId = content.getLongValue("msgId");
                        boolean withMe = content.getBooleanValue("reply");

                        // Adds the id to the loaded cache map, which is written back by
                        // saveAtMsgCache at 601.
                        context.getDataManager().getMessageDao().addAtMsgId(sessions, sessionId, msgId, withMe);
                    } else if (eventType == 11) {
                        String sessionId = content.getString("sessionId");
                        long msgId = content.getLongValue("msgId");
                        // The chat model is told that this message in this session was revoked.
                        context.getChatModel().onMessageRevoked(sessionId, msgId);
                    } else if (eventType == 13 || eventType == 14){ //同步删除session消息状态
                        String sessionId = content.getString("sessionId");
                        // Removes the session and its data from the device; errors inside
                        // removeSessionLocally are logged there and do not stop this loop.
                        removeSessionLocally(sessionId);
                    } else if (eventType == 15) { // 会商或者群变化
                        // 实体
                        final SessionInfo sessionInfo = MessageUtils.parseGroupInfo(content);
                        //发起人
                        long sender = content.getLong("sender");
                        Integer acitonType= content.getInteger("action");
                        //发起设备
                        String  deviceId = content.getString("devId");
                        //如果发起人是自己的话
                        if (sender == context.getAccountInfo().getUserId() && sessionInfo != null){
                            // The originating device id is attached only when the current account
                            // is the sender.
                            sessionInfo.setExtra(deviceId);
                        }
                        if (LogUtils.debugEnabled) LogUtils.debug("info:" +content.toJSONString());

                        // The event is used only when the action is a valid ordinal of
                        // AgoraModel.Action, the sender is positive and the parsed info has a
                        // session id. For example, with 3 actions the valid values are 0 to 2.
                        // Events that fail this check are skipped but still count toward the
                        // result id.
                        if (acitonType != null && acitonType >= 0 && acitonType < AgoraModel.Action.values().length && sender > 0 && sessionInfo != null && !StringUtils.isEmpty(sessionInfo.getSessionId())) {

                            AgoraActionInfo agoraActionInfo  = new AgoraActionInfo(id,sender, AgoraModel.Action.values()[acitonType]);
                            agoraActionInfo.copyFrom(sessionInfo);

                            // The list is created only when the first valid action appears, so
                            // null at 595 means there is nothing to forward.
                            if (list == null) {
                                list = new ArrayList<AgoraActionInfo>();
                            }
                            list.add(agoraActionInfo);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception ends processing with (false, 0). Events already applied keep their
                // effects, but the cache is not saved and no event is marked read.
                LogUtils.error(e.toString());
                return new Pair<Boolean, Long>(false, 0L);
            }

            if (list != null) {
                // Actions are sorted by AgoraActionInfo's natural order before being handed to
                // getAgoraModel().onVoipInfoChanged.
                Collections.sort(list);
                context.getAgoraModel().onVoipInfoChanged(list);
            }

            // A zero id means no event had a positive id, and then the cache is not written back.
            if (rowid != 0) {
                context.getDataManager().getMessageDao().saveAtMsgCache(sessions);
                return new Pair<Boolean, Long>(true, rowid);
            }

            return new Pair<Boolean, Long>(false, 0L);
        } else {
            return new Pair<Boolean, Long>(false, 0L);
        }
    }

    /**
     * Returns one message per session, in the same order. A show id of -1 gives an empty
     * placeholder; other sessions use the stored message at their show id. Sessions whose message
     * is missing are fetched together in one batch, and the fetched messages are saved and placed
     * at the matching index.
     */
    private List<MessageInfo> fetchLastMessages(List<Session> sessions) {
        List<MessageInfo> messageInfos = new ArrayList<MessageInfo>(sessions.size());
        List<String> unreadSessionIds = new ArrayList<String>();

        for (int i = 0; i < sessions.size(); i++) {
            String sessionId = sessions.get(i).getSessionId();
            MessageInfo msgInfo;

            long maxShowId = sessions.get(i).getMaxShowId();
            if (maxShowId != -1) {
                msgInfo = context.getDataManager().getMessageDao().getMessage(sessionId, maxShowId);
                if (msgInfo == null) {
                    unreadSessionIds.add(sessionId);
                }
            } else {
                msgInfo = new MessageInfo();
                msgInfo.setContent(MessageDb.buildEmptyMessageContent());
            }

            messageInfos.add(msgInfo);
        }

        // 批量查询
        List<MessageInfo> tmp = context.getDataManager().getMessageDao().fetchLastMessages(unreadSessionIds);
        // The fetched messages are stored synchronously before they are used.
        context.getDataManager().saveMessagesSync(tmp);

        // 更新messageInfos sessions
        if (tmp != null) {
            List<Session> tmpInfos = new ArrayList<Session>();
            for (int i = 0; i < tmp.size(); i++) {
                MessageInfo msgInfo = tmp.get(i);
                // Matched by session id with a linear scan; the first matching session receives
                // the message.
                for (int j = 0; j < sessions.size(); j++) {
                    if (sessions.get(j).getSessionId().equals(msgInfo.getSessionId())) {
                        messageInfos.set(j, msgInfo);

                        // Example: a session max of 300 and a fetched message 305 raise the max to
                        // 305 and set the active time to that message's send time; fetchSessions
                        // saves the changed sessions later.
                        if (msgInfo.getMsgId() > sessions.get(j).getMaxMsgId()) {
                            sessions.get(j).setMaxMsgId(msgInfo.getMsgId());
                            sessions.get(j).setActiveTime(msgInfo.getSendTime());
                            tmpInfos.add(sessions.get(j));
                        }
                        break;
                    }
                }
            }
        }
        return messageInfos;
    }

    /**
     * The HashSet removes repeated ids across sessions; the order of the resulting list follows
     * the set's iteration, not the session order.
     */
    private ArrayList<Long> collectMemberIds(List<Session> sessions) {
        ArrayList<Long> memberIds = new ArrayList<Long>();
        HashSet<Long> members = new HashSet<Long>();
        for (int i = 0; i < sessions.size(); i++) {
            members.addAll(sessions.get(i).getMemberIds());
        }
        memberIds.addAll(members);
        return memberIds;
    }

    private Pair<Boolean, List<Session>> pullSessions() throws Exception {
        Pair<Boolean, List<Session>> result = null;
        // Reads up to 100 history snippets starting at offset 0.
        List<Session> localSessions = context.getDataManager().getSessionDao().fetchHistorySnippets(0, 100);
        if (localSessions != null) {
            List<Session> pulledSessions = context.getDataManager().getSessionDao().fetchUnreadSnippets();
            // If either snippet fetch returns null, the result is null and callers fall back to an
            // empty list.
            if (pulledSessions != null) {
                Collections.sort(localSessions);
                Collections.sort(pulledSessions);
                List<Session> sessions = mergeSessions(localSessions, pulledSessions);
                // The flag returned by fillSessionDetails becomes the pull status that
                // fetchSessions reports in kSessionInfoList.
                boolean status = context.getDataManager().getSessionDao().fillSessionDetails(sessions);

                fillSystemTitles(sessions);
                repairSessionOffsets(sessions);

                result = new Pair<>(status, sessions);
            }
        }
        return result;
    }

    /**
     * Fills an empty title with the localized system text for system sessions, or with the
     * broadcast text for temp groups; existing titles are kept.
     */
    private void fillSystemTitles(List<Session> sessions) {
        for (Session session : sessions) {
            if (Session.isSystemSession(session.getSessionId()) && StringUtils.isEmpty(session.getTitle())) {
                session.setTitle(ResourceUtils.getString(ResourceIds.StringRes.system_msg));
            } else if (session.isTempGroup() && StringUtils.isEmpty(session.getTitle())) {
                session.setTitle(ResourceUtils.getString(ResourceIds.StringRes.broadcast_msg));
            }
        }
    }

    /**
     * Resets a session's stored offsets when they point past its current max. Example: a stored
     * minimum first id of 800 or a stored show id of 900 with a max of 750 sets the minimum to the
     * session's first id, sets the show id to 0 and clears the push record. Zero stored values
     * never trigger a reset.
     */
    private void repairSessionOffsets(List<Session> sessions) {
        for (Session session : sessions) {
            boolean reset = false;
            String sessionId = session.getSessionId();
            long lastDeletedOffset = context.getDataManager().getSessionDao().getMinFirstMsgId(sessionId);
            long maxShowId = context.getDataManager().getSessionDao().getMaxShowMsgId(sessionId);
            if (lastDeletedOffset > 0 && session.getMaxMsgId() < lastDeletedOffset) {
                reset = true;
            }
            if (maxShowId > 0 && session.getMaxMsgId() < maxShowId) {
                reset = true;
            }
            if (reset) {
                context.getDataManager().getSessionDao().setMinFirstMsgId(sessionId, session.getFirstMsgId());
                context.getDataManager().getSessionDao().setMaxShowMsgId(sessionId, 0);
                context.getChatModel().clearPushRecord(sessionId);
            }
        }
    }

    @Override
    public void loadSessionList(final ResultCallback<List<Session>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                List<Session> sessions = context.getDataManager().getSessionDao().getSessions();
                // When nothing is stored yet, it pulls, saves and then rereads from the DAO, so
                // later steps work on stored copies.
                if (sessions == null || sessions.size() == 0) {
                    Pair<Boolean, List<Session>> result = pullSessions();
                    sessions = result == null ? new ArrayList<Session>() : result.second;
                    if (sessions.size() > 0) {
                        context.getDataManager().saveSessions(sessions);
                        SessionPrefs.setSessionFlag(true);

                        sessions = context.getDataManager().getSessionDao().getSessions();
                    }
                }


                // The loop removes entries in place, so the list from the DAO must allow removal;
                // i-- keeps the next entry from being skipped.
                for (int i = 0; i < sessions.size(); i++) {
                    Session session = sessions.get(i);

                    // 过滤session
                    if (Session.isSystemSession(session.getSessionId()) || session.isTempGroup() || session.isCustomType() || (session.isServiceSession() && !session.isFileAssistant()) || session.isDeleted() || session.isMultiChat()) {
                        sessions.remove(i);
                        i--;

                        continue;
                    }

                    // For single chats with a known other user, the user record from the org model
                    // is checked; it is dereferenced without a null check.
                    if (!sessions.get(i).isOrgGroup()) {
                        long otherUserId = sessions.get(i).getOtherUserId();
                        if (otherUserId != 0) {
                            // 过滤离职人员
                            UserInfo userInfo = context.getOrgModel().getUser(otherUserId, null);
                            if (userInfo.isDeleted()) {
                                sessions.remove(i);
                                i--;

                                continue;
                            }
                        }
                    }
                }


                MessageUtils.applyUnreadCounts(sessions, context.getDataManager().getStorage().getUnreadCounts());

                // A raw Comparator: the file assistant sorts before everything else, and all other
                // pairs use Session's natural order.
                Collections.sort(sessions, new Comparator() {
                    public int compare(Object object1, Object object2) {
                        return compareSessions((Session) object1, (Session) object2);
                    }

                    public int compareSessions(Session session, Session other) {
                        boolean isAssistant = session.isFileAssistant();
                        boolean otherIsAssistant = other.isFileAssistant();
                        // The XOR is true only when exactly one of the two is the file assistant.
                        if (isAssistant ^ otherIsAssistant) {
                            return isAssistant ? -1 : 1;
                        }
                        return session.compareTo(other);
                    }
                });

                List<JSONObject> rows = context.getDataManager().getStorage().getDeletedSessions();
                HashMap<String, MessageInfo> failSendMap = context.getDataManager().getMessageDao().getEarliestTempMessages();
                cacheSessionVersions(sessions);
                for (int i = 0; i < sessions.size(); i++) {
                    // The file assistant never receives an unsent message, and the condition on
                    // the next line keeps it in every case.
                    MessageInfo msgInfo = sessions.get(i).isFileAssistant() ? null : failSendMap.get(sessions.get(i).getSessionId());
                    // The empty branch keeps the session; only non-assistant sessions for which
                    // resolveLastMessage returns null are removed.
                    if (sessions.get(i).isFileAssistant() || resolveLastMessage(sessions.get(i), rows, msgInfo) != null) {

                    } else {
                        sessions.remove(i);
                        i--;
                    }
                }

                if (callback != null) {
                    callback.onResult(sessions);
                }
            }
        });
    }

    /**
     * Merges pulled sessions into the local list in place. A newer pulled copy replaces the local
     * one. When the local copy has read further, markSessionRead pushes that read state back.
     */
    private List<Session> mergeSessions(List<Session> localSessions, List<Session> pulledSessions) {
        for (int i = 0; i < pulledSessions.size(); i++) {
            Session pulled = pulledSessions.get(i);
            boolean found = false;
            for (int j = 0; j < localSessions.size(); j++) {
                Session local = localSessions.get(j);
                if (local.getSessionId().equals(pulled.getSessionId())) {
                    found = true;
                    // A newer pulled copy replaces the local one and ends the search for that id,
                    // so the read-state check below is skipped.
                    if (SessionDb.isUpdateNewer(local, pulled)) {
                        localSessions.set(j, pulled);
                        break;
                    }
                    // Example: a local last-read id of 40 against a pulled 35 calls
                    // markSessionRead so that the local read state is pushed back.
                    if (local.getLastReadMsgId() > pulled.getLastReadMsgId()) {
                        markSessionRead(local.getSessionId());
                    }
                }
            }

            if (!found) {
                // Sessions that exist only on the server are appended; the final sort places them.
                localSessions.add(pulled);
            }
        }

        Collections.sort(localSessions);
        return localSessions;
    }

    @Override
    public void querySession(final String sessionId, final boolean fetchIfMissing, final ResultCallback<Session> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                Session session = context.getDataManager().getSessionDao().getSession(sessionId, true);

                if (fetchIfMissing && session == null) {
                    session = context.getDataManager().getSessionDao().getSessionFromServer(sessionId);
                    context.getDataManager().saveSession(session);
                }

                if (session != null) {
                    session.setMemberIds(context.getDataManager().getSessionDao().getMembers(sessionId));
                }

                if (callback != null) callback.onResult(session);
            }
        });

    }

    @Override
    public void loadSessionInfo(final String sessionId, final ResultCallback<Session> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Always fetches from the server, whatever is stored locally, and saves the result
                // before the callback runs on the main thread.
                final Session session = context.getDataManager().getSessionDao().getSessionFromServer(sessionId);
                context.getDataManager().saveSession(session);

                if (callback != null) TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        callback.onResult(session);
                    }
                });
            }
        });
    }

    @Override
    public Session getSession(String sessionId) {
        // Synchronous local read that runs on the caller's thread; it returns null when the
        // session is not stored.
        return context.getDataManager().getSessionDao().getSession(sessionId, true);
    }

    @Override
    public void deleteSession(final String sessionId) {
        // Soft delete: the row is kept, marked deleted, saved and announced with
        // SESSION_IS_NOT_EXIST. An unknown id does nothing.
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                Session session = getSession(sessionId);
                if (session != null) {
                    session.setDeleted(true);
                    context.getDataManager().saveSessionSync(session);
                    NotificationCenter.post("SESSION_IS_NOT_EXIST", sessionId);
                }
            }
        });
    }

    @Override
    protected void reopenSession(String sessionId) {
        context.getSessionModel().deleteSession(sessionId);

        Session session = context.getDataManager().getSessionDao().getSession(sessionId, true);
        if (session.isSingleChat()) {
            recreateSession(sessionId);
        } else if (session.isServiceSession()) {
            openAppSession(session.getDisplayId());
        }
    }

    @Override
    public void recreateSession(final String sessionId) {
        // Removes the first occurrence of the current user's id from the session's member list,
        // then hands the rest to createSession. One remaining member creates a single chat; more
        // create a group.
        Session session = context.getDataManager().getSessionDao().getSession(sessionId, true);
        long myUserId = AppModelManager.getAppModel().getAccountInfo().getUserId();
        List<Long> memberIds = session.getMemberIds();
        for (int i = 0; i < memberIds.size(); i++) {
            if (memberIds.get(i) == myUserId) {
                memberIds.remove(i);
                break;
            }
        }
        createSession(memberIds);
    }

    public void openAppSession(final String appId) {
        loadAppSession(appId, null);
    }


    @Override
    public void createSingleSession(final long userId) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // A null result is reported as a failure through CREATE_SINGLE_SESSION_SUCCESS
                // with status false.
                Session session = fetchSession(userId);
                notifySingleCreated(session != null, session);
            }
        });
    }

    @Override
    protected Session fetchSession(long userId) throws Exception {
        // The id is built from both user ids. A stored session that is not deleted is reused
        // without a request.
        String sessionId = Session.buildSessionId(context.getAccountInfo().getUserId(), userId);
        Session session = context.getDataManager().getSessionDao().getSession(sessionId, false);

        if (session == null || session.isDeleted()) {
            JSONObject object = new JSONObject();
            object.put("member", new long[] {userId});

            JSONObject request = new JSONObject();
            request.put("req", object);

            // The cross-enterprise endpoint is used when the other user is from another
            // enterprise. In both cases the body is {"req":{"member":[userId]}}.
            YDURL.UrlProvider requestUrl = UserInfo.isOtherEnt(userId) ? YDURL.RCA.SessionOpen : YDURL.Session.CreateSingle;
            session = requestSession(requestUrl, request.toJSONString());
        }

        return session;
    }

    /**
     * The session id is the app id, a hyphen and the user id; for example, app "abc" and user 42
     * give "abc-42". It tries local storage, then the server, and then asks for creation when the
     * session is missing or deleted. It returns null if the app info cannot be found, and
     * otherwise sets the title from the app's display name and saves.
     */
    private Session getOrCreateAppSession(final String appId) throws Exception {
        String sessionId = appId + "-" + context.getAccountInfo().getUserId();
        Session session = context.getDataManager().getSessionDao().getSession(sessionId, false);
        if (session == null) {
            session = context.getDataManager().getSessionDao().getSessionFromServer(sessionId);
        }

        boolean isNewSession = false;
        if (session == null || session.isDeleted()) {
            JSONObject request = new JSONObject();
            request.put("appId", appId);

            session = requestSession(YDURL.Session.CreateAppSession, request.toJSONString());
            isNewSession = true;
        }

        if (session != null) {
            AppInfo appInfo = context.getFileModel().getAppInfo(appId, true);
            if (appInfo == null) {
                session = null;
            } else {
                session.setTitle(appInfo.getDisplayName());
                context.getDataManager().saveSessionSync(session);
            }
        }

        // CREATE_APP_SESSION_SUCCESS is posted only for a session created by this call, not for
        // one found locally or on the server.
        if (session != null && isNewSession) {
            notifyAppCreated(true, session);
        }

        return session;
    }

    @Override
    public void loadAppSession(final String appId, final ResultCallback<Session> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // getOrCreateAppSession may block on server calls, so it runs here; the callback,
                // when given, is called on the main thread, even with null.
                final Session session = getOrCreateAppSession(appId);
                if (callback != null) {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(session);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void createMultiSession(final List<Long> memberIds, final String... titles) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // removeDuplicates runs on the caller's list in place before the size check.
                AppCommonUtils.removeDuplicates(memberIds);
                int maxMemberCount = AppCommonUtils.getMaxMemberCount();
                // The list may hold at most the maximum count minus 1. For example, with a maximum
                // of 200, 199 ids proceed and 200 give code 1. The other codes are -1 when the
                // request returns no session and 0 on success.
                if (memberIds.size() > maxMemberCount - 1) {
                    notifyMultiCreated(1, null);
                } else {
                    boolean isOther2Other = AppCommonUtils.containsOtherEnterprise(memberIds);//混合创建群接口
                    // Only the first title argument is used; with none given, the title is empty.
                    String title = (titles != null && titles.length != 0) ? titles[0] : "";

                    JSONObject object = new JSONObject();
                    object.put("title", title);
                    object.put("isGroup", false);
                    object.put("member", memberIds);

                    JSONObject request = new JSONObject();
                    request.put("req", object);

                    YDURL.UrlProvider requestUrl = isOther2Other ? YDURL.RCA.SessionOpen : YDURL.Session.CreateMulti;

                    Session session = requestSession(requestUrl, request.toJSONString());
                    notifyMultiCreated(session == null ? -1 : 0, session);
                }
            }
        });
    }

    /**
     * Posts the JSON body to the given endpoint. On success it parses the "sessInfo" object with
     * parseCommSession, and on error it yields null. A non-null session is saved synchronously
     * before it is returned.
     */
    private Session requestSession(YDURL.UrlProvider url, String content) throws Exception {
        Session session = (Session) YDCipherHttp.post(url, content, new ResponseParser() {
            @Override
            public Object parseSuccess(YDHttpResponse response) {
                return toSession(response);
            }

            @Override
            public Object parseError(YDHttpResponse response) {
                return noSession(response);
            }

            public Session toSession(YDHttpResponse response) {
                JSONObject jsonObject = response.getJsonBody().getJSONObject("sessInfo");
                return context.getDataManager().getSessionDao().parseCommSession(jsonObject);
            }

            public Session noSession(YDHttpResponse response) {
                return null;
            }
        });

        if (session != null) {
            context.getDataManager().saveSessionSync(session);
        }

        return session;
    }

    @Override
    public void deleteSessions(final List<Pair<String, Long>> sessionLinks) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // Removes the sessions on the server. On success each session's current max id is
                // stored through updateMaxMsgId with false. The result event is posted whether or
                // not the removal succeeded.
                boolean status = context.getDataManager().getSessionDao().removeSessions(sessionLinks);
                if (status) {
                    for (int i = 0; i < sessionLinks.size(); i++) {
                        // Every listed session must exist locally, because getSession's result is
                        // dereferenced.
                        long maxMsgId = getSession(sessionLinks.get(i).first).getMaxMsgId();
                        context.getDataManager().getStorage().updateMaxMsgId(sessionLinks.get(i).first, maxMsgId, false);
                    }
                }

                notifyDeleteMulti(status, sessionLinks);
            }
        });
    }

    @Override
    public void createDeptSession(final UiDepartmentInfo department, final ResultCallback<Boolean> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                long myUserId = context.getAccountInfo().getUserId();
                boolean willCreate = false;

                // Builds the member list from the department's users without the current user and
                // calls createSession. The callback receives false, on the main thread, only when
                // no one is left; a created session is reported through the creation events
                // instead. The callback must then be non-null.
                if (department.getUserCount() > 0) {
                    List<UiSimpleUserInfo> userInfos = department.getUsers();
                    ArrayList<Long> memberIds = new ArrayList<Long>();
                    for (UiSimpleUserInfo userInfo : userInfos) {
                        if (userInfo.getUserId() != myUserId) {
                            memberIds.add(userInfo.getUserId());
                        }
                    }

                    if (memberIds.size() > 0) {
                        willCreate = true;
                        createSession(memberIds);
                    }
                }

                if (!willCreate) {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(false);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void createDeptSession(final long deptId, final ResultCallback<Boolean> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                List<Long> memberIds = context.getOrgModel().getDeptUserIds(deptId);
                long myUserId = AppModelManager.getAppModel().getAccountInfo().getUserId();

                // Removes every occurrence of the current user's id, with i-- so that adjacent
                // repeats are caught; this changes the list returned by getDeptUserIds.
                for (int i = 0; i < memberIds.size(); i++) {
                    if (memberIds.get(i) == myUserId) {
                        memberIds.remove(i);
                        i--;
                    }
                }

                if (memberIds.size() > 0) {
                    createSession(memberIds);
                } else {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(false);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void recoverFileAssistant() {
        // On success both pending fields are set, in a callback that runs on the main thread, so
        // the next loadSessions includes the file assistant.
        recoverAppSession(Session.fileAssistantId, new ResultCallback<Session>() {
            @Override
            public void onResult(Session session) {
                if (session != null) {
                    hasPendingSession = true;
                    pendingSessionId = session.getSessionId();
                }
            }
        });
    }

    @Override
    public void recoverAppSession(String appId, final ResultCallback<Session> callback) {
        // Chains three steps: load or create the app session, then record the recovery in storage
        // with the session's max id and post kRecoverAppSession on a worker, then call the
        // callback on the main thread. A null session stops the chain and the callback is not
        // called.
        loadAppSession(appId, new ResultCallback<Session>() {
            @Override
            public void onResult(final Session session) {
                if (session != null) {
                    TaskExecutors.global().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            context.getDataManager().getStorage().recoverSession(session.getSessionId(), session.getMaxMsgId());
                            NotificationCenter.post("kRecoverAppSession", session.getSessionId());
                            TaskExecutors.mainThread().execute(new Task() {
                                @Override
                                public void run() throws Exception {
                                    if (callback != null) {
                                        callback.onResult(session);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    @Override
    public void removeRemoteSession(final String sessionId) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // A stored copy must exist. Its max id is sent with the removal and, on success,
                // stored with the flag false, and the session is also unpinned through setSticky.
                long maxMsgId = context.getDataManager().getSessionDao().getSession(sessionId, false).getMaxMsgId();
                boolean status = context.getDataManager().getSessionDao().removeRemoteSession(sessionId, maxMsgId);
                if (status) {
                    context.getDataManager().getStorage().updateMaxMsgId(sessionId, maxMsgId, false);
                    context.getFileModel().setSticky(sessionId, false, 0);
                }

                notifyDeleteSingle(status, sessionId);
            }
        });
    }

    @Override
    public void saveDraft(final String sessionId, final String content, final GroupMessageItem reference, final List<GroupPageQuery> atList) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                // The draft is stored first. ADD_DRAFT then carries the session id, the content
                // and whether a quoted reference exists.
                context.getDataManager().getStorage().saveDraft(sessionId, content, reference, atList);
                NotificationCenter.post("ADD_DRAFT", sessionId, content, reference != null);
            }
        });
    }

    @Override
    public String getDraftContent(String sessionId) {
        // Returns the content of the first draft row whose sessionId matches, or an empty string
        // when none matches; every row must carry a sessionId.
        List<JSONObject> drafts = context.getDataManager().getStorage().getDrafts();
        for (int i = 0; i < drafts.size(); i++) {
            if (drafts.get(i).getString("sessionId").equals(sessionId)) {
                return drafts.get(i).getString("content");
            }
        }
        return "";
    }

    @Override
    public JSONObject getDraftReference(String sessionId) {
        // Same lookup as getDraftContent, but it returns the row's "reference" object, or null
        // when no row matches.
        List<JSONObject> drafts = context.getDataManager().getStorage().getDrafts();
        for (int i = 0; i < drafts.size(); i++) {
            if (drafts.get(i).getString("sessionId").equals(sessionId)) {
                return drafts.get(i).getJSONObject("reference");
            }
        }
        return null;
    }

    @Override
    public JSONArray getDraftAtList(String sessionId) {
        // Same lookup, returning the row's "atList" array, or null when no row matches.
        List<JSONObject> drafts = context.getDataManager().getStorage().getDrafts();
        for (int i = 0; i < drafts.size(); i++) {
            if (drafts.get(i).getString("sessionId").equals(sessionId)) {
                return drafts.get(i).getJSONArray("atList");
            }
        }
        return null;
    }

    /**
     * Each of these helpers posts one fixed event name with its arguments in order; listeners rely
     * on these names and argument orders.
     */
    private void notifyDeleteMulti(boolean status, List<Pair<String, Long>> sessionLinks) {
        NotificationCenter.post("DELETE_MULTI_SESSION_RESULT", status, sessionLinks);
    }

    private void notifyDeleteSingle(boolean status, String sessionId) {
        NotificationCenter.post("DELETE_SESSION_RESULT", status, sessionId);
    }

    private void notifySingleCreated(boolean status, Session session) {
        NotificationCenter.post("CREATE_SINGLE_SESSION_SUCCESS", status, session);
    }

    private void notifyAppCreated(boolean status, Session session) {
        NotificationCenter.post("CREATE_APP_SESSION_SUCCESS", status, session);
    }

    private void notifyMultiCreated(int code, Session session) {
        NotificationCenter.post("CREATE_MULTIPLE_SESSION_SUCCESS", code, session);
    }

    @Override
    public void createSession(List<Long> memberIds, String... titles) {
        // A null or empty list does nothing. A single id becomes a single chat and more become a
        // group with the given titles.
        if (memberIds != null && !memberIds.isEmpty()) {
            if (memberIds.size() == 1) {
                createSingleSession(memberIds.get(0));
            } else {
                createMultiSession(memberIds, titles);
            }
        }
    }

    /**
     * The pair must be non-null. Its session is saved through saveSession, and its message is sent
     * back with the save status to the callback on the main thread. The status is returned so that
     * callers post their change events only after a successful save.
     */
    private boolean applyPairResult(final Pair<Session, String> pair, final ResultCallback<Pair<Boolean, String>> callback) throws Exception {
        final boolean status = saveSession(pair.first);
        if (callback != null) {
            TaskExecutors.mainThread().execute(new Task() {
                @Override
                public void run() throws Exception {
                    callback.onResult(new Pair<Boolean, String>(status, pair.second));
                }
            });
        }
        return status;
    }

    @Override
    public void updateSessionRight(final String sessionId, final int right, final ResultCallback<Pair<Boolean, String>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                Session old = context.getSessionModel().getSession(sessionId);
                // No event is posted here; kSessionRightChange is posted only from onSessionPush.
                Pair<Session, String> tmp = context.getDataManager().getSessionDao().updateRight(old.hasCompanyType(), sessionId, right);
                applyPairResult(tmp, callback);
            }
        });
    }

    @Override
    public void transferSession(final String sessionId, final long adminId, final ResultCallback<Pair<Boolean, String>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                Session old = context.getSessionModel().getSession(sessionId);
                // kSessionAdminChange is posted only when the returned session was saved.
                Pair<Session, String> tmp = context.getDataManager().getSessionDao().updateAdmin(old.hasCompanyType(), sessionId, adminId);
                if (applyPairResult(tmp, callback)) {
                    NotificationCenter.post("kSessionAdminChange", sessionId);
                }
            }
        });
    }

    /**
     * Acts only on sessions known locally. It deletes the messages and all stored data, calls
     * leave on the agora model without a callback, unpins the session and posts kExitSession.
     * Errors are logged and not rethrown, so handleSyncEvents keeps going.
     */
    private void removeSessionLocally(String sessionId) {
        if (getSession(sessionId) != null) {
            try {
                context.getChatModel().deleteSessionMessages(sessionId);
                context.getDataManager().deleteSessionAll(sessionId);
                context.getAgoraModel().leave((ResultCallback) null);
                context.getFileModel().setSticky(sessionId, false, 0L);
                NotificationCenter.post("kExitSession", sessionId);
                LogUtils.info("delete session info :" + sessionId);
            } catch (Exception e) {
                LogUtils.error(e.toString());
            }
        }
    }

    @Override
    public void quitSession(final String sessionId, final ResultCallback<Pair<Integer, String>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                Session old = context.getSessionModel().getSession(sessionId);
                final Pair<Integer, String> pair = context.getDataManager().getSessionDao().exitSession(old.hasCompanyType(), sessionId);
                // A result code of 0 removes the session locally. The server's pair is passed to
                // the callback unchanged, on the main thread.
                if (pair.first == 0) {
                    removeSessionLocally(sessionId);
                }
                if (callback != null) {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(pair);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void dismissSession(final String sessionId, final ResultCallback<Pair<Integer, String>> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                Session old = context.getSessionModel().getSession(sessionId);
                final Pair<Integer, String> pair = context.getDataManager().getSessionDao().destroySession(old.hasCompanyType(), sessionId);
                // Same flow as quitSession, using destroySession.
                if (pair.first == 0) {
                    removeSessionLocally(sessionId);
                }
                if (callback != null) {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            callback.onResult(pair);
                        }
                    });
                }
            }
        });
    }

    @Override
    public long getDeletedOffset(String sessionId) {
        // Synchronous read of the stored minimum first message id, the same value that
        // repairSessionOffsets checks.
        return context.getDataManager().getSessionDao().getMinFirstMsgId(sessionId);
    }

    @Override
    public long getMaxShowId(String sessionId) {
        // Synchronous read of the stored show id; resolveLastMessage and fetchSessions use the
        // same DAO value.
        return context.getDataManager().getSessionDao().getMaxShowMsgId(sessionId);
    }

    @Override
    public Pair<String, Integer> getSessionBackground(String sessionId) {
        return context.getDataManager().getSessionDao().getBackground(sessionId);
    }

    @Override
    public void setSessionBackground(final String sessionId, final String fileId, final int color) {
        TaskExecutors.global().execute(new Task() {
            @Override
            protected void run() throws Exception {
                // kSessionBackgroundChanged is posted only when the DAO reports success; there is
                // no callback.
                boolean status = context.getDataManager().getSessionDao().setBackground(sessionId, fileId, color);
                if (status) {
                    NotificationCenter.post("kSessionBackgroundChanged", sessionId);
                }
            }
        });
    }

    @Override
    public void setSessionBackgroundImage(final String sessionId, final String filePath, final ResultCallback<Boolean> callback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            protected void run() throws Exception {
                // The returned pair supplies the file id and the color passed to setBackground; a
                // null pair fails without touching the DAO.
                Pair<String, Integer> bg = ImageUtils.cacheBackground(filePath);

                boolean status = bg != null;
                if (status) {
                    status = context.getDataManager().getSessionDao().setBackground(sessionId, bg.first, bg.second);
                }

                if (status) {
                    NotificationCenter.post("kSessionBackgroundChanged", sessionId);
                }

                final boolean finalStatus = status;
                // The callback is always called on the main thread with the final status, so it
                // must be non-null.
                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    protected void run() throws Exception {
                        callback.onResult(finalStatus);
                    }
                });
            }
        });
    }

    @Override
    public boolean isSessionDbOpened() {
        return context.getDataManager().getSessionDao().isDbOpened();
    }

    /**
     * Set together with hasPendingSession by recoverFileAssistant. loadSessions uses it only when
     * the flag is true and the id is non-null.
     */
    private String pendingSessionId;

    /**
     * Public flag read by loadSessions; this class sets it only in recoverFileAssistant.
     */
    public boolean hasPendingSession;
}
