/*
 * Extends the file description with image width, height and three flags: original, encrypted and
 * cached. The parser names reuse cached as the GIF mark and encrypted as the sticker mark.
 * Parcelling writes the base file fields first and then the image fields. CREATOR mirrors that
 * order by letting UIFileInfo.CREATOR consume the base fields before reading width, height and the
 * flags.
 */
package im.xinda.youdu.item;

import android.os.Parcel;
import android.os.Parcelable;

public class UIImageInfo extends UIFileInfo implements Parcelable {

    private int width;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    private int height;

    public boolean getOriginal() {
        return original;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }

    private boolean original;

    public boolean getEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    private boolean encrypted;

    public boolean getCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    private boolean cached;

    public static final Creator<UIImageInfo> CREATOR = new Creator() {
        public UIImageInfo createFromParcel(Parcel source) {
            // Must run before the image reads, because the base fields come first in the parcel.
            UIFileInfo fileInfo = UIFileInfo.CREATOR.createFromParcel(source);
            UIImageInfo p = new UIImageInfo();
            p.setFileName(fileInfo.getFileName());
            p.setSourceType(fileInfo.getSourceType());
            // getDisplayPath gives "" for a missing path, so an image parcelled with a null path
            // comes back with an empty one.
            p.setLocalPath(fileInfo.getDisplayPath());
            p.setFileId(fileInfo.getFileId());

            p.setWidth(source.readInt());
            p.setHeight(source.readInt());
            // The flags come back from the 1 and 0 ints in the order writeToParcel wrote them:
            // original, encrypted, cached.
            p.setOriginal(source.readInt() == 1);
            p.setEncrypted(source.readInt() == 1);
            p.setCached(source.readInt() == 1);
            return p;
        }

        public UIImageInfo[] newArray(int size) {
            return new UIImageInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first to match CREATOR's read order.
        super.writeToParcel(dest, flags);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(original ? 1 : 0);
        dest.writeInt(encrypted ? 1 : 0);
        dest.writeInt(cached ? 1 : 0);
    }

    //---------------- image flags as the message parser names them ----------------
    // cached holds whether the image is a GIF, encrypted whether it is a sticker (emoji).

    public boolean isGif() {
        return cached;
    }

    public void setGif(boolean gif) {
        // Writes cached, so getCached and isGif return the same value.
        this.cached = gif;
    }

    public void setSticker(boolean sticker) {
        this.encrypted = sticker;
    }

    public void setEmoji(boolean emoji) {
        // Same field as setSticker, so the two setters overwrite each other.
        this.encrypted = emoji;
    }

    public boolean isOriginal() {
        return original;
    }
}
