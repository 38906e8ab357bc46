/*
 * Decodes a hex token from the launching intent into UTF-8 JSON, then uses its fields to save a
 * server setting and start a login with the login key it carries. If no account is signed in, it
 * opens the login screen and starts that login at once. Otherwise it shows a non-cancellable
 * dialog and logs out first, and the logout result notification then does the same two steps. When
 * the login success notification arrives, it stops listening for notifications and opens the main
 * screen with its own intent marked as a login.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.lib.codec.HexCodec;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.stats.StatsTracker;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.widget.LoadingDialog;
import im.xinda.youdu.utils.ResourceUtils;

public class ReverseLoginActivity extends BaseActivity {
    private ImageView loadingImage;
    private TextView loadingText;
    private String token;
    private JSONObject loginInfo;

    @Override
    public boolean handleIntent(Intent intent) {
        // The token is expected to be hex-encoded UTF-8 JSON, which initData decodes.
        token = intent.getExtras().getString("token");
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.reverse_login;
    }

    @Override
    public void applyOptions(ToolbarConfig config) {
        config.showToolbar = true;
    }

    @Override
    public void initViews() {
        loadingImage = (ImageView) findViewById(R.id.loading);
        loadingText = (TextView) findViewById(R.id.loading_text);
        String appNameShort = ResourceUtils.getAppName();
        // The waiting message is filled in with the app's short name.
        loadingText.setText(ResourceUtils.getString(R.string.fs_logining_please_wait, appNameShort));
        // Only starts the spinning animation on the loading image.
        selectSessionTab();
    }

    @Override
    public void initData() {
        String scanKey = null;
        try {
            // If decoding fails, the error is only logged and scanKey stays null when it is handed
            // to the JSON parser.
            scanKey = new String(HexCodec.fromHex(token), "UTF-8");
        } catch (Exception e) {
            LogUtils.error(ResourceUtils.getString(R.string.wrong_login_info));
        }

        // The parsed object is kept for reverseLogin, which may run later from the logout handler.
        loginInfo = JSON.parseObject(scanKey);
        openScanShortcut();
    }

    // Starts the login with the handed-over key, once no account is signed in here.
    private void reverseLogin() {
        ContactInfo contact = new ContactInfo();
        // The server setting travels in a ContactInfo whose fields hold the JSON values. avatarUrl
        // and title take buin as text, name takes dnshost, and email takes dnsport as text.
        // getIntValue gives 0 for a missing key, so a token without buin stores "0".
        contact.avatarUrl = "" + loginInfo.getIntValue("buin");
        contact.name = loginInfo.getString("dnshost");
        contact.email = "" + loginInfo.getIntValue("dnsport");
        contact.title = "" + contact.avatarUrl;
        contact.phone = "";
        String loginKey = loginInfo.getString("loginkey");
        // The server setting is saved before the login call is made with the same buin.
        SettingsModel.getInstance().saveServerSetting(contact);
        SettingsModel.getInstance().reverseLogin(loginKey, loginInfo.getIntValue("buin"));

        StatsTracker.getInstance().markLoginStart(6);
    }

    @Override
    public void loadData() {

    }

    private LoadingDialog loadingDialog;

    private void openScanShortcut(){
        if (!SettingsModel.isAuthed()) {
            ActivityLauncher.openLoginAsLogout(this);
            reverseLogin();
        } else {
            // logout the last account first
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
                loadingDialog.disableCancel();
            }
            loadingDialog.show(ResourceUtils.getString(R.string.logining_out));
            SettingsModel.getInstance().logout();
        }
    }

    @NotificationHandler(name = "onLogoutResult")
    private void onLogout(int totalSessionUnread) {
        // Acts only when a dialog exists, that is, when the logout was started by openScanShortcut
        // in this activity.
        if (loadingDialog != null) {
            loadingDialog.dismissIfShowing();
            ActivityLauncher.openLoginAsLogout(this);
            reverseLogin();
        }
    }

    public void selectSessionTab() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading);
        loadingImage.startAnimation(animation);
    }

    @NotificationHandler(name = "kLoginSuccNotification")
    private void onLoginSucc(Long localized) {
        // Unregisters before navigating, so later login or logout notifications no longer reach
        // this activity.
        NotificationCenter.unregister(this);
        Intent intent = getIntent();
        // The activity's own intent is reused, with isLogin set to true, as the intent for the
        // main screen.
        intent.putExtra("isLogin", true);
        ActivityLauncher.startMainWithIntent(this, intent);
    }

    @NotificationHandler(name = "kLoginFailNotification")
    private void onLoginFail(int errorCode, String errors) {

    }
}
