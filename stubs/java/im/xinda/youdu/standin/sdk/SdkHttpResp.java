/*
 * Stand-in for the IM SDK's native HTTP response object (jgapi.HttpResp): the outcome of one
 * request the stand-in SDK made to the stand-in IM server.
 */
package im.xinda.youdu.standin.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.HttpResp;

import java.nio.charset.StandardCharsets;

public class SdkHttpResp extends HttpResp {

    /** Error code of a request that reached no server. */
    public static final int ERROR_NETWORK = -1;
    /** Error code of a request made while not signed in. */
    public static final int ERROR_NOT_AUTHED = -2;
    /** Error code of a request cancelled by the caller. */
    public static final int ERROR_CANCELLED = -3;
    /** The curl code the native SDK gave for "couldn't connect". */
    public static final int CURL_COULDNT_CONNECT = 7;
    /** What the callers compare ErrorMessage() with when the JSON status is not zero. */
    static final String STATUS_NOT_ZERO = "response status code is not zero";

    private final int statusCode;
    private final byte[] raw;
    private final String contentType;
    private final int curlCode;
    private final String curlMessage;
    private final int localError;
    private JSONObject json;
    private int jsonCode;
    private String jsonMessage = "";
    private int jsonError = -1;

    SdkHttpResp(int statusCode, byte[] raw, String contentType) {
        this(statusCode, raw, contentType, 0, "", 0);
    }

    private SdkHttpResp(int statusCode, byte[] raw, String contentType, int curlCode, String curlMessage, int localError) {
        this.statusCode = statusCode;
        this.raw = raw == null ? new byte[0] : raw;
        this.contentType = contentType == null ? "" : contentType;
        this.curlCode = curlCode;
        this.curlMessage = curlMessage;
        this.localError = localError;
        if (IsJsonResponse()) {
            try {
                json = JSON.parseObject(Body());
                JSONObject status = json == null ? null : json.getJSONObject("status");
                if (status != null) {
                    jsonCode = status.getIntValue("code");
                    jsonMessage = status.getString("message") == null ? "" : status.getString("message");
                }
                jsonError = json == null ? -1 : 0;
            } catch (RuntimeException e) {
                jsonError = -1;
            }
        }
        StandinSdk.setLastErrorCode(ErrorCode());
    }

    /** A request that could not reach the server. */
    static SdkHttpResp networkError(String message) {
        return new SdkHttpResp(0, null, null, CURL_COULDNT_CONNECT, message, ERROR_NETWORK);
    }

    /** A request refused before it was sent (not signed in, cancelled). */
    static SdkHttpResp localError(int code, String message) {
        return new SdkHttpResp(0, null, null, 0, message, code);
    }

    @Override
    public int ErrorCode() {
        if (localError != 0) return localError;
        if (IsHttpOk() && IsJsonResponse() && jsonCode != 0) return jsonCode;
        return 0;
    }

    @Override
    public String ErrorMessage() {
        if (localError != 0) return curlMessage;
        if (!IsHttpOk()) return "http status " + statusCode;
        if (IsJsonResponse() && jsonCode != 0) return STATUS_NOT_ZERO;
        return "";
    }

    @Override
    public int CUrlCode() {
        return curlCode;
    }

    @Override
    public String CUrlErrorMessage() {
        return curlMessage;
    }

    @Override
    public int StatusCode() {
        return statusCode;
    }

    @Override
    public byte[] RawBody() {
        return raw;
    }

    @Override
    public String Body() {
        return new String(raw, StandardCharsets.UTF_8);
    }

    @Override
    public int ParseJsonStatus() {
        return jsonCode;
    }

    @Override
    public boolean IsJsonResponse() {
        return contentType.contains("json");
    }

    @Override
    public int ParseJsonError() {
        return jsonError;
    }

    @Override
    public int JsonStatusCode() {
        return jsonCode;
    }

    @Override
    public String JsonStatusMessage() {
        return jsonMessage;
    }

    @Override
    public boolean IsHttpOk() {
        return localError == 0 && statusCode == 200;
    }

    @Override
    public boolean IsJsonStatusCodeOk() {
        return IsJsonResponse() && jsonError == 0 && jsonCode == 0;
    }

    /** The parsed JSON body, or null when the body is not JSON. */
    JSONObject json() {
        return json;
    }
}
