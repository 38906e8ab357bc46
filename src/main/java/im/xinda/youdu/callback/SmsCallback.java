/*
 * Receives text messages read from the phone: a new one as it arrives, or a page of them with
 * the id of the request that asked for it.
 */
package im.xinda.youdu.callback;

import java.util.List;

import im.xinda.youdu.item.MessageRecord;

public interface SmsCallback {

    void onMessageReceived(MessageRecord msg);

    void onMessagesLoaded(int id, List<MessageRecord> result);
}
