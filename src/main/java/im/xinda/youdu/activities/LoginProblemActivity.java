/*
 * Lets a user who cannot log in leave a mobile number for a callback, or place a call from the
 * call row. Typing enables submit only at exactly 11 characters. Submitting validates the trimmed
 * number and sends it through FeedbackServiceImpl, together with the last account's buin and gid
 * and the current log file. The FEEDBACK_NOTIFICATION result then shows a success or failure
 * dialog. The isQuestion extra changes only the title.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.dialog.MessageDialog2;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.helper.Navigator;
import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.AccountManager;
import im.xinda.youdu.model.FeedbackService;
import im.xinda.youdu.model.FeedbackServiceImpl;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.DensityUtils;
import im.xinda.youdu.utils.StringUtils2;
import im.xinda.youdu.widget.ColorGradButton;

import java.util.ArrayList;

public class LoginProblemActivity extends BaseActivity implements View.OnClickListener {

    private EditText phoneInput;
    FeedbackService feedbackService;
    private ColorGradButton submitButton;
    private Context context = this;
    /**
     * Taken from the "isQuestion" extra, defaulting to true; it chooses between the two action bar
     * titles.
     */
    private boolean isQuestion;
    private TextView copyrightText;
    /**
     * Handler bound to the creating thread, used to delay the keyboard in onStart.
     */
    private Handler handler = new Handler();
    private RelativeLayout callLayout;

    @Override
    public boolean handleIntent(Intent intent) {
        isQuestion = intent.getBooleanExtra("isQuestion", true);
        feedbackService = new FeedbackServiceImpl();
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_login_question;
    }

    @Override
    public void initSetting(ActionBarSettings setting) {
        setting.notificationEnabled = true;
        setting.title = isQuestion ? "登录遇到问题" : "开通服务";
        setting.navigationIcon = NavigationIcon.CLOSE;
    }

    @Override
    public void findViewIds() {
        phoneInput = (EditText) findViewById(R.id.app_question_phone);
        submitButton = (ColorGradButton) this.findViewById(R.id.question_submit);
        callLayout = (RelativeLayout) this.findViewById(R.id.question_call);
        copyrightText = (TextView) findViewById(R.id.copy_right_textview);

        // Both the call row and the submit button use this activity as their click listener.
        callLayout.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void bindDataAndSetListeners() {
        // Starts disabled because the field starts empty; from then on the watcher controls it.
        submitButton.setEnabled(false);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length is untrimmed, so 11 characters that include spaces still enable the
                // button; the real check is checkMobile on the trimmed text at submit.
                if (s.length() != 11) {
                    submitButton.setFocus(false);
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setFocus(true);
                    submitButton.setEnabled(true);
                }
            }
        });

        if (getResources().getBoolean(R.bool.hide_terms)) {
            copyrightText.setVisibility(View.GONE);
        }

    }

    @Override
    public void setPart() {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Posted with a 500 ms delay on the main-thread handler, so focus and the soft keyboard
        // are requested some time after the screen has started.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DensityUtils.viewGetFocus(phoneInput);
                DensityUtils.showKeyboard(context, phoneInput);
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.question_call:
                Navigator.gotoCall(context, "400-555-0123");
                break;
            case R.id.question_submit:
                DensityUtils.hideKeyboard(context, phoneInput);
                String phone = phoneInput.getText().toString().trim();
                //校验
                if (StringUtils2.checkMobile(phone)) {
                    // Without a saved account both ids are sent as "0"; otherwise they come from
                    // the last logged-in account.
                    String mBuin = "0";
                    String mGid = "0";
                    AccountInfo accountInfo = AccountManager.getInstance().getLastAccountInfo();
                    if (accountInfo != null) {
                        mBuin = String.valueOf(accountInfo.GetBuin());
                        mGid = String.valueOf(accountInfo.GetGid());
                    }
                    // The outcome is not returned here; it arrives later in
                    // onFeedBackNotification.
                    feedbackService.sendFeedBackInfo(mBuin, mGid,
                            Logger.getCurrentLogFile(), new ArrayList<>(), "登录遇到问题", phone);
                } else {
                    MessageDialog2 md2 = new MessageDialog2(context);
                    md2.setContent("手机号码有误,请重新输入")
                            .setTitle("温馨提示")
                            .setOneButton("确认")
                            .show();
                }
                break;
        }
    }

    @NotificationHandler(name = "FEEDBACK_NOTIFICATION")
    void onFeedBackNotification(boolean result) {
        // Both branches clear the field, which drops its length to 0 and makes the watcher disable
        // submit again.
        if (result) {
            MessageDialog2 dialog = new MessageDialog2(context);
            dialog.setContent("我们的工作人员会尽快与你联系")
                    .setTitle("提交成功")
                    .setOneButton("知道了")
                    .show();
            phoneInput.setText("");
        } else {
            MessageDialog2 dialog = new MessageDialog2(context);
            dialog.setContent("请检查网络连接是否正常")
                    .setTitle("提交失败")
                    .setOneButton("知道了")
                    .show();

            phoneInput.setText("");
        }
    }

}
