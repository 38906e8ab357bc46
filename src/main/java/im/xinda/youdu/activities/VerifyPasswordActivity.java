/*
 * Collects the password for the account passed in the intent, shows the enterprise and user names,
 * and submits a mobile login through LoginManager. Submitting shows the spinner, disables the
 * button and schedules a 30-second timeout on uiHandler. The success and failure notification
 * handlers both cancel that timeout. The timeout itself disconnects, stops relogin and reuses the
 * failure path. A relogin notification for an over-long password cuts the text to 15 characters
 * and submits again, and onDestroy drops any pending timeout.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.xinda.youdu.app.YouduApp;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.g.ErrorReporter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.LoginManager;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.widget.ColorGradButton;

/**
 *  输入密码确认登录
 */
public class VerifyPasswordActivity extends BaseActivity {

    /**
     * Filled from the intent extras "enterprise", "user" and "account"; only account is sent to
     * the server, the other two are just displayed.
     */
    private String enterprise; //=> 企业名
    private String userName; //=> 用户名
    private String account; //=> 登录用户名

    private TextView enterpriseText;
    private TextView userNameText;

    private EditText passwordInput;
    private ImageButton clearPasswordButton;

    private ColorGradButton verifyButton;
    private ProgressBar progressBar;

    /**
     * Created with the activity, so the timeout posted here runs on the same thread as the view
     * updates it makes.
     */
    private Handler uiHandler = new Handler();
    /**
     * Calls onLoginFail(0, "") directly, so a timeout restores the button and hides the spinner
     * exactly as a real failure notification would, and then reports the timeout message.
     */
    Runnable loginTimeoutTask = new Runnable() {
        @Override
        public void run() {
            ModelManager.getAppModel().disconnectAndStopRelogin();
            onLoginFail(0, "");
            ErrorReporter
                   .getInstance(YouduApp.currentActivity())
                   .setResult(0, "连接服务器超时");
        }
    };

    @Override
    public boolean handleIntent(Intent intent) {
        enterprise = intent.getStringExtra("enterprise");
        userName = intent.getStringExtra("user");
        account = intent.getStringExtra("account");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_verify_password;
    }

    @Override
    public void initSetting(ActionBarSettings ret) {
        ret.showNavigation = true;
        ret.title = "登录确认";
        ret.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {

        enterpriseText = (TextView) findViewById(R.id.verify_enterprise_textview_textview);
        userNameText = (TextView) findViewById(R.id.verify_user_name_textview);

        passwordInput = (EditText) findViewById(R.id.verify_password);
        clearPasswordButton = (ImageButton) findViewById(R.id.verify_password_del);

        verifyButton = (ColorGradButton) findViewById(R.id.verify_button);
        progressBar = (ProgressBar) findViewById(R.id.verify_progressBar);
    }

    @NotificationHandler(name = "NOTIFICATION_RELOGIN_FOR_PASSWORD_TOO_LONG")
    private void onPasswordTooLong(){
        String password = passwordInput.getText().toString();
        // Acts only when the current text is longer than 15 characters; a 20-character entry
        // becomes its first 15 characters and is submitted again, and login() then sets
        // longPassword to false because the length is now exactly 15.
        if(password.length() > 15){
            passwordInput.setText(password.substring(0, 15));
            login();
        }
    }

    @Override
    public void bindDataAndSetListeners() {
        enterpriseText.setText(enterprise);
        userNameText.setText(userName);

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the button enabled only while at least one character is present, so an
                // empty password cannot be submitted; clearing via the clear button fires this
                // watcher too and hides the clear button.
                if(passwordInput.getText().toString().length() > 0){
                    clearPasswordButton.setVisibility(View.VISIBLE);
                    verifyButton.setFocus(true);
                    verifyButton.setEnabled(true);
                }else {
                    clearPasswordButton.setVisibility(View.GONE);
                    verifyButton.setFocus(false);
                    verifyButton.setEnabled(false);
                }
            }
        });

        clearPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordInput.setText("");
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login(){
        showLoadingState();
        // The 30,000 ms timeout is posted before the login request, so a failure notification
        // arriving at any point after the call finds it and can cancel it.
        uiHandler.postDelayed(loginTimeoutTask,1000 * 30);
        String passwrod = passwordInput.getText().toString();
        LoginActivity.longPassword = passwrod.length() > 15; //=> 设置16位以上设置标志
        LoginManager.getInstance().loginForMobileWithAccount(account, passwrod);
    }

    /**
     * 登录成功
     */
    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long lastUpdateDate) {
        // On success the button is left disabled and the activity closes straight away.
        uiHandler.removeCallbacks(loginTimeoutTask);
        progressBar.setVisibility(View.GONE);
        finish();
    }

    /**
     * 登录失败
     * @param errCode
     * @param errMsg
     */
    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int errCode, String errMsg) {
        uiHandler.removeCallbacks(loginTimeoutTask);
        hideLoadingState();
    }

    private void showLoadingState(){
        progressBar.setVisibility(View.VISIBLE);
        verifyButton.setEnabled(false);
        verifyButton.setFocus(false);
    }

    private void hideLoadingState(){
        progressBar.setVisibility(View.GONE);
        verifyButton.setEnabled(true);
        verifyButton.setFocus(true);
    }

    @Override
    protected void onDestroy() {
        // Without this, the timeout could still fire after the activity is destroyed and touch its
        // views.
        uiHandler.removeCallbacks(loginTimeoutTask);
        super.onDestroy();
    }

    @Override
    public void setPart() {

    }
}
