/*
 * Stand-in for the IM SDK's native Api object (jgapi.Api, made by Api.CreateApi): login, logout,
 * relogin, SMS-code login, enterprise and server lookup, the account store, HTTP request
 * objects, and the push connection, all against the stand-in IM server
 * (im.xinda.youdu.standin.server) over loopback HTTP. Pushes come by long poll on
 * /standin/events; every ApiCallback is delivered on the platform's MainLoop, as the native SDK
 * did; blocking work runs on the platform's TaskQueue / ThreadFactory.
 */
package im.xinda.youdu.standin.sdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.jgapi.Api;
import im.xinda.youdu.jgapi.ApiCallback;
import im.xinda.youdu.jgapi.AudioDecoder;
import im.xinda.youdu.jgapi.AudioEncoder;
import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.jgapi.MsgReadInfo;
import im.xinda.youdu.jgapi.NoticeInfo;
import im.xinda.youdu.jgapi.PlatformApi;
import im.xinda.youdu.jgapi.PushMsgInfo;
import im.xinda.youdu.jgapi.PushSessionInfo;
import im.xinda.youdu.jgapi.RedirectHttp;
import im.xinda.youdu.jgapi.ServInfo;
import im.xinda.youdu.jgapi.TransmitInfo;
import im.xinda.youdu.jgapi.UserState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SdkApi extends Api {

    /** Connect states as the app reads them: 3 is signed in and connected. */
    static final int STATE_DISCONNECTED = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 3;

    /** The login failure code of a request that reached no server. */
    static final int ERROR_NETWORK = -1;

    private static final int REQUEST_TIMEOUT_MS = 20000;
    private static final int POLL_TIMEOUT_MS = 60000;
    private static final long RETRY_MS = 3000;

    private final PlatformApi platform;
    private final ApiCallback callback;
    private SdkAccount account;
    private volatile String token;
    private volatile int connectState = STATE_DISCONNECTED;
    /** Bumped whenever the push connection must stop (logout, kick-out, new login). */
    private volatile int connection;
    private volatile boolean stopRelogin;
    private volatile boolean loginStarted;
    private final Set<Long> followed = Collections.synchronizedSet(new HashSet<Long>());
    private final Set<Long> followedRca = Collections.synchronizedSet(new HashSet<Long>());
    /** Login in progress that the server wants an SMS code for: account, password, mobile. */
    private volatile String pendingAccount;
    private volatile String pendingPassword;
    private volatile String pendingMobile;

    SdkApi(PlatformApi platform, ApiCallback callback) {
        this.platform = platform;
        this.callback = callback;
        // As the native SDK did, an account still signed in from the last run signs in again.
        onMain(new Runnable() {
            @Override
            public void run() {
                if (token == null && !loginStarted && account().IsAuthed()) Relogin();
            }
        });
    }

    // ---- plumbing ----

    private synchronized SdkAccount account() {
        if (account == null) {
            File file = null;
            try {
                file = new File(platform.GetRootPath(), "standin-sdk/account.json");
            } catch (RuntimeException e) {
                log(-1, "no root path for the account store: " + e);
            }
            account = new SdkAccount(file);
        }
        return account;
    }

    void log(int level, String msg) {
        try {
            platform.GetLogQueue().Put(level, "[standin-sdk] " + msg);
        } catch (RuntimeException e) {
            System.err.println("[standin-sdk] " + msg);
        }
    }

    private void background(Runnable r) {
        platform.GetTaskQueue().Post(new SdkTask(r));
    }

    private void onMain(Runnable r) {
        platform.GetMainLoop().Post(new SdkTask(r));
    }

    /** A JSON request to the server outside the app's own endpoints; never null. */
    private SdkHttpResp call(String path, JSONObject body, int timeoutMs) {
        Map<String, String> h = new HashMap<>();
        h.put(StandinSdk.HEADER_TOKEN, token);
        return SdkTransport.send(StandinSdk.fullUrl(path), h,
                body.toJSONString().getBytes(StandardCharsets.UTF_8), SdkTransport.JSON_TYPE, null, null, null, timeoutMs);
    }

    private static int code(SdkHttpResp r) {
        // A reply cut off on the way (no whole JSON body) counts as a failed round trip.
        if (r.ErrorCode() == SdkHttpResp.ERROR_NETWORK || !r.IsHttpOk() || r.json() == null) return ERROR_NETWORK;
        return r.JsonStatusCode();
    }

    private static String message(SdkHttpResp r) {
        if (code(r) == ERROR_NETWORK) return r.CUrlErrorMessage().length() > 0 ? r.CUrlErrorMessage() : "http status " + r.StatusCode();
        return r.JsonStatusMessage();
    }

    private JSONObject device() {
        JSONObject d = new JSONObject();
        try {
            d.put("deviceId", platform.GetApiClient().DeviceId());
            d.put("deviceName", platform.GetApiClient().DeviceName());
            d.put("deviceType", platform.GetApiClient().DeviceType());
            d.put("clientVersion", platform.GetApiClient().Version());
        } catch (RuntimeException e) {
            log(-1, "device info unavailable: " + e);
        }
        return d;
    }

    private void setConnectState(int state) {
        if (connectState != state) {
            connectState = state;
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.OnConnectStateChanged();
                }
            });
        }
    }

    // ---- login ----

    /** Sends a login request (fields already in req) and reports the outcome. */
    private void login(final JSONObject req, final boolean relogin) {
        req.putAll(device());
        final int myConnection = ++connection;
        loginStarted = true;
        stopRelogin = false;
        setConnectState(STATE_CONNECTING);
        background(new Runnable() {
            @Override
            public void run() {
                SdkHttpResp r = call("/standin/login", req, REQUEST_TIMEOUT_MS);
                final int code = code(r);
                final String msg = message(r);
                // A later login (or logout) has taken over: this answer is stale.
                if (connection != myConnection) return;
                if (code == 0) {
                    JSONObject body = r.json();
                    token = body.getString("token");
                    account().signedIn(body.getJSONObject("account"), body.getString("identifyToken"));
                    pendingAccount = pendingPassword = pendingMobile = null;
                    setConnectState(STATE_CONNECTED);
                    final long gid = account().GetGid();
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.OnLoginSucc(gid);
                        }
                    });
                    startPushConnection(myConnection);
                } else {
                    // A login that waits for an SMS code names the account's mobile, for the code screen.
                    if (r.json() != null && r.json().containsKey("mobile")) account().SetMobile(r.json().getString("mobile"));
                    if (!relogin || code != ERROR_NETWORK) setConnectState(STATE_DISCONNECTED);
                    // The server no longer takes the stored sign-in: the account must sign in anew.
                    if (relogin && code != ERROR_NETWORK) account().setAuthed(false);
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.OnLoginFailed(code, msg);
                        }
                    });
                    if (relogin && code == ERROR_NETWORK && !stopRelogin) retryRelogin(myConnection);
                }
            }
        });
    }

    private void retryRelogin(final int myConnection) {
        platform.GetThreadFactory().StartThread(new SdkTask(new Runnable() {
            @Override
            public void run() {
                sleep(RETRY_MS);
                if (connection == myConnection && !stopRelogin && account().IsAuthed()) Relogin();
            }
        }));
    }

    @Override
    public void LoginWithUserName(String userName, int userType, String password) {
        pendingAccount = userName;
        pendingPassword = password;
        JSONObject req = new JSONObject();
        req.put("account", userName);
        req.put("userType", userType);
        req.put("password", password);
        login(req, false);
    }

    @Override
    public void Relogin() {
        final SdkAccount a = account();
        if (a.GetIdentifyToken().length() == 0) return;
        onMain(new Runnable() {
            @Override
            public void run() {
                callback.OnReloginStart();
            }
        });
        JSONObject req = new JSONObject();
        req.put("gid", a.GetGid());
        req.put("identifyToken", a.GetIdentifyToken());
        login(req, true);
    }

    /** Signs in with the login key another device of the account was given (the caller passes the key and the buin). */
    @Override
    public void ReverseLogin(String userName, int userType) {
        JSONObject req = new JSONObject();
        req.put("loginKey", userName);
        login(req, false);
    }

    @Override
    public void Logout() {
        final String oldToken = token;
        connection++;
        background(new Runnable() {
            @Override
            public void run() {
                int result = 0;
                if (oldToken != null) {
                    SdkHttpResp r = call("/standin/logout", new JSONObject(), REQUEST_TIMEOUT_MS);
                    result = code(r);
                }
                token = null;
                account().reset(false);
                setConnectState(STATE_DISCONNECTED);
                final int res = result;
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.OnLogoutResult(res);
                    }
                });
            }
        });
    }

    @Override
    public void ResetLastAccount(boolean blWipeData) {
        connection++;
        token = null;
        account().reset(blWipeData);
        setConnectState(STATE_DISCONNECTED);
    }

    @Override
    public void DisconnectAndStopRelogin() {
        stopRelogin = true;
        connection++;
        setConnectState(STATE_DISCONNECTED);
    }

    @Override
    public int ConnectState() {
        return connectState;
    }

    @Override
    public void OnReceiveKeepAliveAlarm() {
        if (connectState != STATE_CONNECTED && account().IsAuthed() && !stopRelogin) Relogin();
    }

    @Override
    public void SetNetworkAvailable(boolean available, boolean isWifi) {
        if (!available) {
            connection++;
            setConnectState(STATE_DISCONNECTED);
        } else if (connectState == STATE_DISCONNECTED && account().IsAuthed() && !stopRelogin) {
            Relogin();
        }
    }

    @Override
    public void SetAppOnForeground(boolean onForeground) {
        if (onForeground) OnReceiveKeepAliveAlarm();
    }

    @Override
    public void SetStatisReportResult(boolean test) {
        JSONObject req = new JSONObject();
        req.put("result", test);
        post("/standin/statis.result", req);
    }

    @Override
    public void SetMyState(int type) {
        JSONObject req = new JSONObject();
        req.put("state", type);
        post("/standin/state.set", req);
    }

    /** A request whose answer nobody waits for. */
    private void post(final String path, final JSONObject req) {
        background(new Runnable() {
            @Override
            public void run() {
                SdkHttpResp r = call(path, req, REQUEST_TIMEOUT_MS);
                if (code(r) != 0) log(-1, path + " failed: " + code(r) + " " + message(r));
            }
        });
    }

    @Override
    public boolean IsHttpTokenValid() {
        return token != null;
    }

    @Override
    public String GetHttpToken() {
        return token == null ? "" : token;
    }

    // ---- push connection ----

    private void startPushConnection(final int myConnection) {
        platform.GetThreadFactory().StartThread(new SdkTask(new Runnable() {
            @Override
            public void run() {
                long since = 0;
                boolean first = true;
                while (connection == myConnection) {
                    JSONObject req = new JSONObject();
                    req.put("since", since);
                    req.put("first", first);
                    SdkHttpResp r = call("/standin/events", req, POLL_TIMEOUT_MS);
                    if (connection != myConnection) return;
                    int code = code(r);
                    if (code == ERROR_NETWORK) {
                        setConnectState(STATE_CONNECTING);
                        sleep(RETRY_MS);
                        continue;
                    }
                    if (code != 0) {
                        // The server no longer knows this session (signed out elsewhere).
                        token = null;
                        setConnectState(STATE_DISCONNECTED);
                        return;
                    }
                    setConnectState(STATE_CONNECTED);
                    first = false;
                    JSONObject body = r.json();
                    since = body.getLongValue("next");
                    JSONArray events = body.getJSONArray("events");
                    if (events != null) {
                        for (int i = 0; i < events.size(); i++) {
                            if (!dispatch(events.getJSONObject(i), myConnection)) return;
                        }
                    }
                }
            }
        }));
    }

    /** Hands one pushed event to the callback on the main loop; false once the session ended. */
    private boolean dispatch(final JSONObject e, int myConnection) {
        String type = e.getString("type");
        if ("newMessage".equals(type)) {
            final PushMsgInfo info = new PushMsgInfo(e.getString("sessionId"), e.getIntValue("sessionVer"), e.getLongValue("msgId"));
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.OnNewMessage(info);
                }
            });
        } else if ("sessionChanged".equals(type)) {
            final PushSessionInfo info = new PushSessionInfo(e.getString("sessionId"), e.getIntValue("sessionVer"));
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.OnSessionChanged(info);
                }
            });
        } else if ("msgRead".equals(type)) {
            final MsgReadInfo info = new MsgReadInfo(e.getString("sessionId"), e.getLongValue("msgId"), e.getLongValue("timex"));
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.OnMsgRead(info);
                }
            });
        } else if ("userState".equals(type)) {
            final ArrayList<UserState> states = new ArrayList<>();
            final ArrayList<UserState> rcaStates = new ArrayList<>();
            JSONArray list = e.getJSONArray("states");
            for (int i = 0; list != null && i < list.size(); i++) {
                long gid = list.getJSONObject(i).getLongValue("gid");
                UserState s = new UserState(gid, list.getJSONObject(i).getIntValue("state"));
                if (followed.contains(gid)) states.add(s);
                if (followedRca.contains(gid)) rcaStates.add(s);
            }
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (!states.isEmpty()) callback.OnUserState(states);
                    if (!rcaStates.isEmpty()) callback.OnRcaUserState(rcaStates);
                }
            });
        } else if ("notice".equals(type)) {
            final NoticeInfo info = new NoticeInfo(decode(e.getString("content")), e.getIntValue("dataType"));
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.OnNotice(info);
                }
            });
        } else if ("transmit".equals(type)) {
            final TransmitInfo info = new TransmitInfo(decode(e.getString("content")), e.getIntValue("dataType"));
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.OnTransmit(info);
                }
            });
        } else if ("remindSwitch".equals(type)) {
            final int status = e.getIntValue("status");
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.OnMobileMsgRemindSwitchChanged(status);
                }
            });
        } else if ("kickOut".equals(type)) {
            if (connection == myConnection) connection++;
            token = null;
            stopRelogin = true;
            account().reset(false);
            setConnectState(STATE_DISCONNECTED);
            final long gid = account().GetGid();
            final int reason = e.getIntValue("reason");
            final String msg = e.getString("message") == null ? "" : e.getString("message");
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.OnKickOut(gid, reason, msg);
                }
            });
            return false;
        }
        return true;
    }

    private static byte[] decode(String base64) {
        if (base64 == null) return new byte[0];
        try {
            return Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException ex) {
            return base64.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- user state ----

    private void follow(final ArrayList<Long> ids, final boolean rca, boolean add) {
        Set<Long> set = rca ? followedRca : followed;
        if (ids == null) return;
        if (!add) {
            set.removeAll(ids);
            return;
        }
        set.addAll(ids);
        JSONObject req = new JSONObject();
        req.put("gids", ids);
        final JSONObject r = req;
        background(new Runnable() {
            @Override
            public void run() {
                SdkHttpResp resp = call("/standin/state.get", r, REQUEST_TIMEOUT_MS);
                if (code(resp) != 0) return;
                JSONArray list = resp.json().getJSONArray("states");
                final ArrayList<UserState> states = new ArrayList<>();
                for (int i = 0; list != null && i < list.size(); i++) {
                    states.add(new UserState(list.getJSONObject(i).getLongValue("gid"), list.getJSONObject(i).getIntValue("state")));
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (rca) callback.OnRcaUserState(states);
                        else callback.OnUserState(states);
                    }
                });
            }
        });
    }

    @Override
    public void FollowUserState(ArrayList<Long> uinList) {
        follow(uinList, false, true);
    }

    @Override
    public void FollowRcaUserState(ArrayList<Long> rcaList) {
        follow(rcaList, true, true);
    }

    @Override
    public void UnfollowUserState(ArrayList<Long> uinList) {
        follow(uinList, false, false);
    }

    @Override
    public void UnfollowRcaUserState(ArrayList<Long> rcaList) {
        follow(rcaList, true, false);
    }

    // ---- account store, checks ----

    /**
     * The app-signature check stays in force: the stand-in SDK does not know the signature the
     * app was released with, so no signature passes.
     */
    @Override
    public boolean CheckSignature(String publicKey, String sign) {
        return false;
    }

    @Override
    public AccountInfo GetLastAccountInfo() {
        return account();
    }

    @Override
    public void SaveAccountInfo() {
        account().save();
    }

    // ---- request objects ----

    @Override
    public CipherHttp CreateCipherHttp(String url) {
        return new SdkCipherHttp(this, url, false);
    }

    @Override
    public CipherHttp CreateCipherHttpIgnoreAuthed(String url) {
        return new SdkCipherHttp(this, url, true);
    }

    @Override
    public RedirectHttp CreateRedirectHttp(String serverId, String path) {
        return new SdkRedirectHttp(this, serverId, path);
    }

    @Override
    public RedirectHttp CreateRedirectHttpWithFullUrl(String fullUrl) {
        return new SdkRedirectHttp(this, null, fullUrl);
    }

    /** The server runs plain HTTP on loopback, so useHttps changes nothing. */
    @Override
    public String GetFullUrl(String path, boolean useHttps) {
        String url = StandinSdk.fullUrl(path);
        return url == null ? "" : url;
    }

    @Override
    public AudioEncoder CreateAudioEncoder(String audioFile) {
        return new SdkAudio.Encoder(audioFile);
    }

    @Override
    public AudioDecoder CreateAudioDecoder(String audioFile) {
        return new SdkAudio.Decoder(audioFile);
    }

    // ---- SMS code login, enterprise and server lookup ----

    private void smsRequest(final JSONObject req) {
        background(new Runnable() {
            @Override
            public void run() {
                SdkHttpResp r = call("/standin/sms.request", req, REQUEST_TIMEOUT_MS);
                final int code = code(r);
                final String msg = message(r);
                final JSONObject body = r.json();
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 0) callback.OnSendSmsCodeSucc(body.getIntValue("nextStage"), body.getIntValue("retryWaitSec"));
                        else callback.OnSendSmsCodeFailed(code, msg);
                    }
                });
            }
        });
    }

    @Override
    public void RequestLoginSmsCode(String mobile, int serverArea) {
        pendingMobile = mobile;
        JSONObject req = new JSONObject();
        req.put("mobile", mobile);
        req.put("area", serverArea);
        smsRequest(req);
    }

    /** A code for the account whose password login asked for one. */
    @Override
    public void RequestExtraSmsCode() {
        JSONObject req = new JSONObject();
        req.put("account", pendingAccount);
        smsRequest(req);
    }

    @Override
    public void VerifySmsCode(String smsCode) {
        final JSONObject req = new JSONObject();
        req.put("mobile", pendingMobile);
        req.put("account", pendingMobile == null ? pendingAccount : null);
        req.put("code", smsCode);
        background(new Runnable() {
            @Override
            public void run() {
                SdkHttpResp r = call("/standin/sms.verify", req, REQUEST_TIMEOUT_MS);
                final int code = code(r);
                final String msg = message(r);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 0) callback.OnVerifySmsCodeSucc();
                        else callback.OnVerifySmsCodeFailed(code, msg);
                    }
                });
            }
        });
    }

    @Override
    public void ProceedMobileLoginWithSmsCode(String smsCode) {
        JSONObject req = new JSONObject();
        req.put("mobile", pendingMobile);
        req.put("smsCode", smsCode);
        login(req, false);
    }

    @Override
    public void ProceedMobileLoginWithAccount(String userAccount, String userPassword) {
        LoginWithUserName(userAccount, 0, userPassword);
    }

    @Override
    public void ProceedAccountLoginWithSmsCode(String smsCode) {
        JSONObject req = new JSONObject();
        req.put("account", pendingAccount);
        req.put("password", pendingPassword);
        req.put("smsCode", smsCode);
        login(req, false);
    }

    @Override
    public void FetchEnterpriseInfo(String raCode) {
        pendingMobile = raCode;
        final JSONObject req = new JSONObject();
        req.put("mobile", raCode);
        background(new Runnable() {
            @Override
            public void run() {
                SdkHttpResp r = call("/standin/ent.list", req, REQUEST_TIMEOUT_MS);
                final int code = code(r);
                final String msg = message(r);
                final ArrayList<EntAccount> list = new ArrayList<>();
                if (code == 0) {
                    JSONArray a = r.json().getJSONArray("list");
                    for (int i = 0; a != null && i < a.size(); i++) {
                        JSONObject o = a.getJSONObject(i);
                        list.add(new EntAccount(o.getIntValue("buin"), o.getString("entName"), o.getLongValue("gid"),
                                o.getString("account"), o.getString("name")));
                    }
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 0) callback.OnFetchEnterpriseInfoSucc(list);
                        else callback.OnFetchEnterpriseInfoFailed(code, msg);
                    }
                });
            }
        });
    }

    @Override
    public void FetchServerInfo(String raCode) {
        final JSONObject req = new JSONObject();
        req.put("code", raCode);
        background(new Runnable() {
            @Override
            public void run() {
                // Asked of the directory service, not of the app's server, which may not be set yet.
                SdkHttpResp r = SdkTransport.send(StandinSdk.directoryUrl("/standin/server.info"), new HashMap<String, String>(),
                        req.toJSONString().getBytes(StandardCharsets.UTF_8), SdkTransport.JSON_TYPE, null, null, null, REQUEST_TIMEOUT_MS);
                final int code = code(r);
                final String msg = message(r);
                final ArrayList<ServInfo> list = new ArrayList<>();
                if (code == 0) {
                    JSONArray a = r.json().getJSONArray("list");
                    for (int i = 0; a != null && i < a.size(); i++) {
                        JSONObject o = a.getJSONObject(i);
                        list.add(new ServInfo(o.getIntValue("buin"), o.getString("name"), o.getString("addr"), o.getIntValue("port")));
                    }
                }
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 0 && !list.isEmpty()) callback.OnFetchServerInfoSucc(list);
                        else callback.OnFetchServerInfoFailed(code, msg == null ? "" : msg, list);
                    }
                });
            }
        });
    }
}
