/*
 * Collects a six-character offline password twice and saves it only when both entries match. The
 * text watcher drives a two-step state held in firstPsw and secondPsw: the first complete entry is
 * stored and the field cleared, and the second is compared against it. A match stores the password
 * through the setting model, returns RESULT_OK, posts kNewOfflinePassword and closes. A mismatch
 * shakes the field, vibrates and starts over. With CreateMode 2 the screen has no navigation icon
 * and explains that a company policy requires the password.
 */
package im.xinda.youdu.ui.activities;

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
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.ResourceUtils;

public class CreatePswActivity extends BaseActivity {

    private EditText pswEditText;
    private String firstPsw;
    private String secondPsw;
    private TextView titleTextView;
    private TextView hintTextView;
    /**
     * Defaults to 1 unless the intent passes "CreateMode". Only value 2 changes behaviour, hiding
     * the navigation icon and keeping the policy hint visible.
     */
    private int createMode = 1;
    Vibrator vibrator;

    @Override
    public boolean handleIntent(Intent intent) {
        createMode = intent.getIntExtra("CreateMode", 1);
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.create_psw;
    }

    @Override
    public void applyOptions(ToolbarConfig options) {
        options.showToolbar = true;
        options.title = ResourceUtils.getString(R.string.safety_psw_setting);
        options.navigationIcon = createMode != 2 ? NavigationIcon.BACK : NavigationIcon.NONE;
    }

    @Override
    public void initViews() {
        pswEditText = (EditText) findViewById(R.id.pswEt);
        titleTextView = findViewById(R.id.tvTitle);
        hintTextView = findViewById(R.id.hint);
    }

    @Override
    public void initData() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        selectSessionTab();
        pswEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field below calls this watcher again with length 0, which does
                // nothing, so only a full six-character entry advances the state.
                if (s.length() == 6) {
                    // An empty firstPsw means this is the first entry. After a mismatch it is
                    // reset to null, so the next entry starts over.
                    if (StringUtils.isEmpty(firstPsw)) {
                        firstPsw = s.toString();
                        pswEditText.setText("");
                        titleTextView.setText(ResourceUtils.getString(R.string.please_renter_psw));
                    } else {
                        secondPsw = s.toString();
                        if (secondPsw.equals(firstPsw)) {
                            AppContext.instance.getModelManager().getDataManager().getStorage().saveOfflinePassword(firstPsw);
                            setResult(RESULT_OK);
                            NotificationCenter.post("kNewOfflinePassword");
                            finish();
                        } else {
                            // Shifts the field 5 pixels left and back. One 200 ms pass plus 3
                            // reversed repeats gives four passes, about 800 ms of shaking.
                            Animation translateAnimation = new TranslateAnimation(0, -5, 0, 0);
                            translateAnimation.setInterpolator(new OvershootInterpolator());
                            translateAnimation.setDuration(200);
                            translateAnimation.setRepeatCount(3);
                            translateAnimation.setRepeatMode(Animation.REVERSE);
                            pswEditText.startAnimation(translateAnimation);
                            vibrator.vibrate(100);
                            firstPsw = null;
                            secondPsw = null;
                            pswEditText.setText("");
                            // Restores the initial title so the user sees that the first password
                            // must be entered again.
                            selectSessionTab();
                        }
                    }
                }
            }
        });
    }

    private void selectSessionTab() {
        if (createMode == 2) {
            titleTextView.setText(ResourceUtils.getString(R.string.due_to_company_safety_policy_you_need_to_set_safety_psw));
        } else {
            titleTextView.setText(ResourceUtils.getString(R.string.safety_psw_setting));
            // The extra hint is hidden except in mode 2, where the initial title also differs.
            hintTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void loadData() {
    }

    /**
     * Back is ignored, so the screen can only be left by entering two matching passwords.
     */
    @Override
    public void onBackPressed() {
    }
}
