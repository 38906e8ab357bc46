package im.xinda.youdu.model;

import com.alibaba.fastjson.JSONArray;

import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.jgapi.ServInfo;
import im.xinda.youdu.storage.AccountInfo2;

import java.util.ArrayList;

/**
 * Abstract settings contract. The single shared instance is always a LoginServerSetting.
 */
public abstract class SettingsModel {

    private static volatile LoginServerSetting instance;

    /**
     * Double-checked lazy creation. The field is volatile, so another thread sees the
     * reference only after the object is fully built.
     */
    public static SettingsModel getInstance() {
        if (instance == null) {
            synchronized (LoginServerSetting.class) {
                if (instance == null) {
                    instance = new LoginServerSetting();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the flag from the last account info on every call, with no caching here. It fails with
     * an exception if that account info is null.
     */
    public static boolean isAuthed() {
        return ApiClient2.getInstance().getLastAccountInfo().IsAuthed();
    }

    /**
     * Reads the gid from the last account info on every call, with no caching here.
     */
    public static long getGid() {
        return ApiClient2.getInstance().getLastAccountInfo().GetGid();
    }

    public abstract JSONArray toJsonArray(ArrayList<ServInfo> servInfos);

    public abstract void clearSettings();

    public abstract void setMode(int mode);

    /**
     * The varargs flags may be empty.
     */
    public abstract void saveServerSetting(ContactInfo option, boolean... flags);

    public abstract void setServerUrl(String serverUrl);

    public abstract void setIntValue(String key, int value);

    public abstract void setValueWithKey(String key, int value, String nothing);

    public abstract void setStringValue(String key, String value);

    public abstract void setFlag(boolean enabled);

    public abstract void applyServerSetting(boolean... flags);

    public abstract ContactInfo getServerSetting(boolean... noValue);

    public abstract String getServerUrl();

    public abstract void setPort(int port);

    public abstract void removeKey(String key);

    public abstract void putInt(String key, int value);

    public abstract void setToken(String key, String value);

    protected abstract AccountInfo2 getStorage();

    public abstract void clearKey(String key);

    public abstract void reset();

    public abstract void removeValue(String key);

    public abstract int getVersion();

    public abstract void setToken(String token);

    public abstract void load();

    public abstract void save();

    public abstract String getLanguage();

}
