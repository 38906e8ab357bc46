/*
 * Gives process-wide access to login and server settings through one lazily created
 * LoginServerSetting instance, returned as a SettingsModel. Two static helpers read the
 * authentication flag and gid from ApiClient2's last account info without touching that instance.
 * The abstract methods cover SMS code login, user name login, saving and applying server settings,
 * tokens and logout.
 */
package im.xinda.youdu.model;

import com.alibaba.fastjson.JSONArray;

import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.jgapi.ServInfo;
import im.xinda.youdu.storage.AccountInfo2;

import java.util.ArrayList;

public abstract class SettingsModel {

    /**
     * Declared as the concrete subclass type; only getInstance assigns it.
     */
    private static volatile LoginServerSetting instance;

    /**
     * Double-checked lazy creation. The field is volatile, so another thread sees the
     * reference only after the object is fully built.
     */
    public static SettingsModel getInstance() {
        if (instance == null) {
            // The lock is LoginServerSetting.class. The second null check stops two threads that
            // both passed the first check from creating two instances.
            synchronized (LoginServerSetting.class) {
                if (instance == null) {
                    instance = new LoginServerSetting();
                }
            }
        }
        return instance;
    }

    /**
     * Static and independent of the singleton, so it can be called before getInstance.
     */
    public static boolean isAuthed() {
        return ApiClient2.getInstance().getLastAccountInfo().IsAuthed();
    }

    public static long getGid() {
        return ApiClient2.getInstance().getLastAccountInfo().GetGid();
    }

    public abstract JSONArray toJsonArray(ArrayList<ServInfo> servInfos);

    public abstract void requestExtraSmsCode();

    public abstract void setDefaultBuin(int buin);

    /**
     * The varargs saveQr may be empty.
     */
    public abstract void saveServerSetting(ContactInfo contactInfo, boolean... saveQr);

    public abstract void proceedAccountLoginWithSmsCode(String smsCode);

    public abstract void requestLoginSmsCode(String cellphone, int buin);

    public abstract void loginWithUserName(String userName, int buin, String password);

    public abstract void proceedMobileLoginWithAccount(String username, String password);

    public abstract void resetLastAccount(boolean wipeData);

    /**
     * applyServerSetting and getServerSetting take the same optional boolean varargs as
     * saveServerSetting.
     */
    public abstract void applyServerSetting(boolean... saveQR);

    public abstract ContactInfo getServerSetting(boolean... saveQR);

    public abstract String getLastAccountMobile();

    public abstract void setLoginType(int type);

    public abstract void fetchEnterpriseInfo(String cellphone);

    public abstract void reverseLogin(String loginKey, int buin);

    public abstract void setToken(String token, String vendorCode);

    protected abstract AccountInfo2 getStorage();

    public abstract void proceedMobileLoginWithSmsCode(String code);

    public abstract void reset();

    public abstract void verifySmsCode(String code);

    public abstract int getLoginType();

    public abstract void fetchServerInfo(String serviceName);

    public abstract void logout();

    public abstract void disconnectAndStopRelogin();

    public abstract String getHttpToken();

}
