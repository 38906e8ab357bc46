/*
 * Shows the upgrade page in the inherited web view. It starts from the stored UpgradeInfo, then
 * asks the upgrade checker to check again. A download started from the page goes to ApkDownloader
 * when the URL carries usable version parameters. Any other download opens through
 * Navigator.gotoUrl. When the fetch-complete notification arrives, the page loads the upgrade URL
 * if no page has been loaded yet.
 */
package im.xinda.youdu.activities;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.LayoutRes;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import im.xinda.youdu.core.Navigator;
import im.xinda.youdu.core.UpgradeChecker;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.utils.DensityUtils;
import im.xinda.youdu.widget.ApkDownloader;

import java.util.Map;

/**
 * 更新下载
 */
public class DownloadOrUpdateActivity extends WebActivity {
    /**
     * Keeps a reference to the activity so the anonymous DownloadListener can pass it to
     * Navigator.
     */
    private Context context = this;

    private UpgradeInfo upgradeInfo;

    @Override
    @LayoutRes
    public int getContentViewId() {
        return R.layout.upgrade_webview;
    }

    @Override
    public boolean handleIntent(Intent intent) {
        super.handleIntent(intent);
        // Set after super.handleIntent so these values replace whatever the base class read from
        // the intent.
        titleEnabled = false;
        title = "版本更新";
        return false;
    }

    @Override
    public void findViewIds() {
        super.findViewIds();
    }

    @Override
    public void bindDataAndSetListeners() {
        super.bindDataAndSetListeners();
        // The stored info is the fallback used by didFetchUpgradeInfo when a later result reports
        // no update.
        upgradeInfo = ModelManager.getModelMgr().getDataManager().getUpgradeSqliteManager().getUpgradeInfo();
        UpgradeChecker.getInstance().checkUpgrade(true);
    }

    @Override
    public void setWebSettings(WebView webView) {
        super.setWebSettings(webView);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String downloadUrl, String s1, String s2, String s3, long l) {
                // Any URL that tryDownloadApk rejects is handed to Navigator.gotoUrl instead.
                if (!tryDownloadApk(downloadUrl)) {
                    Navigator.gotoUrl(context, downloadUrl);
                }
            }
        });
    }

    /**
     * Splits the URL at the first '?': for ".../app.apk?verName=2.0&verCode=20", url0 is
     * ".../app.apk" and the query goes to DensityUtils.getParams. A URL with no '?' or a null
     * parameter map returns false.
     */
    private boolean tryDownloadApk(String url) {
        // 返回false则点击http下载页面时，调用系统的浏览器
        int index = url.indexOf("?");
        if (index == -1) {
            Logger.error("download apk:" + url);
            return false;
        }
        String params = url.substring(index + 1, url.length());
        Map<String, String> paramMap = DensityUtils.getParams(params);
        if (paramMap == null) return false;
        String url0 = url.substring(0, index);
        try {
            String apkName = paramMap.get("verName");
            // The parsed value is discarded, so this only checks verCode. A missing or non-numeric
            // verCode throws NumberFormatException, which makes the method return false.
            Integer.parseInt(paramMap.get("verCode"));
            // Any exception from ApkDownloader is caught below as well and also returns false.
            ApkDownloader.downloadApk(url0, apkName);
        } catch (Exception e) {
            Logger.error(e.toString());
            return false;
        }
        return true;
    }

    @Override
    public void setPart() {

    }

    @NotificationHandler(name = "FetchUpgradeInfoComplted")
    private void didFetchUpgradeInfo(UpgradeInfo upgradeInfo, boolean needUpdate) {
        // Without needUpdate, the UpgradeInfo loaded from storage is kept.
        if (needUpdate) this.upgradeInfo = upgradeInfo;
        if (url.equals("http://") && this.upgradeInfo != null) {
            url = this.upgradeInfo.getUpgradeUrl();
            this.loadUrl(url);
        }
    }
}
