/*
 * Declares user and server preference access: notification, sound, vibration, silent mode, font
 * size, locale, image download, and per-session receipt and silence. It also covers server version
 * checks and CommonConfig getters. The constructor is package-private, so subclasses sit in this
 * package. The one concrete piece is the appUpgraded flag, which setAppUpgraded writes and
 * subclasses read through the protected field.
 */
package im.xinda.youdu.model;

import android.util.Pair;

import im.xinda.youdu.item.CommonConfig;
import im.xinda.youdu.item.CustomAttrsInfo;
import im.xinda.youdu.utils.ResultCallback;

import java.util.List;
import java.util.Locale;

public abstract class PreferenceModel {
    PreferenceModel() {
    }

    /**
     * The two not-tip setters take no argument, unlike every other setter here.
     */
    public abstract boolean isSessionHideNotTip();

    public abstract void setSessionHideNotTip();

    public abstract boolean isSessionSilentNotTip();

    public abstract void setSessionSilentNotTip();

    public abstract List<CustomAttrsInfo> getCustomAttrs();

    /**
     * Takes no force flag, unlike isServerVersionAtLeast206000 below.
     */
    public abstract boolean isServerVersionAtLeast300000();

    public abstract boolean isReceiptConfigEnabled();

    public abstract boolean isLocationConfigEnabled();

    public abstract boolean isWaterMarkShowEnabled();

    public abstract boolean isAudioVideoShowEnabled();

    public abstract void setFontSize(int size);

    public abstract void setSessionReceipt(String sessionId, boolean enabled);

    /**
     * The result comes back through the callback as a Pair of two Booleans.
     */
    public abstract void setSessionSilent(String sessionId, boolean silent, ResultCallback<Pair<Boolean, Boolean>> callback);

    /**
     * Reports a Boolean through the callback rather than returning it.
     */
    public abstract void setLocale(Locale locale, ResultCallback<Boolean> callback);

    public abstract void setSpeakerEnabled(boolean enabled);

    public abstract boolean isSpeakerEnabled();

    public abstract boolean isSessionSilent(String sessionId);

    public abstract void setImageDownloadEnabled(boolean enabled);

    public abstract boolean isImageDownloadEnabled();

    public abstract boolean isReceiptEnabled(String sessionId);

    public abstract void fetchMsgRemind();

    /**
     * setMsgRemind and updateMsgRemind both take a boolean, while fetchMsgRemind takes none and
     * returns nothing.
     */
    public abstract void setMsgRemind(boolean enabled);

    public abstract boolean isMsgRemind();

    public abstract void updateMsgRemind(boolean enabled);

    public abstract boolean isSoundEnabled();

    public abstract void setSoundEnabled(boolean enabled);

    public abstract boolean isVibrationEnabled();

    public abstract void setVibrationEnabled(boolean value);

    public abstract boolean isShowContentEnabled();

    public abstract void setShowContentEnabled(boolean enabled);

    public abstract boolean isInSilentHours();

    public abstract void setSilentModeEnabled(boolean enable);

    public abstract boolean isSilentModeEnabled();

    /**
     * Whether the stored server version is at least 206000. When that version is not positive,
     * or force is true, it is also refreshed in the background; the result still uses the
     * version stored before the call.
     */
    public abstract boolean isServerVersionAtLeast206000(boolean force);

    public abstract int getFontSize();

    public abstract int getContactShowMode();

    protected abstract void fetchSettings();

    public abstract void fetchCommonConfig();

    public abstract void fetchImgAutoDownloadSize();

    /**
     * The eight get...Config methods each return a CommonConfig, and fetchCommonConfig is declared
     * alongside them.
     */
    public abstract CommonConfig getModifyPasswordConfig();

    public abstract void clearCache();

    public abstract boolean isPositionHidden();

    public abstract CommonConfig getEmailModifyConfig();

    public abstract CommonConfig getNameModifyConfig();

    public abstract CommonConfig getMobileModifyConfig();

    public abstract CommonConfig getPhoneModifyConfig();

    public abstract CommonConfig getSexModifyConfig();

    public abstract CommonConfig getModifyProfileConfig();

    public abstract CommonConfig getVideoUploadConfig();

    public abstract int getImgAutoDownloadSize();

    /** Set when the installed version code is newer than the one stored at the last start. */
    protected boolean appUpgraded;

    /**
     * Plain assignment with no checks; the value stays until it is set again.
     */
    public void setAppUpgraded(boolean upgraded) {
        appUpgraded = upgraded;
    }

}
