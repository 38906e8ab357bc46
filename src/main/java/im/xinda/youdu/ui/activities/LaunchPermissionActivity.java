/*
 * Shows a guide web page full-screen with the toolbar hidden and opens the app-details settings
 * screen over it at the same time. It reuses WebActivity's intent handling, then keeps the
 * "device" extra and clears the title.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import im.xinda.youdu.app.AppContext;

public class LaunchPermissionActivity extends WebActivity {
    private String device;
    private final String xiaomiName = "xiaomi";
    private final String huaweiName = "huawei";
    private final String samsungName = "samsung";
    private final String meizuName = "meizu";
    private Context context = this;


    @Override
    public int getLayoutId() {
        return im.xinda.youdu.fjnx.R.layout.web_full;
    }

    @Override
    public boolean readIntent(Intent intent) {
        // The parent's intent reading runs first, so the blank title set below replaces whatever
        // it set.
        super.readIntent(intent);
        device = intent.getStringExtra("device");
        title = "";
        return false;
    }

    @Override
    public void initViews() {
        toolbar.setVisibility(View.GONE);
        // The settings screen is launched right after the page load starts, so the user returns
        // from settings to the guide.
        loadUrl("https://messenger.example/android_power/index.html");
        im.xinda.youdu.ui.navigation.ActivityLauncher.openAppDetailsSettings(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onPageStarted() {

    }

    public void onPageFinished() {

    }
}
