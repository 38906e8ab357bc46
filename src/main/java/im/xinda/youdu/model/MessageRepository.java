/*
 * Abstract contract for reading, sending and syncing messages. No method takes a session or
 * recipient, so the target comes from the implementing instance. Loading uses callbacks, while
 * getLatestMessage, getAllMessages and downloadImage return their results directly.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.utils.ResultCallback;

import java.util.List;

public abstract class MessageRepository {

    /**
     * Protected, so only subclasses and this package can delete a single local message.
     */
    protected abstract void deleteLocalMessage(
            long msgId
    );

    public abstract MessageInfo getLatestMessage(
            boolean refresh
    );

    /**
     * Pages backwards from beforeId, asking for up to count messages. The result arrives as an
     * array through the callback.
     */
    public abstract void loadMessages(
            long beforeId,
            int count,
            ResultCallback<MessageInfo[]> callback
    );

    /**
     * The callback receives a Pair: a Boolean flag along with the range's messages.
     */
    public abstract void loadMessagesRange(
            long fromId,
            long toId,
            ResultCallback<Pair<Boolean, MessageInfo[]>> callback
    );

    public abstract void sendImage(
            String path,
            boolean isOrig
    );

    public abstract void syncSession(
            boolean force
    );

    public abstract void sendText(
            String text
    );

    public abstract void resendMessage(
            long msgId
    );

    public abstract void sendFile(
            String path
    );

    /**
     * Unlike the loaders above, this returns a String result directly instead of using a callback.
     */
    public abstract String downloadImage(
            String fileId,
            String fileName
    );

    public abstract List<MessageInfo> getAllMessages();

    public abstract void markSessionRead();

}
