/*
 * Full-screen web page that shows the bundled guide.html with the header hidden and JavaScript on.
 * A JavaScript object named youdu lets the page read a device-type code and the app name, and
 * close this activity. The device name for that code comes from the intent. Opening the page
 * records the first launch through the collection data manager.
 */
package im.xinda.youdu.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.model.ModelManager;

public class LaunchPermissionActivity extends WebActivity {
    private final String xiaomiName = "xiaomi";
    private final String huaweiName = "huawei";
    private final String samsungName = "samsung";
    private final String meizuName = "meizu";
    private String deviceName;
    private Context activity = this;

    @Override
    public int getContentViewId() {
        return R.layout.web_full;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        super.handleIntent(intent);

        deviceName = intent.getStringExtra("device");
        // Empty title, since the header is hidden.
        webTitle = "";

        return false;
    }

    @Override
    public void bindDataAndSetListeners() {
        // Made transparent and gone, so the page fills the screen.
        headerView.setBackgroundColor(Color.argb(0,0,0,0));
        headerView.setVisibility(View.GONE);
        init("file:///android_asset/guide.html");
        // Marks the first launch as done as soon as the guide is shown.
        ModelManager.getModelMgr().getDataManager().getCollectionDataManager().setIsFirstLaunch();
    }

    /**
     * Left empty so no progress bar shows over the guide; stopProgressbar is empty to match.
     */
    @Override
    public void showProgressbar() {

    }
    @Override
    public void setWebSettings(WebView web) {
        web.getSettings().setJavaScriptEnabled(true);

        web.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        web.getSettings().setLoadWithOverviewMode(true);                               //自适应
        web.setWebViewClient(new WebActivity.WebClient());

        web.getSettings().setUseWideViewPort(true); // 让图片适应手机大小缩放
        web.getSettings().setDefaultTextEncodingName("utf-8");//设置编码

        // Exposed to page scripts under the name youdu; only methods marked @JavascriptInterface
        // can be called.
        web.addJavascriptInterface(new DeviceJsInterface(), "youdu");
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void stopProgressbar() {

    }

    private class DeviceJsInterface {

        /**
         * Matches the intent's device name, ignoring case: xiaomi 0, huawei 1, meizu 2, samsung 3,
         * and anything else, null included, 4.
         */
        @JavascriptInterface
        public int getDeviceType() {
            if (xiaomiName.equalsIgnoreCase(deviceName)) {
                return 0;
            } else if (huaweiName.equalsIgnoreCase(deviceName)) {
                return 1;
            } else if (meizuName.equalsIgnoreCase(deviceName)) {
                return 2;
            } else if (samsungName.equalsIgnoreCase(deviceName)) {
                return 3;
            } else {
                return 4;
            }
        }


        /**
         * Gives the page the app name from resources.
         */
        @JavascriptInterface
        public String getAppName() {
            return getResources().getString(R.string.app_name);
        }

        /**
         * Lets the page close the hosting activity from script.
         */
        @JavascriptInterface
        public void finish() {
            ((Activity) activity).finish();
        }

    }
}
