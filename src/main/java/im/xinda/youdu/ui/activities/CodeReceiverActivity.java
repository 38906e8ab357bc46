/*
 * Runs the SMS-code login screen. On load it starts a code send, shows a spinner and locks the
 * inputs, then waits for notifications. A send-success notification unlocks the inputs and starts
 * a per-second resend countdown. A send-failure notification, or a 10-second timeout, shows an
 * error and brings back the resend button. Incoming SMS notifications fill the code field, and
 * submitting locks the inputs again behind a 30-second timeout that the login success or failure
 * notifications cancel. The flags isBusy, sendingCode, codeSendFailed and loginDone are shared by
 * the notification handlers and the timeout runnables, so a result and its timeout don't both
 * apply their handling.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.navigation.ErrorDialogHelper;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

public class CodeReceiverActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Kept as a field so lambdas and anonymous Runnables can pass the activity as a Context to
     * dialogs and soft-input helpers.
     */
    private Context activityContext = this;
    /**
     * This one Handler runs the countdown ticks, the delayed keyboard and both timeout tasks.
     * Calling removeCallbacks on it is how a result notification cancels its pending timeout.
     */
    private Handler handler = new Handler();
    private boolean countingDown;

    private EditText codeEdit;
    private Button getCodeButton;
    private ColorGradButton submitButton;
    private ProgressBar sendProgress;
    private ProgressBar authProgress;
    private TextView tipsText;

    private String phoneNumber;
    private String userName;
    private String password;
    private int buinId;
    private int smsCodeId;
    private int loginMode;

    /**
     * True from openScanShortcut until enableInputs. While it is true, onOptionsItemSelected
     * consumes every toolbar item without acting on it.
     */
    private boolean isBusy;
    private boolean loginDone;
    /**
     * Set by whichever of the send timeout or the send-failure notification runs first, so the
     * failure handling for one send runs at most once.
     */
    private boolean codeSendFailed;
    /**
     * Stays true after a successful send as well as during one. That makes the back arrow ask for
     * confirmation before leaving.
     */
    private boolean sendingCode;
    private String sentToPhoneTip;
    /**
     * Together with lastSmsReceivedTime, this filters SMS notifications: a message is accepted
     * only if its timestamp is newer than both.
     */
    private long sendStartTime;
    private long lastSmsReceivedTime;

    @Override
    public boolean handleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Extras must be present, since getExtras returns null when there are none. The phone
        // value must also have at least four characters, or the substring below throws
        // StringIndexOutOfBoundsException.
        phoneNumber = bundle.getString("phone");
        userName = bundle.getString("userName");
        password = bundle.getString("passWord");
        buinId = bundle.getInt("buin");
        loginMode = intent.getExtras().getInt("loginMode");
        // Built once from the last four digits of the number, for example "13812345678" gives
        // "5678". onSendSmsLoginCodeSucc reuses it for every successful send.
        sentToPhoneTip = ResourceUtils.getString(R.string.fs_sms_code_sent_to_phone,
                phoneNumber.substring(phoneNumber.length() - 4, phoneNumber.length()));
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_code_receiver;
    }

    @Override
    public void applyOptions(ToolbarConfig config) {
        config.showToolbar = true;
        config.title = ResourceUtils.getString(R.string.sms_verification);
        config.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        codeEdit = (EditText) findViewById(R.id.code_edittext);
        getCodeButton = (Button) findViewById(R.id.login_getcode_button);
        submitButton = (ColorGradButton) findViewById(R.id.code_submit);
        sendProgress = (ProgressBar) findViewById(R.id.code_progressbar);
        authProgress = (ProgressBar)findViewById(R.id.auth_progressBar);
        tipsText = (TextView)findViewById(R.id.code_tips);
    }

    @Override
    public void initData() {
        getCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables submit only once at least six characters are entered: five characters
                // disables it, six or more enables it. enableInputs can still enable submit
                // whatever the length.
                submitButton.setEnabled(!(s.length() < 6));
            }

        });
    }

    @Override
    public void loadData() {
        // 发送验证码
        sendVerificationCode();
    }

    @NotificationHandler(name = "RECEIVER_NEW_SMS")
    private void handleNewSMS(String phone, long timestamp, String code) {
        // Accepts the code only if the timestamp is later than the send start and the last
        // accepted SMS, and the phone is non-null with a length other than 11. Example:
        // sendStartTime 1000, lastSmsReceivedTime 0 and timestamp 1500 is accepted. The same
        // timestamp arriving again is rejected because it is not greater than the new
        // lastSmsReceivedTime.
        if (timestamp > sendStartTime && timestamp > lastSmsReceivedTime && phone != null && phone.length() != 11) {
            codeEdit.setText(code);
            // Puts the cursor after the inserted code; code must be non-null here.
            codeEdit.setSelection(code.length());
            lastSmsReceivedTime = timestamp;
        }
    }

    /**
     * Locks every input and sets isBusy; enableInputs reverses it, except that resend stays off
     * while its countdown runs. For the spinner only the enabled state changes, not its visibility.
     */
    private void openScanShortcut() {
        isBusy = true;
        codeEdit.setEnabled(false);
        getCodeButton.setEnabled(false);
        submitButton.setEnabled(false);
        sendProgress.setEnabled(false);
    }

    private void enableInputs() {
        isBusy = false;
        codeEdit.setEnabled(true);
        getCodeButton.setEnabled(!countingDown);
        submitButton.setEnabled(true);
        sendProgress.setEnabled(true);
    }



    private void enableGetCodeButton() {
        getCodeButton.setEnabled(true);
        // The text colour changes along with the enabled state, so the button also looks clickable
        // or greyed out.
        getCodeButton.setTextColor(ContextCompat.getColor(this, R.color.logo_blue));
    }

    private void disableGetCodeButton() {
        getCodeButton.setEnabled(false);
        getCodeButton.setTextColor(ContextCompat.getColor(this, R.color.chat_hint));
    }

    /**
     * Runs after a successful send: greys out resend, raises the keyboard on the code field and
     * starts the countdown from the number of seconds the server gave.
     */
    private void onCodeSent(int remaining) {
        countingDown = true;
        disableGetCodeButton();
        AppCommonUtils.showSoftInput(this, codeEdit);
        updateResendCountdown(remaining);
    }

    /**
     * Each tick shows the remaining seconds and posts itself again one second later with remaining
     * - 1. Example: 3 shows 3, 2 and 1 at one-second steps, then at 0 re-enables the button with
     * the send-again text. The chain ends only when the count reaches exactly zero, so it expects
     * a non-negative start.
     */
    private void updateResendCountdown(int remaining) {
        if (remaining == 0) {
            countingDown = false;
            enableGetCodeButton();
            getCodeButton.setText(ResourceUtils.getString(R.string.send_again));
        } else {
            getCodeButton.setText(ResourceUtils.getString(R.string.fs_resend, remaining + ""));
            handler.postDelayed(() -> {
                updateResendCountdown(remaining - 1);
            }, 1000);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the keyboard comes back whenever the screen returns to the
        // foreground. onPause hides it again.
        handler.postDelayed(() -> AppCommonUtils.showSoftInput(activityContext, codeEdit), 150);
    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long activitesVersion) {
        // loginDone is set before the timeout is removed, so loginTimeoutTask does nothing even if
        // it runs anyway. On success the screen closes.
        loginDone = true;
        handler.removeCallbacks(loginTimeoutTask);
        enableInputs();
        authProgress.setVisibility(View.GONE);
        finish();
    }

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int errorCode, String errorMsg) {
        // On failure the inputs are unlocked so the user can retry, but the screen stays open.
        loginDone = true;
        handler.removeCallbacks(loginTimeoutTask);
        enableInputs();
        authProgress.setVisibility(View.GONE);
    }

    /**
     * Fallback 30 seconds after submit: it unlocks the inputs and hides the spinner if neither
     * login notification has arrived by then.
     */
    private Runnable loginTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!loginDone) {
                loginDone = true;
                authProgress.setVisibility(View.GONE);
                enableInputs();
            }
        }
    };

    private void submitCode() {

        // loginDone is cleared so that this round's timeout will act. After this, the inputs are
        // locked, the entered text is passed to SettingsModel, and the timeout is armed.
        loginDone = false;
        openScanShortcut();
        authProgress.setVisibility(View.VISIBLE);
        SettingsModel.getInstance().proceedAccountLoginWithSmsCode(codeEdit.getText().toString());
        handler.postDelayed(loginTimeoutTask, 30 * 1000);
    }

    /**
     * Called from loadData and from the resend button. It clears codeSendFailed so a failure in
     * this round is handled again, swaps the resend button for the spinner, locks the inputs and
     * records sendStartTime for SMS filtering before arming the 10-second timeout.
     */
    private void sendVerificationCode() {
        sendingCode = true;
        tipsText.setText(ResourceUtils.getString(R.string.fs_sms_code_sending_to_phone,
                phoneNumber.substring(phoneNumber.length() - 4, phoneNumber.length())));
        codeSendFailed = false;
        sendProgress.setVisibility(View.VISIBLE);
        getCodeButton.setVisibility(View.INVISIBLE);
        openScanShortcut();
        sendStartTime = System.currentTimeMillis();
        SettingsModel.getInstance().requestExtraSmsCode();
        handler.postDelayed(sendTimeoutTask, 10 * 1000);
    }

    /**
     * Runs only if no failure notification got there first. It restores the resend button, shows
     * the failure tip and opens a dialog asking the user to resend.
     */
    private Runnable sendTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!codeSendFailed) {
                sendingCode = false;
                codeSendFailed = true;
                enableInputs();
                sendProgress.setVisibility(View.GONE);
                getCodeButton.setVisibility(View.VISIBLE);
                tipsText.setText(ResourceUtils.getString(R.string.failed_to_send_verification_code));
                new TextDialog(activityContext)
                        .setMessage(ResourceUtils.getString(R.string.failed_to_send_verification_code_please_resend))
                        .setOkText(ResourceUtils.getString(R.string.determine))
                        .show();
            }
        }
    };

    @NotificationHandler(name = "kSendSmsLoginCodeFailed")
    private void onSendSmsLoginCodeFailed(int errorCode, String errorMsg) {
        // sendingCode is cleared even when the failure was already handled, so back navigation no
        // longer asks for confirmation.
        sendingCode = false;
        if (!codeSendFailed) {
            tipsText.setText(ResourceUtils.getString(R.string.failed_to_send_verification_code));
            // Shows the server's error code and message, then cancels the pending send timeout so
            // the generic failure dialog won't also appear.
            ErrorDialogHelper.getInstance(activityContext).showError(errorCode, errorMsg);
            handler.removeCallbacks(sendTimeoutTask);
            codeSendFailed = true;
            enableInputs();
            sendProgress.setVisibility(View.GONE);
            getCodeButton.setVisibility(View.VISIBLE);
        }
    }

    @NotificationHandler(name = "kSendSmsLoginCodeSucc")
    private void onSendSmsLoginCodeSucc(int smsId, int timeoutSeconds) {
        // Unlike the failure paths, this keeps sendingCode true after the send. The smsId is
        // stored in smsCodeId.
        sendingCode = true;
        tipsText.setText(sentToPhoneTip);
        handler.removeCallbacks(sendTimeoutTask);
        smsCodeId = smsId;
        enableInputs();
        sendProgress.setVisibility(View.GONE);
        getCodeButton.setVisibility(View.VISIBLE);
        onCodeSent(timeoutSeconds);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When sendingCode is false, the home item closes the screen without asking.
        // Returning true means no toolbar item reaches the base class.
        if (!isBusy) {
            switch (item.getItemId()) {
                case android.R.id.home: {
                    if (sendingCode) {
                        new TextDialog(activityContext)
                                .setMessage(ResourceUtils.getString(R.string.code_receiving_need_time_go_back))
                                .setOkText(ResourceUtils.getString(R.string.determine))
                                .setCancelText(ResourceUtils.getString(R.string.cancel))
                                .setOnButtonClickListener(result -> {
                                    // The dialog reports the pressed button's text, so OK is
                                    // detected by comparing it with the determine string.
                                    if (result.equals(ResourceUtils.getString(R.string.determine))) {
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        finish();
                    }
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_getcode_button:
                sendVerificationCode();
                break;
            case R.id.code_submit:
                submitCode();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen leaves the foreground, matching the delayed show
        // in onStart.
        AppCommonUtils.hideSoftInput(activityContext, codeEdit);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }
}
