package im.xinda.youdu.storage;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.jgapi.AccountInfo;

/**
 * The signed-in account, copied from the SDK's AccountInfo (or from the JSON LoginServerSetting
 * keeps of it) so it can be read on any thread. The buin is the enterprise number; the gid is
 * the user's id.
 */
public class AccountInfo2 {
    private boolean authed;
    private int buin;
    private long gid;
    private String userName;
    private String mobile;
    private String chsName;
    private String engName;
    private String phone;
    private String email;
    private int gender;
    private int orgId;
    private String token;
    private int authType;
    private String serverType;
    private int serverVer;

    public AccountInfo2(AccountInfo info) {
        this.authed = info.IsAuthed();
        this.buin = info.GetBuin();
        this.gid = info.GetGid();
        this.userName = info.GetUserName();
        this.mobile = info.GetMobile();
        this.chsName = info.GetChsName();
        this.engName = info.GetEngName();
        this.phone = info.GetPhone();
        this.email = info.GetEmail();
        this.gender = info.GetGender();
        this.orgId = info.GetOrgId();
        this.token = info.GetIdentifyToken();
        this.authType = info.GetAuthType();
        this.serverType = info.GetServerType();
        this.serverVer = info.GetServerVer();
    }

    public AccountInfo2(AccountInfo2 other) {
        this.authed = other.authed;
        this.buin = other.buin;
        this.gid = other.gid;
        this.userName = other.userName;
        this.mobile = other.mobile;
        this.chsName = other.chsName;
        this.engName = other.engName;
        this.phone = other.phone;
        this.email = other.email;
        this.gender = other.gender;
        this.orgId = other.orgId;
        this.token = other.token;
        this.authType = other.authType;
        this.serverType = other.serverType;
        this.serverVer = other.serverVer;
    }

    /**
     * Reads the keys LoginServerSetting writes (buin, gid, chs, email, eng, mobile, org, gender,
     * user, phone, serverType, serverVersion). That copy holds no token; a null object gives an
     * empty account.
     */
    public AccountInfo2(JSONObject json) {
        if (json == null) {
            return;
        }
        this.buin = json.getIntValue("buin");
        this.gid = json.getLongValue("gid");
        this.chsName = json.getString("chs");
        this.email = json.getString("email");
        this.engName = json.getString("eng");
        this.mobile = json.getString("mobile");
        this.orgId = json.getIntValue("org");
        this.gender = json.getIntValue("gender");
        this.userName = json.getString("user");
        this.phone = json.getString("phone");
        this.serverType = json.getString("serverType");
        this.serverVer = json.getIntValue("serverVersion");
        this.authed = this.gid != 0;
    }

    public boolean isAuthed() {
        return authed;
    }

    public int getBuin() {
        return buin;
    }

    public int getEnterpriseId() {
        return buin;
    }

    public long getGid() {
        return gid;
    }

    public long getUid() {
        return gid;
    }

    public long getUserId() {
        return gid;
    }

    public String getUserName() {
        return userName;
    }

    public String getAccountName() {
        return userName;
    }

    public String getAccount() {
        return userName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getChsName() {
        return chsName;
    }

    public void setChsName(String chsName) {
        this.chsName = chsName;
    }

    public String getEngName() {
        return engName;
    }

    public void setEngName(String engName) {
        this.engName = engName;
    }

    /** The Chinese name, else the English name, else the account name. */
    public String getDisplayName() {
        if (chsName != null && chsName.length() > 0) return chsName;
        if (engName != null && engName.length() > 0) return engName;
        return userName;
    }

    /** The user's signature, as the org store keeps it for this gid (null when none is stored). */
    public String getSignature() {
        return AppContext.instance.getDataManager().getOrgDao().getCustomFieldValue(gid);
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getOrgId() {
        return orgId;
    }

    /** The identify token the SDK issued at sign-in. */
    public String getToken() {
        return token;
    }

    public int getAuthType() {
        return authType;
    }

    public String getServerType() {
        return serverType;
    }

    public int getServerVersion() {
        return serverVer;
    }
}
