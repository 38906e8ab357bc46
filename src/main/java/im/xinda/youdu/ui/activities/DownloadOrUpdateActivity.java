/*
 * Shows an upgrade page in a web view and turns APK downloads started from it into an in-app
 * download when the link carries version parameters. initData reads the cached upgrade info and
 * asks the upgrade model to fetch fresh info. The FetchUpgradeInfoComplted notification then loads
 * the upgrade URL if no real page URL has been set yet.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.LayoutRes;
import android.webkit.WebView;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.navigation.UpgradeManager;
import im.xinda.youdu.ui.widget.ApkDownloadNotifier;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.Map;

public class DownloadOrUpdateActivity extends WebActivity {

    private UpgradeInfo upgradeInfo;

    private Context context = this;

    @Override
    @LayoutRes
    public int getLayoutId() {
        return R.layout.upgrade_webview;
    }

    @Override
    public boolean consumeIntent(Intent intent) {
        // Super runs first so the fields set below override whatever it set from the intent.
        super.consumeIntent(intent);
        showMenu = false;
        title = ResourceUtils.getString(R.string.check_version);
        return false;
    }

    @Override
    public void initView() {
        super.initView();
    }

    @Override
    public void initData() {
        super.initData();

        upgradeInfo = AppContext.instance.getModelManager().getUpgradeModel().getUpgradeInfo();
        AppContext.instance.getModelManager().getUpgradeModel().fetchUpgradeInfo(true);
        UpgradeManager.getInstance().setFlag(true);
    }

    @Override
    public void setupWebViewSettings(WebView webView) {
        super.setupWebViewSettings(webView);

        // Links that handleDownloadUrl rejects are handed to the external browser instead.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if(!handleDownloadUrl(url)){
                ActivityLauncher.openBrowserUrl(context, url);
            }
        });
    }

    //return true if action can be handled
    private boolean handleDownloadUrl(String url) {
        // Example: "dl/app.apk?verName=x&verCode=7" splits at index 10 into base "dl/app.apk" and
        // query "verName=x&verCode=7"; with verCode numeric, the base and "x" go to the download
        // notifier.
        int start = url.indexOf("?");
        if (start == -1) {
            LogUtils.error("download apk:" + url);
            return false;
        }
        Map<String, String> result = AppCommonUtils.parseQueryParams(url.substring(start + 1, url.length()));
        if (result == null) {
            return false;
        }
        // Only the part before "?" is downloaded; the query is used just to validate and name the
        // version.
        url = url.substring(0, start);

        try{
            String versionName = result.get("verName");
            // rejects a missing or non-numeric version code
            Integer.parseInt(result.get("verCode"));
            ApkDownloadNotifier.downloadUpdate(url, versionName);
            return true;
        } catch (Exception e){
            LogUtils.error(e.toString());
        }

        return false;
    }

    @Override
    public void onPauseHook() {
    }

    @NotificationHandler(name = "FetchUpgradeInfoComplted")
    private void didFetchUpgradeInfo(UpgradeInfo info, boolean cache) {
        // Notifications not from cache leave upgradeInfo unchanged.
        if (cache) {
            upgradeInfo = info;
        }

        if (url.equals("http://") && upgradeInfo != null) {
            url = upgradeInfo.getUpgradeUrl();
            loadUrl(url);
        }
    }

}
