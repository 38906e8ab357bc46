package im.xinda.youdu.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.adapter.LoginAdapter;
import im.xinda.youdu.app.YouduApp;
import im.xinda.youdu.datastructure.tables.SessionInfo;
import im.xinda.youdu.dialog.CommonDialog;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.fragment.EnterpriseFragment;
import im.xinda.youdu.helper.ActivityNavigator;
import im.xinda.youdu.helper.PermissionHelper;
import im.xinda.youdu.helper.ResultHelper;
import im.xinda.youdu.info.LoginAccountInfo;
import im.xinda.youdu.item.ServerSetting;
import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.task.TaskExecutors;
import im.xinda.youdu.lib.utils.DeviceUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.AccountStore;
import im.xinda.youdu.model.AppModels;
import im.xinda.youdu.model.LoginModel;
import im.xinda.youdu.model.LoginRecorder;
import im.xinda.youdu.observer.ObserverRegistry;
import im.xinda.youdu.service.NotificationHelper;
import im.xinda.youdu.statistics.LoginStatistics;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.CommonUtils;
import im.xinda.youdu.widget.RectTipView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import permissions.dispatcher.PermissionRequest;

public class LoginActivity extends im.xinda.youdu.utils.BaseActivity implements View.OnClickListener {
    public static boolean pendingSettingsDone = false;
    public static boolean longPassword; //大于15位密码，需要特殊处理一下

    boolean logoutRequested;
    boolean wipeListRequested;

    private LinearLayout loginLayout;
    private RecyclerView recyclerView;
    private LoginAdapter loginAdapter;

    private RelativeLayout whatWriteWrapper;
    private boolean whatWriteShown;
    private RectTipView whatWriteTip;
    private TextView whatWriteTextView;

    private FrameLayout enterpriseFragmentContainer;
    private EnterpriseFragment enterpriseFragment;

    private String buin;
    private String mobile; // 电话号码
    private String userName; // 用户名
    private String companyName; //企业名

    private boolean loginInputBanned; //登录过程中禁止菜单操作
    private boolean loginFinished;
    private Handler handler = new Handler();
    private Context context = this;

    private long lastSmsMsgTime;

    private boolean firstResume = true;
    private boolean multiEnterprise;
    private EntAccount selectedEnterprise;

    private HashMap<String, Boolean> smsSentMap = new HashMap<>();

    @Override
    public PermissionHelper.Callback getPermissionsCallback() {
        return permissionsCallback;
    }

    public PermissionHelper.Callback permissionsCallback = new PermissionHelper.Callback() {
        @Override
        public Activity getActivity() {
            return LoginActivity.this;
        }

        @Override
        public void onPermissionsGranted(int requestCode) {
            switch (requestCode) {
                case 2:
                    // This runs for request 2, the phone permissions. The account is prepared only
                    // if an IMEI can now be read.
                    if (!StringUtils.isEmptyOrNull(DeviceUtils.getImei(context))) {
                        initDeviceAccount();
                    }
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
                if (Logger.debugEnabled) {
                    Logger.debug("connectTimeOutRunnable() running");
                }
                AppModels.getAppModel().disconnectAndStopRelogin();
                // This reuses the normal failure path with code 0, so the timeout never triggers
                // the 311 branch, but the input is still released.
                onLoginFail(0, "");
                ResultHelper.getInstance(YouduApp.currentActivity()).setResult(0, "连接服务器超时");
            }
        }
    };

    @Override
    public String getTag() {
        return "LoginActivity";
    }

    @Override
    public boolean handleIntent(Intent data) {
        // Both extras default to false when they are absent from the intent.
        logoutRequested = data.getBooleanExtra("logout", false);
        wipeListRequested = data.getBooleanExtra("checkWipeList", false);
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.layout_app_login_new;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.visible = true;
        settings.title = "登录";
        settings.navigationIcon = NavigationIcon.NONE;
    }

    @Override
    public void findViewIds() {
        bindViews();
        // The window does not resize for the keyboard, so the layout keeps its position.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        NotificationHelper.getInstance().cancelAll();
    }

    private void bindViews() {
        loginLayout = (LinearLayout) findViewById(R.id.app_login_ll);
        recyclerView = (RecyclerView) findViewById(R.id.login_recyclerview);
        whatWriteTip = (RectTipView) findViewById(R.id.login_what_write_tip);
        whatWriteWrapper = (RelativeLayout) findViewById(R.id.login_what_write_warpper);
        whatWriteTextView = (TextView) findViewById(R.id.login_what_write_textview);
        enterpriseFragmentContainer = (FrameLayout) findViewById(R.id.fragment_enterprise_fl);
    }

    @Override
    public void bindDataAndSetListeners() {
        initLoginInfo();
        loginAdapter = new LoginAdapter(this, LoginModel.getInstance().getLoginType());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(loginAdapter);

        ServerSetting setting = LoginModel.getInstance().getServerSetting();
        companyName = setting.companyName;
        // A null company name is normalised to "" so that callers of getCompanyName never get
        // null.
        if (companyName == null) {
            companyName = "";
        }
        // The buin from the server setting replaces the one loaded by initLoginInfo only if it is
        // non-empty.
        if (setting.buin.length() > 0) {
            this.buin = setting.buin;
        }

        whatWriteTip.setTipColor(Color.argb(204, 0, 0, 0));

        String helpTxt = "打开RTX客户端，进入文件->系统设置->服务器设置，即可查看企业总机号。";
        String highlight = "文件->系统设置->服务器设置";
        // The index is taken from the same literal, so the highlight range matches as long as both
        // strings stay in sync.
        int start = helpTxt.indexOf(highlight);
        whatWriteTextView.setText(CommonUtils.getHighLightString(helpTxt, new Pair<Integer, Integer>(start, start + highlight.length()), helpTxt.length()));

        findViewById(R.id.login_what_write_button).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationCenter.post("FINISH_COMMAND");

        // The startup permission check is made before initDeviceAccount, and the phone permission
        // check after it. initDeviceAccount only proceeds once a device id is stored locally.
        PermissionHelper.checkPermission(permissionsCallback, PermissionHelper.STARTUP_PERMISSIONS, 1);
        initDeviceAccount();

        PermissionHelper.checkPermission(permissionsCallback, PermissionHelper.PHONE_PERMISSIONS, 2);
        if (firstResume) {
            firstResume = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CommonUtils.hideKeyboard(context, recyclerView);
    }

    // 按后退键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (whatWriteShown) {
                closeWhatWrite();
            } else if (enterpriseFragment != null && enterpriseFragment.isShow()) {
                enterpriseFragment.close();
            }
            // The back key first closes any open overlay. It is then consumed only if startHome
            // returns true, and otherwise the default handling runs.
            if (ActivityNavigator.startHome(LoginActivity.this)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void setPart() {
        TaskExecutors.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                CommonUtils.synCookies(context);
            }
        });

        if (wipeListRequested)
            checkWipeList2();
        // The observer is registered on this activity's handler, so notification handlers run on
        // the main thread.
        ObserverRegistry.register(this, handler);
    }

    private void checkWipeList2() {
        AppModels.getAppModel().checkWipeList();
    }


    private void initDeviceAccount() {
        if (!StringUtils.isEmptyOrNull(DeviceUtils.getDeviceIdFromLocal(this))) { // 已获取设备号
            prepareSession();
        }
    }

    private void prepareSession() {
        AppModels.resetCurrentAccountInfo(new LoginAccountInfo());
        AppModels.getModelMgr().getAssistantModel().updateSessionInfoIfNeeded(true);
        refreshLoginQuestionUnread();
    }

    private void refreshLoginQuestionUnread() {
        SessionInfo sessionInfo = AppModels.getModelMgr().getSessionModel().findSessionInfo("assistant-10000");
        if (sessionInfo != null
                && sessionInfo.getMaxMsgId() > sessionInfo.getLastReadMsgId()
                && sessionInfo.getMaxMsgId() - sessionInfo.getFirstMsgId() > 2) {
            setLoginQuestionUnread(true);
        } else {
            setLoginQuestionUnread(false);
        }
    }

    @NotificationHandler(name = "kNewLoginQuestion")
    private void setLoginQuestionUnread(boolean unread) {
        loginAdapter.setUnread(unread);
    }

    @NotificationHandler(name = "NOTIFICATION_RELOGIN_FOR_PASSWORD_TOO_LONG")
    private void onPasswordTooLong() {
        // This retries the user login only when the adapter reports that it adjusted the password
        // for the too-long case.
        if (loginAdapter.setPasswordForTooLong()) {
            loginForUser();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This consumes the static flag once, so the re-login dialog appears on a single start
        // only.
        if (pendingSettingsDone) {
            pendingSettingsDone = false;
            new CommonDialog(context).setContent("请重新登录").setTitle("服务器设置完成").setOneButton("确定").show();
        }
    }

    public static String getEntName(EntAccount ent) {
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
            loginAdapter.onSMSBack(body);
            lastSmsMsgTime = when;
        }
    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long eupgrade) {
        handler.removeCallbacks(connectTimeoutRunnable);
        loginFinished = true;
        Logger.debug("onLoginSucc");
        // This unregisters this activity's handlers before navigating, so no later login
        // notification reaches this finished screen.
        NotificationCenter.clearHandlers(this);

        unbanLoginInput();

        Intent intent = getIntent();
        intent.putExtra("isLogin", true);
        ActivityNavigator.gotoMain(context, intent);
    }

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int code, String message) {
        handler.removeCallbacks(connectTimeoutRunnable);
        loginFinished = true;
        unbanLoginInput();
        // Only code 311 leaves the screen. It passes the credentials currently in the adapter,
        // plus the mobile held by LoginModel, to the code receiver. Every other code only releases
        // the input.
        if (code == 311) {
            ActivityNavigator.gotoCodeReceiver(context,
                    loginAdapter.getBuin(),
                    loginAdapter.getUser(),
                    loginAdapter.getPassword(),
                    LoginModel.getInstance().getMoible(),
                    loginAdapter.getMode());
        }
    }

    @NotificationHandler(name = "kFetchEnterpriseList")
    public void onEnterpriseList(ArrayList<EntAccount> list) {
        // With more than one enterprise, the user picks one in the fragment, sorted by enterprise
        // name, and the code is requested from setEnterprise. With exactly one, the code is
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
            LoginModel.getInstance().requestLoginSmsCode(loginAdapter.getMobile(), list.get(0).getBuin());
            multiEnterprise = false;
        } else {
            multiEnterprise = false;
            unbanLoginInput();
            loginAdapter.onFecthEnterprise(false, 0);
        }
    }

    @NotificationHandler(name = "kSendSmsLoginCodeFailed")
    private void onSendSmsLoginCodeFailed(int errCode, String msg) {
        unbanLoginInput();
        loginAdapter.onFecthEnterprise(false, 0);
        ResultHelper.getInstance(context).setResult("获取验证码失败", errCode, msg);
    }

    @NotificationHandler(name = "kSendSmsLoginCodeSucc")
    private void onSendSmsLoginCodeSucc(int mode, int expire) {
        unbanLoginInput();
        loginAdapter.onFecthEnterprise(true, expire);
        // This keys the record by the mobile as it is now, together with whether the
        // multi-enterprise path produced it. doMobileLogin reads the record later to pick the
        // login call, and isRequestSMSCode reads it to tell whether a code was already requested.
        smsSentMap.put(loginAdapter.getMobile(), multiEnterprise);
    }

    @NotificationHandler(name = "kVerifySmsCodeSuccess")
    private void onVerifySmsCodeSuccess() {
        // selectedEnterprise is set only by setEnterprise. This handler relies on an enterprise
        // having been picked before verification succeeds.
        ActivityNavigator.gotoVerifyPassword(this,
                selectedEnterprise.getEntName(),
                getEntName(selectedEnterprise),
                selectedEnterprise.getAccount());
        unbanLoginInput();
        loginAdapter.onVerifyPassword();
    }

    @NotificationHandler(name = "kVerifySmsCodeFailed")
    private void onVerifySmsCodeFailed(int errCode, String msg) {
        unbanLoginInput();
        ResultHelper.getInstance(context).setResult(errCode, msg);
    }

    public void setEnterprise(EntAccount ent) {
        selectedEnterprise = ent;
        LoginModel.getInstance().requestLoginSmsCode(loginAdapter.getMobile(), ent.getBuin());
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getBuin() {
        return buin;
    }

    public String getMobile() {
        return mobile;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isRequestSMSCode(String mobile) {
        return smsSentMap.containsKey(mobile);
    }

    private void banLoginInput() {
        setLoginInputBanned(true);
    }

    private void setLoginInputBanned(boolean banned) {
        loginAdapter.banAll(banned);
        loginInputBanned = true;
    }

    private void unbanLoginInput() {
        loginAdapter.releaseAll();
        loginInputBanned = false;
    }

    public void loginforMobile() {
        if (!StringUtils.isEmptyOrNull(DeviceUtils.getDeviceIdFromLocal(this))) {
            doMobileLogin();
        } else {
            PermissionHelper.checkPermission(new PermissionHelper.Callback() {
                @Override
                public Activity getActivity() {
                    return YouduApp.currentActivity();
                }

                @Override
                public void onPermissionsGranted(int requestCode) {
                    super.onPermissionsGranted(requestCode);
                    doMobileLogin();
                }

                @Override
                public void showRationaleForPermission(PermissionRequest request, int requestCode) {
                    showRationaleDialog(requestCode, request);
                }
            }, PermissionHelper.PHONE_PERMISSIONS, 2, true);
        }
    }

    private void doMobileLogin() {
        String mobile = loginAdapter.getMobile();
        String code = loginAdapter.getSMSCode();
        LoginRecorder.beginLogin(4);
        // A mobile that was sent a code while several enterprises matched takes the
        // multi-enterprise login; a mobile never sent a code, or sent one for a single enterprise,
        // takes the plain mobile login. The containsKey check comes first so that get() never
        // unboxes a null.
        if (smsSentMap.containsKey(mobile) && smsSentMap.get(mobile)) {
            LoginModel.getInstance().loginForMobileWithMultiEnterprise(code);
        } else {
            LoginStatistics.onLoginStart(4);
            LoginModel.getInstance().loginForMobile(code);
        }
        banLoginInput();
        loginFinished = false;
        // This arms the 30 s (30 * 1000 ms) timeout. loginFinished is cleared just above, so the
        // runnable only fails the login if neither the success nor the failure handler has run by
        // then. Both handlers remove it again.
        handler.postDelayed(connectTimeoutRunnable, 30 * 1000);
    }

    public void loginForUser() {
        if (!StringUtils.isEmptyOrNull(DeviceUtils.getDeviceIdFromLocal(this))) {
            doLoginForUser();
        } else {
            PermissionHelper.checkPermission(new PermissionHelper.Callback() {
                @Override
                public Activity getActivity() {
                    return YouduApp.currentActivity();
                }

                @Override
                public void onPermissionsGranted(int requestCode) {
                    super.onPermissionsGranted(requestCode);
                    doLoginForUser();
                }

                @Override
                public void showRationaleForPermission(PermissionRequest request, int requestCode) {
                    showRationaleDialog(requestCode, request);
                }
            }, PermissionHelper.PHONE_PERMISSIONS, 2, true);
        }
    }

    public void doLoginForUser() {
        LoginStatistics.onLoginStart(1);

        String user = loginAdapter.getUser();
        int buin = loginAdapter.getBuin();
        String password = loginAdapter.getPassword();
        // This records whether the password has more than 15 characters, for example 16 characters
        // sets it true. The flag is static, so it keeps the value from the most recent attempt
        // until the next login.
        longPassword = password.length() > 15;
        LoginRecorder.beginLogin(1);
        // This bans input only after the request has been handed to the model. The timeout is
        // armed last, as in doMobileLogin.
        LoginModel.getInstance().loginForUser(user, buin, password);
        banLoginInput();
        loginFinished = false;
        handler.postDelayed(connectTimeoutRunnable, 30 * 1000);
    }

    public void initLoginInfo() {
        mobile = "";
        userName = "";
        buin = "";
        AccountInfo accountInfo = AccountStore.getInstance().getLastAccountInfo();
        if (accountInfo != null) {
            // A buin of 0 counts as unset and leaves the field empty. Empty or null names and
            // mobiles likewise keep "".
            if (accountInfo.GetBuin() != 0) buin = "" + accountInfo.GetBuin();
            if (!StringUtils.isEmptyOrNull(accountInfo.GetUserName())) userName = accountInfo.GetUserName();
            if (!StringUtils.isEmptyOrNull(accountInfo.GetMobile())) mobile = accountInfo.GetMobile();
        }
    }

    public void requestSMSCode() {
        setLoginInputBanned(false);
        LoginModel.getInstance().fetchEnterpriseInfo(loginAdapter.getMobile());
    }

    public void showWhatWrite(View v) {
        whatWriteShown = true;
        CommonUtils.hideKeyboard(this, v);
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        int x = loc[0];
        // The status bar height is subtracted because the tip view is laid out below it, while
        // getLocationOnScreen counts from the top of the screen.
        int y = loc[1] - CommonUtils.getStatusBarHeight(context);
        Rect rect = new Rect(x, y, x + v.getWidth(), y + v.getHeight());
        whatWriteWrapper.setVisibility(View.VISIBLE);
        whatWriteTip.setRect(rect);
        im.xinda.youdu.utils.ViewAnimations.setAlphaIn(whatWriteWrapper, 150);
    }

    public void closeWhatWrite() {
        whatWriteShown = false;
        im.xinda.youdu.utils.ViewAnimations.setAlphaOut(whatWriteWrapper, 150);
    }

    public void showWhatBan() {
        ActivityNavigator.gotoLoginBind(this);
    }

    public void showEnterpriseFragment(ArrayList<EntAccount> list) {
        // The fragment is added once and reused for later lists. The commit allows state loss
        // because this can run from a notification while the activity is not resumed.
        if (enterpriseFragment == null) {
            enterpriseFragment = new EnterpriseFragment();
            ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_enterprise_fl, enterpriseFragment)
                    .commitAllowingStateLoss();
        }
        enterpriseFragment.setList(list);
        enterpriseFragment.show(enterpriseFragmentContainer);
    }

    public void closeEnterpriseFragment(boolean multi) {
        // Closing without multiple enterprises releases the input and reports a failed fetch.
        // Closing with multiple enterprises only records the flag.
        if (!multi) {
            unbanLoginInput();
            loginAdapter.onFecthEnterprise(false, 0);
        }
        multiEnterprise = multi;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a login is in progress, every menu item is swallowed so that server settings
        // cannot change mid-login.
        if (loginInputBanned) return true;
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.login_setting:
                ActivityNavigator.gotoServerSetting(context);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_what_write_button:
                closeWhatWrite();
                break;
        }
    }

}
