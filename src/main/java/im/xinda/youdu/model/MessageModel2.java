/*
 * Declares, without implementing, the message operations a concrete model must supply per session:
 * loading history, sending text, files and images, resending, reposting, marking a session read,
 * sending and refreshing app menus, and notifying recipients. Session and app identifiers are
 * plain strings, and message ids are longs.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.utils.ResultCallback;

import java.util.ArrayList;

public abstract class MessageModel2 {
    public abstract MessageInfo addFileAppFirstMessage(String sessionId);
    /**
     * Paging takes an anchor id plus a count, and results arrive asynchronously as an array
     * through the callback.
     */
    public abstract void loadMessages(String sessionId, long beforeId, int count, final ResultCallback<MessageInfo[]> callback);
    public abstract void loadMessagesRange(String sessionId, long startMsgId, long endMsgId, final ResultCallback<Pair<Boolean, MessageInfo[]>> callback);
    public abstract void sendMenuClick(String sessionId, String key, ResultCallback<Boolean> callback);
    public abstract void markSessionRead(String sessionId);
    public abstract void sendText(String sessionId, String content);
    public abstract void sendFile(String sessionId, String path);
    public abstract void refreshAppMenu(String appId);
    public abstract void sendImage(String sessionId, String path, boolean isOrig);
    /**
     * The given message is sent again.
     */
    public abstract void resendMessage(String sessionId, long msgId);
    public abstract JSONObject getAppMenu(String appId);
    public abstract void repostMessages(String sessionId, ArrayList<Long> msgIds, String oSessionId);
    /**
     * Protected, so only subclasses can reach this step.
     */
    protected abstract void notifyRecipients(final String sessionId, final ArrayList<Long> recipients, final String message);
}
