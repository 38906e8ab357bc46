package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.utils.ResultCallback;

import java.util.ArrayList;

/**
 * Contract for message access. Messages and sessions are addressed by string ids.
 */
public abstract class MessageModel2 {
    public abstract MessageInfo getMessage(String msgId);
    public abstract void loadMessages(String msgId, long startMsgId, int count, final ResultCallback<MessageInfo[]> messageList);
    public abstract void loadMessagesRange(String msgId, long startMsgId, long endMsgId, final ResultCallback<Pair<Boolean, MessageInfo[]>> messageList);
    public abstract void sendMessage(String to, String content, ResultCallback<Boolean> callback);
    public abstract void recallMessage(String gid);
    public abstract void updateMessageText(String gid, String content);
    public abstract void updateMessageStatus(String gid, String status);
    public abstract void deleteMessage(String gid);
    public abstract void setMessageFlag(String gid, String flag, boolean enabled);
    /**
     * Everything up to the given timestamp is marked as read.
     */
    public abstract void markReadUpTo(String gid, long timestamp);
    public abstract JSONObject getMessageJson(String gid);
    public abstract void repostMessages(String sessionId, ArrayList<Long> msgIds, String oSessionId);
    /**
     * Protected, so it is called only by implementations and not by outside callers.
     */
    protected abstract void notifyRecipients(final String sessionId, final ArrayList<Long> recipients, final String message);
}
