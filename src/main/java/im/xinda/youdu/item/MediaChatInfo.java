/*
 * Tracks one audio or video call as an Idle, Connecting and Conversational state machine, together
 * with meeting type, session and room ids, and mute, recording, float-window and minimized flags.
 * beginIncomingCall or beginOutgoingCall moves the call to Connecting and records which side
 * started it. startConversation stamps the connection time and moves to Conversational, and reset
 * returns to Idle. That timestamp drives both isConversational and getDurationSeconds, so a call
 * counts as running only after startConversation. The last methods expose the same fields under
 * the notification service's names.
 */
package im.xinda.youdu.item;

public class MediaChatInfo {

    /**
     * Call phases; only reset, the two begin methods and startConversation change the state.
     */
    public enum State {
        Idle,
        Connecting,
        Conversational
    }

    /**
     * Which kind of call is running; reset sets it back to None.
     */
    public enum Type {
        None,
        DoubleMeeting,
        VideoConference;
    }

    public boolean getCalled() {
        return called;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public Type getMeetingType() {
        return meetingType;
    }

    public void setMeetingType(Type meetingType) {
        this.meetingType = meetingType;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    private int requestCode;

    // 所在的videoconference | twotalk 变量
    private Type meetingType = Type.None;
    /**
     * True when the call came in through beginIncomingCall, false when this side placed it.
     */
    private boolean called;
    private String sessionId;
    private String roomId;
    private int memberCount;
    /**
     * 当前的状态
     * */
    private State state = State.Idle;
    private boolean floatWindow;
    private boolean mutedVideo;
    private boolean mutedAudio;
    private long connectedTime;
    private int connectCount;

    public boolean getMutedVideo() {
        return mutedVideo;
    }

    public void setMutedVideo(boolean mutedVideo) {
        this.mutedVideo = mutedVideo;
    }

    public boolean getMutedAudio() {
        return mutedAudio;
    }

    public void setMutedAudio(boolean mutedAudio) {
        this.mutedAudio = mutedAudio;
    }

    public boolean isConversational() {
        // Requires connectedTime > 0 as well as the state, so Conversational with a zero timestamp
        // still reports false.
        return State.Conversational == state && connectedTime > 0;
    }

    public boolean isConnecting() {
        return State.Connecting == state;
    }

    public boolean isIdle() {
        return State.Idle == state;
    }

    public int getConnectCount() {
        return connectCount;
    }

    public void setConnectCount(int connectCount) {
        this.connectCount = connectCount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getDurationSeconds() {
        int res = 0;
        if (isConversational()) {
            long current = System.currentTimeMillis();
            // When the clock reads earlier than connectedTime the result stays 0 instead of going
            // negative.
            if (connectedTime != 0 && connectedTime <= current) {
                // Elapsed milliseconds truncated to whole seconds: connectedTime 10000 and now
                // 72500 gives 62500 ms, then 62.
                res = (int) (current - connectedTime) / 1000;
            }
        }
        return res;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public State getState() {
        return state;
    }

    public boolean getRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    private boolean recording;

    public boolean getFloatWindow() {
        return floatWindow;
    }

    public void setFloatWindow(boolean floatWindow) {
        this.floatWindow = floatWindow;
    }

    /*
    重置videoConference的Info
     */
    public void reset() {
        // Leaves called, memberCount, requestCode, connectCount and minimized at their previous
        // values.
        roomId = null;
        state = State.Idle;
        meetingType = Type.None;
        floatWindow = false;
        // sessionId becomes an empty string, not null, after reset.
        sessionId = "";
        connectedTime = 0;
        mutedVideo = false;
        mutedAudio = false;
        recording = false;
    }


    public void beginIncomingCall(String sessionId, boolean mutedVideo) {
        this.state = State.Connecting;
        this.sessionId = sessionId;
        this.called = true;
        // This mute flag is also what isAudioOnly reports.
        this.mutedVideo = mutedVideo;
    }

    public void beginOutgoingCall(String sessionId, boolean mutedVideo) {
        this.state = State.Connecting;
        this.sessionId = sessionId;
        this.called = false;
        this.mutedVideo = mutedVideo;
    }

    public void startConversation() {
        // Wall-clock milliseconds; getDurationSeconds counts from this moment.
        this.connectedTime = System.currentTimeMillis();
        this.state = State.Conversational;
    }

    private boolean minimized;

    public boolean getMinimized() {
        return minimized;
    }

    public void toggleMinimized() {
        // Flips the flag, so two calls restore the previous value.
        minimized = !minimized;
    }

    @Override
    public String toString() {
        return "state:" + state + ",called:" + called + ",sessionId:" + sessionId + ",floatWindow:"
                + floatWindow + ",mutedVideo:" + mutedVideo
                + ",mutedAudio:" + mutedAudio + ",time:" + connectedTime;
    }

    //---------------- names the notification service uses ----------------

    public Type getType() {
        return meetingType;
    }

    /**
     * A call without the video stream.
     */
    public boolean isAudioOnly() {
        // Returns the muted-video flag, so muting video during a call also makes this true.
        return mutedVideo;
    }

    public boolean isConnected() {
        // Same test as isConversational: Conversational state with a non-zero connection time.
        return isConversational();
    }

    public void setFloating(boolean floating) {
        setFloatWindow(floating);
    }
}
