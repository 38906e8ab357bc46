/*
 * Keeps this client's voice/video call state on top of an Agora RTC engine and the server's VoIP
 * room API. Incoming action lists from the server are merged into a per-session map, and then
 * drive local call state and UI: incoming invites, join, refuse and type-change notifications, and
 * hang-ups. Outgoing room operations (create, join, leave, change type, fetch info) run as cipher
 * HTTP posts on the global executor, and their results are delivered on the main thread. One
 * shared MediaChatInfo holds the local call's state, and the lazily created session manager is
 * built around it.
 */
package im.xinda.youdu.model;

import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import voip.agora.engine.VoipListener;
import voip.agora.engine.VoipSessionManager;

import im.xinda.youdu.R;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.ServiceCallback;
import im.xinda.youdu.item.AgoraActionInfo;
import im.xinda.youdu.item.AppCredential;
import im.xinda.youdu.item.MediaChatInfo;
import im.xinda.youdu.item.SessionInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.DeviceUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;

import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AgoraModel extends BaseModel {
    /**
     * Created on first use by getSessionManager(); isMuted() reads this field directly instead of
     * calling the getter.
     */
    private VoipSessionManager sessionManager;
    /**
     * Replaced only by setConfig() or by a non-null result from fetchConfig(), so a failed fetch
     * keeps the previous credentials.
     */
    private AppCredential config;
    /**
     * Server-side room state keyed by session id. Action lists from the server, room-info loads
     * and fetchMyRoom() write into it, and refreshSessions() swaps in a whole new map.
     */
    private HashMap<String, SessionInfo> members = new HashMap<>();
    /**
     * The single local call state. It is handed to the VoipSessionManager constructor and cleared
     * with reset() on hang-up, never replaced, so both sides keep seeing the same object.
     */
    private MediaChatInfo chatInfo = new MediaChatInfo();
    private ModelManagerImpl appContext;

    protected AgoraModel(ModelManagerImpl appContext) {
        this.appContext = appContext;
    }

    public MediaChatInfo getChatInfo() {
        // The request code is overwritten with the current user id (cast to int) on every call;
        // isMuted() relies on this to tell the local user from remote ones.
        chatInfo.setRequestCode((int) appContext.getAccountInfo().getUserId());
        return chatInfo;
    }

    public AppCredential getConfig() {
        return config;
    }

    public boolean isAvailable() {
        return config != null && config.hasAppId();
    }

    /**
     * Brings the app back to the foreground before hanging up with Reason.Leave; the callback
     * receives the hang-up outcome.
     */
    public void leave(final ResultCallback<Boolean> resultCallback) {
        AppContext.instance.getServiceCallback().onAppForeground();
        hangUp(Reason.Leave, resultCallback);
    }

    /**
     * Ends the local call unless it is shown as a floating window, in which case nothing happens
     * and the callback is never invoked. A null reason tears down the channel locally without
     * telling the server, and in that case the callback is not called either.
     */
    private void hangUp(Reason reason, final ResultCallback<Boolean> resultCallback) {
        if (!chatInfo.getFloatWindow()) {
            AppContext.instance.getServiceCallback().onCallHidden();
            // getRtcEngine() goes through getSessionManager(), so this check also creates and
            // starts the session manager if none exists yet.
            if (getRtcEngine() == null) {
                chatInfo.reset();
                if (resultCallback != null) {
                    resultCallback.onResult(false);
                }
            } else {
                // The room is closed on the engine side first, then the server is told and the
                // channel is left.
                getSessionManager().closeRoom(false, null, 0);
                if (reason != null) {
                    if (!StringUtils.isEmpty(chatInfo.getSessionId())) {
                        // The wrapper reports true once the server request finishes, whatever
                        // leaveRoomRequest returned; false is reported only when there is no
                        // session id to leave.
                        leaveRoom(chatInfo.getSessionId(), reason, resultCallback != null ? new ResultCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean result) {
                                resultCallback.onResult(true);
                            }
                        } : null);
                    } else if (resultCallback != null) {
                        resultCallback.onResult(false);
                    }
                }
                // The channel is left only when a room id was assigned; chatInfo is reset
                // afterwards in every engine-present case, so these getters must be read before
                // reset().
                if (!StringUtils.isEmpty(chatInfo.getRoomId())) {
                    getSessionManager().leaveChannel(chatInfo.getRoomId());
                }
                chatInfo.reset();
            }
        }
    }

    public void hangUp(Reason reason) {
        hangUp(reason, null);
    }

    /**
     * Posted to the main thread because it shows a Toast and touches call UI; it is reached from
     * onVoipInfoChanged when the current session has ended while the call is floating.
     */
    public void onConversationEnded() {
        TaskExecutors.mainThread().execute(new Task() {
            @Override
            public void run() throws Exception {
                AppContext.instance.getServiceCallback().onAppForeground();
                hangUp(Reason.Leave);
                Toast.makeText(AppContext.instance.getContext(), ResourceUtils.stringWithResId(R.string.hand_up_conversation_end), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void release() {
        hangUp(Reason.Leave);
    }

    /**
     * Forwards the action to the session manager unchanged, which may create the manager on first
     * use.
     */
    public void sendEvent(int action, String sessionId, String extra) {
        getSessionManager().dispatchEvent(action, sessionId, extra);
    }

    public void addListener(VoipListener voipListener) {
        getSessionManager().getMemberController().add(voipListener);
    }

    public void removeListener(VoipListener voipListener) {
        getSessionManager().getMemberController().remove(voipListener);
    }

    public RtcEngine getRtcEngine() {
        return getSessionManager().getRtcEngine();
    }

    /**
     * Synchronized so that concurrent first calls create only one manager; start() runs before
     * prepare() on the new instance.
     */
    synchronized public VoipSessionManager getSessionManager() {
        if (sessionManager == null) {
            sessionManager = new VoipSessionManager(AppContext.instance.getContext(), chatInfo);
            sessionManager.start();
            sessionManager.prepare();
        }
        return sessionManager;
    }

    public SessionInfo getMember(String sessionId) {
        return members.get(sessionId);
    }

    /**
     * Returns a muted flag for one participant. Example: for a remote user with no record in the
     * member controller and defaultVideo true, the result is false.
     */
    public boolean isMuted(long userId, boolean defaultVideo) {
        boolean isVideo;
        if (userId == getChatInfo().getRequestCode()) {
            isVideo = getChatInfo().getMutedVideo();
        } else {
            // A null from the member controller means no state has been reported for that user
            // yet, so the default is used.
            Boolean value = sessionManager.getMemberController().getMuted(userId);
            isVideo = value != null ? value : !defaultVideo;
        }
        return isVideo;
    }

    /**
     * Maps a cached session to 0, 1 or 2. An inconsistent session gives 2 if it excludes the
     * current user and 1 otherwise; a consistent session gives 1 when active and 0 when inactive;
     * an unknown session id gives 0.
     */
    public int getMemberStatus(String sessionId) {
        int status;
        SessionInfo session = getMember(sessionId);
        if (session != null) {
            if (!session.isConsistent()) {
                if (session.isExcluded(appContext.getAccountInfo().getUserId())) {
                    status = 2;
                } else {
                    status = 1;
                }
            } else if (!session.getActive()) {
                status = 0;
            } else {
                status = 1;
            }
        } else  {
            status = 0;
        }
        return status;
    }

    /**
     * True when the device id carried in an action's extra differs from this device's stored id; a
     * null extra also counts as another device because equals(null) is false.
     */
    private boolean isOtherUser(String extra) {
        String deviceId = DeviceUtils.getStoredDeviceId(AppContext.instance.getContext());
        return !deviceId.equals(extra);
    }

    /**
     * Does nothing unless audio/video is enabled in settings and credentials with an app id are
     * loaded. Otherwise it walks the list in order, so later entries override the latest invite or
     * type change picked by earlier ones. Only after the loop does it act on the collected session
     * ids, the invite and the type change.
     */
    public void onVoipInfoChanged(List<AgoraActionInfo> infoList) {
        if (appContext.getSettings().isAudioVideoShowEnabled() && isAvailable()) {
            if (LogUtils.debugEnabled) {
                LogUtils.debug("onVoipInfoChange " + infoList.size() + "," + chatInfo.getState());
            }

            AgoraActionInfo latestInvite = null;
            AgoraActionInfo latestTypeChange = null;

            Set<String> sessionIds = new HashSet<>();
            long userId = appContext.getAccount().getUserId();

            for (AgoraActionInfo info : infoList) {
                // An action without extra inherits the extra of the previous record for the same
                // session before replacing it, so the device id survives across updates.
                if (info.getExtra() == null) {
                    SessionInfo sessionInfo = members.get(info.getSessionId());
                    if (sessionInfo != null) {
                        info.setExtra(sessionInfo.getExtra());
                    }
                }
                // Each action becomes the new cached SessionInfo for its session, so
                // getMemberStatus() and getMember() reflect the last action received.
                members.put(info.getSessionId(), info);

                // Invite and Join fall through to the shared handling of the following cases
                switch (info.getAction()) {
                    case Invite:
                        // An invite is kept only while no call is in progress, when the current
                        // user is among its members and when someone else sent it.
                        if (chatInfo.isIdle()) {
                            if (info.isMember(userId) && info.getSender() != userId) {
                                latestInvite = info;
                            }
                        }
                        // While connecting with local video on, an invite of type 0 is kept as a
                        // pending type change for the current session.
                        if (chatInfo.isConnecting() && !chatInfo.getMutedVideo() && info.getType() == 0) {
                            latestTypeChange = info;
                        }
                    // Because of the fall-through, Invite entries also pass through here and
                    // below; the action checks keep the Join-only handling from running for them.
                    case Join:
                        if (info.getAction() == Action.Join) {
                            if (chatInfo.isConnecting() && info.getSessionId().equals(chatInfo.getSessionId())) {
                                // The current account joined the same call from another device
                                // while this device was being called, so the local call is dropped
                                // without a server leave (null reason) and the join is still
                                // announced.
                                if (chatInfo.getCalled() && info.getSender() == userId && isOtherUser(info.getExtra())) {
                                    hangUp((Reason)null);
                                    NotificationCenter.post("kVoipUserJoin", info.getSessionId(), info.getSender());
                                } else if (!chatInfo.getCalled() && info.getSender() != userId) {
                                    NotificationCenter.post("kVoipUserJoin", info.getSessionId(), info.getSender());
                                }
                            }
                        }
                        // A join by the current user to the session of a pending invite means the
                        // invite was taken up elsewhere, so no invite or type-change UI is raised
                        // for it.
                        if (info.getAction() == Action.Join && info.getSender() == userId) {
                            if (latestInvite != null && latestInvite.getSessionId().equals(info.getSessionId())) {
                                latestInvite = null;
                                latestTypeChange = null;
                            }
                        }
                    case TimeOut:
                    case Leave:
                    case Refuse:
                        // Every action except TypeChange marks its session for a kVoipInfoChanged
                        // post after the loop.
                        sessionIds.add(info.getSessionId());
                        if (info.getAction() == Action.Leave || info.getAction() == Action.Refuse) {
                            if (latestInvite != null && info.getSessionId().equals(latestInvite.getSessionId())) {
                                // A pending invite is dropped when the current user left or
                                // refused it, or when the session has become consistent.
                                if (info.getSender() == userId || info.isConsistent()) {
                                    latestInvite = null;
                                    latestTypeChange = null;
                                }
                            }
                        }
                        if (info.getAction() == Action.Refuse) {
                            if (info.getSessionId().equals(chatInfo.getSessionId()) && chatInfo.isConnecting()) {
                                // A refusal sent by the same account from another device ends the
                                // local ringing, with no server leave, before the kVoipUserReuse
                                // notification is posted.
                                if (info.getSender() == userId && isOtherUser(info.getExtra())) {
                                    hangUp((Reason)null);
                                }
                                NotificationCenter.post("kVoipUserReuse", info.getSessionId(), info.getSender(), info.getExtra());
                            }
                        }
                        break;
                    // Type changes do not add the session to sessionIds, so they produce no
                    // kVoipInfoChanged post.
                    case TypeChange:
                        latestTypeChange = info;
                        break;
                }
            }

            // Handled after the loop so that each session is announced once, however many actions
            // it had in this batch.
            for (String sessionId : sessionIds) {
                NotificationCenter.post("kVoipInfoChanged", sessionId);

                if (sessionId.equals(chatInfo.getSessionId())) {
                    SessionInfo sessionInfo = members.get(sessionId);
                    // A consistent session matching the current call ends it locally: via
                    // onConversationEnded() when floating, otherwise with Leave if the call was
                    // already conversational or Refuse if it was still ringing.
                    if (sessionInfo != null && sessionInfo.isConsistent()) {
                        if (chatInfo.getFloatWindow()) {
                            onConversationEnded();
                        } else if (!chatInfo.isIdle()) {
                            hangUp(chatInfo.isConversational() ? Reason.Leave : Reason.Refuse);
                        }
                    }
                }
            }

            // At most one invite is acted on per batch, the last surviving one; type 1 is passed
            // as the hint flag.
            if (latestInvite != null) {
                if (LogUtils.debugEnabled) {
                    LogUtils.debug("invite:" + latestInvite.getSender());
                }
                inviteMemberRequest(latestInvite.getSessionId(), latestInvite.getSender(), latestInvite.getType() == 1);
            }

            // Type changes for sessions other than the current call are ignored.
            if (latestTypeChange != null && latestTypeChange.getSessionId().equals(chatInfo.getSessionId())) {
                NotificationCenter.post("kVoipTypeChanged", latestTypeChange.getSessionId());

                // Only a floating two-party meeting is switched here: video is turned off outside
                // full screen, then the call manager resets its UI on the main thread.
                if (chatInfo.getFloatWindow() &&
                        chatInfo.getMeetingType() == MediaChatInfo.Type.DoubleMeeting &&
                        chatInfo.getSessionId().equals(latestTypeChange.getSessionId())) {
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            setVideoEnabled(false, false);

                            ServiceCallback callManager = AppContext.instance.getServiceCallback();
                            if (callManager != null) {
                                callManager.onCallReset();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on the global executor. If the session is not known locally, it is first fetched from
     * the server and saved synchronously, so the room is created for a stored session. The result
     * code reaches resultCallback on the main thread, and resultCallback must not be null.
     */
    public void createRoom(final String sessionId, final List<Long> members, final boolean videoHint, final ResultCallback<Integer> resultCallback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                if (appContext.getSessionModel().getSession(sessionId) == null) {
                    appContext.getDataManager().saveSessionSync(appContext.getDataManager().getSessionDao().getSessionFromServer(sessionId));
                }

                // Result codes come from createRoomRequest: the response status code on success,
                // -1 for a success without a JSON body, and 0 for an error.
                final int result = createRoomRequest(sessionId, members, videoHint);
                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        resultCallback.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * Creates a room for the session with a single invited user; the list is freshly built because
     * createRoomRequest removes the current user from it.
     */
    public void inviteMember(final String sessionId, final long userId, final boolean videoHint, final ResultCallback<Integer> resultCallback) {
        ArrayList<Long> members = new ArrayList<>();
        members.add(userId);
        createRoom(sessionId, members, videoHint, resultCallback);
    }

    /**
     * Runs the join request off the main thread and reports true or false on the main thread;
     * resultCallback is required.
     */
    public void joinRoom(final String sessionId, final ResultCallback<Boolean> resultCallback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                final boolean result = joinRoomRequest(sessionId);

                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        resultCallback.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * With audio/video disabled, the callback gets null at once on the calling thread. Otherwise
     * it gets the cached entry (possibly null or stale) on the main thread, and fresh room info
     * from the server is then stored and announced through kVoipInfoChanged.
     */
    public void loadMember(final String sessionId, final ResultCallback<SessionInfo> resultCallback) {
        if (!appContext.getSettings().isAudioVideoShowEnabled()) {
            resultCallback.onResult(null);
        } else {
            TaskExecutors.global().execute(new Task() {
                @Override
                public void run() throws Exception {
                    final SessionInfo result = getMember(sessionId);
                    TaskExecutors.mainThread().execute(new Task() {
                        @Override
                        public void run() throws Exception {
                            resultCallback.onResult(result);
                        }
                    });

                    // This server fetch runs after the cached result has been posted, so callers
                    // that need the fresh data should listen for the notification.
                    SessionInfo roomInfo = fetchRoomInfo(sessionId);
                    if (roomInfo != null && !StringUtils.isEmpty(roomInfo.getSessionId())) {
                        members.put(roomInfo.getSessionId(), roomInfo);
                        NotificationCenter.post("kVoipInfoChanged", sessionId);
                    }
                }
            });
        }
    }

    /**
     * The reason's ordinal is sent to the server, so reordering the Reason constants changes the
     * wire values; reason must not be null, while resultCallback may be.
     */
    public void leaveRoom(final String sessionId, final Reason reason, final ResultCallback<Boolean> resultCallback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                final boolean result = leaveRoomRequest(sessionId, reason.ordinal());

                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (resultCallback != null) {
                            resultCallback.onResult(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a type change with voipType 0 and reports success on the main thread; resultCallback
     * is required.
     */
    public void switchToVoice(final String sessionId, final ResultCallback<Boolean> resultCallback) {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                final boolean result = changeTypeRequest(sessionId, false);

                TaskExecutors.mainThread().execute(new Task() {
                    @Override
                    public void run() throws Exception {
                        resultCallback.onResult(result);
                    }
                });
            }
        });
    }

    public void muteAll(boolean muted) {
        // The flag is passed to the engine as given, so muteAll(true) mutes all remote video.
        getRtcEngine().muteAllRemoteVideoStreams(muted);
    }

    /**
     * Records the local muted-video flag first, then configures the engine. Full screen always
     * enables video, mutes or unmutes the local stream and routes audio to the speaker. Otherwise
     * video off disables video and the speaker, and video on only enables video.
     */
    public void setVideoEnabled(boolean videoHint, boolean isFullScreen) {
        chatInfo.setMutedVideo(!videoHint);
        if (isFullScreen) {
            getRtcEngine().enableVideo();
            getRtcEngine().muteLocalVideoStream(!videoHint);

            getRtcEngine().setDefaultAudioRoutetoSpeakerphone(true);
            getRtcEngine().setEnableSpeakerphone(true);
        } else {
            if (!videoHint) {
                getRtcEngine().disableVideo();
                getRtcEngine().setEnableSpeakerphone(false);
            } else {
                getRtcEngine().enableVideo();
            }
        }
    }

    /**
     * Runs on the global executor: it refreshes credentials first, then, if an app id is available
     * and the feature is enabled, rebuilds the session map from the server's session list.
     */
    void refreshSessions() {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                AppCredential fetched = fetchConfig();
                if (fetched != null) {
                    config = fetched;
                }

                if (config != null && config.hasAppId() && appContext.getSettings().isAudioVideoShowEnabled()) {
                    List<String> sessionIds = fetchSessions();
                    if (sessionIds != null) {
                        // Sessions missing from the server list are dropped; known ones keep their
                        // cached data and are marked active, and new ones start as new
                        // SessionInfo(true) with only an id.
                        HashMap<String, SessionInfo> newMembers = new HashMap<>();
                        for (String sessionId : sessionIds) {
                            SessionInfo sessionInfo = members.get(sessionId);
                            if (sessionInfo == null) {
                                sessionInfo = new SessionInfo(true);
                                sessionInfo.setSessionId(sessionId);
                            } else {
                                sessionInfo.setActive(true);
                            }
                            newMembers.put(sessionId, sessionInfo);
                        }
                        // A null list from a failed fetch leaves the old map untouched, while an
                        // empty list clears it.
                        members = newMembers;
                    }
                    // fetchMyRoom() and the kOnPullVoipSessions post happen only when at least one
                    // session exists, so the current room's info overrides the placeholder entry
                    // built above.
                    if (sessionIds != null && !sessionIds.isEmpty()) {
                        SessionInfo session = fetchMyRoom();
                        if (session != null) {
                            members.put(session.getSessionId(), session);
                        }
                        NotificationCenter.post("kOnPullVoipSessions");
                    }
                }
            }
        });
    }

    public void setConfig(AppCredential config) {
        this.config = config;
    }

    /**
     * The boolean is sent as voipType, 1 when true and 0 when false.
     */
    private int createRoomRequest(String sessionId, List<Long> members, boolean audioHint) {
        // The current user's id is removed from the list passed in, which changes the caller's
        // list so that the creator is not sent as an invited member.
        members.remove(appContext.getAccountInfo().getUserId());
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("members", members);
        req.put("voipType", audioHint ? 1 : 0);
        JSONObject payload = new JSONObject();
        payload.put("req", req);
        return YDCipherHttp.post(YDURL.VOIP.CreateRoom, payload.toJSONString(), new ResponseParser<Integer>() {
            @Override
            public Integer parseSuccess(YDHttpResponse response) {
                JSONObject jsonBody = response.getJsonBody();
                return jsonBody != null ? response.getJsonStatusCode() : -1;
            }

            @Override
            public Integer parseError(YDHttpResponse response) {
                // 0 is reserved for error responses, -1 for a success response without a JSON
                // body.
                return 0;
            }
        });
    }

    /**
     * Returns true on any success response, without inspecting the body.
     */
    private boolean joinRoomRequest(String sessionId) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        JSONObject payload = new JSONObject();
        payload.put("req", req);
        return YDCipherHttp.post(YDURL.VOIP.JoinRoom, payload.toJSONString(), new ResponseParser<Boolean>() {
            @Override
            public Boolean parseError(YDHttpResponse response) {
                return false;
            }

            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return true;
            }
        });
    }

    /**
     * Returns the room info parsed from the rsp object, or null on error or when the body is
     * missing; loadMember() ignores results without a session id.
     */
    private SessionInfo fetchRoomInfo(String sessionId) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        JSONObject payload = new JSONObject();
        payload.put("req", req);
        return YDCipherHttp.post(YDURL.VOIP.GetRoomInfo, payload.toJSONString(), new ResponseParser<SessionInfo>() {
            @Override
            public SessionInfo parseError(YDHttpResponse response) {
                return null;
            }

            @Override
            public SessionInfo parseSuccess(YDHttpResponse response) {
                JSONObject jsonBody = response.getJsonBody();
                return jsonBody != null ? MessageUtils.parseGroupInfo(jsonBody.getJSONObject("rsp")) : null;
            }
        });
    }

    /**
     * Posts with no body and parses the rsp object like fetchRoomInfo(); null means there is no
     * room info or the request failed.
     */
    private SessionInfo fetchMyRoom() {
        return YDCipherHttp.postEmpty(YDURL.VOIP.MyRoom, new ResponseParser<SessionInfo>() {
            @Override
            public SessionInfo parseError(YDHttpResponse response) {
                return null;
            }

            @Override
            public SessionInfo parseSuccess(YDHttpResponse response) {
                JSONObject jsonBody = response.getJsonBody();
                return jsonBody != null ? MessageUtils.parseGroupInfo(jsonBody.getJSONObject("rsp")) : null;
            }
        });
    }

    /**
     * Returns true on any success response; reason is the Reason ordinal provided by leaveRoom().
     */
    private boolean leaveRoomRequest(String sessionId, int reason) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("reason", reason);
        JSONObject payload = new JSONObject();
        payload.put("req", req);
        return YDCipherHttp.post(YDURL.VOIP.LeaveRoom, payload.toJSONString(), new ResponseParser<Boolean>() {
            @Override
            public Boolean parseError(YDHttpResponse response) {
                return false;
            }

            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return true;
            }
        });
    }

    /**
     * Sends voipType 1 when audioHint is true and 0 otherwise; returns true on any success
     * response.
     */
    private boolean changeTypeRequest(String sessionId, boolean audioHint) {
        JSONObject req = new JSONObject();
        req.put("sessionId", sessionId);
        req.put("voipType", audioHint ? 1 : 0);
        JSONObject payload = new JSONObject();
        payload.put("req", req);
        return YDCipherHttp.post(YDURL.VOIP.ChangeType, payload.toJSONString(), new ResponseParser<Boolean>() {
            @Override
            public Boolean parseError(YDHttpResponse response) {
                return false;
            }

            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return true;
            }
        });
    }

    /**
     * Returns the sessList array as strings, or null on error, a missing body or a missing array;
     * refreshSessions treats null differently from an empty list.
     */
    private List<String> fetchSessions() {
        return YDCipherHttp.postEmpty(YDURL.VOIP.Session, new ResponseParser<List<String>>() {
            @Override
            public List<String> parseError(YDHttpResponse response) {
                return null;
            }

            @Override
            public List<String> parseSuccess(YDHttpResponse response) {
                JSONObject jsonBody = response.getJsonBody();
                if (jsonBody != null) {
                    JSONArray jsonArray = jsonBody.getJSONArray("sessList");
                    return jsonArray != null ? jsonArray.toJavaList(String.class) : null;
                }
                return null;
            }
        });
    }

    /**
     * Background refresh of credentials only; a failed fetch keeps the current config, so
     * isAvailable() does not change.
     */
    public void refreshConfig() {
        TaskExecutors.global().execute(new Task() {
            @Override
            public void run() throws Exception {
                AppCredential fetched = fetchConfig();
                if (fetched != null) {
                    config = fetched;
                }
            }
        });
    }

    /**
     * Unlike the other requests, the body is sent without the req wrapper. The parsed credential
     * is built from rsp appId and cert, even if either is missing; isAvailable() then checks
     * hasAppId().
     */
    private AppCredential fetchConfig() {
        JSONObject req = new JSONObject();
        req.put("version", 0);
        return YDCipherHttp.post(YDURL.VOIP.Config, req.toJSONString(), new ResponseParser<AppCredential>() {
            @Override
            public AppCredential parseError(YDHttpResponse response) {
                return null;
            }

            @Override
            public AppCredential parseSuccess(YDHttpResponse response) {
                JSONObject jsonBody = response.getJsonBody();
                if (jsonBody != null) {
                    JSONObject jsonObject = jsonBody.getJSONObject("rsp");
                    if (jsonObject != null) {
                        String appId = jsonObject.getString("appId");
                        String cert = jsonObject.getString("cert");
                        return new AppCredential(appId, cert);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Makes no HTTP call: it asks the service callback, on the main thread, to open the conference
     * screen for the invite, and silently skips this when no callback is registered.
     */
    private void inviteMemberRequest(final String sessionId, final long userId, final boolean audioHint) {
        TaskExecutors.mainThread().execute(new Task() {
            @Override
            public void run() throws Exception {
                ServiceCallback callManager = AppContext.instance.getServiceCallback();
                if (callManager != null) {
                    callManager.onGotoConference(sessionId, userId, audioHint);
                }
            }
        });
    }

    /**
     * Sent to the server by ordinal in leaveRoom(), so the order of these constants is part of the
     * request format.
     */
    public enum Reason {
        Leave,
        Cancel,
        Refuse
    }

    /**
     * Each action carries a numeric code; onVoipInfoChanged switches on the enum constants
     * themselves.
     */
    public enum Action {
        Invite(0),
        Refuse(1),
        Join(2),
        Leave(3),
        TypeChange(4),
        TimeOut(5);
        private int code;

        Action(int code) {
            this.code = code;
        }
    }
}
