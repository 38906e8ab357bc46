/*
 * Asks the user to re-enter the password for an account passed in the intent and submits it as a
 * mobile login. The verify button posts a 30-second timeout task and starts the login through
 * SettingsModel. The login result comes back through notification handlers, which cancel that
 * timeout and either close the screen or restore the button. A password-too-long notification cuts
 * the entry to 15 characters and submits it again.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.navigation.ErrorDialogHelper;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.utils.ResourceUtils;

public class VerifyPasswordActivity extends BaseActivity {

    /**
     * Filled from the "enterprise", "user" and "account" intent extras. The two names are only
     * displayed, while account is what the login call receives.
     */
    private String enterpriseName, userName, account;

    private TextView enterpriseNameView, userNameView;

    private EditText passwordField;

    private ImageButton deleteButton;

    private ColorGradButton verifyButton;

    private ProgressBar progressBar;

    /**
     * Created during field initialisation, so it posts to the looper of the thread that builds the
     * activity. One instance is used both to post and to cancel loginTimeoutTask.
     */
    private Handler handler = new Handler();

    /**
     * Runs only if no login result removed it within 30 seconds. It stops the reconnect attempts,
     * resets the UI through onLoginFail with code 0, then shows the timeout error on whichever
     * activity is current.
     */
    Runnable loginTimeoutTask = () -> {
        SettingsModel.getInstance().disconnectAndStopRelogin();
        onLoginFail(0, "");
        ErrorDialogHelper.getInstance(YouduApp.getCurrentActivity()).showError(0, ResourceUtils.getString(R.string.connect_to_server_time_out));
    };


    @Override
    public boolean handleIntent(Intent intent) {
        enterpriseName = intent.getStringExtra("enterprise");
        userName = intent.getStringExtra("user");
        account = intent.getStringExtra("account");
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_verify_password;
    }

    @Override
    public void configureActionBar(ToolbarConfig config) {
        config.visible = true;
        config.title = ResourceUtils.getString(R.string.login_confirm);
        config.navigationIcon = NavigationIcon.BACK;

    }

    @Override
    public void initView() {
        enterpriseNameView = (TextView) findViewById(R.id.verify_enterprise_textview_textview);
        userNameView = (TextView) findViewById(R.id.verify_user_name_textview);
        passwordField = (EditText) findViewById(R.id.verify_password);
        deleteButton = (ImageButton) findViewById(R.id.verify_password_del);
        verifyButton = (ColorGradButton) findViewById(R.id.verify_button);
        progressBar = (ProgressBar) findViewById(R.id.verify_progressBar);
    }

    @NotificationHandler(name = "NOTIFICATION_RELOGIN_FOR_PASSWORD_TOO_LONG")
    private void onPasswordTooLong(){
        String password = passwordField.getText().toString();
        // With 15 characters or fewer this does nothing. A 20-character entry becomes its first
        // 15, so the resubmission sets passwordTooLong to false, because 15 is not greater than
        // 15.
        if(password.length() > 15){
            passwordField.setText(password.substring(0,15));
            submitPassword();
        }
    }

    @Override
    public void initData() {
        enterpriseNameView.setText(enterpriseName);
        userNameView.setText(userName);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the verify button disabled while the field is empty, so the click path
                // cannot submit an empty password.
                if (passwordField.getText().toString().length() > 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                    verifyButton.setEnabled(true);
                } else {
                    deleteButton.setVisibility(View.GONE);
                    verifyButton.setEnabled(false);
                }
            }
        });
        deleteButton.setOnClickListener(v -> passwordField.setText(""));
        verifyButton.setOnClickListener(v -> submitPassword());
    }

    private void submitPassword(){
        showLoading();
        // Armed before the login call so a request that never answers still ends the loading
        // state. Repeated submits post the runnable again, and removeCallbacks drops every pending
        // post of it at once.
        handler.postDelayed(loginTimeoutTask, 30 * 1000);
        String password = passwordField.getText().toString();
        // Stored in a static on LoginActivity so that screen can read whether the attempted
        // password exceeded 15 characters.
        LoginActivity.passwordTooLong = password.length() > 15;
        SettingsModel.getInstance().proceedMobileLoginWithAccount(account, password);

    }

    @Override
    public void loadData() {

    }

    @Override
    protected void onDestroy() {
        // Prevents the timeout from firing after the activity is gone.
        handler.removeCallbacks(loginTimeoutTask);
        super.onDestroy();
    }

    //登录成功
    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long seq) {
        handler.removeCallbacks(loginTimeoutTask);
        // Only the progress bar is reset, because the activity finishes right after.
        progressBar.setVisibility(View.GONE);
        finish();
    }

    //登陆失败
    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int code, String info) {
        handler.removeCallbacks(loginTimeoutTask);
        // hideLoading re-enables the verify button so the user can try again.
        hideLoading();
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        verifyButton.startLoading();
    }

    private void hideLoading() {
        progressBar.setVisibility(View.GONE);
        verifyButton.setEnabled(true);
    }
}
