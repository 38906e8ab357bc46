// Stand-in for the vendor's VoIP wrapper around Agora (voip.agora.engine). Agora's media engine and
// servers can't be had here, so this wrapper joins no real channel: joining records the channel as the
// call's room (MediaChatInfo.roomId) and the local uid and, as the engine does once it has joined,
// reports the joined state (onCallStateChanged: channel, local uid, elapsed ms) to the listeners; a
// second join of the same channel is refused, as the engine refuses it, and reports nothing. Leaving
// clears the channel. The engine keeps only its switches' state; other members' joins and leaves reach
// the app as the IM server's call events, not through this engine; the video views are plain
// SurfaceViews with nothing rendered into them, new for each call.
package voip.agora.engine;

import android.content.Context;
import android.util.SparseArray;
import android.view.SurfaceView;

import im.xinda.youdu.item.MediaChatInfo;
import io.agora.rtc.RtcEngine;

public class VoipSessionManager {
    private final Context context;
    private final MediaChatInfo chatInfo;
    private final MemberController memberController = new MemberController();
    private final SparseArray<SurfaceView> remoteViews = new SparseArray<>();
    private LocalEngine engine;
    private SurfaceView localView;
    private String channel;
    private int localUid;

    public VoipSessionManager(Context context, MediaChatInfo chatInfo) {
        this.context = context;
        this.chatInfo = chatInfo;
    }

    public void start() {
    }

    public void prepare() {
        if (engine == null) {
            engine = new LocalEngine();
        }
    }

    public RtcEngine getRtcEngine() {
        return engine;
    }

    public MemberController getMemberController() {
        return memberController;
    }

    public void joinChannel(String channel, int uid) {
        if (channel.equals(this.channel)) {
            return;
        }
        this.channel = channel;
        this.localUid = uid;
        chatInfo.setRoomId(channel);
        for (VoipListener listener : memberController.listeners()) {
            listener.onCallStateChanged(channel, uid, 0);
        }
    }

    public void leaveChannel(String channel) {
        if (channel != null && channel.equals(this.channel)) {
            this.channel = null;
            remoteViews.clear();
            memberController.clear();
        }
    }

    /**
     * Closes the call's room; the stand-in has no room on any server, so it only forgets the channel
     * and the call's video views: those stay in the ended call's screen, the next call gets its own.
     */
    public void closeRoom(boolean notifyPeers, String reason, int code) {
        if (channel != null) {
            leaveChannel(channel);
        }
        localView = null;
        remoteViews.clear();
    }

    /** Sends an event to the channel's other members; there are none here, so it reaches no one. */
    public void dispatchEvent(int action, String sessionId, String extra) {
    }

    public SurfaceView getLocalSurfaceView() {
        if (localView == null) {
            localView = new SurfaceView(context);
        }
        return localView;
    }

    public SurfaceView getRemoteSurfaceView(int uid) {
        return getRemoteView(uid);
    }

    public SurfaceView getRemoteView(int uid) {
        SurfaceView view = remoteViews.get(uid);
        if (view == null) {
            view = new SurfaceView(context);
            remoteViews.put(uid, view);
        }
        return view;
    }

    /**
     * Checks the App ID the engine would be created with. Agora refuses (error 101) an App ID that
     * is not 32 hexadecimal characters; with no Agora server here, that local check is all this makes.
     */
    public void verify(String appId, im.xinda.youdu.utils.ResultCallback<Boolean> callback) {
        callback.onResult(appId != null && appId.matches("[0-9a-fA-F]{32}"));
    }

    /** The engine of the stand-in: it keeps each switch's state and answers 0 (ok). */
    static final class LocalEngine extends RtcEngine {
        boolean videoEnabled;
        boolean localVideoMuted;
        boolean remoteVideoMuted;
        boolean localAudioMuted;
        boolean speakerphone;
        boolean defaultToSpeaker;
        boolean frontCamera = true;

        @Override public int enableVideo() { videoEnabled = true; return 0; }
        @Override public int disableVideo() { videoEnabled = false; return 0; }
        @Override public int muteLocalVideoStream(boolean muted) { localVideoMuted = muted; return 0; }
        @Override public int muteAllRemoteVideoStreams(boolean muted) { remoteVideoMuted = muted; return 0; }
        @Override public int muteLocalAudioStream(boolean muted) { localAudioMuted = muted; return 0; }
        @Override public int setEnableSpeakerphone(boolean enabled) { speakerphone = enabled; return 0; }
        @Override public int setDefaultAudioRoutetoSpeakerphone(boolean toSpeaker) { defaultToSpeaker = toSpeaker; return 0; }
        @Override public int switchCamera() { frontCamera = !frontCamera; return 0; }
    }
}
