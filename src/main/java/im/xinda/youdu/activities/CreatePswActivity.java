/*
 * Has the user type a six-character security password twice and, when both entries match, stores
 * it through setOffLinePassword and closes. The CreateMode extra picks the variant. Mode 2 hides
 * the navigation icon and shows the policy title and the extra hint. Mode 1 opens the offline
 * settings screen after a successful save. Back presses are ignored in both modes.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.navigation.Navigator;
import im.xinda.youdu.utils.BaseActivity;

public class CreatePswActivity extends BaseActivity {
    private EditText passwordInput;
    private String firstPassword;
    private String confirmPassword;

    private TextView titleText;
    private TextView hintText2;

    Vibrator vibrator;

    /**
     * Stays 1 unless the intent supplies CreateMode; initSetting and markSessionRead read it to
     * pick the variant.
     */
    private int createMode = 1;    // default

    @Override
    public boolean handleIntent(Intent intent) {
        createMode = intent.getIntExtra("CreateMode", 1);
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.create_psw;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.notificationEnabled = true;
        settings.title = "安全密码设置";
        if(createMode == 2) {
            settings.navigationIcon = NavigationIcon.NONE;
        }else {
            settings.navigationIcon = NavigationIcon.BACK;
        }
    }

    @Override
    public void findViewIds() {
        passwordInput = (EditText) findViewById(R.id.pswEt);
        titleText = (TextView) findViewById(R.id.tvTitle);
        hintText2 = (TextView) findViewById(R.id.hint);
    }

    @Override
    public void bindDataAndSetListeners() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        markSessionRead();
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a length of exactly 6 acts. Clearing the field below fires this watcher
                // again with length 0, which does nothing.
                if (s.length() == 6) {
                    // firstPassword starts null and is reset to null after a mismatch, so the next
                    // full entry becomes the first one again.
                    if (StringUtils.isEmptyOrNull(firstPassword)) {
                        firstPassword = s.toString();
                        passwordInput.setText("");
                        titleText.setText("请再次输入密码");
                    } else {
                        confirmPassword = s.toString();
                        if (confirmPassword.equals(firstPassword)) {
                            // password is set.
                            ModelManager.getModelMgr().getDataManager().getCollectionDataManager().setOffLinePassword(firstPassword);
                            CreatePswActivity.this.finish();
                            // finish is called before the navigation, so in mode 1 the settings
                            // screen replaces this one.
                            if(createMode == 1) {
                                Navigator.gotoOfflineSetting(CreatePswActivity.this);
                            }
                        } else {
                            // Shakes the field 5 pixels left for 200 ms, played four times in all
                            // (one run plus three reversed repeats), about 800 ms, while the
                            // device vibrates for 100 ms.
                            TranslateAnimation ta = new TranslateAnimation(0, -5, 0, 0);
                            ta.setInterpolator(new OvershootInterpolator());
                            ta.setDuration(200);
                            ta.setRepeatCount(3);
                            ta.setRepeatMode(Animation.REVERSE);
                            passwordInput.startAnimation(ta);
                            vibrator.vibrate(100);

                            // Both entries are discarded so the user starts over, and
                            // markSessionRead resets the title from the re-entry prompt.
                            firstPassword = null;
                            confirmPassword = null;
                            passwordInput.setText("");
                            markSessionRead();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setPart() {

    }

    private void markSessionRead() {
        if (createMode == 2) {
            titleText.setText("公司安全策略要求\n设置安全密码");
        } else {
            titleText.setText("安全密码设置");
            hintText2.setVisibility(View.GONE);
        }
    }

    /**
     * Left empty so the back key never leaves this screen; in mode 2 there is also no navigation
     * icon to leave by.
     */
    @Override
    public void onBackPressed() {
    }
}
