/*
 * Implements the login-side settings model. Most login, SMS-code and session calls are passed
 * straight to the ApiClient2 singleton; the rest manage the login server setting and push-token
 * registration. The server setting (buin, host, intranet host, port, organization) travels in
 * ContactInfo objects whose avatarUrl, name, phone, email and title fields hold those values. It
 * is stored as strings in Preferences, plus a "haSetDefaultServer" flag in the LoginSettingInfo
 * shared prefs. getServerSetting first runs a one-time legacy migration, then either seeds and
 * saves defaults or reads the stored values. Account details are also cached as JSON so getStorage
 * can serve threads other than the main one.
 */
package im.xinda.youdu.model;

import android.util.Base64;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.app.AppSession;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.jgapi.ServInfo;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.DeviceUtils;
import im.xinda.youdu.lib.utils.PackageUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.storage.AccountInfo2;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.Preferences;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;
import im.xinda.youdu.utils.SharedPrefs;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class LoginServerSetting extends SettingsModel {

    /**
     * Not public, so instances come from this package or subclasses; applyServerSetting reaches
     * the shared one through getInstance.
     */
    protected LoginServerSetting() {
    }

    @Override
    public void loginWithUserName(String userName, int buin, String password) {
        ApiClient2.getInstance().loginWithUserName(userName, buin, password);
    }

    @Override
    public void requestExtraSmsCode() {
        ApiClient2.getInstance().requestExtraSmsCode();
    }

    @Override
    public void proceedAccountLoginWithSmsCode(String smsCode){
        ApiClient2.getInstance().proceedAccountLoginWithSmsCode(smsCode);
    }

    @Override
    public void fetchEnterpriseInfo(String cellphone) {
        ApiClient2.getInstance().fetchEnterpriseInfo(cellphone);
    }

    @Override
    public void requestLoginSmsCode(String cellphone, int buin){
        ApiClient2.getInstance().requestLoginSmsCode(cellphone, buin);
    }

    @Override
    public void proceedMobileLoginWithSmsCode(String code){
        ApiClient2.getInstance().proceedMobileLoginWithSmsCode(code);
    }

    @Override
    public void verifySmsCode(String code) {
        ApiClient2.getInstance().verifySmsCode(code);
    }

    @Override
    public void proceedMobileLoginWithAccount(String username, String password){
        ApiClient2.getInstance().proceedMobileLoginWithAccount(username, password);
    }


    @Override
    public String getLastAccountMobile(){
        // Reads the live account from ApiClient2 rather than the JSON copy kept by
        // saveAccountInfo.
        return ApiClient2.getInstance().getLastAccountInfo().GetMobile();
    }

    private AccountInfo getAccountInfo() {
        return ApiClient2.getInstance().getLastAccountInfo();
    }

    /**
     * Writes a JSON snapshot of the current account under "account_info", the only source
     * getStorage has when it is not on the main thread.
     */
    private void saveAccountInfo() {
        // The same AccountInfo.class lock guards the read in getStorage, so a reader never sees a
        // half-written entry.
        synchronized (AccountInfo.class) {
            Preferences.getInstance(AppContext.instance.getContext()).putString("account_info",
                    accountInfoToJson(getAccountInfo()).toJSONString()
            );
        }
    }

    @Override
    protected AccountInfo2 getStorage() {
        // On the main thread the live account is both re-cached and returned, keeping the
        // preference copy as fresh as the last main-thread call.
        if (TaskExecutors.isMainThread()) {
            saveAccountInfo();
            return new AccountInfo2(getAccountInfo());
        } else {
            // off the main thread the cached copy in preferences is used
            synchronized (AccountInfo.class) {
                String text = Preferences.getInstance(AppContext.instance.getContext()).getString("account_info");
                JSONObject jsonObject = JSON.parseObject(text);
                return toAccountStorage(jsonObject);
            }
        }
    }

    @Override
    public JSONArray toJsonArray(ArrayList<ServInfo> list) {
        // Each ServInfo becomes one object with buin, name, addr and port, in list order; a null
        // list throws.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("buin", list.get(i).getBuin());
            jsonObject.put("name", list.get(i).getName());
            jsonObject.put("addr", list.get(i).getAddr());
            jsonObject.put("port", list.get(i).getPort());
            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }

    private AccountInfo2 toAccountStorage(JSONObject jsonObject) {
        return new AccountInfo2(jsonObject);
    }

    private JSONObject accountInfoToJson(AccountInfo accountInfo) {
        // The keys written here form the stored JSON that getStorage later passes to AccountInfo2.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("buin", accountInfo.GetBuin());
        jsonObject.put("gid", accountInfo.GetGid());
        jsonObject.put("chs", accountInfo.GetChsName());
        jsonObject.put("email", accountInfo.GetEmail());
        jsonObject.put("eng", accountInfo.GetEngName());
        jsonObject.put("mobile", accountInfo.GetMobile());
        jsonObject.put("org", accountInfo.GetOrgId());
        jsonObject.put("gender", accountInfo.GetGender());
        jsonObject.put("user", accountInfo.GetUserName());
        jsonObject.put("phone", accountInfo.GetPhone());
        jsonObject.put("serverType", accountInfo.GetServerType());
        jsonObject.put("serverVersion", accountInfo.GetServerVer());
        return jsonObject;
    }

    @Override
    public void reset() {
        // Restores the "nothing set" state, buin "0" and port "-1", and saves it without writing a
        // QR code.
        ContactInfo def = new ContactInfo();
        def.avatarUrl = "0";
        def.name = "";
        def.phone = "";
        def.email = "-1";
        def.title = "";
        saveServerSetting(def, false);
    }

    @Override
    public void saveServerSetting(ContactInfo contactInfo, boolean... saveQr) {
        // Both parseInt calls throw NumberFormatException on null, empty or non-numeric text, so
        // callers must pass normalized values such as "0" and "-1".
        int buin = Integer.parseInt(contactInfo.avatarUrl);
        String name = contactInfo.name;
        String phone = contactInfo.phone;
        int port = Integer.parseInt(contactInfo.email);
        String org = contactInfo.title;

        Preferences preferences = Preferences.getInstance(AppContext.instance.getContext());
        // The buin and port are stored as decimal strings; getServerSetting reads them back from
        // these same keys.
        preferences.putString("login_buin_key", "" + buin);
        preferences.putString("login_set_intranet_server_key", phone);
        preferences.putString("login_set_server_key", name);
        preferences.putString("login_set_port_key", "" + port);
        preferences.putString("login_enterprise_key", org);

        // A port of -1 means no port was set and is passed to ApiClient2 as 0.
        ApiClient2.setCloudDnsAddress(name, phone, port == -1 ? 0 : port);

        SharedPrefs sharedPrefs = new SharedPrefs(AppContext.instance.getContext(), "LoginSettingInfo");
        // Once set, this flag makes getServerSetting read the stored keys instead of seeding
        // defaults from the session.
        sharedPrefs.putBoolean("haSetDefaultServer", true);

        JSONObject serverInfo = new JSONObject();
        serverInfo.put("buin", buin);
        serverInfo.put("org", org);
        serverInfo.put("host", name);
        serverInfo.put("port", port);
        serverInfo.put("intranetHost", phone);

        // A QR code is written when no flag is passed or the first flag is true; reset,
        // setDefaultBuin and the empty migration path pass false.
        if (saveQr == null || saveQr.length <= 0 || saveQr[0]) {
            try {
                // The JSON is Base64 encoded without line breaks and prefixed with a fixed scheme,
                // so the whole setting fits in one QR payload.
                String data = "youdu_server://" + new String(Base64.encode(serverInfo.toJSONString().getBytes(), Base64.NO_WRAP), "utf-8");
                DeviceManager.generateQrCodeFile(data);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setDefaultBuin(int buin) {
        // Acts only for a positive buin and only when the stored setting has no identity, so it
        // never overrides a server the user already configured.
        if (buin > 0) {
            // getServerSetting may itself seed and save defaults before this check runs.
            ContactInfo contactInfo = getServerSetting(false);
            if (!contactInfo.hasIdentity()) {
                contactInfo.avatarUrl = "" + buin;
                contactInfo.name = "";
                contactInfo.phone = "";
                // "-1" marks an unset port and passes the parseInt in saveServerSetting.
                contactInfo.email = "-1";
                contactInfo.title = "";
                saveServerSetting(contactInfo, false);
            }
        }
    }

    @Override
    public void applyServerSetting(boolean... saveQR) {
        // Reading the setting can trigger the one-time migration and the saving of defaults, with
        // saveQR passed on.
        ContactInfo contactInfo = LoginServerSetting.getInstance().getServerSetting(saveQR);
        LogUtils.info("server setting (" + contactInfo.avatarUrl + "," + contactInfo.name + "," + contactInfo.phone + "," + contactInfo.email + ")");

        try {
            // On a first run the default port "-1" becomes 0. An unparseable value, such as an
            // empty string, lands in the catch and clears the address to empty hosts and port 0.
            int port = Integer.parseInt(contactInfo.email);
            ApiClient2.setCloudDnsAddress(contactInfo.name, contactInfo.phone, port == -1 ? 0 : port);
        } catch (Exception e) {
            ApiClient2.setCloudDnsAddress("", "", 0);
            LogUtils.error(e.toString());
        }
    }

    @Override
    public void setLoginType(int type) {
        Preferences.getInstance(AppContext.instance.getContext()).putString("login_type_key", "" + type);
    }

    @Override
    public int getLoginType() {
        // The stored type is returned only while the user is offline; when online, and when the
        // value is missing or not a number, the result is 0.
        if (!AppModelManager.getAppModel().getUserStateService().isOnline()) {

            Preferences preferences = Preferences.getInstance(AppContext.instance.getContext());
            try {
                return Integer.parseInt(preferences.getString("login_type_key"));
            } catch (Exception e) {
                // ignore
            }
        }
        return 0;
    }

    public void migrateLegacySettings() {
        SharedPrefs sharedPrefs = new SharedPrefs(AppContext.instance.getContext(), "LoginSettingInfo");
        boolean copied = sharedPrefs.getBoolean("serverSettingCopy", false);
        if (!copied) {
            // The flag is set before any work, so the migration runs at most once even if the
            // steps below fail or find nothing.
            sharedPrefs.putBoolean("serverSettingCopy", true);
            File file = new File(AppContext.instance.getContext().getFilesDir().getAbsolutePath(), "login_set");
            ContactInfo contactInfo = new ContactInfo();
            // Values found in the legacy directory win. When they yield no identity, the session's
            // contact info is tried next.
            if (file.isDirectory()) {
                // the legacy store keyed its entries by the hash codes of the key names
                Preferences preferences = Preferences.fromFile(file, Integer.MAX_VALUE, Integer.MAX_VALUE);
                // Any of these reads may be null; normalizeSetting treats a null avatarUrl or
                // email as empty.
                contactInfo.name = preferences.getString("" + "login_set_server_key".hashCode());
                contactInfo.email = preferences.getString("" + "login_set_port_key".hashCode());
                contactInfo.title = preferences.getString("" + "login_enterprise_key".hashCode());
                contactInfo.avatarUrl = preferences.getString("" + "login_buin_key".hashCode());
                contactInfo.phone = "";
                // True means the legacy values were saved with a QR code, so the session values
                // are not needed.
                if (normalizeSetting(contactInfo)) {
                    return;
                }
            }

            String value;
            boolean isCF;

            ContactInfo login = null;

            AppSession appSession = AppContext.instance.getSession();
            if (appSession != null) {
                login = appSession.getContactInfo();
            }

            if (login == null) {
                login = new ContactInfo();
            }

            // Each of the five fields below is copied from the session contact, with null turned
            // into an empty string.
            value = login.avatarUrl;
            isCF = true;
            if (value == null) {
                isCF = false;
            }
            contactInfo.avatarUrl = isCF ? value : "";

            value = login.title;
            isCF = true;
            if (value == null) {
                isCF = false;
            }
            contactInfo.title = isCF ? value : "";

            value = login.email;
            isCF = true;
            if (value == null) {
                isCF = false;
            }
            contactInfo.email = isCF ? value : "";

            value = login.name;
            isCF = true;
            if (value == null) {
                isCF = false;
            }
            contactInfo.name = isCF ? value : "";

            value = login.phone;
            isCF = true;
            if (value == null) {
                isCF = false;
            }
            contactInfo.phone = isCF ? value : "";

            // The result is saved only if it has an identity; otherwise the migration just ends,
            // and getServerSetting seeds defaults afterwards.
            normalizeSetting(contactInfo);
        }
    }

    /**
     * Fills the unset markers, buin "0" and port "-1", and a non-null intranet host; then it saves
     * with a QR code and returns true only if the setting has an identity.
     */
    private boolean normalizeSetting(ContactInfo contactInfo) {
        boolean end = false;
        if (contactInfo.avatarUrl == null || contactInfo.avatarUrl.equals("")) {
            contactInfo.avatarUrl = "0";
        }

        if (contactInfo.email == null || contactInfo.email.equals("")) {
            contactInfo.email = "-1";
        }

        if (contactInfo.phone == null) {
            contactInfo.phone = "";
        }

        if (contactInfo.hasIdentity()) {
            saveServerSetting(contactInfo, true);
            end = true;
        }
        return end;
    }

    @Override
    public ContactInfo getServerSetting(boolean... saveQR) {
        migrateLegacySettings();

        SharedPrefs sharedPrefs = new SharedPrefs(AppContext.instance.getContext(), "LoginSettingInfo");
        // Without the flag, this call builds the setting from the session and saves it, which also
        // sets the flag. Later calls read Preferences instead.
        boolean hasDefaultServer = sharedPrefs.getBoolean("haSetDefaultServer", false);
        String buin;
        String org;
        String server;
        String port;
        String intranet;
        ContactInfo trivialContactInfo = new ContactInfo();
        if (!hasDefaultServer) {
            ContactInfo login = null;

            AppSession appSession = AppContext.instance.getSession();
            if (appSession != null) {
                login = appSession.getContactInfo();
            }
            if (login == null) {
                login = new ContactInfo();
            }

            buin = login.avatarUrl;
            org = login.title;
            port = login.email;
            server = login.name;
            intranet = login.phone;

            String defaultBuin = buin == null ? "" : buin;
            String defaultOrg = org == null ? "" : org;
            String defaultPort = port == null ? "" : port;
            String defaultServer = server == null ? "" : server;
            String defaultIntranet = intranet == null ? "" : intranet;

            // Empty buin and port become "0" and "-1" so that saveServerSetting can parse them;
            // for example, a session with no buin yields "0".
            trivialContactInfo.avatarUrl = defaultBuin.equals("") ? "0" : defaultBuin;
            trivialContactInfo.title = defaultOrg;
            trivialContactInfo.email = defaultPort.equals("") ? "-1" : defaultPort;
            trivialContactInfo.name = defaultServer;
            trivialContactInfo.phone = defaultIntranet;

            // Saving here sets haSetDefaultServer, so this branch runs at most until the first
            // save succeeds.
            saveServerSetting(trivialContactInfo, saveQR);
        } else {
            Preferences preferences = Preferences.getInstance(AppContext.instance.getContext());
            server = preferences.getString("login_set_server_key");
            port = preferences.getString("login_set_port_key");
            org = preferences.getString("login_enterprise_key");
            buin = preferences.getString("login_buin_key");
            intranet = preferences.getString("login_set_intranet_server_key");

            trivialContactInfo.avatarUrl = buin == null ? "" : buin;
            trivialContactInfo.title = org == null ? "" : org;
            // A stored "-1", or a missing port, is reported as "0", so callers of this branch
            // never see the unset marker.
            trivialContactInfo.email = port == null || port.equals("-1") ? "0" : port;
            trivialContactInfo.name = server == null ? "" : server;
            trivialContactInfo.phone = intranet == null ? "" : intranet;
        }

        return trivialContactInfo;
    }

    @Override
    public void setToken(final String token, final String vendorCode) {

        TaskExecutors.mainThread().post(new Task() {

            @Override
            public void run() throws Exception {
                // These checks run on the main thread; the network call below is moved to the
                // global executor because setToken(String, String, String) blocks until the post
                // returns.
                if (StringUtils.isEmpty(token) || StringUtils.isEmpty(vendorCode)) {
                    return;
                }
                final String userId = DeviceUtils.getStoredDeviceId(AppContext.instance.getContext());
                // No registration is attempted without a stored device id or while isAuthed
                // reports false.
                if (StringUtils.isEmpty(userId) || !isAuthed()) {
                    return;
                }
                TaskExecutors.global().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        // up to two attempts, two seconds apart
                        int i = 2;
                        do {
                            boolean tokenSet = setToken(token, userId, vendorCode);
                            LogUtils.info(tokenSet ? "set Token success" : "set Token fail");
                            if (tokenSet) {
                                break;
                            }
                            Thread.sleep(2000);
                        } while (--i > 0);
                    }
                });
            }
        });

    }

    /**
     * Sends the push token with the device id, vendor code, package name and app name, and returns
     * whether the server accepted it.
     */
    public boolean setToken(String token, String userId, String vendorCode) {
        JSONObject object = new JSONObject();
        object.put("token", token);
        object.put("deviceId", userId);
        object.put("appId", vendorCode);
        object.put("packageName", PackageUtils.getPackageName(AppContext.instance.getContext()));
        object.put("appName", ResourceUtils.getAppName());

        // Only non-public builds send their own vendor app id and secret. These are taken from the
        // session config for the three recognized vendor codes, and are added only when both are
        // non-empty.
        if (!AppCommonUtils.isPublicBuild(AppContext.instance.getContext())) {
            String vendorAppId = null;
            String vendorAppSecret = null;
            AppSession appSession = AppContext.instance.getSession();
            if (appSession != null) {
                if ("android_huawei".equals(vendorCode)) {
                    vendorAppId = appSession.getHuaweiConfig().getAppId();
                    vendorAppSecret = appSession.getHuaweiConfig().getAppSecret();
                } else if ("android_xiaomi".equals(vendorCode)) {
                    vendorAppId = appSession.getXiaomiConfig().getAppId();
                    vendorAppSecret = appSession.getXiaomiConfig().getAppSecret();
                } else if ("android_meizu".equals(vendorCode)) {
                    vendorAppId = appSession.getMeizuConfig().getAppId();
                    vendorAppSecret = appSession.getMeizuConfig().getAppSecret();
                }

                if (!StringUtils.isEmpty(vendorAppId) && !StringUtils.isEmpty(vendorAppSecret)) {
                    object.put("regAppId", vendorAppId);
                    object.put("regAppSecret", vendorAppSecret);
                }
            }
        }

        // The parser maps any success response to true and any error response to false.
        return YDCipherHttp.post(YDURL.Token.Set, object.toJSONString(), new ResponseParser<Boolean>() {

            @Override
            public Boolean parseSuccess(YDHttpResponse response) {
                return true;
            }

            @Override
            public Boolean parseError(YDHttpResponse error) {
                return false;
            }
        });
    }

    @Override
    public void logout() {
        LogUtils.info("user logout");
        // Logout first leaves any running call; when a call was ended, a notice is shown before
        // the logout.
        AppModelManager.getAppModel().getAgoraModel().leave(new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean hasMessage) {
                // hasMessage reports whether leaving ended a call, in which case the
                // end-of-conversation notice is shown.
                if (hasMessage) {
                    Toast.makeText(AppContext.instance.getContext(), ResourceUtils.getString(ResourceIds.StringRes.conversation_end), Toast.LENGTH_LONG).show();
                }
                // The ApiClient2 logout runs only from inside this callback, so it always follows
                // the leave call.
                ApiClient2.getInstance().logout();
            }
        });
    }

    @Override
    public void disconnectAndStopRelogin() {
        ApiClient2.getInstance().disconnectAndStopRelogin();
    }

    @Override
    public void fetchServerInfo(String serviceName){
        ApiClient2.getInstance().fetchServerInfo(serviceName);
    }

    @Override
    public void resetLastAccount(boolean wipeData){
        ApiClient2.getInstance().resetLastAccount(wipeData);
    }

    @Override
    public String getHttpToken(){
        return ApiClient2.getInstance().getHttpToken();
    }

    @Override
    public void reverseLogin(String loginKey, int buin){
        ApiClient2.getInstance().reverseLogin(loginKey, buin);
    }
}
