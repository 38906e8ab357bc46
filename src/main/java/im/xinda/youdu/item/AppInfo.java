/*
 * Describes one entry of an application list, ordered by sortOrder through compareTo and passed
 * between Android components as a Parcelable. Most launch details (action, package, class, urls,
 * group, department and session) are not set one by one but unpacked from a Base64 JSON string by
 * setEncodedExtra. copyFrom also calls it to refresh an entry from a newer one with the same
 * appId. Identity in equals rests on appId, or on a type-specific key when there is no appId.
 */
package im.xinda.youdu.item;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.io.UnsupportedEncodingException;

/**
 * Comparable is raw, so compareTo casts its argument and throws ClassCastException for anything
 * but an AppInfo.
 */
public class AppInfo implements Parcelable, Comparable {
    private String appId;
    private String appName;
    private String logoId;
    private int appType;
    private int sortOrder;
    private boolean silent;
    /**
     * Base64 text of a UTF-8 JSON object; the fields from action to className below are filled
     * from it by setEncodedExtra.
     */
    private String encodedExtra;
    private String action;
    private String packageName;
    private String url;
    private String downloadUrl;
    private String sessionId;
    private long gid;
    private long deptId;
    private String className;

    /**
     * True when the flag is set or appId is one of the four system assistant ids, so
     * setBuiltIn(false) cannot make those four report false; isFixed and isPinned read only the
     * flag.
     */
    public boolean isBuiltIn() {
        return builtIn || "sysFileAssistant".equals(appId) || "sysExmailAssistant".equals(appId) || "sysTaskAssistant".equals(appId) || "sysMeetingAssistant".equals(appId);
    }

    public void setBuiltIn(boolean builtIn) {
        this.builtIn = builtIn;
    }

    private boolean builtIn;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean enabled;

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    private boolean hidden;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    private String description;

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Swaps in the English name only for sysFileAssistant under an English locale; every other
     * app, and that one in other locales, gets appName unchanged.
     */
    public String getDisplayName() {
        return "sysFileAssistant".equals(appId) && ResourceUtils.isEnglish() ? "File Transfer" : appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getLogoId() {
        return logoId;
    }

    public void setLogoId(String logo) {
        this.logoId = logo;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public String getEncodedExtra() {
        return encodedExtra;
    }

    public void setEncodedExtra(String encodedExtra) {
        this.encodedExtra = encodedExtra;
        // Null or empty input only stores the string, and the derived fields keep whatever values
        // they had.
        if (!StringUtils.isEmpty(encodedExtra)) {
            try {
                // Decodes without line wrapping and reads the bytes as UTF-8; only
                // UnsupportedEncodingException is caught here, so malformed Base64 or JSON text
                // throws to the caller.
                JSONObject jsonObject = JSON.parseObject(new String(Base64.decode(encodedExtra, Base64.NO_WRAP), "utf-8"));
                String action = jsonObject.getString("action");
                String packageName = jsonObject.getString("packageName");

                String url = jsonObject.getString("url");
                String downloadUrl = jsonObject.getString("downloadUrl");
                String className = jsonObject.getString("className");
                // getLongValue gives 0 and getString gives null for a missing key, so absent keys
                // overwrite the old values with those defaults.
                long gid = jsonObject.getLongValue("gid");
                long deptId = jsonObject.getLongValue("deptId");
                String sessionId = jsonObject.getString("sessionId");
                setGid(gid);
                setDeptId(deptId);
                setSessionId(sessionId);
                setAction(action);
                setClassName(className);
                setPackageName(packageName);
                // Unlike the other strings, url and downloadUrl are never left null: a missing key
                // becomes an empty string.
                setUrl(url == null ? "" : url);
                setDownloadUrl(downloadUrl == null ? "" : downloadUrl);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getGid() {
        return gid;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public long getDeptId() {
        return deptId;
    }

    public void setDeptId(long deptId) {
        this.deptId = deptId;
    }

    /**
     * Only the four identifying fields go into the JSON; the extra, sort order and flags are left
     * out.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("appId", appId);
        jsonObject.put("appName", appName);
        jsonObject.put("logoId", logoId);
        jsonObject.put("appType", appType);
        return jsonObject;
    }

    public AppInfo() {
    }

    /**
     * Ascending by sortOrder: an entry with 3 sorts before one with 5 (returns -1), and equal
     * orders return 0, so a stable sort keeps their relative order.
     */
    @Override
    public int compareTo(Object another) {
        AppInfo appinfo = (AppInfo) another;
        if (this.sortOrder < appinfo.sortOrder) {
            return -1;
        } else if (this.sortOrder > appinfo.sortOrder) {
            return 1;
        }
        return 0;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * With a non-null appId only appIds are compared. When both appIds are null the appTypes must
     * match, and then type 4 compares sessionId, type 5 deptId and type 6 gid; any other type
     * gives false, even for the same object.
     */
    @Override
    public boolean equals(Object o) {
        AppInfo another = (AppInfo) o;
        boolean retval = false;
        if (appId == null) {
            if (another.getAppId() == null) {
                if (appType == another.getAppType()) {
                    switch (appType) {
                        case 4:
                            retval = another.getSessionId() == null ? getSessionId() == null : another.getSessionId().equals(getSessionId());
                            break;
                        case 5:
                            retval = another.getDeptId() == getDeptId();
                            break;
                        case 6:
                            retval = another.getGid() == getGid();
                    }
                }
            }
        } else {
            retval = appId.equals(another.getAppId());
        }
        return retval;
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel source) {
            // Rebuilds through the protected Parcel constructor, which reads fields in the order
            // writeToParcel writes them.
            return new AppInfo(source);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly. builtIn, enabled, hidden and
        // description are not written, so a copy rebuilt from a Parcel has them false or null,
        // though isBuiltIn still reports true for the four system ids.
        dest.writeString(appId);
        dest.writeString(appName);
        dest.writeString(logoId);
        dest.writeInt(appType);
        dest.writeInt(sortOrder);
        // The boolean travels as a byte, 1 or 0, and is read back as non-zero.
        dest.writeByte(silent ? (byte) 1 : (byte) 0);
        dest.writeString(encodedExtra);
        dest.writeString(action);
        dest.writeString(packageName);
        dest.writeString(downloadUrl);
        dest.writeString(url);
        dest.writeString(className);
        dest.writeLong(gid);
        dest.writeLong(deptId);
        dest.writeString(sessionId);
    }

    protected AppInfo(Parcel in) {
        // Assigns fields directly rather than through setEncodedExtra, so the extra is not decoded
        // again and the derived fields come from the parcel as written.
        this.appId = in.readString();
        this.appName = in.readString();
        this.logoId = in.readString();
        this.appType = in.readInt();
        this.sortOrder = in.readInt();
        this.silent = in.readByte() != 0;
        this.encodedExtra = in.readString();
        this.action = in.readString();
        this.packageName = in.readString();
        this.downloadUrl = in.readString();
        this.url = in.readString();
        this.className = in.readString();
        this.gid = in.readLong();
        this.deptId = in.readLong();
        this.sessionId = in.readString();
    }

    public void copyFrom(AppInfo src) {
        // Copies nothing unless both entries have the same non-null appId.
        if (this.appId != null && this.appId.equals(src.appId)) {
            // Takes the display name, so for sysFileAssistant under an English locale appName
            // itself becomes the English name.
            setAppName(src.getDisplayName());
            setAppType(src.getAppType());
            setLogoId(src.getLogoId());
            setSortOrder(src.getSortOrder());
            setSilent(src.isSilent());
            setDescription(src.getDescription());
            setHidden(src.isHidden());
            setEnabled(src.isEnabled());
            // Stores the computed isBuiltIn, so a system id in src sets the raw flag here too,
            // which then also makes isFixed and isPinned true.
            setBuiltIn(src.isBuiltIn());
            // Runs last and re-decodes the extra from src, refreshing action, urls, gid, deptId
            // and sessionId; with an empty extra those keep this entry's old values.
            setEncodedExtra(src.getEncodedExtra());
        }
    }

    //---------------- names the models use ----------------

    public String getName() {
        return getDisplayName();
    }

    public int getType() {
        return appType;
    }

    /**
     * System applications are fixed in place and listed first.
     */
    public boolean isFixed() {
        // Reads the raw flag only, as isPinned does, unlike isBuiltIn, so a system id reports
        // false here until the flag is set.
        return builtIn;
    }

    public boolean isPinned() {
        return builtIn;
    }
}
