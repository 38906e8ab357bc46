/*
 * Settings every web view of the in-app browser gets: JavaScript and DOM storage on, pages fitted
 * to the screen, zoom without the on-screen buttons, caches in the app's folders.
 */
package im.xinda.youdu.ui.web;

import android.content.Context;
import android.webkit.WebSettings;

public class WebSettingsHelper {

    public static void applySettings(Context context, WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setDefaultTextEncodingName("UTF-8");
    }
}
