package im.xinda.youdu.app;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.item.AppNotice;
import im.xinda.youdu.item.ImmediateEventInfo;

/**
 * Where the core reports events that the user is notified of.
 */
public interface EventNotifier {
    void onImmediateEvent(ImmediateEventInfo event);

    void onAppNotice(AppNotice notice, String appIcon);

    void onMessage(MessageInfo message);

    void onSessionCancelled(String sessionId);

    /**
     * A session was read: the same as onSessionCancelled, its notification goes.
     */
    default void onSessionRead(String sessionId) {
        onSessionCancelled(sessionId);
    }

    void onNotificationsReset();

    /** A group announcement was saved: it is shown as a notice. */
    void sendAnnouncement(String gid, String title, String content);

    String getCurrentSessionId();
}
