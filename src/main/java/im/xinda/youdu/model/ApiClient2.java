/*
 * Wraps one native Api created over a PlatformApiImpl, with this object registered as its
 * callback, and exposes it to the app. Outgoing calls go straight to the Api, and most of them
 * first assert that they are running on the main thread. Incoming On* callbacks are relayed to at
 * most one ApiListener. That listener is held only weakly, so events are silently dropped if it
 * was never set or has been collected. OnConnectStateChanged also caches the new state in a
 * volatile field, so getLastConnectState can answer from any thread. The constructor runs the
 * main-thread check, so the first getInstance call must happen on the main thread.
 */
package im.xinda.youdu.model;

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
import im.xinda.youdu.jgapi_impl.PlatformApiImpl;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Extends ApiCallback so the native layer can invoke the On* overrides below, which forward each
 * event to the listener.
 */
public class ApiClient2 extends ApiCallback {

    /**
     * App-side receiver of Api events. Each method takes the same arguments as the matching On*
     * override in the enclosing class and is called from it unchanged.
     */
    public interface ApiListener {

        void onLoginSucc(
                long userId
        );

        void onLoginFailed(
                int status,
                String errorMessage
        );

        void onConnectStateChanged();

        void onKickOut(
                long ownerUserId,
                int status,
                String reason
        );

        void onUserState(
                ArrayList<UserState> stateList
        );

        void onRcaUserState(
                ArrayList<UserState> stateList
        );

        void onNewMessage(
                PushMsgInfo pushMsgInfo
        );

        void onSessionChanged(
                PushSessionInfo pushSessionInfo
        );

        void onTransmit(
                TransmitInfo transmitInfo
        );

        void onNotice(
                NoticeInfo noticeInfo
        );

        void onMsgRead(
                MsgReadInfo msgReadInfo
        );

        void onReloginStart();

        void onTcpServerLoggedIn(
                String keepAliveIp,
                int timeShift
        );

        void onFetchEnterpriseInfoSucc(
                ArrayList<EntAccount> entList
        );

        void onSendSmsCodeFailed(
                int code,
                String error
        );

        void onSendSmsCodeSucc(
                int authType,
                int availTime
        );

        void onVerifySmsCodeSucc();

        void onVerifySmsCodeFailed(
                int code,
                String error
        );

        void onFetchServerInfoFailed(
                int code,
                String error,
                ArrayList<ServInfo> servInfoList
        );

        void onFetchServerInfoSucc(
                ArrayList<ServInfo> servInfoList
        );

        void onLogoutResult(
                int status
        );

        void onFetchEnterpriseInfoFailed(
                int code,
                String error
        );

        void onMobileMsgRemindSwitchChanged(
                int switchState
        );

        void onStatisDataReceived(
                String data
        );
    }

    /**
     * Set by the first getInstance call and returned by every later call.
     */
    private static ApiClient2 instance = null;

    private PlatformApi platformApi;
    private Api api;
    /**
     * Weak, so registering a listener does not keep it alive. The caller must hold its own strong
     * reference, or events stop reaching it once it is collected.
     */
    private WeakReference<ApiListener> listenerRef;
    /** The Api's state at its last change, for readers off the main thread. */
    private volatile int lastConnectState;

    public void setListener(
            ApiListener listener
    ) {
        // Replaces any earlier listener, so only one receives events at a time. Passing null makes
        // every callback a no-op.
        listenerRef = new WeakReference<>(listener);
    }

    public static ApiClient2 getInstance() {
        // The first call runs the constructor. Off the main thread that throws
        // IllegalStateException, and instance stays null.
        if (instance == null) {
            instance = new ApiClient2();
        }
        return instance;
    }

    public static void setCloudDnsAddress(
            String novelIp,
            String inlandIp,
            int port
    ) {
        // Nulls become empty strings so the native call always receives non-null text. This method
        // is static and does not touch or create the singleton instance.
        Api.SetCloudDnsAddress(
                null != novelIp ? novelIp : "",
                null != inlandIp ? inlandIp : "",
                port
        );
    }

    private ApiClient2() {

        // Starts as an empty reference, so callbacks that arrive before setListener see null and
        // return.
        listenerRef = new WeakReference<>(null);
        this.platformApi = new PlatformApiImpl();

        // Runs before CreateApi, so a wrong-thread construction fails before any native Api
        // exists.
        checkMainThread();

        // Passing this registers the On* overrides as the Api's event callbacks.
        api = Api.CreateApi(
                this.platformApi,
                this
        );
    }

    /**
     * This and the next three redirect factories differ only in the fixed service key they pass.
     * None of them checks the calling thread.
     */
    public RedirectHttp createFeedbackRedirectHttp(
            String url
    ) {
        return api.CreateRedirectHttp("feedback", url);
    }

    public RedirectHttp createUpgradeRedirectHttp(
            String url
    ) {
        return api.CreateRedirectHttp("upgrade", url);
    }

    public RedirectHttp createStatisRedirectHttp(
            String url
    ) {
        return api.CreateRedirectHttp("statisc", url);
    }

    public RedirectHttp createHelperRedirectHttp(
            String url
    ) {
        return api.CreateRedirectHttp("helper", url);
    }

    /**
     * Takes the complete URL itself instead of a service key plus URL.
     */
    public RedirectHttp createRedirectHttpWithFullUrl(
            String url
    ) {
        return api.CreateRedirectHttpWithFullUrl(url);
    }

    /**
     * Unlike most methods here, this has no main-thread check. YDCipherHttp relies on that to
     * build requests from the thread it runs on.
     */
    public CipherHttp createCipherHttp(
            String url
    ) {
        return api.CreateCipherHttp(url);
    }

    /**
     * Variant used by YDCipherHttp.postIgnoreAuthed. It also skips the thread check.
     */
    public CipherHttp createCipherHttpIgnoreAuthed(String url) {
        return api.CreateCipherHttpIgnoreAuthed(url);
    }

    public AudioEncoder createAudioEncoder(
            String filePath
    ) {
        return api.CreateAudioEncoder(filePath);
    }

    public AudioDecoder createAudioDecoder(
            String url
    ) {
        return api.CreateAudioDecoder(url);
    }

    /**
     * Main thread only. It passes the keep-alive alarm to the Api.
     */
    public void notifyKeepAliveAlarm() {

        checkMainThread();

        api.OnReceiveKeepAliveAlarm();
    }

    /**
     * Protected, so it is reachable only from this package and subclasses. The Api reports the
     * outcome through OnLogoutResult.
     */
    protected void logout() {

        checkMainThread();

        api.Logout();
    }

    /**
     * Asks the Api directly, so it must run on the main thread. Off-thread readers use
     * getLastConnectState instead.
     */
    public int getConnectState() {

        checkMainThread();

        return api.ConnectState();
    }

    /** The state the Api reported at its last change (3 when signed in); answers on any thread. */
    public int getLastConnectState() {
        return lastConnectState;
    }

    public void relogin() {

        checkMainThread();

        api.Relogin();
    }

    /**
     * Forwards the user-id list unchanged. unfollowUserState and followRcaUserState follow the
     * same pattern with their own Api calls.
     */
    public void followUserState(
            ArrayList<Long> userIdList
    ) {

        checkMainThread();

        api.FollowUserState(userIdList);
    }

    public void unfollowUserState(
            ArrayList<Long> userIdList
    ) {

        checkMainThread();

        api.UnfollowUserState(userIdList);
    }

    public void followRcaUserState(ArrayList<Long> userIds) {
        checkMainThread();
        api.FollowRcaUserState(userIds);
    }


    public AccountInfo getLastAccountInfo() {

        checkMainThread();

        return api.GetLastAccountInfo();
    }

    /**
     * The flag is passed through unchanged.
     */
    public void resetLastAccount(
            boolean logout
    ) {

        checkMainThread();

        api.ResetLastAccount(logout);
    }

    public void fetchServerInfo(
            String inputServiceName
    ) {

        checkMainThread();

        api.FetchServerInfo(inputServiceName);
    }

    /**
     * Builds a URL for a service name without a thread check. The result is returned synchronously
     * from the Api.
     */
    public String getFullUrl(
            String serviceName,
            boolean loginPwd
    ) {
        return api.GetFullUrl(
                serviceName,
                loginPwd
        );
    }

    /**
     * Returns the Api's current HTTP token with no thread check. isHttpTokenValid below is
     * likewise unchecked.
     */
    public String getHttpToken() {
        return api.GetHttpToken();
    }

    public void reverseLogin(
            String keepAliveIp,
            int timeShift
    ) {

        checkMainThread();

        api.ReverseLogin(
                keepAliveIp,
                timeShift
        );
    }

    public void setStatisReportResult(
            boolean result
    ) {

        checkMainThread();

        api.SetStatisReportResult(result);
    }

    /**
     * Main thread only. The three arguments go to the Api unchanged, and this method returns
     * nothing itself.
     */
    public void loginWithUserName(
            String loginName,
            int loginMode,
            String serviceName
    ) {

        checkMainThread();

        api.LoginWithUserName(
                loginName,
                loginMode,
                serviceName
        );
    }

    public void requestExtraSmsCode() {

        checkMainThread();

        api.RequestExtraSmsCode();
    }

    public void proceedAccountLoginWithSmsCode(
            String code
    ) {

        checkMainThread();

        api.ProceedAccountLoginWithSmsCode(code);
    }

    public void fetchEnterpriseInfo(
            String mobile
    ) {

        checkMainThread();

        api.FetchEnterpriseInfo(mobile);
    }

    /**
     * userId is an int here, while proceedMobileLoginWithAccount takes it as a String.
     */
    public void requestLoginSmsCode(
            String mobile,
            int userId
    ) {

        checkMainThread();

        api.RequestLoginSmsCode(
                mobile,
                userId
        );
    }

    public void proceedMobileLoginWithSmsCode(
            String code
    ) {

        checkMainThread();

        api.ProceedMobileLoginWithSmsCode(code);
    }

    public void verifySmsCode(
            String code
    ) {

        checkMainThread();

        api.VerifySmsCode(code);
    }

    public void proceedMobileLoginWithAccount(
            String mobile,
            String userId
    ) {

        checkMainThread();

        api.ProceedMobileLoginWithAccount(
                mobile,
                userId
        );
    }

    /**
     * The second Api argument is always true from this wrapper. Callers control only the
     * availability flag.
     */
    public void setNetworkAvailable(
            boolean available
    ) {

        checkMainThread();

        api.SetNetworkAvailable(
                available,
                true
        );
    }

    public void setAppOnForeground(boolean onForeground) {
        checkMainThread();
        api.SetAppOnForeground(onForeground);
    }

    public void disconnectAndStopRelogin() {

        checkMainThread();

        api.DisconnectAndStopRelogin();
    }

    /**
     * One of the few main-thread calls that returns a value directly, here the Api's boolean
     * verdict on the signature.
     */
    public boolean checkSignature(
            String base64Data,
            String base64Signature
    ) {

        checkMainThread();

        return api.CheckSignature(
                base64Data,
                base64Signature
        );
    }

    public void saveAccountInfo() {

        checkMainThread();

        api.SaveAccountInfo();
    }

    public boolean isHttpTokenValid() {
        return api.IsHttpTokenValid();
    }


    /**
     * Shared guard for the main-thread-only methods. IllegalStateException is unchecked, so
     * callers are not forced to catch it and a wrong-thread call propagates up.
     */
    private void checkMainThread() {
        if (!TaskExecutors.isMainThread()) {
            throw new IllegalStateException("call Api NOT in main thread");
        }
    }


    @Override
    public void OnLoginFailed(
            int status,
            String errorMessage
    ) {
        // The referent is read once into a local, so the null check and the call act on the same
        // object even if the weak reference is cleared in between. Every On* relay below uses this
        // same pattern.
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onLoginFailed(status, errorMessage);
        }
    }

    @Override
    public void OnLoginSucc(
            long userId
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onLoginSucc(userId);
        }
    }

    @Override
    public void OnConnectStateChanged() {
        // Cached before the listener runs, so a listener that calls getLastConnectState already
        // sees the new value. The field is volatile, so other threads see the write.
        lastConnectState = api.ConnectState();
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onConnectStateChanged();
        }
    }

    @Override
    public void OnKickOut(
            long ownerUserId,
            int status,
            String reason
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onKickOut(ownerUserId, status, reason);
        }
    }

    @Override
    public void OnUserState(
            ArrayList<UserState> stateList
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onUserState(stateList);
        }
    }

    @Override
    public void OnRcaUserState(
            ArrayList<UserState> stateList
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onRcaUserState(stateList);
        }
    }


    @Override
    public void OnNewMessage(
            PushMsgInfo pushMsgInfo
    ) {

        // The message's toString is built only when debug logging is on.
        if (LogUtils.debugEnabled) {
            LogUtils.debug(pushMsgInfo.toString());
        }

        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onNewMessage(pushMsgInfo);
        }
    }

    @Override
    public void OnSessionChanged(
            PushSessionInfo pushSessionInfo
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onSessionChanged(pushSessionInfo);
        }
    }

    @Override
    public void OnTransmit(
            TransmitInfo transmitInfo
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onTransmit(transmitInfo);
        }
    }

    @Override
    public void OnNotice(
            NoticeInfo noticeInfo
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onNotice(noticeInfo);
        }
    }

    @Override
    public void OnMsgRead(
            MsgReadInfo msgReadInfo
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onMsgRead(msgReadInfo);
        }
    }

    /**
     * Relays only the start of a relogin. No arguments are passed.
     */
    @Override
    public void OnReloginStart() {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onReloginStart();
        }
    }

    /**
     * The keep-alive address and time shift are passed as received. They match the arguments that
     * reverseLogin accepts.
     */
    @Override
    public void OnTcpServerLoggedIn(
            String keepAliveIp,
            int timeShift
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onTcpServerLoggedIn(keepAliveIp, timeShift);
        }
    }

    @Override
    public void OnFetchEnterpriseInfoFailed(
            int status,
            String errorMessage
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onFetchEnterpriseInfoFailed(status, errorMessage);
        }
    }

    @Override
    public void OnFetchEnterpriseInfoSucc(
            ArrayList<EntAccount> entList
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onFetchEnterpriseInfoSucc(entList);
        }
    }

    @Override
    public void OnSendSmsCodeFailed(
            int status,
            String errorMessage
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onSendSmsCodeFailed(status, errorMessage);
        }
    }

    @Override
    public void OnSendSmsCodeSucc(
            int authType,
            int availTime
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onSendSmsCodeSucc(authType, availTime);
        }
    }

    @Override
    public void OnVerifySmsCodeFailed(
            int status,
            String errorMessage
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onVerifySmsCodeFailed(status, errorMessage);
        }
    }

    @Override
    public void OnVerifySmsCodeSucc() {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onVerifySmsCodeSucc();
        }
    }

    /**
     * Besides the error, the listener still receives the Api's server-info list.
     */
    @Override
    public void OnFetchServerInfoFailed(
            int status,
            String errorMessage,
            ArrayList<ServInfo> servInfoList
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onFetchServerInfoFailed(status, errorMessage, servInfoList);
        }
    }

    @Override
    public void OnFetchServerInfoSucc(
            ArrayList<ServInfo> servInfoList
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onFetchServerInfoSucc(servInfoList);
        }
    }

    @Override
    public void OnLogoutResult(
            int status
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onLogoutResult(status);
        }
    }

    /**
     * The parameter is named jsonData here, and it reaches the listener unchanged as data.
     */
    @Override
    public void OnStatisDataReceived(
            String jsonData
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onStatisDataReceived(jsonData);
        }
    }

    @Override
    public void OnMobileMsgRemindSwitchChanged(
            int switchState
    ) {
        final ApiListener l = listenerRef.get();
        if (null != l) {
            l.onMobileMsgRemindSwitchChanged(switchState);
        }
    }
}
