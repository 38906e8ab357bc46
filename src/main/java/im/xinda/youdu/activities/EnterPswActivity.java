/*
 * Blocks entry to the app until the user types the stored offline password. Back presses are
 * ignored. A check runs each time the field reaches six characters. A match resets the stored
 * failure count and opens the main screen with this activity's intent. A mismatch shakes the
 * field, vibrates, clears it and adds to a failure count kept in the "Common" preferences across
 * restarts. The third failure clears the offline password, resets the last account, opens login
 * and shows a message dialog on the activity handed to the callback.
 */
package im.xinda.youdu.activities;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import im.xinda.youdu.account.AccountCredential;
import im.xinda.youdu.app.YouduApp;
import im.xinda.youdu.dialog.MessageDialog;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.ResultCallback;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.core.Navigator;
import im.xinda.youdu.model.AccountManager;

/**
 * 验证密码
 */
public class EnterPswActivity extends BaseActivity {

    private Vibrator vibrator;

    private EditText pswEditText;
    private TextView hintView;
    private TextView titleView;


    /**
     * Overwritten from preferences in findViewIds, so failures from earlier sessions count toward
     * the limit of 3.
     */
    private int wrongCount = 0; //输入错误次数

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.enter_psw;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.enable = true;
        settings.title = "安全密码验证";
        settings.navigationIcon = NavigationIcon.NONE;
    }

    /**
     * The body is empty and super is not called, so back never leaves this screen.
     */
    @Override
    public void onBackPressed() {
        // 验证前不允许返回
    }

    @Override
    public void findViewIds() {
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // The same credential, built from the last account's info, is used to load the offline
        // password and to compare each entry.
        final AccountCredential credential = new AccountCredential(AccountManager.getInstance().getLastAccountInfo());

        ModelManager.getModelMgr().getDataManager().getCollectionDataManager().getOfflinePassword(credential);
        pswEditText = (EditText) findViewById(R.id.pswEt);
        hintView = (TextView) findViewById(R.id.hint);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText("安全密码验证");
        hintView.setVisibility(View.GONE);
        pswEditText.requestFocus();
        final SharedPreferences preferences = getSharedPreferences("Common", MODE_PRIVATE);
        wrongCount = preferences.getInt("offlinepswwrong", 0); //重启后接着计数

        pswEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an entry of exactly six characters is checked. Shorter or longer text is
                // ignored.
                if (s.length() == 6) {
                    if (ModelManager.getModelMgr().getDataManager().getCollectionDataManager().iSamePsw(credential, s.toString())) {
                        preferences.edit().putInt("offlinepswwrong", 0).apply();
                        // This gate is finished first, then the intent it received is forwarded to
                        // the main screen.
                        EnterPswActivity.this.finish();
                        Navigator.gotoMain(EnterPswActivity.this, getIntent());
                    } else {
                        // The field moves 5 px left and back, 200 ms per pass. Three reversed
                        // repeats make four passes, about 800 ms in total.
                        TranslateAnimation animation = new TranslateAnimation(0, -5, 0, 0);
                        animation.setInterpolator(new OvershootInterpolator());//添加一个插入器对象，这里用了OvershootInterpolator()
                        animation.setDuration(200);
                        animation.setRepeatCount(3);
                        animation.setRepeatMode(Animation.REVERSE);//设置为从开始点来回抖动
                        pswEditText.startAnimation(animation);
                        vibrator.vibrate(100);//震动100毫秒
                        // Clearing the field calls afterTextChanged again with length 0, which the
                        // length check skips.
                        pswEditText.setText("");
                        wrongCount++; //输入错误次数加1
                        // Reaching 3 stores 0 instead, so the next session starts fresh. For
                        // example, a stored count of 2 plus one more wrong entry gives 3, which
                        // stores 0 and takes the logout path.
                        preferences.edit().putInt("offlinepswwrong", wrongCount >= 3 ? 0 : wrongCount).apply();
                        if (wrongCount >= 3) {
                            EnterPswActivity.this.finish();
                            ModelManager.getModelMgr().getDataManager().getCollectionDataManager().clearOffLinePassword();
                            Navigator.gotoLogin(EnterPswActivity.this);
                            AccountManager.getInstance().resetLastAccount(true);

                            // The dialog is built on the activity passed to this callback, not on
                            // this finished gate. The callback is cleared right after the dialog
                            // is shown.
                            YouduApp.currentActivityWithCallback(new ResultCallback<Activity>() {
                                @Override
                                public void onFinished(Activity activity) {
                                    MessageDialog dialog = new MessageDialog(activity);
                                    dialog.setTitle("提示");
                                    dialog.setContent("已输入错误3次，请重新登录后设置新密码").setOneButton("确定").show();
                                    YouduApp.clearActivityCallBack();
                                }
                            });


                        }
                    }

                }
            }
        });

    }


    @Override
    public void bindDataAndSetListeners() {

    }

    @Override
    public void setPart() {

    }
}
