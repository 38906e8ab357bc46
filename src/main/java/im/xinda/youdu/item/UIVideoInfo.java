/*
 * Extends the file description with video width, height and duration in the same layered parcel
 * format as images: the base file fields first, then duration, width and height. The chat-view
 * names at the end map onto base accessors; for example, getFileSize returns the size stored in
 * sourceType.
 */
package im.xinda.youdu.item;

import android.os.Parcel;
import android.os.Parcelable;

public class UIVideoInfo extends UIFileInfo implements Parcelable {

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    private int width;

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    private int height;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    private int duration;

    public static final Creator<UIVideoInfo> CREATOR = new Creator() {
        public UIVideoInfo createFromParcel(Parcel source) {
            UIVideoInfo p = new UIVideoInfo();
            // Consumes the base fields, leaving duration, width and height next in writeToParcel's
            // order.
            UIFileInfo fileInfo = UIFileInfo.CREATOR.createFromParcel(source);
            p.setFileName(fileInfo.getFileName());
            p.setSourceType(fileInfo.getSourceType());
            // A null path comes back as "" through getDisplayPath.
            p.setLocalPath(fileInfo.getDisplayPath());
            p.setFileId(fileInfo.getFileId());

            p.setDuration(source.readInt());
            p.setWidth(source.readInt());
            p.setHeight(source.readInt());
            return p;
        }

        public UIVideoInfo[] newArray(int size) {
            return new UIVideoInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads the base file fields first
        super.writeToParcel(dest, flags);
        dest.writeInt(duration);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    //---------------- names the chat views use ----------------

    public int getFileSize() {
        return getSize();
    }

    public String getThumbId() {
        // The thumbnail is addressed by the video's own file id.
        return getFileId();
    }

    /**
     * True while the video is being sent or fetched.
     */
    public boolean isUploaded() {
        // Reports isDownloading, which also counts a download the shared downloader runs for this
        // fileId.
        return isDownloading();
    }
}
