/*
 * Carries one wipe target between components as a Parcelable: writeToParcel writes buin and then
 * gid as two longs, and the Parcel constructor reads them back in that order.
 */
package im.xinda.youdu.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One account (enterprise buin and user gid) whose local data the server asks this device to
 * wipe.
 */
public class WipeInfo implements Parcelable {

    private long buin;
    private long gid;

    public WipeInfo() {
    }

    protected WipeInfo(Parcel in) {
        // The read order must match writeToParcel; reading in another order would swap buin and
        // gid.
        buin = in.readLong();
        gid = in.readLong();
    }

    public long getBuin() {
        return buin;
    }

    public void setBuin(long buin) {
        this.buin = buin;
    }

    /**
     * Returns the gid field; its setter is setGid.
     */
    public long getUserId() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(buin);
        dest.writeLong(gid);
    }

    public static final Creator<WipeInfo> CREATOR = new Creator<WipeInfo>() {
        @Override
        public WipeInfo createFromParcel(Parcel in) {
            return new WipeInfo(in);
        }

        @Override
        public WipeInfo[] newArray(int size) {
            return new WipeInfo[size];
        }
    };
}
