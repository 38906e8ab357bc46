/*
 * Runs an in-app web browser that keeps a stack of WebViews, shown one per page in a pager that
 * cannot be swiped. A popup window opened by a user gesture pushes a new page, and Back either
 * steps through a page's history or pops pages off the stack. Every WebView shares one page
 * client, one chrome client, one download listener and two JavaScript bridge objects, so flags
 * such as hasError and pageLoading reflect whichever page reported last. Page requests for
 * location, SMS, camera, QR scans, file picking and user picking go through in-app confirm dialogs
 * and runtime permissions, and their results return to the page through the bridge or through the
 * stored file callbacks in onActivityResult.
 */
package im.xinda.youdu.ui.activities;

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
import android.os.Handler;
import android.os.Message;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.text.ClipboardManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.IndexedText;
import im.xinda.youdu.item.LocationInfo;
import im.xinda.youdu.item.MessageRecord;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.callback.SmsCallback;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.model.QrCodeModel;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.ui.adapter.ChatAdapter2;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.ui.dialog.BaseDialog;
import im.xinda.youdu.ui.dialog.InputDialog;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.ui.dialog.OnButtonClickListener;
import im.xinda.youdu.ui.dialog.TextDialog;
import im.xinda.youdu.ui.location.LocationManager;
import im.xinda.youdu.ui.location.SmsObserver;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.ui.web.WebInteractCall;
import im.xinda.youdu.ui.web.WebJsBridge;
import im.xinda.youdu.ui.web.WebSettingsHelper;
import im.xinda.youdu.ui.widget.ActionPopupMenu;
import im.xinda.youdu.ui.widget.ColorGradButton;
import im.xinda.youdu.ui.widget.NonSlideViewPager;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;
import im.xinda.youdu.utils.ResultCallback;
import im.xinda.youdu.utils.TimeFormatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;

/**
 * 内置网页浏览页面，支持子窗口、JS 交互与文件选择。
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends BaseActivity implements WebInteractCall {
    /**
     * Shows the WebView stack one page at a time. onDestroy sets it to null, and getCurrentWebView
     * checks for that before use.
     */
    NonSlideViewPager viewPager;
    PagerAdapter pagerAdapter;
    FrameLayout errorPageLayout;
    private SmsObserver sendHelper;
    public WebJsBridge youduJsBridge;
    private SourceJsInterface jsBridge;
    /**
     * Set by showProgress and read by hideProgress so that the progress bar stays visible for a
     * minimum time after a load starts.
     */
    private long loadStartTime;
    String url;
    String title;
    String iconPath;
    boolean showMenu = true;
    private ActionPopupMenu moreMenu;
    private TextView errorCodeText;
    private Button reloadButton;
    /**
     * Set when the intent supplies a non-empty title; updateTitle then leaves the toolbar title as
     * it is.
     */
    private boolean titleFixed;
    /**
     * With 0, URLs are loaded or posted directly. With 1, each URL is first resolved through
     * QrCodeModel. handleIntent forces 1 whenever the URL contains "$token$" in any letter case.
     */
    private int loadType;
    /**
     * When non-null, type 0 loads and reloads go out as a POST with this body instead of a plain
     * GET.
     */
    private String postData;
    /**
     * Raised by either error callback and cleared at every page start. In getSource, this flag or
     * loadFailed decides whether the error layout is kept on screen.
     */
    private boolean hasError;
    /**
     * Raised when no URL was given or the type 1 lookup failed. Only ever set to true here, so it
     * stays raised for later pages.
     */
    private boolean loadFailed;
    private boolean pageLoading;
    /**
     * Last error code reported by the page client, inserted into the error text that getSource
     * shows.
     */
    private int errorCode;
    private boolean isVote;
    /**
     * Page stack whose index matches the pager position. Index 0 is the page loaded from the
     * intent, and higher entries are popup pages.
     */
    private Stack<WebView> webViews = new Stack<>();
    private Context context = this;
    /**
     * Single-URI file callback. deliverFileResult hands it the first selected URI and then clears
     * it.
     */
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * URIs from the latest pick. An empty array tells the page that the pick was cancelled or
     * denied.
     */
    private Uri[] selectedUris = new Uri[]{};
    /**
     * Menu labels set by the page through setMenuName, keyed by the URL current at that moment.
     * The label only shows while that URL is the current page's URL.
     */
    private HashMap<String, String> confirmTexts = new HashMap<>();
    /**
     * True when the last menu build showed the confirm button. onPageFinished then rebuilds the
     * menu so the label follows the newly loaded URL.
     */
    private boolean hasConfirmButton = false;
    /**
     * When false, onCreateOptionsMenu adds none of this screen's items. The page can clear it, and
     * so can a loaded URL containing "hideydmenu=1".
     */
    private boolean menuEnabled = true;

    /**
     * One instance of each is shared by every WebView that setupWebViewSettings configures.
     */
    YouduWebViewClient webClient = new YouduWebViewClient();
    YouduWebChromeClient chromeClient = new YouduWebChromeClient();
    DownloadHandler downloadListener = new DownloadHandler();

    /**
     * Handles downloads started by any page. It first moves off a page that exists only to carry
     * the download, then opens the download screen under a file name it has settled on.
     */
    public class DownloadHandler implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                    long contentLength) {
            WebView curWebView = getCurrentWebView();
            String currentUrl = curWebView.getUrl();
            // A page with no URL or about:blank is stepped back from, so that an empty page
            // started only for the download does not stay on screen.
            if (currentUrl == null || currentUrl.contains("about:blank"))
                goBack();

            // The current page is read again after the possible step back. If it is itself the
            // download URL, the browser steps back once more so that it does not remain the shown
            // page.
            if (url.equals(getCurrentWebView().getUrl())) {
                goBack();
            }

            String fileName = AppCommonUtils.buildDownloadFileName(url, contentDisposition, null);
            // A name that is empty or mostly punctuation is replaced by the current time in the
            // pattern yyyy-M-d-HH-mm-ss, followed by the extension taken from the rejected name.
            if (StringUtils.isEmpty(fileName) || AppCommonUtils.isMostlyPunctuation(fileName)) {
                fileName = TimeFormatter.format("yyyy-M-d-HH-mm-ss", System.currentTimeMillis()) + FileUtils.getExtension(fileName);
            }
            File temp = new File(FileUtils.sdWebDir, fileName);
            // An earlier file of the same name in the web download directory is deleted before the
            // download screen opens.
            if (temp.isFile()) {
                temp.delete();
            }

            final String finalFileName = fileName;
            // The download screen is launched as a main-thread task with the page's URL, its user
            // agent and the chosen name.
            TaskExecutors.mainThread().post(new Task() {
                @Override
                protected void run() throws Exception {
                    ActivityLauncher.openWebFile(context, url, userAgent, finalFileName);
                }
            });
        }
    }

    @Override
    public boolean handleIntent(Intent intent) {
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        iconPath = intent.getStringExtra("iconPath");
        showMenu = intent.getBooleanExtra("showMenu", true);
        postData = intent.getStringExtra("data");
        loadType = intent.getIntExtra("type", 0);
        if (url != null && StringUtils.indexOfIgnoreCase(url, "$token$") != -1)
            loadType = 1;

        isVote = ResourceUtils.getString(R.string.vote).equals(title);
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.web;
    }

    @Override
    public void applyOptions(ToolbarConfig options) {
        options.showToolbar = true;
        options.title = title == null ? "" : title;
        options.navigationIcon = NavigationIcon.CLOSE;
    }

    @Override
    public void initViews() {
        viewPager = (NonSlideViewPager) findViewById(R.id.viewPager);
        errorPageLayout = (FrameLayout) findViewById(R.id.errorPageFL);
        errorCodeText = (TextView) findViewById(R.id.error_code);
        reloadButton = (Button) findViewById(R.id.btnReload);
        reloadButton.setOnClickListener(v -> {
            WebView curWebView = getCurrentWebView();
            if (curWebView != null) {
                // The current page's tag is reset to false before reloadPage runs. Nothing happens
                // when there is no current page.
                curWebView.setTag(false);
                reloadPage();
            }
        });

        // The adapter only adds and detaches views. Pushing, popping and destroying WebViews
        // happen in openNewPage, goBack, onCreateWindow, onCloseWindow and onDestroy.
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return webViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                viewPager.removeView((View) object);
            }

            @Override
            public Object instantiateItem(View container, int position) {
                WebView webView = webViews.get(position);
                viewPager.addView(webView);
                return webView;
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // Up to 20 pages on each side stay attached, so pages below the top one keep their state
        // while popups are stacked over them.
        viewPager.setOffscreenPageLimit(20);
    }

    @Override
    public void loadData() {
    }

    @Override
    public void initData() {
        toolbarProgressbar.setProgressDrawable(getResources().getDrawable(R.color.logo_blue));
        toolbarProgressbar.setSecondaryProgress(0);
        toolbarProgressbar.setBackgroundColor(Color.argb(0, 0, 0, 0));

        if (!StringUtils.isEmpty(title)) {
            applyToolbarConfig();
            titleFixed = true;
        }

        // A missing or empty URL shows the error page at once and marks loadFailed. A page is
        // still created and loaded with the scheme-normalised empty string.
        if (url == null || url.length() == 0) {
            url = "";
            loadFailed = true;
            errorPageLayout.setVisibility(View.VISIBLE);
        }
        url = AppCommonUtils.ensureHttpScheme(url);
        openNewPage(url);
    }

    /**
     * Type 1 runs the lookup again, on the current page's URL when in-page Back is possible and
     * otherwise on the intent URL. When a POST body exists, the intent URL is posted again. Any
     * other page is simply reloaded.
     */
    public void reloadPage() {
        if (loadType == 1) {
            if (canGoBackInWeb())
                loadUrlByType(getCurrentWebView().getUrl());
            else
                loadUrlByType(url);
        } else if (postData != null) {
            postUrl(url, postData);
        } else {
            getCurrentWebView().reload();
        }
    }

    /**
     * Sends a URL to the current page according to loadType. Any type other than 0 or 1 loads
     * nothing but still clears selectionLocked.
     */
    public void loadUrlByType(String url) {
        switch (loadType) {
            case 0:
                if (postData != null)
                    postUrl(url, postData);
                else
                    loadUrl(url);
                break;
            case 1:
                // The QrCodeModel lookup runs on the global executor, and its result returns to
                // the main thread because WebView and view calls must be made there. A first value
                // of 0 loads the second value. Any other value, for example 5, shows the error
                // page with "5" as the code.
                TaskExecutors.global().post(new Task() {
                    @Override
                    public void run() {
                        Pair<Integer, String> pair = QrCodeModel.parseQrContent(url);
                        TaskExecutors.mainThread().post(new Task() {
                            @Override
                            public void run() {
                                if (pair.first == 0) {
                                    loadUrl(pair.second);
                                } else {
                                    loadFailed = true;
                                    errorCodeText.setText(
                                            ResourceUtils.getString(R.string.fs_error_code, "" + pair.first));
                                    errorPageLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                });
                break;
        }

        // The shared selectionLocked flag is cleared after every load request, whatever the type,
        // even before the type 1 lookup finishes.
        ChatAdapter2.selectionLocked = false;
    }

    /**
     * Pushes a new WebView and notifies the adapter, then loads through loadUrlByType, which
     * targets the pager's current page.
     */
    public void openNewPage(String url) {
        webViews.add(createWebView());
        pagerAdapter.notifyDataSetChanged();
        loadUrlByType(url);
    }

    public void updateTitle(String title) {
        if (!titleFixed)
            getSupportActionBar().setTitle(title);
    }

    /**
     * Returns null after onDestroy has cleared the pager, or when the pager index is at or past
     * the end of the stack.
     */
    public WebView getCurrentWebView() {
        if (viewPager != null && viewPager.getCurrentItem() < webViews.size())
            return webViews.get(viewPager.getCurrentItem());
        return null;
    }

    /**
     * Walks back from the entry just before the current one to the nearest entry whose URL starts
     * with its original URL, which means it was not redirected, and returns the negative offset to
     * that entry. For example, with the current index at 4 where entries 3 and 2 fail the test and
     * entry 1 passes, the result is 1 - 4 = -3. If no entry passes, the result is 0, meaning there
     * is no usable history.
     */
    public int findBackIndex(WebView curWebView) {
        int lastNormalIndex = 0;
        WebBackForwardList historyList = curWebView.copyBackForwardList();
        int currentIndex = historyList.getCurrentIndex() - 1;
        while (currentIndex >= 0) {
            WebHistoryItem currentItem = historyList.getItemAtIndex(currentIndex);
            if (currentItem.getUrl().startsWith(currentItem.getOriginalUrl()))
                break;
            currentIndex--;
        }
        if (currentIndex >= 0)
            lastNormalIndex = currentIndex - historyList.getCurrentIndex();
        return lastNormalIndex;
    }

    /**
     * In-page Back applies while a fullscreen custom view is shown, while any stacked page above
     * the first is current, or when the first page has an earlier entry that was not redirected.
     * Otherwise the activity handles Back itself.
     */
    public boolean canGoBackInWeb() {
        if (chromeClient != null && chromeClient.isCustomViewShowing())
            return true;
        else if (viewPager.getCurrentItem() > 0)
            return true;
        else if (viewPager.getCurrentItem() == 0 && webViews.size() > 0 && webViews.get(0).canGoBack()) {
            return findBackIndex(webViews.get(0)) < 0;
        }
        return false;
    }

    /**
     * Handles Back in order: hide the fullscreen view, else step the current page back to its
     * nearest non-redirect entry, else pop pages down to the previous one. The title is refreshed
     * afterwards in the last two cases.
     */
    public void goBack() {
        if (chromeClient != null && chromeClient.isCustomViewShowing()) {
            chromeClient.onHideCustomView();
        } else {
            // Clamping guards against a pager index that lies past the end of the stack.
            int curIndex = Math.min(webViews.size() - 1, viewPager.getCurrentItem());
            WebView curWebView = webViews.get(curIndex);
            if (curWebView.canGoBack()) {
                int backIndex = findBackIndex(curWebView);
                if (backIndex < 0) {
                    curWebView.goBackOrForward(backIndex);
                    return;
                }
            }

            // The pager moves first, then every WebView from curIndex upward is stopped, detached
            // and destroyed. For example, with 3 pages and the pager on index 1, both index 2 and
            // index 1 are popped, leaving only page 0.
            if (curIndex > 0) {
                viewPager.setCurrentItem(curIndex - 1, true);
                while (webViews.size() > curIndex) {
                    WebView webView = webViews.pop();
                    webView.stopLoading();
                    webView.removeAllViews();
                    webView.destroy();
                }
                pagerAdapter.notifyDataSetChanged();
            }

            updateTitle(getCurrentWebView().getTitle());
        }
    }

    public void loadUrl(final String url) {
        // A null URL is ignored. "hideydmenu=1" anywhere in the URL turns the menu off, and it is
        // only checked while the menu is on, so later URLs do not switch it back on here.
        if (url != null) {
            if (menuEnabled) {
                if (url.contains("hideydmenu=1")) {
                    enableMenu(false);
                }
            }
            getCurrentWebView().loadUrl(url);
        }
    }

    public void postUrl(final String url, final String data) {
        // The body is encoded with String.getBytes(), which uses the platform's default charset.
        getCurrentWebView().postUrl(url, data.getBytes());
    }

    /**
     * Applies shared settings and the shared clients. Both bridges are created once on first use,
     * and the same two objects are registered on every WebView, so calls from any page reach the
     * same handlers. The script in onPageFinished calls the "java_native" name.
     */
    public void setupWebViewSettings(WebView webView) {
        WebSettingsHelper.applySettings(this, webView.getSettings());
        webView.setWebViewClient(webClient);
        webView.setDownloadListener(downloadListener);
        webView.setWebChromeClient(chromeClient);
        if (jsBridge == null) {
            jsBridge = new SourceJsInterface();
        }

        if (youduJsBridge == null) {
            youduJsBridge = new WebJsBridge(this);
        }

        webView.addJavascriptInterface(jsBridge, "java_native");
        webView.addJavascriptInterface(youduJsBridge, "youdu");
    }

    private WebView createWebView() {
        WebView webView = new WebView(this);
        setupWebViewSettings(webView);
        return webView;
    }

    /**
     * Asks the user in a non-cancellable dialog whether the current page's host may use a feature.
     * The answer is true only when the pressed button's text equals the confirm string. With no
     * page or no host, it answers false at once and shows no dialog.
     */
    public void requestAuth(int tipId, int contentId, ResultCallback<Boolean> callback) {
        WebView webview = getCurrentWebView();
        if (webview == null)
            callback.onResult(false);
        else {
            String url = webview.getUrl();
            String host = AppCommonUtils.getHost(url);
            if (StringUtils.isEmpty(host))
                callback.onResult(false);
            else {
                BaseDialog dialog = new TextDialog(this)
                        .setMessageText(ResourceUtils.getString(contentId, host))
                        .setTitleText(ResourceUtils.getString(tipId))
                        .setTitleVisible(true)
                        .setPrimaryButtonText(ResourceUtils.getString(R.string.confirm))
                        .setSecondaryButtonText(ResourceUtils.getString(R.string.cancel))
                        .setOnButtonClickListener(result -> callback.onResult(result.equals(ResourceUtils.getString(R.string.confirm))));
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    public void checkLocationAuth(ResultCallback<Boolean> callback) {
        requestAuth(R.string.location_auth, R.string.fs_location_auth_content, callback);
    }

    public void checkSmsAuth(ResultCallback<Boolean> callback) {
        requestAuth(R.string.sms_auth, R.string.fs_sms_auth_content, callback);
    }

    @Override
    public void setMenuName(@NotNull String name) {
        confirmTexts.put(getCurrentWebView().getUrl(), name);
        invalidateOptionsMenu();
    }

    @Override
    @NotNull
    public Context getContext() {
        return this;
    }

    @Override
    public void setNewSmsObserver() {
        checkSmsAuth(result -> {
            if (result)
                initSendHelper();
        });
    }

    @Override
    public void fetchSms(int pgSize, int pgIndex, int startIndex, long minTimestamp, String maxCount) {
        checkSmsAuth(result -> {
            if (result) {
                initSendHelper();
                sendHelper.enqueueSmsTask(pgSize, pgIndex, startIndex, minTimestamp, maxCount);
            }
        });
    }

    @Override
    public void uploadImage(@NonNull String path, boolean need_store) {
        AppContext.instance.getModelManager().getChatModel().uploadImage(path, !need_store, result -> {
            WebView webView = getCurrentWebView();
            if (webView != null) {
                youduJsBridge.notifyImageUploaded(webView, path, new kotlin.Pair<String, Integer>(result.first, result.second));
            }
        });
    }

    @Override
    public void startLocation() {
        checkLocationAuth(result -> {
            if (result)
                requestLocationPermission(false);
            else
                youduJsBridge.notifyLocationResult(getCurrentWebView(), (LocationInfo) null);
        });
    }

    @Override
    public void enableMenu(boolean enabled) {
        menuEnabled = enabled;
        invalidateOptionsMenu();
    }

    @Override
    public void scanQRCode(boolean button) {
        PermissionUtils.requestPermissions(new PermissionUtils.PermissionCallback() {
            @Override
            public BaseActivity getActivity() {
                return (BaseActivity) context;
            }

            @Override
            public void onRequestResult(int requestCode, boolean granted) {
                super.onRequestResult(requestCode, granted);
                if (requestCode == 3)
                    ActivityLauncher.startQrScanWithType((Activity) context, 2, button);
            }

            @Override
            public void markDenied(int requestCode) {
                youduJsBridge.scanQRCodeResult(getCurrentWebView(), null);
            }

            @Override
            public void showPermissionDialog(BaseActivity activity, int requestCode, String[] permissions) {
                super.showPermissionDialog(activity, requestCode, permissions);
                youduJsBridge.scanQRCodeResult(getCurrentWebView(), null);
            }
        }, PermissionUtils.CAMERA_PERMISSIONS, 3);
    }

    private PermissionUtils.PermissionCallback locationPermissionCallback;
    private boolean locationCheckGpsStatus;

    /**
     * The flag lives in a field because the callback is built on the first call and reused
     * afterwards. Each later call updates the flag, and the callback reads it when the location
     * result arrives.
     */
    public void requestLocationPermission(boolean checkGpsStatus) {
        locationCheckGpsStatus = checkGpsStatus;
        if (locationPermissionCallback == null)
            locationPermissionCallback = new PermissionUtils.PermissionCallback() {
                @Override
                public BaseActivity getActivity() {
                    return (BaseActivity) context;
                }

                @Override
                public void onRequestResult(int requestCode, boolean granted) {
                    if (requestCode == 8) {
                        LocationManager.INSTANCE.locate(result -> {
                            // The screen may have closed while the position was sought.
                            if (youduJsBridge == null) return;
                            // When the result code is 12 or 13, the GPS check is off and the
                            // platform is Android M or later, the user is asked to open location
                            // settings. The "去设置" button opens them with request 8, which
                            // onActivityResult handles. Any other answer gives the page a null
                            // location.
                            if ((result.getFirst() == 13 || result.getFirst() == 12)
                                    && !locationCheckGpsStatus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                showConfirm(ResourceUtils.getAppName() + "要求使用你的地理位置，请在位置设置中打开GPS和无线网络，是否允许",
                                        new OnButtonClickListener() {
                                            @Override
                                            public void onClick(@NotNull String text) {
                                                if ("去设置".equalsIgnoreCase(text))
                                                    ActivityLauncher.openLocationSettings((Activity) context, 8);
                                                else
                                                    youduJsBridge.notifyLocationResult(getCurrentWebView(), (LocationInfo) null);
                                            }
                                        }, "去设置", "取消");
                            else
                                youduJsBridge.notifyLocationResult(getCurrentWebView(), result.getSecond());
                        });
                    }
                }

                @Override
                public void markDenied(int requestCode) {
                    youduJsBridge.notifyLocationResult(getCurrentWebView(), (LocationInfo) null);
                }

                @Override
                public void showPermissionDialog(BaseActivity activity, int requestCode, String[] permissions) {
                    youduJsBridge.notifyLocationResult(getCurrentWebView(), (LocationInfo) null);
                }
            };
        // Requests location permission with code 8. A denial, or the explanation dialog appearing,
        // sends the page a null location.
        PermissionUtils.requestPermissionsInternal(locationPermissionCallback, PermissionUtils.LOCATION_PERMISSIONS, 8,
                true);
    }

    /**
     * Synchronized so that one observer is created even if called from several threads. Later
     * calls reuse it. It is registered once here and unregistered in onDestroy. Messages are
     * dropped when no page is current.
     */
    private synchronized void initSendHelper() {
        if (sendHelper == null) {
            sendHelper = new SmsObserver(this, new Handler(), new SmsCallback() {
                @Override
                public void onMessageReceived(@NonNull MessageRecord msg) {
                    WebView webView = getCurrentWebView();
                    if (webView != null) {
                        youduJsBridge.notifyNewSms(webView, msg);
                    }
                }

                @Override
                public void onMessagesLoaded(int id, @NonNull List<MessageRecord> result) {
                    WebView webView = getCurrentWebView();
                    if (webView != null) {
                        youduJsBridge.notifySmsList(webView, id, result);
                    }
                }
            });
            sendHelper.register();
        }
    }

    public void setProgressWidth(int newProgress) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbarProgressbar.getLayoutParams();
        // The bar width is the screen width scaled by the percentage, multiplying before the
        // integer division. For example, 1080 * 45 / 100 = 486 pixels.
        params.width = AppCommonUtils.getScreenWidth(context) * newProgress / 100;
        toolbarProgressbar.setLayoutParams(params);
    }

    /**
     * Hands selectedUris to whichever callback is pending and clears it, so one pick answers a
     * callback only once. The single-URI form gets the first URI, or null when the array is empty.
     */
    private void deliverFileResult() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(selectedUris);
            filePathCallback = null;
        }
        if (fileCallback != null) {
            fileCallback.onReceiveValue(selectedUris.length > 0 ? selectedUris[0] : null);
            fileCallback = null;
        }
    }

    final class YouduWebViewClient extends WebViewClient {
        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // A form resubmission is resent without asking the user.
            resend.sendToTarget();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The default response is kept unless the URL carries the injection marker.
            WebResourceResponse webResourceResponse = super.shouldInterceptRequest(view, url);
            // 带 **injection** 标记的请求改为读取 assets 中的脚本
            if (url != null && url.contains("**injection**")) {
                // Everything after the marker is used as an asset path. For example,
                // "prefix**injection**js/a.js" opens "js/a.js" from the assets. If it cannot be
                // opened, the default response is returned.
                String path = url.substring(url.indexOf("**injection**") + "**injection**".length(), url.length());
                try {
                    webResourceResponse = new WebResourceResponse("application/javascript", "UTF8",
                            getAssets().open(path));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return webResourceResponse;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both http and https URLs start with "http" and are loaded through loadUrl into the
            // pager's current page, which also applies the hideydmenu check. Other schemes are
            // passed to the system as a view intent, and failures such as no matching app are
            // logged. Returning true keeps the WebView from loading the URL itself.
            if (url.startsWith("http")) {
                loadUrl(url);
            } else {
                TaskExecutors.mainThread().post(new Task() {
                    @Override
                    public void run() {
                        try {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            LogUtils.error(e.toString() + ",url:" + url);
                        }
                    }
                });
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showProgress();

            // Both flags are reset at each start, so the error state applies only to the page now
            // loading.
            hasError = false;
            pageLoading = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The menu is rebuilt so that a confirm label stored for the previous URL disappears
            // or changes with the new one.
            if (hasConfirmButton)
                invalidateOptionsMenu();

            String title = "";
            WebView webView = getCurrentWebView();
            if (webView != null) {
                title = webView.getTitle();
                updateTitle(title);
            }

            // On an error, or a title equal to the page-not-found string, a script sends the
            // page's body HTML to getSource, which decides whether the error layout shows.
            // Otherwise the error layout is hidden at once.
            if (hasError || ResourceUtils.getString(R.string.unable_to_find_page).equals(title)) {
                hasError = true;
                view.loadUrl("javascript:window.java_native.getSource(document.getElementsByTagName('body')[0].innerHTML)");
            } else
                errorPageLayout.setVisibility(View.GONE);
            pageLoading = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hasError = true;
            WebActivity.this.errorCode = errorCode;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // WebResourceError.getErrorCode exists only from Android M, so on older releases the
            // previous code is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                errorCode = error.getErrorCode();
            hasError = true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书校验失败时拒绝加载
            handler.cancel();
        }
    }

    /**
     * Tracks the fullscreen custom view, routes page dialogs, popup windows, file choosing and
     * permission prompts into this screen, and moves the progress bar and title.
     */
    final class YouduWebChromeClient extends WebChromeClient {
        /**
         * Non-null exactly while a fullscreen view is shown. canGoBackInWeb and goBack test it
         * through isCustomViewShowing.
         */
        private View customView;
        private WebChromeClient.CustomViewCallback customViewCallback;


        public boolean isCustomViewShowing() {
            return customView != null;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setProgressWidth(newProgress);
            // At 100 percent, the bar is hidden after the delay computed in hideProgress.
            if (newProgress == 100) {
                hideProgress();
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String url) {
            // The received page title is passed to updateTitle, which ignores it when the title is
            // fixed.
            updateTitle(url);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (!isUserGesture)
                return false;

            WebView newView = new WebView(context);
            newView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap icon) {
                    // The new page goes directly above the current one, and deeper pages are
                    // discarded first. For example, with the pager on 0 and 3 pages, pages 2 and 1
                    // are destroyed and the new page takes index 1.
                    int clonePageIndex = viewPager.getCurrentItem() + 1;
                    while (webViews.size() > clonePageIndex) {
                        WebView webView = webViews.pop();
                        webView.removeAllViews();
                        webView.destroy();
                    }

                    if (webViews.size() <= clonePageIndex) {
                        WebView newView = createWebView();
                        webViews.add(newView);
                        pagerAdapter.notifyDataSetChanged();
                        // Setting the adapter again and then moving to the last position shows the
                        // new page with its scroll.
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.setCurrentItem(pagerAdapter.getCount() - 1, true);
                        if (url != null) {
                            newView.loadUrl(url);
                            newView.reload();
                        }
                    }
                    // The temporary view is stopped at once, but its destroy call is posted, so it
                    // runs after this callback returns.
                    view.stopLoading();
                    TaskExecutors.mainThread().post(new Task() {
                        @Override
                        public void run() {
                            view.destroy();
                        }
                    });
                    super.onPageStarted(view, url, icon);
                }
            });

            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            for (int i = 0; i < webViews.size(); i++) {
                if (webViews.get(i) == window) {
                    webViews.remove(i);
                    pagerAdapter.notifyDataSetChanged();
                    // The page under the closed one shows; the pager keeps no index past the end.
                    if (i > 0) viewPager.setCurrentItem(i - 1, false);
                    break;
                }
            }
            // The window is detached and destroyed even when it is not in the stack.
            window.removeAllViews();
            window.destroy();
        }

        @Override
        public void onRequestFocus(WebView view) {
            AppCommonUtils.focusView(view);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            showJsDialog(0, url, message, result);
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  final JsPromptResult result) {
            new InputDialog(context)
                    .withHeading(message)
                    .setInputText(defaultValue)
                    .setCallback(new InputDialog.Callback2() {
                        @Override
                        public void onConfirm(String text) {
                            result.confirm(text);
                        }

                        @Override
                        public void onCancel() {
                            result.cancel();
                        }
                    })
                    .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            showJsDialog(1, url, message, result);
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, final JsResult result) {
            return onJsConfirm(view, url, message, result);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // A single accept type starting with "image/", such as "image/png", limits the choices
            // to images, even when other accept types are listed.
            int fileChooserMode = fileChooserParams.getMode();
            boolean onlyImage = false;
            for (String accept : fileChooserParams.getAcceptTypes()) {
                if (accept != null && accept.startsWith("image/")) {
                    onlyImage = true;
                    break;
                }
            }
            // The callback is stored on the activity, so deliverFileResult can answer it from
            // onActivityResult or from the dialogs.
            WebActivity.this.filePathCallback = filePathCallback;
            showFileChooserDialog(onlyImage, fileChooserMode);

            return true;
        }

        /**
         * With onlyImage set, the dialog offers taking a photo and the album. Otherwise it also
         * offers video capture and file browsing. The dialog can only be closed through an item or
         * the cancel button.
         */
        public void showFileChooserDialog(boolean onlyImage, int fileChooserMode) {
            List<String> values = new ArrayList<>();
            values.add(ResourceUtils.getString(R.string.take_pic));
            if (!onlyImage) {
                values.add(ResourceUtils.getString(R.string.camera));
            }
            values.add(ResourceUtils.getString(R.string.picture));
            if (!onlyImage) {
                values.add(ResourceUtils.getString(R.string.file));
            }
            ListDialog dialog = new ListDialog(context, values);
            dialog.withHeading(ResourceUtils.getString(R.string.open_with))
                    .setPrimaryButtonText(ResourceUtils.getString(R.string.cancel)).setCancelable(false);

            dialog.setItemClickListener(new ListDialog.ItemClickListener() {
                @Override
                public void onItemClick(String item) {
                    // Cancelling delivers an empty array, so the page's file chooser is released
                    // rather than left waiting.
                    if (item.equals(ResourceUtils.getString(R.string.cancel))) {
                        selectedUris = new Uri[]{};
                        deliverFileResult();
                    } else if (item.equals("/out_side")) {
                        selectedUris = new Uri[]{};
                        deliverFileResult();
                    } else {
                        dialog.dismiss();
                        // The album opens for a single item when the mode is not 1, which is
                        // FileChooserParams' multiple-open mode, and for up to 9 items in that
                        // mode, with request 2. The file browser allows 9 or 1 items, with request
                        // 1.
                        if (ResourceUtils.getString(R.string.picture).equals(item)) {
                            ActivityLauncher.openAlbum(context, fileChooserMode != 1,
                                    fileChooserMode != 1 ? 1 : 9, !onlyImage, 2);
                        } else if (ResourceUtils.getString(R.string.file).equals(item)) {
                            ActivityLauncher.openSDCard(context, fileChooserMode == 1 ? 9 : 1, 1);
                        } else if (ResourceUtils.getString(R.string.take_pic).equals(item)
                                || ResourceUtils.getString(R.string.camera).equals(item)) {
                            // The permission callback attaches to whichever activity is in front,
                            // and the follow-up screens are started from this one.
                            PermissionUtils.PermissionCallback callback = new PermissionUtils.PermissionCallback() {
                                @Override
                                public BaseActivity getActivity() {
                                    return (BaseActivity) YouduApp.getCurrentActivity();
                                }

                                @Override
                                public void onRequestResult(int requestCode, boolean granted) {
                                    switch (requestCode) {
                                        case 3:
                                            // A timestamped name is stored in the shared
                                            // cameraFileName, and request 4 later opens that photo
                                            // for confirmation.
                                            ChatActivity2.cameraFileName = "IMG_" + System.currentTimeMillis() + ".jpg";
                                            ActivityLauncher.takePhoto(context, ChatActivity2.cameraFileName, 4);
                                            break;
                                        case 7:
                                            // Video capture returns with request 5.
                                            ActivityLauncher.openVideoCapture(context, 5);
                                            break;
                                    }
                                }

                                @Override
                                public void markDenied(int requestCode) {
                                    // A denial of camera or audio permission delivers an empty
                                    // array to the page.
                                    super.markDenied(requestCode);
                                    selectedUris = new Uri[]{};
                                    deliverFileResult();
                                }
                            };
                            if (ResourceUtils.getString(R.string.take_pic).equals(item))
                                PermissionUtils.requestPermissions(callback, PermissionUtils.CAMERA_PERMISSIONS, 3);
                            else if (ResourceUtils.getString(R.string.camera).equals(item))
                                PermissionUtils.requestPermissions(callback, PermissionUtils.AUDIO_CAMERA_PERMISSIONS, 7);
                        }
                    }
                }
            });

            dialog.show();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            checkLocationAuth(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    if (result) {
                        if (Build.VERSION.SDK_INT >= 23)
                            PermissionUtils.requestPermissionsInternal(new PermissionUtils.PermissionCallback() {
                                        @Override
                                        public BaseActivity getActivity() {
                                            return (BaseActivity) context;
                                        }

                                        @Override
                                        public void onRequestResult(int requestCode, boolean granted) {
                                            callback.invoke(origin, true, false);
                                        }

                                        @Override
                                        public void markDenied(int requestCode) {
                                            // A denial is answered too, else the page waits for ever.
                                            super.markDenied(requestCode);
                                            callback.invoke(origin, false, false);
                                        }


                                    }, PermissionUtils.LOCATION_PERMISSIONS, 6,
                                    true);
                        else
                            callback.invoke(origin, true, false);
                    } else
                        callback.invoke(origin, false, false);
                }
            });
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri origin = request.getOrigin();
                String host = origin != null ? origin.getHost() : null;
                if (StringUtils.isEmpty(host))
                    host = String.valueOf(origin);
                BaseDialog dialog = new TextDialog(context)
                        .setMessageText(host + "要求使用摄像头、麦克风等设备，是否允许")
                        .setTitleText(ResourceUtils.getAppName())
                        .setTitleVisible(true)
                        .setPrimaryButtonText(ResourceUtils.getString(R.string.confirm))
                        .setSecondaryButtonText(ResourceUtils.getString(R.string.cancel))
                        .setOnButtonClickListener(result -> {
                            if (result.equals(ResourceUtils.getString(R.string.confirm)))
                                request.grant(request.getResources());
                            else
                                request.deny();
                        });
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        public void onHideCustomView() {
            if (customView != null) {
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
                FrameLayout contentLayout = (FrameLayout) findViewById(R.id.video);
                contentLayout.removeView(customView);
                contentLayout.setVisibility(View.GONE);
                customView = null;
                exitFullscreen();
            }
        }

        @Override
        public void onShowCustomView(View theView, CustomViewCallback theCallback) {
            // A view that is already shown is hidden first, so only one fullscreen view is ever
            // attached.
            if (customViewCallback != null) {
                onHideCustomView();
            }
            enterFullscreen();
            FrameLayout contentLayout = (FrameLayout) findViewById(R.id.video);
            contentLayout.addView(theView);
            contentLayout.setVisibility(View.VISIBLE);
            customView = theView;
            customViewCallback = theCallback;
        }
    }

    /**
     * Shows the page's URL as the title. Only the determine button confirms. With type 1, the
     * cancel button sends a cancel to the page. Touches outside the dialog do not close it.
     */
    public void showJsDialog(int dialogType, String url, String message, final JsResult result) {
        final BaseDialog dialog = new TextDialog(context)
                .setMessageText(message).setTitleText(url)
                .setPrimaryButtonText(ResourceUtils.getString(R.string.determine))
                .setOnButtonClickListener(value -> {
                    if (value.equals(ResourceUtils.getString(R.string.determine)))
                        result.confirm();
                    else
                        result.cancel();
                });
        if (dialogType == 1)
            dialog.setSecondaryButtonText(ResourceUtils.getString(R.string.cancel));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void showProgress() {
        loadStartTime = System.currentTimeMillis();
        setProgressWidth(0);
        toolbarProgressbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        // Keeps the bar up for about 500 ms from the load start and for at least 40 ms. For
        // example, a 200 ms load waits 300 ms, and an 800 ms load waits 40 ms.
        final long wait = Math.max(40, 500 - (System.currentTimeMillis() - loadStartTime));
        TaskExecutors.mainThread().postDelayed(new Task() {
            @Override
            public void run() {
                toolbarProgressbar.setVisibility(View.GONE);
            }
        }, wait);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBackInWeb()) {
            goBack();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewPager.removeAllViews();
        viewPager = null;
        for (int idx = 0; idx < webViews.size(); idx++) {
            webViews.get(idx).removeAllViews();
            webViews.get(idx).destroy();
        }
        selectedUris = null;
        fileCallback = null;
        filePathCallback = null;
        webViews.clear();
        webViews = null;
        jsBridge = null;
        youduJsBridge = null;
        if (sendHelper != null)
            sendHelper.unregister();
        hideProgress();
    }

    @Override
    @CallSuper
    public boolean onCreateOptionsMenu(Menu menu) {
        // Picks the menu in order of priority: nothing of this screen's own when the menu is
        // disabled, the vote menu, a confirm button when a label exists for the current URL, and
        // finally the more menu when showMenu is set.
        if (!menuEnabled) {
            return super.onCreateOptionsMenu(menu);
        } else {
            hasConfirmButton = false;
            if (isVote) {
                getMenuInflater().inflate(R.menu.menu_vote, menu);
            } else {
                String menuMsg = null;
                if (getCurrentWebView() != null) {
                    menuMsg = confirmTexts.get(getCurrentWebView().getUrl());
                }

                if (!StringUtils.isEmpty(menuMsg)) {
                    hasConfirmButton = true;
                    getMenuInflater().inflate(R.menu.menu_confirm, menu);
                    MenuItem button = menu.findItem(R.id.actionSend);
                    ColorGradButton text = (ColorGradButton) button.getActionView().findViewById(R.id.toolbar_text_button);
                    text.setEnabled(true);
                    // A tap sends the button's current text to the page through the bridge.
                    text.setOnClickListener(v -> {
                        if (youduJsBridge != null)
                            youduJsBridge.notifyMenuClick(getCurrentWebView(), ((ColorGradButton) v).getText().toString());
                    });
                    text.setText(menuMsg);
                } else if (showMenu) {
                    getMenuInflater().inflate(R.menu.menu_more, menu);
                }
            }
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ((WebActivity) context).finish();
                break;
            case R.id.action_publish_vote:
                // The session id comes from the query of the intent URL, not from the current
                // page's URL.
                String sessId = AppCommonUtils.parseQueryParams(url).get("sessId");
                ActivityLauncher.publishVote(WebActivity.this, sessId);
                break;
            case R.id.system_more:
                final List<IndexedText> items = new ArrayList<>();
                // The forward-to-colleague item is offered only when the settings model reports
                // the user as authenticated.
                if (SettingsModel.isAuthed()) {
                    items.add(new IndexedText(0, ResourceUtils.getString(R.string.repost_to_workmate)));
                }

                items.add(new IndexedText(0, ResourceUtils.getString(R.string.copy_link)));
                items.add(new IndexedText(0, ResourceUtils.getString(R.string.refresh)));
                items.add(new IndexedText(0, ResourceUtils.getString(R.string.open_in_browser)));

                moreMenu = new ActionPopupMenu((WebActivity) context, null, items, index -> {
                    moreMenu.dismissMenu();

                    // Uses the current page's URL. When that is null and only one page exists, the
                    // intent URL is used instead. With no URL, every item except refresh shows a
                    // page-not-loaded hint.
                    String currentWebUrl = null;
                    if (webViews.size() > viewPager.getCurrentItem()) {
                        currentWebUrl = getCurrentWebView().getUrl();
                    }
                    if (currentWebUrl == null && webViews.size() == 1)
                        currentWebUrl = ((WebActivity) context).url;

                    String itemText = items.get(index).text;
                    if (ResourceUtils.getString(R.string.refresh).equals(itemText)) {
                        if (webViews.size() > viewPager.getCurrentItem()) {
                            reloadPage();
                        }
                    } else if (currentWebUrl == null) {
                        showHintView(ResourceUtils.getString(R.string.page_not_yet_loaded), false);
                    } else {
                        if (ResourceUtils.getString(R.string.repost_to_workmate).equals(itemText)) {
                            ActivityLauncher.shareText(context, currentWebUrl, 3);
                        } else if (ResourceUtils.getString(R.string.copy_link).equals(itemText)) {
                            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setText(currentWebUrl);
                            showHintView(ResourceUtils.getString(R.string.copy_successfully), true);
                        } else if (ResourceUtils.getString(R.string.open_in_browser).equals(itemText)) {
                            ActivityLauncher.openBrowserUrl(context, AppCommonUtils.ensureHttpScheme(currentWebUrl));
                        } else if (ResourceUtils.getString(R.string.adjust_font_size).equals(itemText)) {
                            for (int idx = 0; idx < webViews.size(); idx++)
                                webViews.get(idx).getSettings().setTextZoom(120);
                        }
                    }
                });

                if (!moreMenu.isMenuShowing())
                    moreMenu.showBelow(((BaseActivity) context).toolbar);
                break;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 8 returns from the location settings opened by the GPS prompt. After 500 ms, a
        // request is made again with the GPS check on, so the settings prompt is not offered a
        // second time. Without permission, the page gets null.
        if (requestCode == 8) {
            TaskExecutors.mainThread().postDelayed(new Task() {
                @Override
                public void run() throws Exception {
                    if (PermissionUtils.hasPermissions(context, PermissionUtils.LOCATION_PERMISSIONS)) {
                        requestLocationPermission(true);
                    } else {
                        youduJsBridge.notifyLocationResult(getCurrentWebView(), (LocationInfo) null);
                    }
                }
            }, 500);
        } else if (requestCode == 49374) {
            // A successful scan without content is sent as an empty string. Any other result code
            // is sent as null.
            String qrContent = null;
            if (resultCode == Activity.RESULT_OK) {
                qrContent = data.getStringExtra("content");
                if (qrContent == null) qrContent = "";
            }
            youduJsBridge.scanQRCodeResult(getCurrentWebView(), qrContent);
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The file browser and the album return their counts under different keys,
                // "pathSize" and "size". Each "path" + index entry becomes a file URI.
                case 1:
                    int count = data.getIntExtra("pathSize", 0);
                    selectedUris = new Uri[count];
                    for (int idx = 0; idx < count; idx++) {
                        String path = data.getStringExtra("path" + idx);
                        selectedUris[idx] = Uri.fromFile(new File(path));
                    }
                    deliverFileResult();
                    break;
                case 2:
                    count = data.getIntExtra("size", 0);
                    selectedUris = new Uri[count];
                    for (int idx = 0; idx < count; idx++) {
                        String path = data.getStringExtra("path" + idx);
                        selectedUris[idx] = Uri.fromFile(new File(path));
                    }
                    deliverFileResult();
                    break;
                // Request 5 returns the captured video. Request 6 returns the camera photo
                // confirmed on the preview screen.
                case 5:
                    String videoPath = data.getStringExtra("videoPath");
                    selectedUris = new Uri[1];
                    selectedUris[0] = Uri.fromFile(new File(videoPath));
                    deliverFileResult();
                    break;
                case 6:
                    videoPath = data.getStringExtra("path");
                    selectedUris = new Uri[1];
                    selectedUris[0] = Uri.fromFile(new File(videoPath));
                    deliverFileResult();
                    break;
                // Request 3 is the forward screen started from the more menu.
                case 3:
                    showHintView(ResourceUtils.getString(R.string.sent), true);
                    break;
                case 100:
                    // Users marked fake or deleted are skipped. Each remaining id is sent to the
                    // page as a pair of id and (account, display name).
                    ArrayList<Long> gids = (ArrayList<Long>) data
                            .getSerializableExtra("SELECTED_GIDS");
                    List<kotlin.Pair<Long, kotlin.Pair<String, String>>> list = new ArrayList<>();
                    for (long gid : gids) {
                        final UserInfo userInfo = AppModelManager.getAppModel().getOrgModel().getUser(gid, info -> {
                        });
                        if (userInfo.isFake() || userInfo.isDeleted())
                            continue;

                        String name = userInfo.getAccount();
                        String displayName = MessageUtils.getDisplayName(userInfo);
                        list.add(new kotlin.Pair<>(gid, new kotlin.Pair<>(name, displayName)));
                    }

                    youduJsBridge.notifyUserChooserResult(getCurrentWebView(), list);
                    break;
                case 7:
                    // When no page is current, the method returns before the base class sees the
                    // result.
                    String path = data.getStringExtra("path0");
                    WebView webView = getCurrentWebView();
                    if (webView != null) {
                        youduJsBridge.notifyAlbumSelected(webView, path);
                        break;
                    }
                    return;
                case 4:
                    // Opens the photo just taken, from the camera directory, for confirmation with
                    // request 6, which then delivers it to the page.
                    ActivityLauncher.openSinglePhoto(context, FileUtils.cameraDir + "/" + ChatActivity2.cameraFileName,
                            ResourceUtils.getString(R.string.select), 6);
                    break;
            }
        } else if (filePathCallback != null || fileCallback != null) {
            selectedUris = new Uri[]{};
            deliverFileResult();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void enterFullscreen() {
        // Hides the status bar and the toolbar while a custom view is shown.
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.toolbar1).setVisibility(View.GONE);
    }

    private void exitFullscreen() {
        // Removes the fullscreen flag from the window attributes, also clears the no-limits layout
        // flag, and shows the toolbar again.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        findViewById(R.id.toolbar1).setVisibility(View.VISIBLE);
    }

    /**
     * Object exposed to page scripts as "java_native". The script run from onPageFinished sends it
     * the page body.
     */
    private class SourceJsInterface {
        /**
         * 拿到返回的js页面
         */
        @JavascriptInterface
        public void getSource(final String html) {
            // JavaScript interface calls arrive off the main thread, so the view work is posted
            // there. It is skipped once the screen is finishing.
            TaskExecutors.mainThread().post(new Task() {
                @Override
                public void run() {
                    if (isFinishing() || errorPageLayout == null)
                        return;

                    // In an error state, the error layout stays for an empty body, for a body
                    // containing the WebView's default error image, or for a body under 500
                    // characters that mentions a lost connection. Any other body hides the layout.
                    if (hasError || loadFailed) {
                        if (StringUtils.isEmpty(html)
                                || html.contains("file:///android_asset/webkit/android-weberror.png")
                                || html.length() < 500 && html.contains("net::ERR_INTERNET_DISCONNECTED")) {
                            errorCodeText.setText(String.format(ResourceUtils.getString(R.string.fs_error_code), "" + errorCode));
                            errorPageLayout.setVisibility(View.VISIBLE);
                            return;
                        }
                    }
                    errorPageLayout.setVisibility(View.GONE);
                }
            });
        }
    }
}
