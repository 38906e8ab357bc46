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

    void onNotificationsReset();

    String getCurrentSessionId();
}
