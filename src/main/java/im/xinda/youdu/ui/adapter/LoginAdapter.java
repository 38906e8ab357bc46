/*
 * Runs a two-row login form. Row 0 is either account-and-password or mobile-and-SMS input, chosen
 * by loginType (0 or 1), and row 1 holds the login, mode-switch and server buttons. Binding stores
 * each holder in a field, and the other methods read those fields, so calls that touch a row need
 * that row bound first. Text watchers and touch listeners feed updateViews, refreshSmsButton and
 * updateLoginButtonState, which derive clear-button, icon and button states from the field
 * contents. SMS resend cool-downs are kept per phone number as deadlines in smsSentTimes, and a
 * Handler ticks them down once a second.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.activities.LoginActivity;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.navigation.ErrorDialogHelper;
import im.xinda.youdu.ui.config.ClientConfig;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.TextFormatter;

import java.util.HashMap;
import java.util.Map;

public class LoginAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements TextWatcher, View.OnClickListener, View.OnTouchListener {

    /**
     * Cast to LoginActivity in several methods, so it must be that activity.
     */
    private Context context;
    // inputType: 2 user, 3 password, 4 mobile, 5 sms code
    private int loginType,
                inputType;

    /**
     * Holders stored during binding; each stays null until its row is first bound. Neither input
     * holder is cleared on a mode switch, so both may be set at once.
     */
    private AccountHolder accountHolder;
    private MobileHolder mobileHolder;
    private ButtonHolder buttonHolder;

    private String lastPhone;
    /**
     * Phone number mapped to the wall-clock millisecond when another SMS may be requested. Entries
     * are removed when a countdown reaches zero or clearSmsCode runs.
     */
    private Map<String, Long> smsSentTimes;

    /**
     * Set by setLoading and kept so a later bind of row 1 shows the badge in the same state.
     */
    private boolean questionUnread;
    private Handler handler;

    /**
     * The pending countdown tick. It is removed from the handler before a new countdown starts, so
     * two tick chains never run for the same button.
     */
    private SmsCountdownTask resendTask;

    public LoginAdapter(Context context, int loginType) {
        this.context = context;
        this.loginType = loginType;
        // Handler() binds to the constructing thread's Looper, so the adapter must be built on a
        // thread that has one, such as the UI thread.
        this.handler = new Handler();
        this.smsSentTimes = new HashMap<>();
    }

    /**
     * Does nothing when the type is unchanged. Otherwise it rebinds row 0, whose view type flips
     * between 0 and 2, then refreshes the switch label and the login button state.
     */
    public void setLoginType(int loginType) {
        if (this.loginType != loginType) {
            this.loginType = loginType;
            notifyItemChanged(0);
            updateSwitchButtonText();
            updateLoginButtonState();
        }
    }

    public int getLoginType() {
        return this.loginType;
    }

    @Override
    public int getItemCount() {
        // Always exactly two rows; row 0 has a view type per login type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gives 2 (mobile row) when loginType is 1 and 0 (account row) otherwise;
        // position 1 always gives 1 (buttons row).
        return position == 0 && loginType == 1 ? 2 : position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0:
            case 2:
                if (viewType == 0) {
                    holder = new AccountHolder(View.inflate(context, R.layout.login_buin_item, null));
                } else {
                    holder = new MobileHolder(View.inflate(context, R.layout.login_mobile_item, null));
                }
                break;
            case 1:
                holder = new ButtonHolder(View.inflate(context, R.layout.login_bottom_item, null));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Switches on position rather than view type. The row-0 branch casts by loginType, which
        // matches the type getItemViewType chose. Saved values fill only empty fields, so text the
        // user typed survives a rebind.
        switch (pos) {
            case 0: {
                LoginActivity activity = (LoginActivity) context;
                String showName = activity.getCompanyName();
                if (loginType == 0) {
                    accountHolder = (AccountHolder) holder;
                    accountHolder.passwordEdit.addTextChangedListener(this);
                    accountHolder.userEdit.addTextChangedListener(this);
                    accountHolder.passwordEdit.setOnTouchListener(this);
                    accountHolder.userEdit.setOnTouchListener(this);
                    accountHolder.passwordClearButton.setOnClickListener(this);
                    accountHolder.userClearButton.setOnClickListener(this);
                    // Icons start disabled; updateButtonStates enables them once a field has
                    // content or is active.
                    accountHolder.userIcon.setEnabled(false);
                    accountHolder.passwordIcon.setEnabled(false);

                    if (accountHolder.userEdit.getText().length() == 0) {
                        accountHolder.userEdit.setText(activity.getSavedUserName());
                    }
                    if (accountHolder.passwordEdit.getText().length() == 0) {
                        accountHolder.passwordEdit.setText(activity.getSavedPassword());
                    }

                    if (showName.length() > 0) {
                        accountHolder.companyNameText.setText(showName);
                        accountHolder.companyNameText.setVisibility(View.VISIBLE);
                    } else {
                        accountHolder.companyNameText.setVisibility(View.GONE);
                    }
                } else {
                    mobileHolder = (MobileHolder) holder;
                    mobileHolder.smsCodeButton.setOnClickListener(this);
                    mobileHolder.mobileEdit.setOnTouchListener(this);
                    mobileHolder.mobileEdit.addTextChangedListener(this);
                    mobileHolder.smsCodeEdit.setOnTouchListener(this);
                    mobileHolder.smsCodeEdit.addTextChangedListener(this);
                    mobileHolder.helpLayout.setOnClickListener(this);
                    mobileHolder.mobileClearButton.setOnClickListener(this);
                    mobileHolder.smsCodeClearButton.setOnClickListener(this);
                    mobileHolder.mobileIcon.setEnabled(false);
                    mobileHolder.smsCodeIcon.setEnabled(false);

                    if (mobileHolder.mobileEdit.getText().length() == 0) {
                        mobileHolder.mobileEdit.setText(activity.getSavedMobile());
                    }

                    if (showName.length() > 0) {
                        mobileHolder.companyNameText.setText(showName);
                        mobileHolder.companyNameText.setVisibility(View.VISIBLE);
                    } else {
                        mobileHolder.companyNameText.setVisibility(View.GONE);
                    }
                }
                // Runs after the row-0 holder field is set, because focusInput reads it.
                focusInput();
                break;
            }
            case 1: {
                buttonHolder = (ButtonHolder) holder;
                buttonHolder.switchButton.setOnClickListener(this);
                buttonHolder.loginButton.setOnClickListener(this);
                buttonHolder.serverButton.setOnClickListener(this);
                // Restores the badge from questionUnread, since setLoading may have run before
                // this row existed.
                buttonHolder.questionBadge.setVisibility(questionUnread ? View.VISIBLE : View.GONE);
                updateSwitchButtonText();
                break;
            }
        }
    }

    /**
     * The label names the other mode. It does nothing before row 1 is bound, which
     * onBindViewHolder covers by calling it again.
     */
    private void updateSwitchButtonText() {
        if (buttonHolder != null) {
            buttonHolder.switchButton.setText(loginType == 1 ? ResourceUtils.getString(R.string.login_with_account) : ResourceUtils.getString(R.string.login_with_sms_verification_code));
        }
    }

    private void switchLoginType() {
        // XOR toggles between the two modes: 0 ^ 1 = 1 and 1 ^ 1 = 0. The chosen mode is saved to
        // SettingsModel.
        int newLoginType = loginType ^ 1;
        setLoginType(newLoginType);
        updateViews();
        SettingsModel.getInstance().setLoginType(newLoginType);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_login_button:
                // The login call goes out only when submitLogin validates the input; it may
                // instead open server settings and return false.
                if (submitLogin()) {
                    if (loginType == 0) {
                        ((LoginActivity) context).loginWithAccount();
                    } else {
                        ((LoginActivity) context).loginWithSmsCode();
                    }
                }
                break;
            case R.id.login_server_button:
                // Typed credentials are copied into LoginActivity's static fields before server
                // settings open, so they are not lost.
                if (accountHolder != null) {
                    LoginActivity.inputUserName = accountHolder.userEdit.getText().toString();
                    LoginActivity.inputPassword = accountHolder.passwordEdit.getText().toString();
                }
                ActivityLauncher.openServerSetting(context);
                break;
            case R.id.app_login_user_del:
                accountHolder.userEdit.setText("");
                break;
            case R.id.app_login_password_del:
                accountHolder.passwordEdit.setText("");
                break;
            case R.id.app_login_mobile_del:
                mobileHolder.mobileEdit.setText("");
                break;
            case R.id.app_login_sms_code_del:
                mobileHolder.smsCodeEdit.setText("");
                break;
            case R.id.login_switch_button :
                switchLoginType();
                break;
            case R.id.login_sms_code_second_button :
                // Disabled at once to block repeated requests until setQuestionUnread re-enables
                // it. The spinner appears before the request is sent.
                v.setEnabled(false);
                startSmsSending();
                ((LoginActivity) context).requestSmsCode();
                break;
            case R.id.login_what_ban_ll:
                ActivityLauncher.openLoginHelp(context);
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.app_login_user:
                inputType = 2;
                break;
            case R.id.app_login_password:
                inputType = 3;
                break;
            case R.id.app_login_mobile:
                inputType = 4;
                break;
            case R.id.app_login_sms_code:
                inputType = 5;
                break;
        }
        updateViews();
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable editable) {
        // One watcher serves all four fields, so any edit re-derives clear buttons, icons, the SMS
        // button and the login button.
        updateViews();
        refreshSmsButton();
        updateLoginButtonState();
    }

    public String getUserName() {
        // Needs the account row bound; getPassword instead returns null when it is not.
        return accountHolder.userEdit.getText().toString();
    }

    /**
     * Cuts the password to its first 15 characters and returns true if it cut anything; a
     * 20-character entry becomes 15. setText also fires afterTextChanged.
     */
    public boolean truncatePassword() {
        if (accountHolder != null) {
            String password = accountHolder.passwordEdit.getText().toString();
            if (password.length() > 15) {
                accountHolder.passwordEdit.setText(password.substring(0, 15));
                return true;
            }
        }
        return false;
    }

    public String getPassword() {
        return accountHolder == null ? null : accountHolder.passwordEdit.getText().toString();
    }

    public String getMobile() {
        // getMobile and getSmsCode need the mobile row bound.
        return mobileHolder.mobileEdit.getText().toString();
    }

    public String getSmsCode() {
        return mobileHolder.smsCodeEdit.getText().toString();
    }

    /**
     * In account mode with no server setting and needVpn 0, the typed credentials are stashed,
     * server settings open, and the result is false. Otherwise ErrorDialogHelper validates the
     * pair. Any loginType other than 0 or 1 gives false.
     */
    private boolean submitLogin() {
        boolean passed = false;
        switch (loginType) {
            case 0:
                int needVpn = ((LoginActivity) context).getNeedVpn();
                if (!((LoginActivity) context).hasServerSetting() && needVpn == 0) {
                    LoginActivity.inputUserName = accountHolder.userEdit.getText().toString();
                    LoginActivity.inputPassword = accountHolder.passwordEdit.getText().toString();
                    ActivityLauncher.openServerSetting(context);
                } else {
                    passed = ErrorDialogHelper.getInstance(context).checkAccountAndPassword(null, accountHolder.userEdit.getText().toString(), accountHolder.passwordEdit.getText().toString());
                }
                break;
            case 1:
                passed = ErrorDialogHelper.getInstance(context).checkPhoneAndCode(mobileHolder.mobileEdit.getText().toString(), mobileHolder.smsCodeEdit.getText().toString());
                break;
        }
        return passed;
    }

    /**
     * Shows the button only when the field has text and is the active one, and hides it when the
     * field is empty. A non-empty, inactive field keeps its current state, so updateViews hides
     * those first.
     */
    private void updateClearButton(EditText textView, ImageButton button, int type) {
        if (textView.length() > 0 && inputType == type) {
            button.setVisibility(View.VISIBLE);
        } else if (textView.length() == 0) {
            button.setVisibility(View.GONE);
        }
    }

    private void updateButtonStates() {
        if (accountHolder != null) {
            // An icon lights up while its field has content or is active. The mobile icon also
            // needs TextFormatter to accept the number as a phone number.
            accountHolder.userIcon.setEnabled(accountHolder.userEdit.getText().toString().length() > 0 || inputType == 2);
            accountHolder.passwordIcon.setEnabled(accountHolder.passwordEdit.getText().toString().length() > 0 || inputType == 3);
        }

        if (mobileHolder != null) {
            mobileHolder.mobileIcon.setEnabled(TextFormatter.isPhoneNumber(mobileHolder.mobileEdit.getText().toString()) || inputType == 4);
            mobileHolder.smsCodeIcon.setEnabled(mobileHolder.smsCodeEdit.getText().toString().length() > 0 || inputType == 5);
        }
    }

    private void updateViews() {
        // account and password mode
        if (accountHolder != null) {
            // Hiding inactive fields' buttons before updateClearButton runs ensures only the
            // active field can show one.
            if (inputType != 2) {
                accountHolder.userClearButton.setVisibility(View.GONE);
            }
            if (inputType != 3) {
                accountHolder.passwordClearButton.setVisibility(View.GONE);
            }
            updateClearButton(accountHolder.userEdit, accountHolder.userClearButton, 2);
            updateClearButton(accountHolder.passwordEdit, accountHolder.passwordClearButton, 3);
        }
        // sms mode
        if (mobileHolder != null) {
            if (inputType != 4) {
                mobileHolder.mobileClearButton.setVisibility(View.GONE);
            }
            if (inputType != 5) {
                mobileHolder.smsCodeClearButton.setVisibility(View.GONE);
            }
            updateClearButton(mobileHolder.mobileEdit, mobileHolder.mobileClearButton, 4);
            updateClearButton(mobileHolder.smsCodeEdit, mobileHolder.smsCodeClearButton, 5);
        }
        updateButtonStates();
    }

    private void focusInput() {
        EditText inputView;
        // Activates the first empty field of the current mode, or the second field when the first
        // is filled. Focus and the soft keyboard are requested on the handler 300 ms later, after
        // binding has returned.
        if (loginType == 0) {
            if (accountHolder.userEdit.getText().length() == 0) {
                inputType = 2;
                inputView = accountHolder.userEdit;
            } else {
                inputType = 3;
                inputView = accountHolder.passwordEdit;
            }
        } else {
            if (mobileHolder.mobileEdit.getText().length() == 0) {
                inputType = 4;
                inputView = mobileHolder.mobileEdit;
            } else {
                inputType = 5;
                inputView = mobileHolder.smsCodeEdit;
            }
        }
        if (inputView != null) {
            final EditText focusView = inputView;
            handler.postDelayed(() -> {
                AppCommonUtils.focusView(focusView);
                AppCommonUtils.showSoftInput(context, focusView);
                updateButtonStates();
            }, 300);
        }
    }

    /**
     * Blanks the label, greys the background and shows the spinner until setQuestionUnread reports
     * the result.
     */
    public void startSmsSending() {
        if (mobileHolder != null) {
            mobileHolder.smsCodeButton.setText("");
            mobileHolder.smsCodeLayout.setBackgroundResource(R.drawable.shape_gary_line_round);
            mobileHolder.smsProgress.setVisibility(View.VISIBLE);
        }
    }

    public void setQuestionUnread(boolean succeeded, int resendSeconds) {
        // The spinner is cleared and the button re-enabled first, so the failure branch needs no
        // further reset.
        setSmsButtonEnabled(true);
        mobileHolder.smsProgress.setVisibility(View.GONE);
        if (succeeded) {
            String phone = getMobile();
            // The deadline is now plus resendSeconds × 1000 ms; resendSeconds 60 gives a deadline
            // one minute ahead for the current number.
            smsSentTimes.put(phone, System.currentTimeMillis() + resendSeconds * 1000);
            lastPhone = phone;

            setSmsButtonEnabled(false);
            handler.removeCallbacks(resendTask);
            startCountdown(phone, resendSeconds);
        } else {
            mobileHolder.smsCodeButton.setText(ResourceUtils.getString(R.string.get_sms_verification_code));
            // On failure the label is restored and the state is re-derived from the current number
            // and any older cool-down.
            refreshSmsButton();
        }
    }

    /**
     * Forgets the cool-down for the number now in the field, so refreshSmsButton can enable the
     * button again at once.
     */
    public void clearSmsCode() {
        String phone = mobileHolder.mobileEdit.getText().toString();
        smsSentTimes.remove(phone);
        mobileHolder.smsCodeEdit.setText("");
        refreshSmsButton();
    }

    public void setSmsCode(String code) {
        mobileHolder.smsCodeEdit.setText(code);
        // Places the cursor after the filled-in code.
        mobileHolder.smsCodeEdit.setSelection(code.length());
    }

    /**
     * For a valid phone number, the remaining time is rounded up to whole seconds. Example: 2500
     * ms left gives 2 + 1 = 3, 3000 ms gives 3, and -1500 ms gives -1, which enables the button.
     * Any other input enables the button only at 11 characters and resets the label when the
     * length differs.
     */
    private void refreshSmsButton() {
        if (mobileHolder != null) {
            String phone = mobileHolder.mobileEdit.getText().toString();
            if (TextFormatter.isPhoneNumber(phone)) {
                lastPhone = phone;
                int resendSeconds = 0;
                if (smsSentTimes.containsKey(phone)) {
                    long remains = smsSentTimes.get(phone) - System.currentTimeMillis();
                    resendSeconds = (int)(remains / 1000) + (remains > 0 && remains % 1000 != 0 ? 1 : 0);
                }
                if (resendSeconds > 0) {
                    setSmsButtonEnabled(false);
                    handler.removeCallbacks(resendTask);
                    startCountdown(phone, resendSeconds);
                } else {
                    setSmsButtonEnabled(true);
                    mobileHolder.smsCodeButton.setText(ResourceUtils.getString(R.string.get_sms_verification_code));
                }
            } else {
                setSmsButtonEnabled(phone.length() == 11);
                if (phone.length() != 11) {
                    mobileHolder.smsCodeButton.setText(ResourceUtils.getString(R.string.get_sms_verification_code));
                }
            }
        }
    }

    private void startCountdown(String phone, int resendSeconds) {
        // A tick does anything only while the field still holds the same number and its entry
        // exists. If either check fails, no further tick is posted and the countdown ends
        // silently.
        if (mobileHolder.mobileEdit.getText().toString().equals(phone) && smsSentTimes.containsKey(phone)) {
            // At zero the entry is removed and the button is enabled. Otherwise the seconds left
            // are shown and the next tick is posted a second later. Starting at 3, the label reads
            // 3, 2 and 1, and after about three seconds the button is enabled again.
            if (resendSeconds == 0) {
                smsSentTimes.remove(phone);
                setSmsButtonEnabled(true);
                mobileHolder.smsCodeButton.setText(ResourceUtils.getString(R.string.get_sms_verification_code));
            } else {
                mobileHolder.smsCodeButton.setText(ResourceUtils.getString(R.string.fs_resend, "" + resendSeconds));
                resendTask = new SmsCountdownTask(phone, resendSeconds);
                handler.postDelayed(resendTask, 1000);
            }
        }
    }

    /**
     * Background, enabled state and text colour always change together. It reads mobileHolder
     * without a null check, so the mobile row must be bound.
     */
    private void setSmsButtonEnabled(boolean enabled) {
        mobileHolder.smsCodeLayout.setBackgroundResource(enabled ? R.drawable.shape_blue_round_rect : R.drawable.shape_gary_line_round);
        mobileHolder.smsCodeButton.setEnabled(enabled);
        mobileHolder.smsCodeButton.setTextColor(ContextCompat.getColor(context, enabled ? R.color.white : R.color.chat_hint));
    }

    /**
     * Stays disabled until row 1 is bound. Account mode needs both fields non-empty; mobile mode
     * also needs LoginActivity.isMobileAllowed to accept the number.
     */
    public void updateLoginButtonState() {
        boolean enabled = false;
        if (buttonHolder != null) {
            if (loginType == 0) {
                if (accountHolder != null) {
                    enabled = accountHolder.userEdit.getText().length() != 0 &&
                            accountHolder.passwordEdit.getText().length() != 0;
                }
            } else {
                if (mobileHolder != null) {
                    enabled = mobileHolder.mobileEdit.getText().length() != 0 &&
                            mobileHolder.smsCodeEdit.getText().length() != 0;
                }
                if (enabled) {
                    enabled = ((LoginActivity) context).isMobileAllowed(getMobile());
                }
            }
            buttonHolder.loginButton.setEnabled(enabled);
        }
    }

    public void setLoading(boolean loading) {
        // Stored so a later bind of row 1 shows the same badge state.
        questionUnread = loading;
        if (buttonHolder != null) {
            buttonHolder.questionBadge.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Locks every bound input and button during a login attempt. The spinner shows only when
     * inVpnStage is true. The buttons row must already be bound.
     */
    public void disableInputs(boolean inVpnStage) {
        if (accountHolder != null) {
            accountHolder.userEdit.setEnabled(false);
            accountHolder.passwordEdit.setEnabled(false);
            accountHolder.userClearButton.setEnabled(false);
            accountHolder.passwordClearButton.setEnabled(false);
        }

        if (mobileHolder != null) {
            mobileHolder.mobileEdit.setEnabled(false);
            mobileHolder.mobileClearButton.setEnabled(false);
            mobileHolder.smsCodeEdit.setEnabled(false);
            mobileHolder.smsCodeClearButton.setEnabled(false);
            mobileHolder.helpLayout.setEnabled(false);
            mobileHolder.smsCodeButton.setEnabled(false);
        }

        buttonHolder.loginButton.disable();
        buttonHolder.switchButton.setEnabled(false);
        buttonHolder.serverButton.setEnabled(false);
        buttonHolder.progressBar.setVisibility(inVpnStage ? View.VISIBLE : View.GONE);
    }

    /**
     * Instead of simply enabling everything, the SMS and login buttons are re-derived from the
     * current input, so a running cool-down or incomplete fields keep them disabled.
     */
    public void enableInputs() {
        if (accountHolder != null) {
            accountHolder.userEdit.setEnabled(true);
            accountHolder.passwordEdit.setEnabled(true);
            accountHolder.userClearButton.setEnabled(true);
            accountHolder.passwordClearButton.setEnabled(true);
        }

        if (mobileHolder != null) {
            mobileHolder.mobileEdit.setEnabled(true);
            mobileHolder.mobileClearButton.setEnabled(true);
            mobileHolder.smsCodeEdit.setEnabled(true);
            mobileHolder.smsCodeClearButton.setEnabled(true);
            mobileHolder.helpLayout.setEnabled(true);
            refreshSmsButton();
        }

        updateLoginButtonState();
        buttonHolder.switchButton.setEnabled(true);
        buttonHolder.serverButton.setEnabled(true);
        buttonHolder.progressBar.setVisibility(View.GONE);
    }

    class AccountHolder extends RecyclerView.ViewHolder {
        EditText userEdit;
        EditText passwordEdit;
        ImageButton userClearButton;
        ImageButton passwordClearButton;
        ImageView userIcon;
        ImageView passwordIcon;
        TextView companyNameText;

        public AccountHolder(View view) {
            super(view);
            userEdit = (EditText) view.findViewById(R.id.app_login_user);
            passwordEdit = (EditText) view.findViewById(R.id.app_login_password);
            userClearButton = (ImageButton) view.findViewById(R.id.app_login_user_del);
            passwordClearButton = (ImageButton) view.findViewById(R.id.app_login_password_del);
            userIcon = (ImageView) view.findViewById(R.id.app_login_user_icon);
            passwordIcon = (ImageView) view.findViewById(R.id.app_login_password_icon);
            companyNameText = (TextView) view.findViewById(R.id.conpany_name_textview);
        }
    }

    class MobileHolder extends RecyclerView.ViewHolder {
        EditText mobileEdit;
        EditText smsCodeEdit;
        ImageButton mobileClearButton;
        ImageButton smsCodeClearButton;
        ImageView mobileIcon;
        ImageView smsCodeIcon;
        LinearLayout helpLayout;
        Button smsCodeButton;
        TextView companyNameText;
        ProgressBar smsProgress;
        RelativeLayout smsCodeLayout;

        public MobileHolder(View view) {
            super(view);
            mobileEdit = (EditText) view.findViewById(R.id.app_login_mobile);
            smsCodeEdit = (EditText) view.findViewById(R.id.app_login_sms_code);
            mobileClearButton = (ImageButton) view.findViewById(R.id.app_login_mobile_del);
            smsCodeClearButton = (ImageButton) view.findViewById(R.id.app_login_sms_code_del);
            helpLayout = (LinearLayout) view.findViewById(R.id.login_what_ban_ll);
            smsCodeButton = (Button) view.findViewById(R.id.login_sms_code_second_button);
            mobileIcon = (ImageView) view.findViewById(R.id.app_login_mobile_icon);
            smsCodeIcon = (ImageView) view.findViewById(R.id.app_login_sms_code_icon);
            companyNameText = (TextView) view.findViewById(R.id.conpany_name_textview);
            smsProgress = (ProgressBar) view.findViewById(R.id.login_sms_code_progressbar);
            smsCodeLayout = (RelativeLayout) view.findViewById(R.id.login_sms_code_rl);

            // Configuration can hide the help link entirely.
            if(ClientConfig.instance.isFaqHidden()) helpLayout.setVisibility (View.GONE);
        }
    }

    class ButtonHolder extends RecyclerView.ViewHolder {
        ColorGradButton loginButton;
        ProgressBar progressBar;
        TextView switchButton;
        TextView serverButton;
        ImageView questionBadge;

        public ButtonHolder(View view) {
            super(view);
            loginButton = (ColorGradButton) view.findViewById(R.id.app_login_button);
            progressBar = (ProgressBar) view.findViewById(R.id.login_progressBar);
            switchButton = (TextView) view.findViewById(R.id.login_switch_button);
            serverButton = (TextView) view.findViewById(R.id.login_server_button);
            questionBadge = (ImageView) view.findViewById(R.id.login_question_unread);

            // Starts disabled; updateLoginButtonState enables it once the input is complete.
            loginButton.setEnabled(false);

            // Configuration can hide the mode switch for account-only login.
            if(ClientConfig.instance.isLoginAccountOnly()) switchButton.setVisibility (View.GONE);
        }
    }

    /**
     * One countdown tick. run asks startCountdown for one second fewer, and startCountdown posts
     * the next tick.
     */
    class SmsCountdownTask implements Runnable {

        private String phone;
        int secondsLeft;

        public SmsCountdownTask(String phone, int secondsLeft) {
            this.phone = phone;
            this.secondsLeft = secondsLeft;
        }

        @Override
        public void run() {
            startCountdown(phone, secondsLeft - 1);
        }
    }
}
