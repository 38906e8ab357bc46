/*
 * Locks the app behind a six-character offline password and opens the main screen when it matches.
 * Input is checked as soon as six characters are typed. A mismatch shakes the field, vibrates and
 * clears it, and the failure count is kept in storage so it survives restarts. A third failure
 * clears the offline password, sends the user to login and queues a one-time dialog explaining the
 * limit.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Context;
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

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.dialog.CountdownDialog;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;

public class EnterPswActivity extends BaseActivity {
    private EditText pswEditText;
    private TextView hintView;
    private TextView titleView;

    private Vibrator vibrator;
    /**
     * Loaded from storage in initView, so failures from earlier visits still count toward the
     * limit of 3.
     */
    private int wrongCount = 0;

    @Override
    public boolean consumeIntent(Intent intent) {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.enter_psw;
    }

    @Override
    public void configureToolbar(ToolbarConfig config) {

        config.visible = true;
        config.title = ResourceUtils.getString(R.string.safety_code_verification);
        // No navigation icon, and the back key is ignored below, so the screen is left only by
        // entering the password or by reaching the failure limit.
        config.navigationIcon = NavigationIcon.NONE;
    }

    @Override
    public void initView() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        pswEditText = (EditText) findViewById(R.id.pswEt);
        hintView = (TextView) findViewById(R.id.hint);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(ResourceUtils.getString(R.string.safety_code_verification));
        hintView.setVisibility(View.GONE);

        pswEditText.requestFocus();
        wrongCount = AppContext.instance.getModelManager().getDataManager().getStorage().getOfflinePswWrongCount();

        pswEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit but only acts at exactly 6 characters; clearing the field
                // after a miss comes back here with length 0 and does nothing.
                if (s.length() == 6) {//finish pwd input
                    String psw = s.toString();
                    if (AppContext.instance.getModelManager().getDataManager().getStorage().checkOfflinePassword(psw)) {//login success
                        AppContext.instance.getModelManager().getDataManager().getStorage().setOfflinePswWrongCount(0);
                        finish();
                        // The original intent is forwarded so the main screen receives whatever
                        // this activity was launched with.
                        ActivityLauncher.startMainWithIntent(EnterPswActivity.this, getIntent());
                    } else {//login fail
                        //shake psw input view
                        TranslateAnimation anim = new TranslateAnimation(0, -5, 0, 0);
                        anim.setInterpolator(new OvershootInterpolator());
                        anim.setDuration(200);
                        anim.setRepeatCount(3);
                        anim.setRepeatMode(Animation.REVERSE);
                        pswEditText.startAnimation(anim);
                        //vibrate
                        vibrator.vibrate(100);

                        pswEditText.setText("");
                        wrongCount++;
                        // The stored count drops to 0 once the limit is reached, and the offline
                        // password is cleared below. Example: stored 2, one more miss makes
                        // wrongCount 3, which stores 0 and takes the branch below.
                        AppContext.instance.getModelManager().getDataManager().getStorage().setOfflinePswWrongCount(wrongCount >= 3 ? 0 : wrongCount);
                        if (wrongCount >= 3) {
                            finish();
                            AppContext.instance.getModelManager().getDataManager().getStorage().clearOfflinePassword();
                            ActivityLauncher.openLoginAsLogout(EnterPswActivity.this);

                            SettingsModel.getInstance().resetLastAccount(true);

                            // The callback removes itself after showing the dialog once, so later
                            // activities passed to YouduApp's callbacks do not show it again.
                            YouduApp.addCallback(new ResultCallback<Activity>() {
                                @Override
                                public void onResult(Activity activity) {
                                    new CountdownDialog(activity)
                                            .setMessage(ResourceUtils.getString(R.string.wrong_psw_limit_setup_new_psw_after_login))
                                            .setPositiveText(ResourceUtils.getString(R.string.determine))
                                            .show();
                                    YouduApp.removeCallback(this);
                                }
                            });

                        }
                    }

                }
            }
        });
    }

    @Override
    public void initData() {
    }

    @Override
    public void onPauseHook() {
    }

    /**
     * Left empty so the back key cannot dismiss the password screen.
     */
    @Override
    public void onBackPressed() {
    }
}
