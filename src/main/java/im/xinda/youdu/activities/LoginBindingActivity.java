package im.xinda.youdu.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.helper.Navigator;
import im.xinda.youdu.helper.PermissionHelper;
import im.xinda.youdu.jgapi.AccountInfo;
import im.xinda.youdu.lib.executor.Executors;
import im.xinda.youdu.lib.executor.Task;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.AccountManager;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.widget.LoadingDialog;

public class LoginBindingActivity extends WebActivity {

    private LoadingDialog logoutDialog;

    /**
     * Name of the page's JavaScript function that receives the server-info result; search sets it,
     * and it is read when kFetchServerInfoSucc arrives.
     */
    private String callbackName;
    /**
     * Asset file name taken from the intent's "file" extra; it picks both the action bar title and
     * whether the page receives search results.
     */
    private String pageName;

    private final String xiaomiTag = "xiaomi";
    private final String huaweiTag = "huawei";
    private final String samsungTag = "samsung";
    private final String meizuTag = "meizu";
    private Context context2 = this;

    @Override
    public boolean handleIntent(Intent intent) {
        super.handleIntent(intent);
        this.pageName = intent.getStringExtra("file");
        title = "如何绑定手机号";
        showMenu = false;
        return false;
    }

    @Override
    public void initSetting(ActionBarSettings setting) {
        setting.notificationEnabled = true;
        setting.title = title;
        setting.navigationIcon = NavigationIcon.CLOSE;
    }

    @Override
    public void bindDataAndSetListeners() {
        // Only these two asset pages get their own title; any other page keeps the title set in
        // handleIntent.
        if ("qr_get.html".equals(pageName)) {
            this.getSupportActionBar().setTitle("获取二维码");
        } else if ("qr_search.html".equals(pageName)) {
            this.getSupportActionBar().setTitle("二维码搜索");
        }

        init("file:///android_asset/" + pageName);
    }

    @Override
    public void setWebSettings(WebView webview) {
        // JavaScript must be on for the page to reach the bridge registered at the end of this
        // method.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.setWebViewClient(new PageClient());
        webview.setWebChromeClient(new ChromeClient());
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setDefaultTextEncodingName("utf-8");
        // Exposes JsInterface to page scripts as the global object youdu, e.g. youdu.search(path,
        // 'onResult').
        webview.addJavascriptInterface(new JsInterface(), "youdu");
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Instead of finishing directly, broadcasts a close request carrying this class's
                // tag; onCloseActivity in any listening activity whose tag matches then finishes
                // it.
                NotificationCenter.post("BaseActivity.CLOSE_ACTIVITY", OrgUtils.getTagByActivityClass(LoginBindingActivity.class));
                break;
        }
        // Every menu item is reported as handled, so none falls through to the superclass.
        return true;
    }

    @NotificationHandler(name = "BaseActivity.CLOSE_ACTIVITY")
    private void onCloseActivity(String tag) {
        if (getTag().equals(tag))
            finish();
    }

    @NotificationHandler(name = "kFetchServerInfoSucc")
    private void fecthServerInfo(boolean result, String info) {
        // The result is delivered only while the search page is showing; other pages ignore this
        // notification. The boolean result is not checked, so the page receives info either way.
        if ("qr_search.html".equals(pageName)) {
            WebView webview = this.getCurrentWebView();
            // The callback name is checked before it is spliced into a javascript: URL, so only a
            // dotted identifier path is ever run as the function to call.
            if (webview != null && isCallbackName(callbackName)) {
                webview.loadUrl("javascript:" + callbackName + "(" + toScriptValue(info) + ")");
            }
        }
    }

    private static boolean isCallbackName(String name) {
        // Accepts identifier segments joined by dots: "app.onResult" and "$cb" match, while
        // "alert(1)" and "a..b" do not; null is rejected.
        return name != null && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    }

    private static String toScriptValue(String info) {
        String value;
        try {
            // Valid JSON text is re-serialized, e.g. {"a": 1} becomes {"a":1}; if parsing throws,
            // the raw text is serialized as a quoted JSON string instead, so the argument is
            // always a JavaScript literal.
            value = JSON.toJSONString(JSON.parse(info));
        } catch (Exception e) {
            value = JSON.toJSONString(info);
        }
        return value.replace("%", "\\u0025");
    }

    private class JsInterface {

        @JavascriptInterface
        public void load(String url) {
            Navigator.gotoLoginBind(context2, url);
        }

        @JavascriptInterface
        public void gotoQrcode() {
            // Request code 3 ties this camera check to the branch in permissionCallback that opens
            // the scanner or shows the rationale.
            PermissionHelper.checkPermission(permissionCallback, PermissionHelper.CAMERA_PERMISSIONS,
                    3, true);
        }

        @JavascriptInterface
        public void search(final String path, final String callback) {

            // Posted to the main executor so the field write and the fetch run on the main thread,
            // the same thread that later reads callbackName in the notification handler.
            Executors.getMainExecutor().post(new Task() {
                @Override
                public void run() {
                    callbackName = new String(callback);
                    AccountManager.getInstance().fetchServerInfo(path);
                }
            });
        }

        @JavascriptInterface
        public void gotoTouch(final String data) {

            Executors.getMainExecutor().post(new Task() {
                @Override
                public void run() {
                    final String BUIN_TAG = "buin";
                    final String ADDR_TAG = "addr";
                    final String PORT_TAG = "port";
                    final String NAME_TAG = "name";

                    // Starts at 1 so that any exception while parsing or saving, such as a missing
                    // field (trim on null) or a non-numeric buin or port, ends in the error hint.
                    int result = 1;
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(data);
                        // Numbers may arrive as padded strings: " 100 " trims to the int 100, and
                        // a port of "7080" becomes 7080.
                        int buin = Integer.parseInt(jsonObject.getString(BUIN_TAG).trim());
                        String addr = jsonObject.getString(ADDR_TAG).trim();
                        int port = Integer.parseInt(jsonObject.getString(PORT_TAG).trim());
                        String org = jsonObject.getString(NAME_TAG).trim();

                        // Re-encode the page's server info as a youdu_server:// payload
                        JSONObject jo = new JSONObject();
                        jo.put(BUIN_TAG, buin);
                        jo.put(PORT_TAG, port);
                        jo.put("host", addr);
                        jo.put("org", org);

                        // Base64 with NO_WRAP keeps the encoded JSON on one line, so it can follow
                        // the scheme prefix directly.
                        String result_tail = new String(Base64.encode(jo.toJSONString().getBytes(), Base64.NO_WRAP));
                        String m_data = "youdu_server://" + result_tail;

                        // The returned code selects the reaction: 0 starts the logout flow, 1
                        // shows the error hint, 2 shows a hint that the server info is unchanged,
                        // and any other value shows nothing.
                        result = ModelManager.getModelMgr().getOtherModel().saveServerInfo(m_data, true);

                    } catch (Exception e) {

                    }

                    switch (result) {
                        case 0:
                            markSessionRead();

                            break;
                        case 1:
                            LoginBindingActivity.this.showHint("错误二维码", false);
                            break;
                        case 2:
                            LoginBindingActivity.this.showHint("服务器信息相同", false);
                            break;
                    }
                }
            });
        }
    }

    @Override
    public PermissionHelper.PermissionCallback getPermissionsCallback() {
        // Returns the shared field, so permission results from the base class and the check in
        // gotoQrcode reach one handler.
        return permissionCallback;
    }

    private PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
        @Override
        public Activity getActivity() {
            return LoginBindingActivity.this;
        }

        @Override
        public void onPermissionsGranted(int requestCode) {
            switch (requestCode) {
                case 3:
                    // Opens the capture screen with request code 1; context2 is this activity, so
                    // the cast holds.
                    Navigator.gotoCaptureActivity((Activity) context2, 1);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPermissionDenied(int requestCode) {
            super.onPermissionDenied(requestCode);
        }

        @Override
        public void showRationaleForPermission(permissions.dispatcher.PermissionRequest request, int requestCode) {
            switch (requestCode) {
                case 3:
                    handleRationale(requestCode, request);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Ends the current session: with no authenticated account it goes straight to login; otherwise
     * it shows a progress dialog, logs out and waits for onLogoutResult.
     */
    private void markSessionRead() {
        AccountInfo accountInfo = AccountManager.getInstance().getLastAccountInfo();
        if (!accountInfo.IsAuthed()) {
            Navigator.gotoLogin(this);
        } else {
            if (logoutDialog == null) {
                logoutDialog = new LoadingDialog(this);
                // Created once and reused; the user cannot dismiss it while logout runs.
                logoutDialog.setUnDismissable();
            }
            logoutDialog.show("正在退出登录");
            LoginActivity.settingsDone = false;
            ModelManager.getAppModel().logOut();
        }
    }

    @NotificationHandler(name = "onLogoutResult")
    private void onLogout(int result) {
        // Acts only if this activity created the dialog by starting a logout; otherwise the
        // notification leaves it untouched.
        if (logoutDialog != null) {
            logoutDialog.dismiss();


            Navigator.gotoLogin(LoginBindingActivity.this);
        }
    }
}
