// Stand-in for the vendor's VoIP wrapper around Agora (voip.agora.engine): what a call screen hears
// from the engine (remote video ready, call state, audio volume, users joining, other engine events).
package voip.agora.engine;

public interface VoipListener {
    void onRemoteVideoReady(int uid, int width, int height, int elapsed);

    void onCallStateChanged(String channel, int uid, int elapsed);

    void onAudioVolumeChanged(int uid, int volume);

    void onUserJoinedChannel(int uid, int elapsed);

    void onAgoraEvent(int code, Object... data);
}
