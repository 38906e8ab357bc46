/*
 * The "youdu" JavaScript object of the in-app browser. Calls from the page are handed to the
 * screen (WebInteractCall) on the main thread; results go back to the page as
 * window.youdu_callback(event, json) where json is the result as JSON (null when the request
 * failed or was refused).
 */
package im.xinda.youdu.ui.web;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import im.xinda.youdu.item.LocationInfo;
import im.xinda.youdu.item.MessageRecord;
import kotlin.Pair;

public class WebJsBridge {

    private final WebInteractCall call;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WebJsBridge(WebInteractCall call) {
        this.call = call;
    }

    // ---- calls from the page --------------------------------------------------------------------

    @JavascriptInterface
    public void setMenuName(final String name) {
        handler.post(() -> call.setMenuName(name));
    }

    @JavascriptInterface
    public void enableMenu(final boolean enabled) {
        handler.post(() -> call.enableMenu(enabled));
    }

    @JavascriptInterface
    public void scanQRCode(final boolean button) {
        handler.post(() -> call.scanQRCode(button));
    }

    @JavascriptInterface
    public void startLocation() {
        handler.post(call::startLocation);
    }

    @JavascriptInterface
    public void uploadImage(final String path, final boolean needStore) {
        handler.post(() -> call.uploadImage(path, needStore));
    }

    @JavascriptInterface
    public void setNewSmsObserver() {
        handler.post(call::setNewSmsObserver);
    }

    @JavascriptInterface
    public void fetchSms(final int pgSize, final int pgIndex, final int startIndex, final long minTimestamp, final String maxCount) {
        handler.post(() -> call.fetchSms(pgSize, pgIndex, startIndex, minTimestamp, maxCount));
    }

    // ---- results to the page ----------------------------------------------------------------

    private void callback(final WebView webView, String event, Object value) {
        if (webView == null) {
            return;
        }
        final String script = "javascript:window.youdu_callback&&window.youdu_callback("
                + JSON.toJSONString(event) + "," + (value == null ? "null" : JSON.toJSONString(value)) + ")";
        handler.post(() -> webView.loadUrl(script));
    }

    public void notifyMenuClick(WebView webView, String name) {
        callback(webView, "menuClick", name);
    }

    public void scanQRCodeResult(WebView webView, String content) {
        callback(webView, "scanQRCode", content);
    }

    public void notifyLocationResult(WebView webView, LocationInfo info) {
        if (info == null) {
            callback(webView, "location", null);
            return;
        }
        JSONObject json = new JSONObject();
        json.put("latitude", info.getLatitude());
        json.put("longitude", info.getLongitude());
        callback(webView, "location", json);
    }

    /**
     * result: the uploaded file's id and the result code.
     */
    public void notifyImageUploaded(WebView webView, String path, Pair<String, Integer> result) {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("id", result == null ? null : result.getFirst());
        json.put("code", result == null ? null : result.getSecond());
        callback(webView, "uploadImage", json);
    }

    public void notifyAlbumSelected(WebView webView, String path) {
        callback(webView, "albumSelected", path);
    }

    /**
     * Each user as gid, account and display name.
     */
    public void notifyUserChooserResult(WebView webView, List<Pair<Long, Pair<String, String>>> users) {
        JSONArray array = new JSONArray();
        for (Pair<Long, Pair<String, String>> user : users) {
            JSONObject json = new JSONObject();
            json.put("gid", user.getFirst());
            json.put("account", user.getSecond().getFirst());
            json.put("name", user.getSecond().getSecond());
            array.add(json);
        }
        callback(webView, "userChooser", array);
    }

    public void notifyNewSms(WebView webView, MessageRecord record) {
        callback(webView, "newSms", record);
    }

    public void notifySmsList(WebView webView, int id, List<MessageRecord> records) {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("list", records);
        callback(webView, "smsList", json);
    }
}
