// Stand-in for the vendor's VoIP engine core (voip.engine.core): the message types of the events the
// wrapper sends to a call's members (dispatchEvent); they differ from the engine event codes a listener
// gets in onAgoraEvent (6 remote audio mute, 9 error, 18 audio route).
package voip.engine.core;

public final class VoipEventCodes {
    public static final int[] codes = {20, 21, 22, 23, 24, 25};

    private VoipEventCodes() {
    }
}
