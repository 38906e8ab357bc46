// Stand-in for the vendor's VoIP wrapper around Agora (voip.agora.engine): the listeners of a VoIP
// session and the video-mute state each remote member reported.
package voip.agora.engine;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MemberController {
    private final List<VoipListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Long, Boolean> muted = new ConcurrentHashMap<>();

    public void add(VoipListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void remove(VoipListener listener) {
        listeners.remove(listener);
    }

    public Boolean getMuted(long uid) {
        return muted.get(uid);
    }

    void setMuted(long uid, boolean value) {
        muted.put(uid, value);
    }

    void clear() {
        muted.clear();
    }

    List<VoipListener> listeners() {
        return listeners;
    }
}
