/*
 * Stand-in for the IM SDK's native AccountInfo (jgapi.AccountInfo): the signed-in (or last)
 * account as the stand-in IM server described it at login, kept in a small JSON file under the
 * app's root path so that it outlives the process as the native SDK's account store did.
 */
package im.xinda.youdu.standin.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.AccountInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SdkAccount extends AccountInfo {

    private final File file;
    private JSONObject data;

    SdkAccount(File file) {
        this.file = file;
        JSONObject loaded = null;
        if (file != null && file.isFile()) {
            try {
                loaded = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException e) {
                loaded = null;
            }
        }
        data = loaded != null ? loaded : new JSONObject();
    }

    /** Takes the account the server sent at login; the previous buin becomes the last buin. */
    synchronized void signedIn(JSONObject account, String identifyToken) {
        int lastBuin = data.getIntValue("buin");
        data = (JSONObject) account.clone();
        data.put("lastBuin", lastBuin != 0 ? lastBuin : account.getIntValue("buin"));
        data.put("identifyToken", identifyToken);
        data.put("authed", true);
        save();
    }

    synchronized void setAuthed(boolean authed) {
        data.put("authed", authed);
        save();
    }

    /** Forgets the account; with wipe the stored file goes too. */
    synchronized void reset(boolean wipe) {
        if (wipe) {
            data = new JSONObject();
            if (file != null) file.delete();
        } else {
            data.put("authed", false);
            data.remove("identifyToken");
            save();
        }
    }

    synchronized void save() {
        if (file == null) return;
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.write(file.toPath(), data.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            StandinSdk.log(-2, "cannot save account: " + e);
        }
    }

    private synchronized String str(String key) {
        String v = data.getString(key);
        return v == null ? "" : v;
    }

    private synchronized int num(String key) {
        return data.getIntValue(key);
    }

    private synchronized void set(String key, Object value) {
        data.put(key, value);
    }

    @Override
    public synchronized boolean IsAuthed() {
        return data.getBooleanValue("authed");
    }

    @Override
    public int GetBuin() {
        return num("buin");
    }

    @Override
    public int GetLastBuin() {
        return num("lastBuin");
    }

    @Override
    public synchronized long GetGid() {
        return data.getLongValue("gid");
    }

    @Override
    public String GetUserName() {
        return str("account");
    }

    @Override
    public String GetMobile() {
        return str("mobile");
    }

    @Override
    public String GetChsName() {
        return str("chsName");
    }

    @Override
    public String GetEngName() {
        return str("engName");
    }

    @Override
    public String GetPhone() {
        return str("phone");
    }

    @Override
    public String GetEmail() {
        return str("email");
    }

    @Override
    public int GetGender() {
        return num("gender");
    }

    @Override
    public int GetOrgId() {
        return num("orgId");
    }

    @Override
    public String GetIdentifyToken() {
        return str("identifyToken");
    }

    @Override
    public int GetAuthType() {
        return num("authType");
    }

    @Override
    public String GetServerType() {
        return str("serverType");
    }

    @Override
    public int GetServerVer() {
        return num("serverVer");
    }

    @Override
    public void SetMobile(String value) {
        set("mobile", value);
    }

    @Override
    public void SetChsName(String value) {
        set("chsName", value);
    }

    @Override
    public void SetEngName(String value) {
        set("engName", value);
    }

    @Override
    public void SetPhone(String value) {
        set("phone", value);
    }

    @Override
    public void SetEmail(String value) {
        set("email", value);
    }

    @Override
    public void SetGender(int value) {
        set("gender", value);
    }
}
