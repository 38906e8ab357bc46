/*
 * Wraps the outcome of one HTTP call made through HttpResp. parseResponse copies the codes and
 * body, parses the body as JSON to find a user prompt, and sends each kind of failure to
 * reportError. reportError logs the failure unless the url and JSON status code are listed in
 * codesByPath. Callers then read the success predicates and getters. The constructor refuses to
 * run on the main thread, so any request path that builds one must already be on a worker thread.
 */
package im.xinda.youdu.model;

import android.os.NetworkOnMainThreadException;
import android.util.SparseBooleanArray;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.ResourceIds;
import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.lib.concurrent.TaskExecutors;
import im.xinda.youdu.lib.log.LogUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/***
 * http 请求返回对象
 */
public class YDHttpResponse {

    private HttpResp response;
    private String url;
    private String body;
    private int httpStatusCode; // http status
    private int errorCode;
    private String errorMessage;
    private String errorString;
    private JSONObject jsonBody;
    private String prompt;
    private int jsonStatusCode;
    private int curlCode;
    private int sequenceNumber;
    private String randomSequence;
    private String requestId;

    /**
     * JSON status codes, per url, for which reportError stays silent. The lookup uses the exact
     * url string, so a response from "/v3/api/jgapp/chatext/get" with JSON status 4 is not logged,
     * but the same status from another url is.
     */
    private static Map<String, SparseBooleanArray> codesByPath = new HashMap<>();
    static {
        SparseBooleanArray errCodes = new SparseBooleanArray();
        errCodes.append(6001, true);
        errCodes.append(6002, true);
        codesByPath.put("/v3/api/jginfo/get.common.cfg", errCodes);

        errCodes = new SparseBooleanArray();
        errCodes.append(4, true);
        codesByPath.put("/v3/api/jgapp/chatext/get", errCodes);
    }

    public YDHttpResponse(String url) {
        // Construction comes before any request is sent, so a main-thread caller fails here before
        // touching the network.
        if (TaskExecutors.isMainThread()) {
            throw new NetworkOnMainThreadException();
        }
        this.url = url;
    }

    /**
     * Unlike parseResponse, this copies only the body and error fields; jsonStatusCode, curlCode,
     * httpStatusCode, jsonBody and prompt keep their earlier values. The success predicates still
     * work because they read the attached response directly.
     */
    public void setResponse(HttpResp response) {
        this.response = response;
        this.body = response.Body();
        this.errorCode = response.ErrorCode();
        this.errorMessage = response.ErrorMessage();
    }

    public int getJsonStatusCode() {
        return jsonStatusCode;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber =sequenceNumber;
    }

    public void setRandomSequence(String randomSequence) {
        this.randomSequence = randomSequence;
    }

    public void setRequestId(String requestUuid) {
        this.requestId = requestUuid;
    }

    /**
     * Fills every stored field from resp first, so reportError calls below log the new error code,
     * message and jsonStatusCode. It sets at most one HttpError through reportError on each
     * branch, except that a bad JSON status and a JSON parse failure can both be reported.
     */
    public void parseResponse(HttpResp resp) {
        response = resp;
        this.body = resp.Body();
        this.errorCode = resp.ErrorCode();
        this.errorMessage = resp.ErrorMessage();
        this.jsonStatusCode = resp.JsonStatusCode();
        this.curlCode = resp.CUrlCode();
        this.httpStatusCode = resp.StatusCode();

        if (resp.IsHttpOk()) {

            if (resp.Body() != null && resp.Body().length() > 0) {
                // A non-OK JSON status is logged, but parsing still continues so that a prompt the
                // server sent is still captured.
                if (!resp.IsJsonStatusCodeOk()) {
                    reportError(HttpError.StatusCodeError);
                }

                try {
                    // Any parse failure, including a body that is not a JSON object, lands in the
                    // catch and leaves jsonBody as it was.
                    jsonBody = JSONObject.parseObject(resp.Body());
                    String prompt = jsonBody.getString("prompt");
                    if (prompt != null && prompt.length() > 0) {
                        this.prompt = prompt;
                    } else if (this.jsonStatusCode == 1014 || this.jsonStatusCode == 1044) {
                        this.prompt = ResourceUtils.getString(ResourceIds.StringRes.fs_not_support_due_to_rtx_running);
                    }
                } catch (Exception e) {
                    LogUtils.error("YDHttpResponse- " + e);
                    reportError(HttpError.JsonParserError);
                }
            } else {
                reportError(HttpError.BodyIsEmpty);
            }
        } else {
            // A 404 gets a resource prompt in addition to the HttpRequestFail report; other non-OK
            // HTTP statuses leave prompt unchanged.
            if (this.httpStatusCode == 404) {
                this.prompt = ResourceUtils.getString(ResourceIds.StringRes.server_too_old_please_contact_admin_to_upgrade);
            }
            reportError(HttpError.HttpRequestFail);
        }
    }

    public String getPrompt() {
        return prompt;
    }

    /**
     * http 错误码定义
     */
    public enum HttpError {
        InternalError("unkonw error"),
        CipherHttpIsNull("cipher http is null"),
        RedirectHttpIsNull("redirect http is null"),
        RequestIsNull("request json is null"),
        ConnectTimeOut("connected time out"),
        CallbackIsNull("http callback is null"),
        HttpRequestFail("http request fail"),
        BodyIsEmpty("response body is empty"),
        JsonParserError("parser response body error"),
        StatusCodeError("response status code is not zero"),
        UrlIsNull("url is null"),;

        private HttpError(String message) {
            this.message = message;
        }

        private String message;

        public String getErrorString() {
            return message;
        }
    }

    public void reportError(HttpError error) {
        // errorString is always recorded, even when the log lines below are suppressed.
        errorString = error.getErrorString();
        SparseBooleanArray jsonCodes = codesByPath.get(url);
        // SparseBooleanArray.get returns false for unlisted keys, so any status code not
        // registered for this url is logged.
        if (jsonCodes == null || !jsonCodes.get(jsonStatusCode)) {
            LogUtils.error("YDHttpResponse:" + url + "," + errorMessage + "," + error.getErrorString() + "," + errorCode + "," + (response != null ? response.Body() : body));
            LogUtils.error("http request failed with random sequence : " + randomSequence + ", requestId:" + requestId);
        }
    }

    /**
     * True only when all of these hold: a response is attached, its error code and curl code are
     * both 0, HTTP is OK and the JSON status is OK.
     */
    public boolean isSuccess() {
        return response != null && response.ErrorCode() == 0 && response.CUrlCode() == 0 && response.IsHttpOk() && response.IsJsonStatusCodeOk();
    }

    /**
     * For non-JSON replies, where no JSON status exists to check, so the last condition is that
     * the response is not JSON.
     */
    public boolean isPlainSuccess() {
        return response != null && response.ErrorCode() == 0 && response.CUrlCode() == 0 && response.IsHttpOk() && !response.IsJsonResponse();
    }

    public boolean isOkStatus() {
        return response != null && response.ErrorCode() == 0 && response.CUrlCode() == 0 && response.IsHttpOk() && response.IsJsonStatusCodeOk();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorString2() {
        return errorString;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public int getCurlCode() {
        // Falls back to the stored curlCode only when no response is attached. Since curlCode is
        // written only alongside response, that fallback is 0.
        return response != null ? response.CUrlCode() : curlCode;
    }

    public int getResponseJsonStatusCode() {
        // Returns -1 when no response has been attached.
        return response != null ? response.JsonStatusCode() : -1;
    }

    public JSONObject getJsonBody() {
        return jsonBody;
    }
}
