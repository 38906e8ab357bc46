package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.DeviceUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ApiClient2;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.model.LoginServerSetting;
import im.xinda.youdu.ui.adapter.LoginAdapter;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.fragment.EnterpriseSelectorFragment;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.navigation.ErrorDialogHelper;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.ui.service.NotificationService;
import im.xinda.youdu.utils.AppCommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Login screen: account and password, or mobile and SMS code (LoginAdapter holds the fields). The
 * server setting, the enterprise picker (EnterpriseSelectorFragment) and the login results arrive
 * through NotificationCenter.
 */
public class LoginActivity extends BaseActivity {
    // Set when a server setting changed while signed in (QR scan, enterprise search): the next
    // start asks the user to log in again.
    public static boolean needLoginAgain = false;
    public static boolean passwordTooLong; //大于15位密码，需要特殊处理一下
    // What the user typed before leaving for the server setting; shown again on return.
    public static String inputUserName;
    public static String inputPassword;

    boolean logoutRequested;
    boolean wipeListRequested;

    private LinearLayout loginLayout;
    private RecyclerView recyclerView;
    private LoginAdapter loginAdapter;

    private FrameLayout enterpriseFragmentContainer;
    private EnterpriseSelectorFragment enterpriseFragment;

    private String buin;
    private String mobile; // 电话号码
    private String userName; // 用户名
    private String companyName; //企业名
    // No VPN component is part of this build, so the login never waits for one.
    private int needVpn = 0;

    private boolean loginInputBanned; //登录过程中禁止菜单操作
    private boolean loginFinished;
    private Handler handler = new Handler();
    private Context context = this;

    private long lastSmsMsgTime;

    private boolean firstResume = true;
    private boolean multiEnterprise;
    private EntAccount selectedEnterprise;

    private HashMap<String, Boolean> smsSentMap = new HashMap<>();

    public PermissionUtils.PermissionCallback permissionsCallback = new PermissionUtils.PermissionCallback() {
        @Override
        public BaseActivity getActivity() {
            return LoginActivity.this;
        }

        @Override
        public void onRequestResult(int requestCode, boolean authorized) {
            switch (requestCode) {
                case 2:
                    // This runs for request 2, the phone permissions. The account is prepared only
                    // if a device id can now be read.
                    initDeviceAccount();
                    break;
            }
        }
    };

    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // This re-checks loginFinished because a result can arrive after the timeout has been
            // posted. In that case the connection is left alone and no second failure is reported.
            if (!loginFinished) {
                if (LogUtils.debugEnabled) {
                    LogUtils.debug("connectTimeOutRunnable() running");
                }
                ApiClient2.getInstance().disconnectAndStopRelogin();
                // This reuses the normal failure path with code 0, so the timeout never triggers
                // the 311 branch, but the input is still released.
                onLoginFail(0, "");
                ErrorDialogHelper.getInstance(YouduApp.getCurrentActivity()).showError(0, "连接服务器超时");
            }
        }
    };

    @Override
    public boolean handleIntent(Intent data) {
        // Both extras default to false when they are absent from the intent.
        logoutRequested = data.getBooleanExtra("logout", false);
        wipeListRequested = data.getBooleanExtra("checkWipeList", false);
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_app_login_new;
    }

    @Override
    public void configureToolbar(ToolbarConfig settings) {
        settings.visible = true;
        settings.title = "登录";
        settings.navigationIcon = NavigationIcon.NONE;
    }

    @Override
    public void initViews() {
        findLoginViews();
        // The window does not resize for the keyboard, so the layout keeps its position.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        NotificationService.getInstance().resetNotifications();
    }

    private void findLoginViews() {
        loginLayout = (LinearLayout) findViewById(R.id.app_login_ll);
        recyclerView = (RecyclerView) findViewById(R.id.login_recyclerview);
        enterpriseFragmentContainer = (FrameLayout) findViewById(R.id.fragment_enterprise_fl);
    }

    @Override
    public void initData() {
        initLoginInfo();
        loginAdapter = new LoginAdapter(this, LoginServerSetting.getInstance().getLoginType());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(loginAdapter);
        readServerSetting();
    }

    // The server setting may change on the server setting screen; it is read again on resume.
    private void readServerSetting() {
        // The server setting travels in a ContactInfo: avatarUrl the buin, title the enterprise.
        ContactInfo setting = LoginServerSetting.getInstance().getServerSetting();
        companyName = setting.title;
        // A null company name is normalised to "" so that callers of getCompanyName never get
        // null.
        if (companyName == null) {
            companyName = "";
        }
        // The buin from the server setting replaces the one loaded by initLoginInfo only if it is
        // set (the empty setting holds "0").
        if (setting.avatarUrl != null && setting.avatarUrl.length() > 0 && !"0".equals(setting.avatarUrl)) {
            this.buin = setting.avatarUrl;
        }
    }

    @Override
    public void loadData() {
        if (wipeListRequested)
            checkWipeList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationCenter.post("FINISH_COMMAND");

        // The startup permission check is made before initDeviceAccount, and the phone permission
        // check after it. initDeviceAccount only proceeds once a device id is stored locally.
        if (!firstResume) {
            readServerSetting();
            loginAdapter.notifyItemChanged(0);
        }
        PermissionUtils.requestPermissions(permissionsCallback, PermissionUtils.STORAGE_PERMISSIONS, 1);
        initDeviceAccount();

        PermissionUtils.requestPermissions(permissionsCallback, PermissionUtils.PHONE_STATE_PERMISSIONS, 2);
        if (firstResume) {
            firstResume = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppCommonUtils.hideSoftInput(context, recyclerView);
    }

    // 按后退键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (enterpriseFragment != null && enterpriseFragment.isShowing()) {
                enterpriseFragment.hide();
                return true;
            }
            // The back key first closes any open overlay and is consumed. Otherwise it is consumed
            // only if goHome returns true, and otherwise the default handling runs.
            if (ActivityLauncher.goHome(LoginActivity.this)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void checkWipeList() {
        AppModelManager.getInstance().handleWipeList();
    }


    private void initDeviceAccount() {
        if (!StringUtils.isEmpty(DeviceUtils.getStoredDeviceId(this))) { // 已获取设备号
            prepareSession();
        }
    }

    private void prepareSession() {
        refreshLoginQuestionUnread();
    }

    private void refreshLoginQuestionUnread() {
        setLoginQuestionUnread(false);
    }

    @NotificationHandler(name = "kNewLoginQuestion")
    private void setLoginQuestionUnread(boolean unread) {
        loginAdapter.setLoading(unread);
    }

    @NotificationHandler(name = "NOTIFICATION_RELOGIN_FOR_PASSWORD_TOO_LONG")
    private void onPasswordTooLong() {
        // This retries the user login only when the adapter reports that it adjusted the password
        // for the too-long case.
        if (loginAdapter.truncatePassword()) {
            loginWithAccount();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This consumes the static flag once, so the re-login dialog appears on a single start
        // only.
        if (needLoginAgain) {
            needLoginAgain = false;
            new TextDialog(context).setText("请重新登录").setHeading("服务器设置完成").setPositiveText("确定").show();
        }
    }

    public static String getAccountDisplayName(EntAccount ent) {
        // This shows "name(account)" when a name exists, and only the account when the name is
        // null or empty.
        return ent.getName() == null || ent.getName().length() == 0
                ? ent.getAccount()
                : ent.getName() + "(" + ent.getAccount() + ")";
    }

    @NotificationHandler(name = "RECEIVER_NEW_SMS")
    private void handleNewSMS(String address, long when, String body) {
        // A message is taken only if it is newer than the last one accepted and its sender address
        // is non-null and not 11 characters long. Older or duplicate timestamps are ignored.
        if (when > lastSmsMsgTime && address != null && address.length() != 11) {
            loginAdapter.setSmsCode(body);
            lastSmsMsgTime = when;
        }
    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long eupgrade) {
        handler.removeCallbacks(connectTimeoutRunnable);
        loginFinished = true;
        LogUtils.debug("onLoginSucc");
        // This unregisters this activity's handlers before navigating, so no later login
        // notification reaches this finished screen.
        NotificationCenter.unregister(this);

        unbanLoginInput();

        Intent intent = getIntent();
        intent.putExtra("isLogin", true);
        ActivityLauncher.startMainWithIntent(context, intent);
    }

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int code, String message) {
        handler.removeCallbacks(connectTimeoutRunnable);
        loginFinished = true;
        unbanLoginInput();
        // Only code 311 leaves the screen. It passes the credentials currently in the adapter,
        // plus the last account's mobile, to the code receiver. Every other code only releases
        // the input.
        if (code == 311) {
            ActivityLauncher.openCodeReceiver(context,
                    getBuinValue(),
                    loginAdapter.getUserName(),
                    loginAdapter.getPassword(),
                    LoginServerSetting.getInstance().getLastAccountMobile(),
                    loginAdapter.getLoginType());
        }
    }

    @NotificationHandler(name = "kFetchEnterpriseList")
    public void onEnterpriseList(ArrayList<EntAccount> list) {
        // With more than one enterprise, the user picks one in the fragment, sorted by enterprise
        // name, and the code is requested from selectAccount. With exactly one, the code is
        // requested at once for its buin. With none, the input is released and the adapter is told
        // the fetch failed.
        if (list.size() > 1) {
            Collections.sort(list, new Comparator<EntAccount>() {
                @Override
                public int compare(EntAccount a, EntAccount b) {
                    return a.getEntName().compareTo(b.getEntName());
                }
            });
            showEnterpriseFragment(list);
            multiEnterprise = true;
        } else if (list.size() == 1) {
            LoginServerSetting.getInstance().requestLoginSmsCode(loginAdapter.getMobile(), list.get(0).getBuin());
            multiEnterprise = false;
        } else {
            multiEnterprise = false;
            unbanLoginInput();
            loginAdapter.setQuestionUnread(false, 0);
        }
    }

    @NotificationHandler(name = "kSendSmsLoginCodeFailed")
    private void onSendSmsLoginCodeFailed(int errCode, String msg) {
        unbanLoginInput();
        loginAdapter.setQuestionUnread(false, 0);
        ErrorDialogHelper.getInstance(context).showErrorDetail("获取验证码失败", errCode, msg);
    }

    @NotificationHandler(name = "kSendSmsLoginCodeSucc")
    private void onSendSmsLoginCodeSucc(int expire, int resendInterval) {
        unbanLoginInput();
        loginAdapter.setQuestionUnread(true, resendInterval);
        // This keys the record by the mobile as it is now, together with whether the
        // multi-enterprise path produced it. loginWithSmsCode reads the record later to pick the
        // login call, and isMobileAllowed reads it to tell whether a code was already requested.
        smsSentMap.put(loginAdapter.getMobile(), multiEnterprise);
    }

    @NotificationHandler(name = "kVerifySmsCodeSuccess")
    private void onVerifySmsCodeSuccess() {
        // selectedEnterprise is set only by selectAccount. This handler relies on an enterprise
        // having been picked before verification succeeds.
        ActivityLauncher.openVerifyPassword(this,
                selectedEnterprise.getEntName(),
                getAccountDisplayName(selectedEnterprise),
                selectedEnterprise.getAccount());
        unbanLoginInput();
        loginAdapter.clearSmsCode();
    }

    @NotificationHandler(name = "kVerifySmsCodeFailed")
    private void onVerifySmsCodeFailed(int errCode, String msg) {
        unbanLoginInput();
        ErrorDialogHelper.getInstance(context).showError(errCode, msg);
    }

    public void selectAccount(EntAccount ent) {
        selectedEnterprise = ent;
        LoginServerSetting.getInstance().requestLoginSmsCode(loginAdapter.getMobile(), ent.getBuin());
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getBuin() {
        return buin;
    }

    private int getBuinValue() {
        try {
            return Integer.parseInt(buin);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getMobile() {
        return mobile;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * What the account row shows: the name typed before the server setting was opened, else the
     * last account's.
     */
    public String getSavedUserName() {
        return StringUtils.isEmpty(inputUserName) ? userName : inputUserName;
    }

    public String getSavedPassword() {
        return inputPassword == null ? "" : inputPassword;
    }

    public String getSavedMobile() {
        return mobile;
    }

    public int getNeedVpn() {
        return needVpn;
    }

    /**
     * True once a server (host or intranet host, and a port) has been set.
     */
    public boolean hasServerSetting() {
        return LoginServerSetting.getInstance().getServerSetting(false).hasIdentity();
    }

    public boolean isMobileAllowed(String mobile) {
        return smsSentMap.containsKey(mobile);
    }

    private void banLoginInput() {
        setLoginInputBanned(true);
    }

    private void setLoginInputBanned(boolean banned) {
        loginAdapter.disableInputs(banned);
        loginInputBanned = true;
    }

    private void unbanLoginInput() {
        loginAdapter.enableInputs();
        loginInputBanned = false;
    }

    public void loginWithSmsCode() {
        if (!StringUtils.isEmpty(DeviceUtils.getStoredDeviceId(this))) {
            doMobileLogin();
        } else {
            PermissionUtils.requestPermissionsInternal(new PermissionUtils.PermissionCallback() {
                @Override
                public BaseActivity getActivity() {
                    return LoginActivity.this;
                }

                @Override
                public void onRequestResult(int requestCode, boolean authorized) {
                    doMobileLogin();
                }
            }, PermissionUtils.PHONE_STATE_PERMISSIONS, 2, true);
        }
    }

    private void doMobileLogin() {
        String mobile = loginAdapter.getMobile();
        String code = loginAdapter.getSmsCode();
        // A mobile that was sent a code while several enterprises matched takes the
        // multi-enterprise path (verify the code, then the password); a mobile never sent a code,
        // or sent one for a single enterprise, takes the plain mobile login. The containsKey check
        // comes first so that get() never unboxes a null.
        if (smsSentMap.containsKey(mobile) && smsSentMap.get(mobile)) {
            LoginServerSetting.getInstance().verifySmsCode(code);
        } else {
            LoginServerSetting.getInstance().proceedMobileLoginWithSmsCode(code);
        }
        banLoginInput();
        loginFinished = false;
        // This arms the 30 s (30 * 1000 ms) timeout. loginFinished is cleared just above, so the
        // runnable only fails the login if neither the success nor the failure handler has run by
        // then. Both handlers remove it again.
        handler.postDelayed(connectTimeoutRunnable, 30 * 1000);
    }

    public void loginWithAccount() {
        if (!StringUtils.isEmpty(DeviceUtils.getStoredDeviceId(this))) {
            doLoginForUser();
        } else {
            PermissionUtils.requestPermissionsInternal(new PermissionUtils.PermissionCallback() {
                @Override
                public BaseActivity getActivity() {
                    return LoginActivity.this;
                }

                @Override
                public void onRequestResult(int requestCode, boolean authorized) {
                    doLoginForUser();
                }
            }, PermissionUtils.PHONE_STATE_PERMISSIONS, 2, true);
        }
    }

    public void doLoginForUser() {
        String user = loginAdapter.getUserName();
        int buin = getBuinValue();
        String password = loginAdapter.getPassword();
        // This records whether the password has more than 15 characters, for example 16 characters
        // sets it true. The flag is static, so it keeps the value from the most recent attempt
        // until the next login.
        passwordTooLong = password.length() > 15;
        // This bans input only after the request has been handed to the model. The timeout is
        // armed last, as in doMobileLogin.
        LoginServerSetting.getInstance().loginWithUserName(user, buin, password);
        banLoginInput();
        loginFinished = false;
        handler.postDelayed(connectTimeoutRunnable, 30 * 1000);
    }

    public void initLoginInfo() {
        mobile = "";
        userName = "";
        buin = "";
        AccountInfo accountInfo = ApiClient2.getInstance().getLastAccountInfo();
        if (accountInfo != null) {
            // A buin of 0 counts as unset and leaves the field empty. Empty or null names and
            // mobiles likewise keep "".
            if (accountInfo.GetBuin() != 0) buin = "" + accountInfo.GetBuin();
            if (!StringUtils.isEmpty(accountInfo.GetUserName())) userName = accountInfo.GetUserName();
            if (!StringUtils.isEmpty(accountInfo.GetMobile())) mobile = accountInfo.GetMobile();
        }
    }

    public void requestSmsCode() {
        setLoginInputBanned(false);
        LoginServerSetting.getInstance().fetchEnterpriseInfo(loginAdapter.getMobile());
    }

    public void showEnterpriseFragment(ArrayList<EntAccount> list) {
        // The fragment is added once and reused for later lists. The commit allows state loss
        // because this can run from a notification while the activity is not resumed.
        if (enterpriseFragment == null) {
            enterpriseFragment = new EnterpriseSelectorFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_enterprise_fl, enterpriseFragment)
                    .commitAllowingStateLoss();
        }
        enterpriseFragment.setAccounts(list);
        enterpriseFragment.show(enterpriseFragmentContainer);
    }

    public void setHasMultipleEnterprises(boolean multi) {
        // Closing without multiple enterprises releases the input and reports a failed fetch.
        // Closing with multiple enterprises only records the flag.
        if (!multi) {
            unbanLoginInput();
            loginAdapter.setQuestionUnread(false, 0);
        }
        multiEnterprise = multi;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
