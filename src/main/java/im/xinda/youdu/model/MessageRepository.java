package im.xinda.youdu.model;

import android.util.Pair;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.utils.ResultCallback;

import java.util.List;

/**
 * Message storage that concrete subclasses implement. Whether loading is async is decided by each
 * method: results that take a ResultCallback are delivered through it.
 */
public abstract class MessageRepository {

    /**
     * Protected, so only subclasses and this package can wipe a single session's messages.
     */
    protected abstract void clearSessionMessages(
            long sessionId
    );

    public abstract MessageInfo getLatestMessage(
            boolean enableDelete
    );

    public abstract void loadMessages(
            long sessionId,
            int msgId,
            ResultCallback<MessageInfo[]> callback
    );

    /**
     * The callback receives a Pair: a Boolean flag along with the page's messages.
     */
    public abstract void loadMessagePage(
            long sessionId,
            long page,
            ResultCallback<Pair<Boolean, MessageInfo[]>> callback
    );

    public abstract void setSessionPinned(
            String sessionId,
            boolean pinned
    );

    public abstract void setSyncEnabled(
            boolean enabled
    );

    public abstract void deleteMessage(
            String key
    );

    public abstract void markSessionRead(
            long sessionId
    );

    public abstract void deleteSession(
            String sessionId
    );

    public abstract String getDraft(
            String msgId,
            String jsonDraft
    );

    public abstract List<MessageInfo> getAllMessages();

    public abstract void clearAll();

}
