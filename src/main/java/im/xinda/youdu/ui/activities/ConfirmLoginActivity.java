/*
 * Shows a screen asking the user to approve or decline a login on another client, identified by
 * the "ctype" and "uuid" intent extras. The login type picks the title string and icon, and each
 * button sends a decision through the login model's confirmLogin: 1 for confirm, 0 for decline.
 * The outcome comes back through the kNotificationConfirmQrCode notification, which closes the
 * screen on success or offers a retry on failure. The screen slides in from the bottom in loadData
 * and slides out to the bottom through the overridden finish.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.utils.CommonUiUtils;
import im.xinda.youdu.utils.ResourceUtils;

public class ConfirmLoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView closeTextView;
    private TextView cancelTextView;
    private TextView confirmTextView;
    private TextView titleTextView;
    private ImageView iconImageView;

    /**
     * Read from the "ctype" extra, where -1 means the extra was absent. Any value outside 0 to 3
     * makes initData close the screen.
     */
    private int loginType;
    private String uuid;

    @Override
    public boolean handleIntent(Intent intent) {
        loginType = intent.getIntExtra("ctype", -1);
        uuid = intent.getStringExtra("uuid");

        // Returns true only when no login type was passed; every other value, including
        // unsupported ones, continues into normal setup.
        if (loginType == -1)
            return true;
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.confirm_login;
    }

    @Override
    public void applyOptions(ToolbarConfig options) {
        options.showToolbar = true;
        options.title = ResourceUtils.getString(R.string.login_confirm);
        options.navigationIcon = BaseActivity.NavigationIcon.CLOSE;
    }

    @Override
    public void initViews() {
        CommonUiUtils.instance.setStatusBarColor(getWindow(), Color.WHITE, false);

        closeTextView = findViewById(R.id.confirm_login_close_text_view);
        cancelTextView = findViewById(R.id.confirm_login_cancel_text_view);
        confirmTextView = findViewById(R.id.confirm_login_confirm_text_view);
        titleTextView = findViewById(R.id.confirm_login_title_text_view);
        iconImageView = findViewById(R.id.confirm_login_icon_image_view);
    }

    @Override
    public void initData() {
        closeTextView.setOnClickListener(this);
        confirmTextView.setOnClickListener(this);
        cancelTextView.setOnClickListener(this);

        if (loginType == 0) {
            titleTextView.setText(ResourceUtils.getString(R.string.login_to_web));
            iconImageView.setImageResource(R.drawable.a12000_007);

        } else if (loginType == 1) {
            titleTextView.setText(ResourceUtils.getString(R.string.login_to_windows));
            iconImageView.setImageResource(R.drawable.a12000_006);

        } else if (loginType == 2) {
            titleTextView.setText(ResourceUtils.getString(R.string.login_to_mac));
            iconImageView.setImageResource(R.drawable.a12000_014);

        } else if (loginType == 3) {
            titleTextView.setText(ResourceUtils.getString(R.string.login_to_message_monitor));
            iconImageView.setImageResource(R.drawable.a12000_039);

        } else {
            // Unsupported types, for example ctype 4, close the screen before any button can send
            // a decision.
            finish();
        }
    }

    @Override
    public void loadData() {
        overridePendingTransition(R.anim.in_from_bottom, R.anim.none_animation);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Close declines and leaves at once. Cancel also sends a decline but does not finish
            // the screen itself.
            case R.id.confirm_login_close_text_view:
                submitConfirm(false);
                finish();
                break;
            case R.id.confirm_login_confirm_text_view:
                // The screen stays open after confirming and closes only when the result
                // notification reports success.
                submitConfirm(true);
                break;
            case R.id.confirm_login_cancel_text_view:
                submitConfirm(false);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed, so the user must answer with one of the buttons instead
        // of dismissing the request.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    private void submitConfirm(boolean isComfirm) {
        // Sends the same loginType and uuid that arrived in the intent, so the decision is matched
        // to the request shown.
        AppContext.instance.getModelManager().getDeviceModel().
                reportResult(loginType, uuid, isComfirm ? 1 : 0);
    }

    @NotificationHandler(name = "kNotificationConfirmQrCode")
    private void onConfirmLoginResult(boolean isSuccess, int cType, String uuid, int webType) {
        if (isSuccess)
            finish();
        else {
            showHintView(ResourceUtils.getString(R.string.require_login_info_failed_please_retry), false);
            // After a failure the confirm button is relabelled; pressing it again sends another
            // confirmLogin with value 1.
            confirmTextView.setText(ResourceUtils.getString(R.string.login_again));
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the slide-out replaces the default close transition and
        // matches the slide-in set in loadData.
        overridePendingTransition(R.anim.none_animation, R.anim.out_to_bottom);
    }
}
