/*
 * Declares the messaging operations a subclass must provide: sending each kind of content, loading
 * and deleting history, forwarding, revoking and tracking read receipts. There is no explicit
 * constructor, so the default public one lets subclasses live in any package. Most load methods
 * deliver results through a ResultCallback, while lookups such as findMessage, getMessagesInRange
 * and isMessageRead return directly. Every method is abstract, so this class holds no state and
 * imposes no call order itself.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.ReceiptInfo;
import im.xinda.youdu.item.GroupMessageItem;
import im.xinda.youdu.item.MapMarkerInfo;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.jgapi.MsgReadInfo;
import im.xinda.youdu.jgapi.PushMsgInfo;
import im.xinda.youdu.utils.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class MessageModel {

    public abstract JSONObject getConfigJson();

    public abstract List<MessageInfo> getTempMessages(String session);

    public abstract void saveReadReceipt(long version, String session, long msgId, long uid);

    /**
     * These protected hooks send messages and receive read receipts and pushes for subclasses to
     * handle.
     */
    protected abstract void sendMessage(MessageInfo info);

    protected abstract void onReadReceipt(MsgReadInfo readInfo);

    protected abstract void onPushMessage(PushMsgInfo info);

    public abstract void sendStoredFile(String session, long recordId);

    /**
     * fromId, beforeId and count bound the page of history, and the page comes back as a
     * MessageInfo array through the callback.
     */
    public abstract void loadHistoryMessages(String sessionId, long fromId, long beforeId, int count, ResultCallback<MessageInfo[]> callback);

    /**
     * The callback gets a Pair whose second element is the MessageInfo array for the id range and
     * whose first is a Boolean set by the implementation.
     */
    public abstract void loadMessagePairs(String sessionId, long fromId, long toId, ResultCallback<Pair<Boolean, MessageInfo[]>> callback);

    public abstract void loadMessageItems(String session, long msgId, ResultCallback<List<MessageItem>> callback);

    public abstract void forwardMessage(String session, long msgId, String conversation);

    protected abstract void sendContent(String session, JSONObject object);

    public abstract void sendLocation(String session, MapMarkerInfo poiInfo, int zoom, String path);

    public abstract void sendText(String session, String text);

    public abstract void sendAudio(String session, String path, int timeLen);

    /**
     * There are two resendMessage overloads: this one also takes a request id string, and the
     * later one takes only the session and message id.
     */
    public abstract void resendMessage(String requestId, String sessionId, long msgId);

    /**
     * Each varargs Pair carries a Long and a String, the same shape sendAtText takes; the varargs
     * form also allows passing none.
     */
    public abstract void sendReplyText(String session, String text, GroupMessageItem reference, Pair<Long, String>... uids);

    protected abstract void sendAnnouncement(String session, String title, String content);

    public abstract void sendImage(String session, String path, boolean isOrig);

    public abstract void sendAtText(String session, String text, Pair<Long, String>... uids);

    public abstract void deleteMessages(String session, ArrayList<Long> msgIds);

    public abstract void forwardMessages(String session, ArrayList<Long> msgIds, String conversation);

    public abstract void loadReadStates(String session, List<Long> msgIds);

    public abstract void markReceiptsRead(String session, List<Long> msgIds, ResultCallback<Boolean> callback);

    /**
     * The callback value nests pairs: an Integer first, then a pair of two string lists.
     */
    public abstract void sendSms(String session, List<String> mobiles, String displayReceivers, String content, ResultCallback<Pair<Integer, Pair<List<String>, List<String>>>> callback);

    /**
     * The result arrives only through the callback, as a Pair of a String and an Integer.
     */
    public abstract void uploadImage(String path, boolean isOrig, ResultCallback<Pair<String, Integer>> callback);

    public abstract void addRecentContacts(List<MessageInfo> messages);

    public abstract MessageInfo[] getMessagesInRange(String session, long fromId, long toId);

    /**
     * Keyed by string, with each value pairing two lists of Long ids.
     */
    public abstract HashMap<String, Pair<List<Long>, List<Long>>> getUnreadIndex();

    /**
     * Answers for a list of ids with a List of Booleans; isMessageRead covers a single message.
     */
    public abstract List<Boolean> checkMessagesRead(String session, List<Long> msgIds);

    public abstract void resendMessage(String session, long msgId);

    public abstract void loadReceipt(String session, long msgId, ResultCallback<ReceiptInfo> callback);

    public abstract void sendSticker(String session, String fileName);

    protected abstract boolean deleteSessionMessages(String session);

    protected abstract void retryReceiptRequests();

    public abstract void clearConversation(String session);

    public abstract void deleteMessage(String session, long msgId);

    public abstract void sendFile(String session, String path);

    public abstract void markMessagesRead(String session, List<Long> msgIds);

    public abstract void fetchNewReceipts();

    protected abstract void clearPushRecord(String session);

    public abstract void onMessageRevoked(String session, long msgId);

    public abstract void sendVideo(String session, String path);

    public abstract void revokeMessage(String session, long msgId);

    public abstract boolean isMessageRead(String session, long msgId);

    public abstract MessageInfo findMessage(String session, long msgId);

}
