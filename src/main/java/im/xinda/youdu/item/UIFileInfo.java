/*
 * Describes a file attachment shown in the chat UI: name, file id, local path, download state,
 * progress and selection. It also keeps a sourceType int that the parser block reuses as the size
 * in bytes. isDownloading also asks the app's AttachmentDownloader. existsLocally fills a missing
 * local path from the attachment model before checking the disk. It is Parcelable, writing
 * sourceType, name, id, path and selected in a fixed order; subclasses write these first and
 * append their own fields.
 */
package im.xinda.youdu.item;

import android.os.Parcel;
import android.os.Parcelable;

import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.storage.AttachmentDownloader;
import im.xinda.youdu.model.AppModelManager;

public class UIFileInfo implements Parcelable {

    public boolean hasFileId() {
        // Null and empty ids both count as absent.
        return fileId != null && fileId.length() > 0;
    }

    private int sourceType;

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    private String fileName;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getDisplayPath() {
        // Turns a null or empty path into "", so callers never get null here.
        return StringUtils.isEmpty(localPath) ? "" : localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    private String localPath;
    private String fileId;

    public boolean isDownloading() {
        // True when this object's state is DOWNLOADING or the shared downloader is fetching the
        // same fileId, so a download started elsewhere also counts.
        return state == UIFileInfo.State.DOWNLOADING || AppModelManager.getAppModel().getDataManager().getAttachmentDownloader().isDownloading(fileId);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    private State state;
    private boolean selected;  //是否被选中

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    private int progress;  //下载进度

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean existsLocally() {
        if (StringUtils.isEmpty(localPath)) {
            // Stores the looked-up path in localPath, so later calls skip the lookup.
            localPath = AppModelManager.getAppModel().getAttachmentModel().findAttachment(fileId).getFilePath();
        }

        // Even with a path set, reports false once the file is gone from disk.
        return FileUtils.isFileExists(localPath);
    }

    public enum State {
        PENDING,
        DOWNLOADING,
        NOT_IN_SERVER,
        FAILED,
        EXITS
    }

    public static final Creator<UIFileInfo> CREATOR = new Creator() {
        public UIFileInfo createFromParcel(Parcel source) {
            // Reads in exactly the order writeToParcel writes. state and progress are not
            // parcelled, so the copy has a null state and progress 0.
            UIFileInfo p = new UIFileInfo();
            p.setSourceType(source.readInt());
            p.setFileName(source.readString());
            p.setFileId(source.readString());
            p.setLocalPath(source.readString());
            p.setSelected(source.readInt() == 1);
            return p;
        }

        public UIFileInfo[] newArray(int size) {
            return new UIFileInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sourceType);
        dest.writeString(fileName);
        dest.writeString(fileId);
        dest.writeString(localPath);
        // The boolean travels as 1 or 0, matching the readInt() == 1 test in CREATOR.
        dest.writeInt(selected ? 1 : 0);

    }

    //---------------- file fields as the message parser names them ----------------
    // fileName holds the name, localPath the local path and sourceType the size in bytes.

    private boolean qiniuOnly;

    public String getName() {
        return fileName;
    }

    public void setName(String name) {
        this.fileName = name;
    }

    public String getPath() {
        return localPath;
    }

    public void setPath(String path) {
        this.localPath = path;
    }

    public int getSize() {
        // sourceType doubles as the size, so setSize and setSourceType overwrite each other.
        return sourceType;
    }

    public void setSize(int size) {
        this.sourceType = size;
    }

    public long getFileLength() {
        return sourceType;
    }

    /**
     * Whether the file is on this device: its state says so, or its local file exists.
     */
    public boolean isDownloaded() {
        // Checks the state first; only when it is not EXITS does it fall back to existsLocally,
        // which may also fill localPath.
        return state == State.EXITS || existsLocally();
    }

    public void setDownloaded(boolean downloaded) {
        // false maps to PENDING, replacing any FAILED or DOWNLOADING state.
        this.state = downloaded ? State.EXITS : State.PENDING;
    }

    /**
     * True when the file is kept only by the Qiniu storage, not by the IM server.
     */
    public boolean isQiniuOnly() {
        return qiniuOnly;
    }

    public void setQiniuOnly(boolean qiniuOnly) {
        this.qiniuOnly = qiniuOnly;
    }

    //---------------- names the chat views use ----------------
    // Pictures and files are loaded by their file id; the local path is the thumbnail's path.

    public String getUrl() {
        // getUrl and getSha both return the file id.
        return fileId;
    }

    public String getSha() {
        return fileId;
    }

    public String getThumbPath() {
        return getDisplayPath();
    }

    public boolean isTransferring() {
        return isDownloading();
    }
}
