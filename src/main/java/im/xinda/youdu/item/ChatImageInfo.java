/*
 * Carries one chat image between Android components as a Parcelable: the UIImageInfo plus a local
 * path, size, time and position. fromChatMessage builds it from a MessageItem. A second set of
 * accessors reuses the same four fields under message names (session id, message id, time, time
 * bucket), so both sets read and write shared storage.
 */
package im.xinda.youdu.item;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatImageInfo implements Parcelable {
    private UIImageInfo imageInfo;
    private String localPath;
    private long fileSize;
    private long timestamp;
    private int position;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setImageInfo(UIImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public UIImageInfo getImageInfo() {
        return imageInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // imageInfo must be set, since it writes itself first; createFromParcel reads it back
        // first through UIImageInfo.CREATOR, then the remaining fields in this same order.
        imageInfo.writeToParcel(dest, flags);
        dest.writeString(localPath);
        dest.writeLong(fileSize);
        dest.writeLong(timestamp);
        dest.writeInt(position);
    }

    public static final Parcelable.Creator<ChatImageInfo>
        CREATOR = new Parcelable.Creator<ChatImageInfo>() {


        @Override
        public ChatImageInfo createFromParcel(Parcel source) {
            UIImageInfo imageInfo = UIImageInfo.CREATOR.createFromParcel(source);
            ChatImageInfo chatImageInfo = new ChatImageInfo();
            chatImageInfo.setImageInfo(imageInfo);
            chatImageInfo.setLocalPath(source.readString());
            chatImageInfo.setFileSize(source.readLong());
            chatImageInfo.setTimestamp(source.readLong());
            chatImageInfo.setPosition(source.readInt());
            return chatImageInfo;
        }

        @Override
        public ChatImageInfo[] newArray(int size) {
            return new ChatImageInfo[size];
        }

    };

    /**
     * imgPosition only picks which image of the message to take; the position field is not set and
     * stays 0.
     */
    public static ChatImageInfo fromChatMessage(MessageItem message, int imgPosition) {
        ChatImageInfo imgInfo = new ChatImageInfo();
        // localPath gets the message's file name and fileSize its downloaded byte count.
        imgInfo.setLocalPath(message.getFileName());
        imgInfo.setFileSize(message.getDownloadedBytes());
        imgInfo.setTimestamp(message.getTimestamp());
        imgInfo.setImageInfo(message.getImageInfoAt(imgPosition));
        return imgInfo;
    }

    //---------------- fields as the message parser names them ----------------
    // As in fromChatMessage: localPath holds the session id, fileSize the message id, timestamp
    // the send time and position the time bucket.

    public UIImageInfo getImage() {
        return getImageInfo();
    }

    public void setImage(UIImageInfo image) {
        setImageInfo(image);
    }

    public String getSessionId() {
        // Returns localPath, the same field that setLocalPath and fromChatMessage fill with a file
        // name, so writing under either name overwrites the other; the message id likewise shares
        // fileSize, time shares timestamp and time bucket shares position.
        return localPath;
    }

    public void setSessionId(String sessionId) {
        this.localPath = sessionId;
    }

    public long getMsgId() {
        return fileSize;
    }

    public void setMsgId(long msgId) {
        this.fileSize = msgId;
    }

    public void setTime(long time) {
        this.timestamp = time;
    }

    public void setTimeBucket(int timeBucket) {
        this.position = timeBucket;
    }
}
