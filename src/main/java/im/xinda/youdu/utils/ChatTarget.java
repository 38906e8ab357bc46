package im.xinda.youdu.utils;

/**
 * A user that can be chatted with or mentioned: gid, display name, the session with them (may be
 * empty) and whether the user is male.
 */
public class ChatTarget {
    public final long gid;
    public final String name;
    public final String sessionId;
    public final boolean male;

    public ChatTarget(long gid, String name, String sessionId, boolean male) {
        this.gid = gid;
        this.name = name;
        this.sessionId = sessionId;
        this.male = male;
    }
}
