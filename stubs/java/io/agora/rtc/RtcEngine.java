// Stand-in for the Agora RTC SDK (io.agora.rtc): the media engine. Agora's engine is native Android
// code talking to Agora's servers; none of it can run here. This abstract class holds the calls the
// app makes; the stand-in VoIP wrapper (voip.agora.engine.VoipSessionManager) supplies an engine that
// keeps the switches' state with no camera, microphone or network behind it. Each call answers 0 (ok).
package io.agora.rtc;

public abstract class RtcEngine {
    public abstract int enableVideo();

    public abstract int disableVideo();

    public abstract int muteLocalVideoStream(boolean muted);

    public abstract int muteAllRemoteVideoStreams(boolean muted);

    public abstract int muteLocalAudioStream(boolean muted);

    public abstract int setEnableSpeakerphone(boolean enabled);

    public abstract int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker);

    public abstract int switchCamera();
}
