/*
 * Shows web pages in a stack of WebViews hosted by a non-swipeable ViewPager. A new window opened
 * by a user gesture is pushed on top, and back navigation pops it off again. The shared
 * PageClient, ChromeClient and DownloadHandler drive the toolbar progress bar and title, record
 * load failures in pageFailed and errorCode, and send non-http links and downloads to other apps
 * through ACTION_VIEW intents. A suspected failure is checked by pulling the page body back
 * through JsBridge before the native error page is shown. Page file-chooser requests go through a
 * list dialog, picker activities and onActivityResult, and every path ends in deliverFileResults.
 */
package im.xinda.youdu.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.support.annotation.CallSuper;
import android.support.v4.view.PagerAdapter;
import android.text.ClipboardManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.app.YouduApp;
import im.xinda.youdu.dialog.ButtonDialog;
import im.xinda.youdu.dialog.InputDialog;
import im.xinda.youdu.dialog.ListDialog;
import im.xinda.youdu.dialog.MessageDialog2;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.helper.Navigator;
import im.xinda.youdu.helper.PermissionHelper;
import im.xinda.youdu.item.ActionItem;
import im.xinda.youdu.lib.task.Executors;
import im.xinda.youdu.lib.task.Task;
import im.xinda.youdu.lib.log.Logger;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.AccountManager;
import im.xinda.youdu.model.QrcodeModel;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.utils.DensityUtils;
import im.xinda.youdu.web.WebSettingsHelper;
import im.xinda.youdu.widget.NonSwipeableViewPager;
import im.xinda.youdu.widget.OptionPopup2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The first WebView is created by init, which dereferences pagerAdapter. init therefore has to run
 * after findViewIds has built the adapter, as bindDataAndSetListeners does.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends BaseActivity {
    /**
     * url is the start address. For type 1, reload falls back to it when there is nothing to go
     * back to.
     */
    String url, title, iconPath;
    boolean showMenu = true;
    /**
     * Type 0 loads URLs directly. Type 1 sends each load through QrcodeModel.autoReplaceTag off
     * the main thread. With any other value, load does nothing.
     */
    private int type;
    /**
     * Set when the intent gave a non-empty title. It stops page titles from replacing that title.
     */
    private boolean customTitle;
    /**
     * True between onPageStarted and onPageFinished.
     */
    private boolean loading;
    /**
     * Set when the start URL is empty or autoReplaceTag returns a non-zero code. Unlike pageFailed
     * it is not reset when a page starts, so JsBridge.getSource keeps treating every later page as
     * possibly failed.
     */
    private boolean hasError;
    /**
     * The last code reported by onReceivedError. JsBridge puts it on the error page.
     */
    private int errorCode;
    /**
     * Reset by onPageStarted. It is set by either onReceivedError overload, or by onPageFinished
     * when the title matches the built-in not-found title.
     */
    private boolean pageFailed;
    private OptionPopup2 optionsPopup;
    /**
     * stopProgressbar uses this to keep the bar visible for about 500 ms after a load starts.
     */
    private long progressStartTime;
    /**
     * One bridge instance is created lazily and registered on every WebView.
     */
    private JsBridge jsBridge;
    /**
     * Stack index equals pager position: entry 0 is the root page and the top is the newest
     * window.
     */
    private Stack<WebView> webViews = new Stack<>();
    private Button reloadButton;
    private TextView errorCodeText;
    private Context context = this;
    /**
     * Set by the Lollipop+ onShowFileChooser and answered with the whole fileUris array.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Set by the openFileChooser overloads and answered with a single Uri.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Result buffer filled by onActivityResult or the cancel paths just before deliverFileResults
     * reads it.
     */
    private Uri[] fileUris = new Uri[0];
    NonSwipeableViewPager pager;
    PagerAdapter pagerAdapter;
    FrameLayout errorPageLayout;
    /**
     * These single client instances are shared by every WebView that setWebSettings configures.
     */
    PageClient pageClient = new PageClient();
    ChromeClient chromeClient = new ChromeClient();
    DownloadHandler downloadHandler = new DownloadHandler();

    @Override
    public boolean handleIntent(Intent intent) {
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        iconPath = intent.getStringExtra("iconPath");
        showMenu = intent.getBooleanExtra("showMenu", true);
        type = intent.getIntExtra("type", 0);
        // A URL containing "$token$" in any letter case forces type 1 whatever the "type" extra
        // says. For example, extra 0 with a URL containing "$TOKEN$" ends up as type 1.
        if(url != null && StringUtils.indexOfIgnoreCase(url, "$token$") != -1)
            type = 1;
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.web;
    }

    @Override
    public void initSetting(ActionBarSettings settings) {
        settings.notificationEnabled = true;
        // A missing title becomes an empty string.
        settings.title = title == null ? "" : title;
        settings.navigationIcon = NavigationIcon.CLOSE;
    }

    @Override
    public void findViewIds() {
        pager = (NonSwipeableViewPager) findViewById(R.id.viewPager);
        errorPageLayout = (FrameLayout) findViewById(R.id.errorPageFL);
        errorCodeText = (TextView) findViewById(R.id.error_code);
        reloadButton = (Button) findViewById(R.id.btnReload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebView webView = getCurrentWebView();
                if (webView != null) {
                    webView.setTag(false);
                    reload();
                }

            }
        });
        // The adapter shows webViews directly: the page count is the stack size and each page
        // object is the WebView itself, so isViewFromObject compares identity.
        pagerAdapter = new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }

            @Override
            public int getCount() {
                return webViews.size();
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                // Only detaches the view. WebViews are destroyed separately by goBack,
                // onCreateWindow, onCloseWindow and onDestroy.
                pager.removeView((View) object);
            }

            @Override
            public Object instantiateItem(View container, int position) {
                WebView w = webViews.get(position);
                pager.addView(w);
                return w;
            }
        };
        pager.setAdapter(pagerAdapter);
        // Keeps up to 20 pages on each side attached, so stacked WebViews are not torn down and
        // rebuilt while switching pages.
        pager.setOffscreenPageLimit(20);
    }

    @Override
    public void bindDataAndSetListeners() {
        // The bar is shown by its width (see setProgressbar), not by its progress value. It is
        // drawn in one solid colour on a transparent background.
        toolbarProgressbar.setProgressDrawable(getResources().getDrawable(R.color.logo_blue));
        toolbarProgressbar.setSecondaryProgress(0);
        toolbarProgressbar.setBackgroundColor(Color.argb(0, 0, 0, 0));
        if (!StringUtils.isEmptyOrNull(title)) {
            initToolbar();
            customTitle = true;
        }
        // An empty or null URL shows the error page at once. A WebView is still created and given
        // whatever toFullUrl makes of the empty string.
        if (url == null || url.length() == 0) {
            url = "";
            hasError = true;
            errorPageLayout.setVisibility(View.VISIBLE);
        }
        url = DensityUtils.toFullUrl(url);
        init(url);
    }

    public void reload() {
        // In type 1 a reload runs the tag replacement again. If canGoBack is true, the current
        // WebView's URL is reloaded through load. Otherwise the start URL is used. Type 0 and
        // every other type use a plain WebView reload.
        if (type == 1) {
            if (canGoBack())
                load(getCurrentWebView().getUrl());
            else
                load(this.url);
        } else {
            getCurrentWebView().reload();
        }
    }

    public void load(final String url) {
        // Type 0 loads into the current WebView at once. Type 1 runs autoReplaceTag on the global
        // executor, then posts back to the main executor, because WebView and view calls must
        // happen on the main thread.
        switch (type) {
            case 0:
                loadUrl(url);
                break;
            case 1:
                Executors.getGlobalExecutor().post(new Task(){

                    @Override
                    public void run() {
                        final Pair<Integer, String> p = QrcodeModel.autoReplaceTag(url);
                        Executors.getMainExecutor().post(new Task(){

                            @Override
                            public void run() {
                                // A first value of 0 means the second value is the URL to load.
                                // Any other value is shown as the code on the error page; for
                                // example, 5 gives "错误码:5" (error code: 5).
                                if(p.first == 0)
                                    loadUrl(p.second);
                                else {
                                    hasError = true;
                                    errorCodeText.setText("错误码:" + p.first);
                                    errorPageLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }});
                break;
            default:
                break;
        }
    }

    public void init(String url) {
        // The WebView is pushed and the adapter notified before load. loadUrl writes into
        // getCurrentWebView, which returns null while the stack is empty.
        webViews.add(createWebView());
        pagerAdapter.notifyDataSetChanged();
        load(url);
    }

    public void updateTitle(String title) {
        // Page titles are ignored while the intent's own title is in use.
        if (!customTitle) {
            getSupportActionBar().setTitle(title);
        }
    }

    public WebView getCurrentWebView() {
        // Returns null before the pager exists, or when the pager index is past the end of the
        // stack.
        if (pager != null && pager.getCurrentItem() < webViews.size()) {
            return webViews.get(pager.getCurrentItem());
        } else {
            return null;
        }
    }

    // Negative offset back to the nearest history entry whose URL starts with its original URL, or 0 if none
    public int getGoBackSteps(WebView webView) {
        int ret = 0;
        WebBackForwardList list = webView.copyBackForwardList();
        // The search starts one entry below the current one and walks toward the oldest.
        int index = list.getCurrentIndex() - 1;
        for (; index >= 0; index--) {
            WebHistoryItem item = list.getItemAtIndex(index);
            // Entries whose URL no longer begins with their original URL are skipped.
            if (item.getUrl().startsWith(item.getOriginalUrl())) {
                break;
            }
        }
        // Example: current index 4 and the first accepted entry at 2 gives -2. If nothing is
        // accepted, the result stays 0.
        if (index >= 0) {
            ret = index - list.getCurrentIndex();
        }
        return ret;
    }

    public boolean canGoBack() {
        // Back is available while a fullscreen custom view is showing (back hides it) or above the
        // root page (back pops). On the root page it depends on the root WebView having an entry
        // that getGoBackSteps accepts. onKeyDown uses this to decide whether to consume the back
        // key.
        if ((chromeClient != null && chromeClient.canGoBack()) || pager.getCurrentItem() > 0) {
            return true;
        } else if (pager.getCurrentItem() == 0 && webViews.size() > 0) {
            return webViews.get(0).canGoBack() && getGoBackSteps(webViews.get(0)) < 0;
        }
        return false;
    }

    public void goBack() {
        // The order is fixed: close fullscreen video first, then step back inside the current
        // WebView, then pop stacked pages.
        if (chromeClient != null && chromeClient.canGoBack()) {
            chromeClient.onHideCustomView();
            return;
        }
        // The index is clamped in case the pager position is past the end of the stack.
        int index = Math.min(webViews.size() - 1, pager.getCurrentItem());
        WebView w = webViews.get(index);
        if (w.canGoBack()) {
            int steps = getGoBackSteps(w);
            if (steps < 0) {
                w.goBackOrForward(steps);
                return;
            }
        }
        if (index > 0) {
            // Example: a stack of 3 at index 2 moves the pager to 1, then stops, detaches and
            // destroys the one WebView at index 2, leaving 2 entries.
            pager.setCurrentItem(index - 1, true);
            while (webViews.size() > index) {
                WebView w2 = webViews.pop();
                w2.stopLoading();
                w2.removeAllViews();
                w2.destroy();
            }
            pagerAdapter.notifyDataSetChanged();
        }
        // The title is refreshed from the page now visible, since otherwise it only changes on
        // page events.
        updateTitle(getCurrentWebView().getTitle());
    }

    public void gofoward() {
    }

    public void loadUrl(String url) {
        WebView w = getCurrentWebView();
        // Expects init to have pushed a WebView; with an empty stack w is null.
        w.loadUrl(url);
    }

    public void setWebSettings(WebView webView) {
        WebSettingsHelper.initialize(webView.getSettings());
        webView.setWebViewClient(pageClient);
        webView.setDownloadListener(downloadHandler);
        webView.setWebChromeClient(chromeClient);
        if (jsBridge == null) {
            jsBridge = new JsBridge();
        }
        // The name "java_native" is the one the script injected by onPageFinished calls to reach
        // getSource.
        webView.addJavascriptInterface(jsBridge, "java_native");
    }

    private WebView createWebView() {
        WebView w = new WebView(this);
        setWebSettings(w);
        return w;
    }

    @Override
    public void setPart() {

    }

    public void setProgressbar(int percent) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toolbarProgressbar.getLayoutParams();
        // Width is a share of device width. For example, a 1080 px device at 45 percent gives 1080
        // * 45 / 100 = 486 px.
        lp.width = DensityUtils.getDeviceWidth(context) * percent / 100;
        toolbarProgressbar.setLayoutParams(lp);
    }

    final class PageClient extends WebViewClient {

        @Override
        public void onFormResubmission(WebView view, Message dontResend,
                                       Message resend) {
            // Form data is resent without asking the user.
            resend.sendToTarget();
        }

        // URLs carrying the injection marker are answered with the named script from the app's assets
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Without the marker, the default result is returned and the WebView loads the URL
            // normally.
            WebResourceResponse response = super.shouldInterceptRequest(view, url);
            if (url != null && url.contains("**injection**")) {
                // Everything after the marker is an asset path. For example, a URL ending
                // "**injection**js/a.js" is answered from asset "js/a.js". A missing asset is
                // printed and the default result is kept.
                String file = url.substring(url.indexOf("**injection**") + "**injection**".length(), url.length());
                try {
                    response = new WebResourceResponse("application/javascript", "UTF8", getAssets().open(file));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return response;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Any URL beginning "http" (https included) is loaded by the activity into the current
            // WebView. Other schemes go to the system through an ACTION_VIEW intent, and a failure
            // such as having no handler is only logged. Returning true stops the WebView from
            // navigating by itself.
            if (url.startsWith("http")) {
                loadUrl(url);
            } else {
                Executors.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        try {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            Logger.error(e.toString() + ",url:" + url);
                        }
                    }
                });
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each page start restarts the progress bar and clears the failure flag from the
            // previous page.
            showProgressbar();
            pageFailed = false;
            loading = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String title = "";
            WebView w = getCurrentWebView();
            if (w != null) {
                title = w.getTitle();
                updateTitle(title);
            }
            // On a suspected failure, the body HTML is sent to JsBridge.getSource, which decides
            // whether to show the error page. A clean load hides it here.
            if (pageFailed || "找不到网页".equals(title)) {
                pageFailed = true;
                view.loadUrl(
                        "javascript:window.java_native.getSource(document.getElementsByTagName('body')[0].innerHTML)");
            } else {
                errorPageLayout.setVisibility(View.GONE);
            }
            loading = false;
        }

        @Override
        public void onReceivedError(WebView view, int errCode, String description, String failingUrl) {
            // This older overload stores the code without calling super.
            pageFailed = true;
            errorCode = errCode;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // The code is only read on API 23 and up; older systems keep the previous value. This
            // overload can also report a failing subresource, which marks the whole page as failed
            // until getSource checks the body.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                errorCode = error.getErrorCode();
            }
            pageFailed = true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the load, so pages with certificate problems do not load.
            handler.cancel();
        }

    }

    final class ChromeClient extends WebChromeClient {
        /**
         * This pair holds the fullscreen video view and its callback. Both are non-null only while
         * onShowCustomView's view is showing.
         */
        private CustomViewCallback customViewCallback;
        private View customView;

        public boolean canGoBack() {
            return customView != null;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setProgressbar(newProgress);
            if (newProgress == 100) {
                // At 100 percent the bar is hidden after the delay computed in stopProgressbar.
                stopProgressbar();
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            updateTitle(title);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog,
                                      boolean userGesture, Message resultMsg) {
            // Windows that were not opened by a user gesture are refused.
            if (!userGesture) {
                return false;
            }
            String url = null;
            try {
                // requestFocusNodeHref fills the message bundle with the focused link's "url". Any
                // failure leaves url null, and the new page stays blank.
                Message href = view.getHandler().obtainMessage();
                view.requestFocusNodeHref(href);
                url = href.getData().getString("url");
            } catch (Exception e) {
            }
            int index = pager.getCurrentItem();
            // Pages above the current one are discarded first. For example, with the pager at 0
            // and 3 WebViews, 2 are destroyed.
            while (webViews.size() > index + 1) {
                WebView w = webViews.pop();
                w.removeAllViews();
                w.destroy();
            }
            // After trimming, the stack ends at the current page, so the pre-incremented index is
            // the slot for the new WebView.
            if (webViews.size() <= ++index) {
                WebView w = createWebView();
                webViews.add(w);
                pagerAdapter.notifyDataSetChanged();
                // Setting the adapter again makes the pager build its pages again from webViews
                // before it moves to the new top page.
                pager.setAdapter(pagerAdapter);
                pager.setCurrentItem(pagerAdapter.getCount() - 1, true);
                if (url != null) {
                    w.loadUrl(url);
                    w.reload();
                }

            }
            // Returning false tells WebView no window was supplied through resultMsg. The new
            // WebView loads the link itself.
            return false;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // Only the first matching WebView is removed. A window that is not on the stack is
            // still destroyed below.
            for (int i = 0; i < webViews.size(); i++) {
                if (webViews.get(i) == window) {
                    webViews.remove(i);
                    pagerAdapter.notifyDataSetChanged();
                    // The page under the closed one shows; the pager keeps no index past the end.
                    if (i > 0) pager.setCurrentItem(i - 1, false);
                    break;
                }
            }
            window.removeAllViews();
            window.destroy();
        }

        @Override
        public void onRequestFocus(WebView view) {
            DensityUtils.viewGetFocus(view);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Type 0 gives an alert with one button, titled with the page URL.
            showJsDialog(0, url, message, result);
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            // OK returns the typed text to the page and cancel cancels it. The field starts with
            // the page's default value.
            InputDialog dialog = new InputDialog(context).setTitle(message);
            dialog.setOnItemClickListener(new InputDialog.InputListener() {
                @Override
                public void onOK(String text) {
                    result.confirm(text);
                }

                @Override
                public void onCancel() {
                    result.cancel();
                }
            }).showWithText(defaultValue);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // Type 1 adds a cancel button, so the page sees true or false.
            showJsDialog(1, url, message, result);
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            // The leave-page prompt uses the confirm dialog: confirming lets the page unload.
            return onJsConfirm(view, url, message, result);
        }


        public void openFileChooser(ValueCallback<Uri> uploadFile) {
            openFileChooser(uploadFile, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {
            openFileChooser(uploadFile, acceptType, "filesystem");
        }

        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            uploadCallback = uploadFile;
            // Stores the single-Uri callback and opens the chooser in mode 0 (one file). An accept
            // type starting with "image/" limits it to images.
            onShowFileChooser(acceptType != null && acceptType.startsWith("image/"), 0);
        }

        @TargetApi(21)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The mode is passed on as-is: FileChooserParams.MODE_OPEN_MULTIPLE is 1 and MODE_OPEN
            // is 0.
            int requestCode = fileChooserParams.getMode();
            // Any image MIME type among the accepted types limits the choice to images
            boolean onlyImages = false;
            for (String type : fileChooserParams.getAcceptTypes()) {
                if (type != null && type.startsWith("image/")) {
                    onlyImages = true;
                    break;
                }
            }
            WebActivity.this.filePathCallback = filePathCallback;
            onShowFileChooser(onlyImages, requestCode);
            // Returning true promises the callback an answer later, which deliverFileResults
            // gives.
            return true;
        }

        public void onShowFileChooser(final boolean onlyImages, final int mode) {
            // Options are photo (拍照), video capture (拍摄), album (图片) and files (文件). Video and
            // files are left out when only images are accepted.
            List<String> items = new ArrayList<String>();
            items.add("拍照");
            if (!onlyImages)
                items.add("拍摄");
            items.add("图片");
            if (!onlyImages)
                items.add("文件");

            final ListDialog dialog = new ListDialog(context, items);
            dialog.setTitle("选择打开").setOneButton("取消").setCancelable(false);
            dialog.setOnItemClickListener(new ListDialog.ItemClickListener() {
                @Override
                public void onItemClick(final String item) {
                    // Both the cancel button and the "/out_side" item answer with an empty array,
                    // so the page's pending callback is released.
                    if (item.equals("取消")) {
                        WebActivity.this.fileUris = new Uri[0];
                        deliverFileResults();
                    } else if (item.equals("/out_side")) {
                        WebActivity.this.fileUris = new Uri[0];
                        deliverFileResults();
                    } else {
                        dialog.dismiss();
                        // mode 1 allows picking several files (up to 9)
                        if ("图片".equals(item)) {
                            // Album results come back with request code 2, read through "size" and
                            // "path<i>" in onActivityResult.
                            Navigator.gotoAlbum(context, mode != 1, mode != 1 ? 1 : 9, !onlyImages, 2);
                        } else if ("文件".equals(item)) {
                            // File picker results come back with request code 1, read through
                            // "pathSize" and "path<i>".
                            Navigator.gotoSDCard(context, mode != 1 ? 1 : 9, 1);
                        } else if ("拍照".equals(item) || "拍摄".equals(item)) {
                            final PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
                                @Override
                                public Activity getActivity() {
                                    return YouduApp.currentActivity();
                                }

                                @Override
                                public void onPermissionsGranted(int requestCode) {
                                    // Permission code 3 starts the camera with result code 4. Code
                                    // 8 starts video capture with result code 5.
                                    switch (requestCode) {
                                        case 3:
                                            // The name IMG_<current millis>.jpg is kept in a
                                            // static field so that onActivityResult case 4 can
                                            // rebuild the photo path.
                                            ChatActivity.photoFileName = "IMG_" + System.currentTimeMillis() + ".jpg";
                                            Navigator.gotoCamera(context, ChatActivity.photoFileName, 4);
                                            break;
                                        case 8:
                                            Navigator.gotoVideoCapture(context, 5);
                                            break;
                                    }
                                }

                                @Override
                                public void onPermissionDenied(int requestCode) {
                                    super.onPermissionDenied(requestCode);
                                    // A denial answers the page with an empty array so its
                                    // callback does not wait forever.
                                    WebActivity.this.fileUris = new Uri[0];
                                    deliverFileResults();
                                }

                                @Override
                                public void onPermissionsDeniedNeverAskAgain(int requestCode) {
                                    super.onPermissionsDeniedNeverAskAgain(requestCode);
                                    WebActivity.this.fileUris = new Uri[0];
                                    deliverFileResults();
                                }

                                @Override
                                public void showRationaleForPermission(permissions.dispatcher.PermissionRequest request, int requestCode) {
                                    showRationaleDialog(requestCode, request);
                                }
                            };
                            // Both options ask for the same camera permission; the request code
                            // tells them apart when granted.
                            if ("拍照".equals(item))
                                PermissionHelper.checkPermission(callback, PermissionHelper.CAMERA_PERMISSION, 3);
                            else if ("拍摄".equals(item))
                                PermissionHelper.checkPermission(callback, PermissionHelper.CAMERA_PERMISSION, 8);
                        }
                    }
                }
            });
            dialog.show();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // On API 23 and up, the grant waits for the location permission. Older systems grant
            // straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionHelper.checkPermission(new PermissionHelper.PermissionCallback() {
                    @Override
                    public Activity getActivity() {
                        return (BaseActivity) context;
                    }

                    @Override
                    public void onPermissionsGranted(int requestCode) {
                        super.onPermissionsGranted(requestCode);
                        // The third argument false means the grant is not remembered, so the next
                        // request from the origin asks again.
                        callback.invoke(origin, true, false);
                    }
                }, PermissionHelper.LOCATION_PERMISSION, 7, true);
            } else {
                callback.invoke(origin, true, false);
            }

            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // The dialog is titled with the requesting origin. "确定" (OK) grants every resource the
            // page asked for, and the second button denies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ButtonDialog dialog = new MessageDialog2(context).setContent("网页请求使用摄像头或麦克风，是否允许？").setTitle(String.valueOf(request.getOrigin())).setOneButton("确定").setDialogButtonClick(new ButtonDialog.DialogButtonListener() {
                    @Override
                    public void onClick(String text) {
                        if ("确定".equals(text)) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
                dialog.setTwoButton("取消");
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when no custom view is showing.
            if (customView == null) {
                return;
            }
            if (customViewCallback != null) {
                // The WebView is told the custom view is gone before the view is taken out of the
                // R.id.video container.
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
            FrameLayout video = (FrameLayout) findViewById(R.id.video);
            video.removeView(customView);
            video.setVisibility(View.GONE);
            customView = null;
            exitFullscreen();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A custom view that is already showing is hidden first, so only one is ever attached.
            if (customViewCallback != null) {
                onHideCustomView();
            }
            enterFullscreen();
            FrameLayout video = (FrameLayout) findViewById(R.id.video);
            video.addView(view);
            video.setVisibility(View.VISIBLE);
            customView = view;
            customViewCallback = callback;
        }

    }

    public class DownloadHandler implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // When the download URL is the page currently shown, goBack runs first. The URL is
            // then handed to another app through ACTION_VIEW.
            if (url.equals(getCurrentWebView().getUrl())) {
                goBack();
            }
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    public void showJsDialog(int type, String title, String content, final JsResult result) {
        // Any button other than "确定" (OK) cancels the result.
        ButtonDialog dialog = new MessageDialog2(context).setContent(content).setTitle(title).setOneButton("确定").setDialogButtonClick(new ButtonDialog.DialogButtonListener() {
            @Override
            public void onClick(String text) {
                if (text.equals("确定")) {
                    result.confirm();
                } else {
                    result.cancel();
                }
            }
        });
        if (type == 1)
            dialog.setTwoButton("取消");
        // Touching outside cannot dismiss the dialog, so a button always answers the JsResult.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void deliverFileResults() {
        // Each callback is answered once and then cleared. For example, 3 Uris give the array
        // callback all 3, while the single-Uri callback gets the first, or null for an empty
        // array.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(fileUris);
            filePathCallback = null;
        }
        if (uploadCallback != null) {
            uploadCallback.onReceiveValue(fileUris.length > 0 ? fileUris[0] : null);
            uploadCallback = null;
        }
    }

    /**
     * getSource is called from page JavaScript on a thread other than the main one, so it posts to
     * the main executor before touching views.
     */
    private class JsBridge {

        @JavascriptInterface
        public void getSource(final String html) {

            Executors.getMainExecutor().post(new Task() {
                @Override
                public void run() {
                    // The error page shows only if a failure flag is set and the body is empty,
                    // contains the built-in WebView error image path, or contains the current
                    // page's URL. Otherwise a page that failed but rendered its own content keeps
                    // showing.
                    if ((pageFailed || hasError) && (StringUtils.isEmptyOrNull(html) || html.contains("file:///android_asset/webkit/android-weberror.png") || html.contains("" + getCurrentWebView().getUrl()))) {
                        errorCodeText.setText("错误码:" + errorCode);
                        errorPageLayout.setVisibility(View.VISIBLE);
                    } else {
                        errorPageLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    public void showProgressbar() {
        // Records the start time for stopProgressbar and resets the bar to zero width.
        progressStartTime = System.currentTimeMillis();
        setProgressbar(0);
        toolbarProgressbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopProgressbar() {
        // The bar stays up until at least 500 ms after the start and at least 40 ms from now. For
        // example, a 120 ms load waits 380 ms and an 800 ms load waits 40 ms.
        long delay = Math.max(40, 500 - (System.currentTimeMillis() - progressStartTime));
        Executors.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                toolbarProgressbar.setVisibility(View.GONE);
            }
        }, delay);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed only when canGoBack is true; otherwise the base class handles
        // it, which normally closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // pager is null from here on, so later calls to getCurrentWebView return null.
        pager.removeAllViews();
        pager = null;
        for (int i = 0; i < webViews.size(); i++) {
            webViews.get(i).removeAllViews();
            webViews.get(i).destroy();
        }
        fileUris = null;
        uploadCallback = null;
        filePathCallback = null;
        stopProgressbar();
    }

    @CallSuper
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The "more" menu is inflated only when the showMenu extra allowed it.
        if (showMenu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_more, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ((WebActivity) context).finish();
                break;
            case R.id.system_more:
                final List<ActionItem> items = new ArrayList<ActionItem>();
                // Forwarding (转发给同事) is offered only when the last account is authenticated.
                if(AccountManager.getInstance().getLastAccountInfo().IsAuthed())
                    items.add(new ActionItem(0, "转发给同事"));
                items.add(new ActionItem(0, "复制链接"));
                items.add(new ActionItem(0, "刷新"));
                items.add(new ActionItem(0, "在浏览器中打开"));
                optionsPopup = new OptionPopup2((WebActivity) context, null, items, new OptionPopup2.OptionClickListener() {

                    @Override
                    public void onOptionItemClick(int position) {
                        optionsPopup.dismiss();
                        // The URL comes from the current WebView. If that is null with only the
                        // root page open, the start URL is used.
                        String webUrl = null;
                        if (webViews.size() > pager.getCurrentItem())
                            webUrl = getCurrentWebView().getUrl();
                        if (webUrl == null && webViews.size() == 1)
                            webUrl = ((WebActivity) context).url;
                        String action = items.get(position).text;
                        // Refresh needs no URL. Every other action shows "页面还未加载完毕" (page not
                        // finished loading) when there is no URL.
                        if ("刷新".equals(action)) {
                            if (webViews.size() > pager.getCurrentItem())
                                reload();
                        } else if (webUrl == null) {
                            showHint("页面还未加载完毕", false);
                        } else if ("转发给同事".equals(action)) {
                            // Request code 3 makes onActivityResult show "已转发" (forwarded).
                            Navigator.gotoShare(context, webUrl, 3);
                        } else if ("复制链接".equals(action)) {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            // Uses the older android.text.ClipboardManager, whose setText copies
                            // plain text.
                            clipboard.setText(webUrl);
                            showHint("复制成功", true);
                        } else if ("在浏览器中打开".equals(action)) {
                            Navigator.gotoUrl(context, DensityUtils.toFullUrl(webUrl));
                        } else if ("调整字体大小".equals(action)) {
                            for (int i = 0; i < webViews.size(); i++)
                                webViews.get(i).getSettings().setTextZoom(120);
                        }

                    }
                });
                if (!optionsPopup.iShowing())
                    optionsPopup.show(toolbar);
                break;
        }
        // Every item is reported as handled.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success, each request code maps to one picker: 1 is files, 2 is album, 4 is camera, 5
        // is video and 6 is photo confirmation. Any other result releases a pending page callback
        // with an empty array.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2: {
                    // For example, "size" 2 reads "path0" and "path1" into two file Uris.
                    int count = data.getIntExtra("size", 0);
                    fileUris = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        String path = data.getStringExtra("path" + i);
                        fileUris[i] = Uri.fromFile(new File(path));
                    }
                    deliverFileResults();
                    break;
                }
                case 3:
                    showHint("已转发", true);
                    break;
                case 4:
                    // A camera shot is not delivered directly. It goes to a confirmation screen
                    // whose result arrives as code 6.
                    Navigator.gotoSinglePhoto(context, FileUtils.photoDir + "/" + ChatActivity.photoFileName, "选择", 6);
                    break;
                case 5: {
                    String videoPath = data.getStringExtra("videoPath");
                    fileUris = new Uri[1];
                    fileUris[0] = Uri.fromFile(new File(videoPath));
                    deliverFileResults();
                    break;
                }
                case 6: {
                    String path = data.getStringExtra("path");
                    fileUris = new Uri[1];
                    fileUris[0] = Uri.fromFile(new File(path));
                    deliverFileResults();
                    break;
                }
                case 1: {
                    int count = data.getIntExtra("pathSize", 0);
                    fileUris = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        String path = data.getStringExtra("path" + i);
                        fileUris[i] = Uri.fromFile(new File(path));
                    }
                    deliverFileResults();
                    break;
                }
            }
        } else if (filePathCallback != null || uploadCallback != null) {
            fileUris = new Uri[0];
            deliverFileResults();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void enterFullscreen() {
        // Fullscreen for video also hides the toolbar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.toolbar1).setVisibility(View.GONE);
    }

    private void exitFullscreen() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // The fullscreen flag is cleared through the window attributes and the layout-no-limits
        // flag is dropped before the toolbar is shown again.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        findViewById(R.id.toolbar1).setVisibility(View.VISIBLE);
    }
}
