/*
 * Holds one user's client settings and server-supplied feature configs in the Preferences store
 * that the DataManager returns as its user cache. It also sends some settings to the server as
 * encrypted HTTP posts. Boolean getters map a missing key to a fixed default, config getters
 * return the stored CommonConfig or null, and the field-modify getters fall back to the
 * profile-modify config. The per-session silent and receipt lists are loaded from preferences into
 * fields on first lookup, changed under the instance lock and written back whole after each
 * change. The server version alone lives in the Preferences instance taken from the application
 * context.
 */
package im.xinda.youdu.storage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.item.CommonConfig;
import im.xinda.youdu.model.ResponseParser;
import im.xinda.youdu.model.YDCipherHttp;
import im.xinda.youdu.model.YDHttpResponse;
import im.xinda.youdu.model.YDURL;
import im.xinda.youdu.utils.Preferences;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.Locale;

public class SettingCache {
    /**
     * These strings are the storage keys; renaming one leaves values saved under the old name
     * unread, so its getter falls back to its default or null.
     */
    private final String speakerKey = "kCacheSpeakerPreference";
    private final String imageDownloadKey = "kCacheImageDownloadPreference";
    private final String voiceDownloadKey = "kCacheVoiceDownloadPreference";
    private final String soundKey = "kCacheSoundPreference";
    private final String vibrationKey = "kCacheVibrationPreference";
    private final String showContentKey = "kCacheShowContentPreference";
    private final String silentModeKey = "kCacheSilentModePreference";
    private final String fontSizeKey = "kCacheFontSizePreference";
    private final String sessionSilentModeKey = "kCacheSessionSilentMode";
    private final String msgRemindKey = "kMsgRemindPreference";
    private final String imageUploadKey = "imageUploadCfg";
    private final String fileUploadKey = "fileUploadCfg";
    private final String audioUploadKey = "audioUploadCfg";
    private final String videoUploadKey = "videoUploadCfg";
    private final String autoDownloadImgSizeKey = "kAutoDownloadImgSize";
    private final String modifyPasswordKey = "kModifyPasswordConfig";
    private final String modifyProfileKey = "kModifyProfileConfig";
    private final String contactShowKey = "kContactShowConfig";
    private final String createGroupKey = "kCreateGroupConfig";
    private final String group2EnterpriseKey = "kGroup2EnterpriseConfig";
    private final String emailModifyKey = "emailModifyConfig";
    private final String mobileModifyKey = "mobileModifyConfig";
    private final String nameModifyKey = "nameModifyConfig";
    private final String phoneModifyKey = "phoneModifyConfig";
    private final String sexModifyKey = "sexModifyConfig";
    private final String smsSendKey = "smsSendConfig";
    private final String rcaFileKey = "rcaFileConfig";
    private final String orgSortKey = "kOrgSortState";
    private final String customAttrsKey = "kCustomAttrsConfig";
    private final String userPositionKey = "kUserPositionConfig";
    private final String receiptMsgKey = "kReceiptMsgConfig";
    private final String waterMarkShowKey = "kWaterMarkShowConfig";
    private final String locationKey = "kLocationConfig";
    private final String audioVideoShowKey = "kAudioVideoShowConfig";
    private final String sessionReceiptKey = "kCacheSessionReceipt";
    private final String serverVersionKey = "kServerVersion";

    /**
     * Flags for one-time tips: the setters below only ever write true and nothing here clears
     * them, so once set they stay set.
     */
    private final String sessionSilentNotTipKey = "kCacheSessionSilentNotTip";
    private final String sessionHideNotTipKey = "kCacheSessionHideNotTip";

    /**
     * Source of the user cache, and of the account whose server version getServerVersion reads
     * first.
     */
    private DataManager session;
    /**
     * Taken once in the constructor; every key above except serverVersionKey is read and written
     * through it.
     */
    private Preferences prefs;

    /**
     * Null until the first isSessionSilent or isSessionReceipt call loads it; the setters call the
     * matching lookup first so the list exists before they change it.
     */
    private ArrayList<String> silentSessions;
    private ArrayList<String> receiptSessions;

    protected SettingCache(DataManager session) {
        this.session = session;
        this.prefs = session.getUserCache();
    }

    /**
     * Reduces the stored value modulo 4: value 6 gives 2, value 3 gives 3, and with no stored
     * config the mode is 0. Java's % keeps the sign, so a negative value such as -1 gives -1.
     */
    public int contactShowMode() {
        CommonConfig config = getContactShowConfig();
        if (config == null) {
            return 0;
        } else {
            return config.getValue() % 4;
        }
    }


    /**
     * Sorting counts as on until a value has been stored.
     */
    public boolean isOrgSortEnabled() {
        Object value = prefs.get(orgSortKey);
        if (value == null) {
            return true;
        } else {
            // The stored value must be a Boolean, as in the other Boolean getters below; any other
            // type makes this cast throw ClassCastException.
            return (Boolean) value;
        }
    }

    public boolean updateOrgSort(boolean enabled) {
        // XOR is true only when the requested state differs from the current one, so prefs is
        // written only on a real change and the result tells the caller whether one happened; e.g.
        // with nothing stored (current true), passing false stores false and returns true, while
        // passing true returns false.
        if (isOrgSortEnabled() ^ enabled) {
            prefs.put(orgSortKey, enabled);
            return true;
        }
        return false;
    }


    /**
     * The speaker is off both when nothing is stored and when false is stored; only a stored true
     * turns it on.
     */
    public boolean isSpeakerEnabled() {
        Object value = prefs.get(speakerKey);
        if (value == null || !((Boolean) value)) {
            return false;
        } else {
            return true;
        }
    }

    public void setSpeakerEnabled(final boolean speakerEnabled) {
        prefs.put(speakerKey, speakerEnabled);
    }

    /**
     * Image download, sound, vibration and content display all count as on until a value is
     * stored.
     */
    public boolean isImageDownloadEnabled() {
        Object value = prefs.get(imageDownloadKey);
        if (value == null) {
            return true;
        } else {
            return (Boolean) value;
        }
    }

    public void setImageDownloadEnabled(final boolean imageDownloadEnabled) {
        prefs.put(imageDownloadKey, imageDownloadEnabled);
    }

    public boolean isSoundEnabled() {
        Object value = prefs.get(soundKey);
        if (value == null) {
            return true;
        } else {
            return (Boolean) value;
        }
    }

    public void setSoundEnabled(final boolean soundEnabled) {
        prefs.put(soundKey, soundEnabled);
    }

    public boolean isVibrationEnabled() {
        Object value = prefs.get(vibrationKey);
        if (value == null) {
            return true;
        } else {
            return (Boolean) value;
        }
    }

    public void setVibrationEnabled(final boolean vibrationEnabled) {
        prefs.put(vibrationKey, vibrationEnabled);
    }

    public boolean isShowContentEnabled() {
        Object value = prefs.get(showContentKey);
        if (value == null) {
            return true;
        } else {
            return (Boolean) value;
        }
    }

    public void setShowContentEnabled(final boolean showContentEnabled) {
        prefs.put(showContentKey, showContentEnabled);
    }

    /**
     * On first use the stored list is read into silentSessions under the lock; if nothing is
     * stored an empty list is created, so the lookup below never sees null.
     */
    public boolean isSessionSilent(String sessionId) {
        if (silentSessions == null) {
            synchronized (this) {
                Object value = prefs.get(sessionSilentModeKey);
                if (value != null) {
                    // The stored value is taken as a list of session ids; the unchecked cast does
                    // not inspect its elements.
                    silentSessions = (ArrayList<String>) value;
                }
                if (silentSessions == null) {
                    silentSessions = new ArrayList<String>();
                }
            }
        }
        // This read takes the same lock that setters hold while they change the list.
        synchronized (this) {
            return silentSessions.contains(sessionId);
        }
    }

    public void setSessionSilent(String sessionId, boolean silent) {
        // Called only for its side effect of loading silentSessions; the returned flag is ignored.
        isSessionSilent(sessionId);
        synchronized (this) {
            if (silent) {
                // A session already in the list is not added again, so it holds one entry at most.
                if (!silentSessions.contains(sessionId)) {
                    silentSessions.add(sessionId);
                }
            } else {
                // List.remove takes out one occurrence per call, so looping until it returns false
                // clears every copy, including duplicates a list passed to setSessionSilentList
                // may hold.
                while (silentSessions.remove(sessionId)) {
                }
            }
            // The whole list is written back after each change, so the stored value follows the
            // in-memory one.
            prefs.put(sessionSilentModeKey, silentSessions);
        }
    }

    /**
     * Replaces the cached silent list with the given one and persists it; null stands for an empty
     * list. The cache keeps the caller's list object itself, so later changes the caller makes to
     * it show up in isSessionSilent.
     */
    public void setSessionSilentList(ArrayList<String> sessionList) {
        synchronized (this) {
            if (sessionList == null) {
                sessionList = new ArrayList<String>();
            }
            silentSessions = sessionList;
            prefs.put(sessionSilentModeKey, silentSessions);
        }
    }

    /**
     * Silent mode is off until true is stored.
     */
    public boolean isSilentModeEnabled() {
        Object value = prefs.get(silentModeKey);
        if (value == null || !((Boolean) value)) {
            return false;
        } else {
            return true;
        }
    }

    public void setSilentModeEnabled(final boolean silentMode) {
        prefs.put(silentModeKey, silentMode);
    }

    public void setFontSize(int size) {
        prefs.put(fontSizeKey, size);
    }

    /**
     * With nothing stored this returns 1; a stored value must be an Integer.
     */
    public int getFontSize() {
        Object value = prefs.get(fontSizeKey);
        if (value == null) {
            return 1;
        } else {
            return (Integer) value;
        }
    }

    /**
     * Posts {"req":{"sessionId":"global_sleep","on":sleep}} to the settings endpoint; the parser
     * maps a success reply to true and an error reply to false, and nothing is saved locally.
     */
    public boolean setGlobalSleep(final boolean sleep) {
        JSONObject innerJson = new JSONObject();
        innerJson.put("sessionId", "global_sleep");
        innerJson.put("on", sleep);

        JSONObject outerJson = new JSONObject();
        outerJson.put("req", innerJson);

        String params = JSON.toJSONString(outerJson);
        return YDCipherHttp.post(YDURL.Setting.Set, params, new ResponseParser<Boolean>() {
            @Override
            public Boolean parseSuccess(YDHttpResponse rsp) {
                return true;
            }

            @Override
            public Boolean parseError(YDHttpResponse rsp) {
                return false;
            }
        });
    }

    /**
     * Same request as setGlobalSleep with the sessionId global_detail and the argument as the on
     * flag; nothing is saved locally.
     */
    public boolean setGlobalDetail(final boolean success) {
        JSONObject innerJson = new JSONObject();
        innerJson.put("sessionId", "global_detail");
        innerJson.put("on", success);

        JSONObject outerJson = new JSONObject();
        outerJson.put("req", innerJson);

        String params = JSON.toJSONString(outerJson);
        return YDCipherHttp.post(YDURL.Setting.Set, params, new ResponseParser<Boolean>() {
            @Override
            public Boolean parseSuccess(YDHttpResponse rsp) {
                return true;
            }

            @Override
            public Boolean parseError(YDHttpResponse rsp) {
                return false;
            }
        });
    }

    /**
     * Same request shape with a real session id; the local silent list is changed through
     * setSessionSilent only inside parseSuccess, so an error reply leaves local state as it was.
     */
    public boolean setSessionSetting(final String sessionId, final boolean on) {
        JSONObject innerJson = new JSONObject();
        innerJson.put("sessionId", sessionId);
        innerJson.put("on", on);

        JSONObject outerJson = new JSONObject();
        outerJson.put("req", innerJson);

        String params = JSON.toJSONString(outerJson);
        return YDCipherHttp.post(YDURL.Setting.Set, params, new ResponseParser<Boolean>() {
            @Override
            public Boolean parseSuccess(YDHttpResponse rsp) {
                setSessionSilent(sessionId, on);
                return true;
            }

            @Override
            public Boolean parseError(YDHttpResponse rsp) {
                return false;
            }
        });
    }

    /**
     * Returns the ack object from the reply body; an error reply gives null.
     */
    public JSONObject fetchSettings() {
        return YDCipherHttp.postEmpty(YDURL.Setting.Get, new ResponseParser<JSONObject>() {
            @Override
            public JSONObject parseSuccess(YDHttpResponse rsp) {
                return rsp.getJsonBody().getJSONObject("ack");
            }

            @Override
            public JSONObject parseError(YDHttpResponse rsp) {
                return null;
            }
        });
    }

    /**
     * Returns the cfg object of the reply, or null when the reply has no body or is an error.
     */
    public JSONObject fetchCommonConfig() {
        return YDCipherHttp.postEmpty(YDURL.Setting.CommonConfig, new ResponseParser<JSONObject>() {
            @Override
            public JSONObject parseSuccess(YDHttpResponse rsp) {
                return rsp.getJsonBody() == null ? null : rsp.getJsonBody().getJSONObject("cfg");
            }

            @Override
            public JSONObject parseError(YDHttpResponse rsp) {
                return null;
            }
        });
    }

    /**
     * Returns the whole reply body rather than a nested object; a missing body or an error reply
     * gives null.
     */
    public JSONObject fetchImgAutoDownloadSize() {
        return YDCipherHttp.postEmpty(YDURL.Setting.IMG_AUTO_DOWNLOAD_SIZE, new ResponseParser<JSONObject>() {
            @Override
            public JSONObject parseSuccess(YDHttpResponse rsp) {
                return rsp.getJsonBody() == null ? null : rsp.getJsonBody();
            }

            @Override
            public JSONObject parseError(YDHttpResponse rsp) {
                return null;
            }
        });
    }

    /**
     * Like the other single-key config getters, this returns the stored CommonConfig, or null when
     * nothing is stored; a value of another type makes the cast throw.
     */
    public CommonConfig getImageUploadConfig() {
        Object value = prefs.get(imageUploadKey);
        if (value != null) {
            return (CommonConfig) value;
        } else {
            return null;
        }
    }

    public CommonConfig getFileUploadConfig() {
        Object value = prefs.get(fileUploadKey);
        if (value != null) {
            return (CommonConfig) value;
        } else {
            return null;
        }
    }

    public CommonConfig getAudioUploadConfig() {
        Object value = prefs.get(audioUploadKey);
        if (value != null) {
            return (CommonConfig) value;
        } else {
            return null;
        }
    }

    public CommonConfig getVideoUploadConfig() {
        Object value = prefs.get(videoUploadKey);
        if (value != null) {
            return (CommonConfig) value;
        } else {
            return null;
        }
    }

    public CommonConfig getModifyPasswordConfig() {
        Object value = prefs.get(modifyPasswordKey);
        if (value != null) {
            return (CommonConfig) value;
        } else {
            return null;
        }
    }

    public CommonConfig getModifyProfileConfig() {
        Object value = prefs.get(modifyProfileKey);
        if (value != null) {
            return (CommonConfig) value;
        } else {
            return null;
        }
    }

    public CommonConfig getContactShowConfig() {
        Object value = prefs.get(contactShowKey);
        if (value != null) {
            return (CommonConfig) value;
        } else {
            return null;
        }
    }

    public CommonConfig getCreateGroupConfig() {
        Object value = prefs.get(createGroupKey);
        if (value != null) {
            return (CommonConfig) value;
        } else {
            return null;
        }
    }

    /**
     * Parses the JSON text stored by setCustomAttrs anew on each call, so changes to the returned
     * array are not saved unless passed back to setCustomAttrs.
     */
    public JSONArray getCustomAttrs() {
        return JSON.parseArray(prefs.getString(customAttrsKey));
    }

    public CommonConfig getRcaFileConfig() {
        Object value = prefs.get(rcaFileKey);
        if (value != null) {
            return (CommonConfig) value;
        } else {
            return null;
        }
    }


    public CommonConfig getReceiptMsgConfig() {
        Object value = prefs.get(receiptMsgKey);
        if (value != null) {
            return (CommonConfig) value;
        } else {
            return null;
        }
    }

    public CommonConfig getWaterMarkShowConfig() {
        Object value = prefs.get(waterMarkShowKey);
        if (value != null) {
            return (CommonConfig) value;
        } else {
            return null;
        }
    }

    public CommonConfig getLocationConfig() {
        Object value = prefs.get(locationKey);
        if (value != null) {
            return (CommonConfig) value;
        } else {
            return null;
        }
    }

    public CommonConfig getAudioVideoShowConfig() {
        Object value = prefs.get(audioVideoShowKey);
        if (value != null) {
            return (CommonConfig) value;
        } else {
            return null;
        }
    }

    public CommonConfig getEmailModifyConfig() {
        // Falls back to the profile-modify config when no email-specific config is stored, as the
        // name, mobile, phone and sex getters do.
        return getConfigOrDefault(emailModifyKey);
    }

    public CommonConfig getUserPositionConfig() {
        Object value = prefs.get(userPositionKey);
        if (value != null) {
            return (CommonConfig) value;
        } else {
            return null;
        }
    }

    public CommonConfig getNameModifyConfig() {
        return getConfigOrDefault(nameModifyKey);
    }

    public CommonConfig getMobileModifyConfig() {
        return getConfigOrDefault(mobileModifyKey);
    }

    public CommonConfig getPhoneModifyConfig() {
        return getConfigOrDefault(phoneModifyKey);
    }

    public CommonConfig getSexModifyConfig() {
        return getConfigOrDefault(sexModifyKey);
    }

    /**
     * Returns the config stored under key, otherwise the profile-modify config, which may itself
     * be null. E.g. with only modifyProfileKey stored, the email, name, mobile, phone and sex
     * getters all return that one config.
     */
    public CommonConfig getConfigOrDefault(String key) {
        Object value = prefs.get(key);
        if (value != null) {
            return (CommonConfig) value;
        } else {
            return getModifyProfileConfig();
        }
    }

    public void setUserPositionConfig(CommonConfig config) {
        prefs.put(userPositionKey, config);
    }

    public void setImageUploadConfig(CommonConfig cfg) {
        prefs.put(imageUploadKey, cfg);
    }

    public void setFileUploadConfig(CommonConfig config) {
        prefs.put(fileUploadKey, config);
    }

    public void setAudioUploadConfig(CommonConfig config) {
        prefs.put(audioUploadKey, config);
    }

    public void setVideoUploadConfig(CommonConfig config) {
        prefs.put(videoUploadKey, config);
    }

    /**
     * Stores the argument times 1024; e.g. 100 becomes 102400, the same as the default
     * getAutoDownloadImgSize returns. Arguments above 2097151 overflow int and wrap to a negative
     * number.
     */
    public void setAutoDownloadImgSize(int size) {
        prefs.put(autoDownloadImgSizeKey, size * 1024);
    }

    public void setModifyPasswordConfig(CommonConfig config) {
        prefs.put(modifyPasswordKey, config);
    }

    public void setModifyProfileConfig(CommonConfig config) {
        prefs.put(modifyProfileKey, config);
    }

    /**
     * Stores the new config and reports whether its value differs from what was in force: with no
     * previous config any non-zero value counts as changed, matching the 0 that contactShowMode
     * uses when unset, and otherwise any different value does. E.g. old 1 and new 5 return true
     * though both give mode 1. config must not be null, since getValue is called on it.
     */
    public boolean updateContactShowConfig(CommonConfig config) {
        CommonConfig originConfig = getContactShowConfig();
        prefs.put(contactShowKey, config);
        return originConfig == null && config.getValue() != 0 || originConfig != null && config.getValue() != originConfig.getValue();

    }

    public void setCreateGroupConfig(CommonConfig config) {
        prefs.put(createGroupKey, config);
    }

    public void setGroup2EnterpriseConfig(CommonConfig config) {
        prefs.put(group2EnterpriseKey, config);
    }

    public void setEmailModifyConfig(CommonConfig config) {
        prefs.put(emailModifyKey, config);
    }

    public void setNameModifyConfig(CommonConfig config) {
        prefs.put(nameModifyKey, config);
    }

    public void setMobileModifyConfig(CommonConfig config) {
        prefs.put(mobileModifyKey, config);
    }

    public void setPhoneModifyConfig(CommonConfig config) {
        prefs.put(phoneModifyKey, config);
    }

    public void setSexModifyConfig(CommonConfig config) {
        prefs.put(sexModifyKey, config);
    }

    public void setSmsSendConfig(CommonConfig config) {
        prefs.put(smsSendKey, config);
    }

    public void setRcaFileConfig(CommonConfig config) {
        prefs.put(rcaFileKey, config);
    }

    public void setReceiptMsgConfig(CommonConfig config) {
        prefs.put(receiptMsgKey, config);
    }

    public void setWaterMarkShowConfig(CommonConfig config) {
        prefs.put(waterMarkShowKey, config);
    }

    public void setLocationConfig(CommonConfig config) {
        prefs.put(locationKey, config);
    }

    public void setCustomAttrs(JSONArray customs) {
        // A null array is stored as an empty string.
        prefs.put(customAttrsKey, customs == null ? "" : customs.toString());
    }

    public void setMsgRemind(boolean on) {
        prefs.put(msgRemindKey, on);
    }

    /**
     * Returns the stored value as-is, already multiplied by setAutoDownloadImgSize, or 102400 when
     * unset.
     */
    public int getAutoDownloadImgSize() {
        return prefs.get(autoDownloadImgSizeKey) == null ? 102400 : (Integer) prefs.get(autoDownloadImgSizeKey);
    }

    /**
     * False until setSessionSilentNotTip has run; the same holds for the hide tip below.
     */
    public boolean isSessionSilentNotTip() {
        Object value = prefs.get(sessionSilentNotTipKey);
        return value != null && (boolean) value;
    }

    public void setSessionSilentNotTip() {
        prefs.put(sessionSilentNotTipKey, true);
    }

    public boolean isSessionHideNotTip() {
        Object value = prefs.get(sessionHideNotTipKey);
        return value != null && (boolean) value;
    }

    public void setSessionHideNotTip() {
        prefs.put(sessionHideNotTipKey, true);
    }

    /**
     * Builds {"req":{"cfgs":[{"field":"language","value":...}]}} where value is Locale.toString
     * (e.g. en_US) passed through ResourceUtils.encodeLocale, then posts it to the language
     * endpoint; true on a success reply, false on an error, with nothing stored locally.
     */
    public boolean setLanguage(final Locale locale) {
        JSONObject innerJson = new JSONObject();
        innerJson.put("field", "language");
        innerJson.put("value", ResourceUtils.encodeLocale(locale.toString()));

        JSONArray cfgArr = new JSONArray();
        cfgArr.add(innerJson);
        JSONObject outerJson = new JSONObject();
        outerJson.put("cfgs", cfgArr);
        JSONObject rootJson = new JSONObject();
        rootJson.put("req", outerJson);

        String params = rootJson.toJSONString();
        return YDCipherHttp.post(YDURL.Setting.LanguageSet, params, new ResponseParser<Boolean>() {
            @Override
            public Boolean parseSuccess(YDHttpResponse rsp) {
                return true;
            }

            @Override
            public Boolean parseError(YDHttpResponse rsp) {
                return false;
            }
        });
    }

    /**
     * Loads the receipt list on first call the same way isSessionSilent loads the silent list,
     * with an empty list when nothing is stored.
     */
    public boolean isSessionReceipt(String sessionId) {
        if (receiptSessions == null) {
            synchronized (this) {
                Object value = prefs.get(sessionReceiptKey);
                if (value != null) {
                    receiptSessions = (ArrayList<String>) value;
                }
                if (receiptSessions == null) {
                    receiptSessions = new ArrayList<String>();
                }
            }
        }
        return receiptSessions.contains(sessionId);
    }

    public void setSessionReceipt(String sessionId, boolean on) {
        // Ensures receiptSessions is loaded before it is changed under the lock.
        isSessionReceipt(sessionId);
        synchronized (this) {
            // Removing one copy and then adding back when on keeps each id once when the list is
            // built only here, and moves a re-enabled id to the end.
            receiptSessions.remove(sessionId);
            if (on) {
                receiptSessions.add(sessionId);
            }
            // The full list is persisted after each change.
            prefs.put(sessionReceiptKey, receiptSessions);
        }
    }

    /**
     * Uses the account's version when it is positive; otherwise falls back to the value
     * setServerVersion saved in the application-wide Preferences. Nothing saved gives 0, and any
     * exception, such as a saved value that is not a Long failing the cast, also gives 0.
     */
    public long getServerVersion() {
        long serverVersion = session.getAccount().getServerVersion();
        try {
            if (serverVersion <= 0) {
                Object serverVersionObj = Preferences.getInstance(AppContext.instance.getContext()).get(serverVersionKey);
                if (serverVersionObj == null) {
                    serverVersion = 0;
                } else {
                    serverVersion = (long) serverVersionObj;
                }
            }
        } catch (Exception e) {
            serverVersion = 0;
        }
        return serverVersion;
    }

    public void setServerVersion(long serverVersion) {
        // Zero is never stored, so a saved non-zero version survives a call with 0, which is what
        // checkUpgrade passes when the server reply lacks a version.
        if (serverVersion != 0) {
            Preferences.getInstance(AppContext.instance.getContext()).put(serverVersionKey, serverVersion);
        }
    }

    public void setAudioVideoShowConfig(CommonConfig config) {
        prefs.put(audioVideoShowKey, config);
    }
}
