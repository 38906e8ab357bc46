/*
 * Stand-in for the IM SDK's native RedirectHttp (jgapi.RedirectHttp): a plain request to one of
 * the IM server's auxiliary services (feedback, upgrade, statistics, helper) or to a full URL,
 * with optional multipart form parts.
 */
package im.xinda.youdu.standin.sdk;

import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.jgapi.RedirectHttp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SdkRedirectHttp extends RedirectHttp {

    private static final int READ_TIMEOUT_MS = 60000;

    private final SdkApi api;
    private final String serviceId;
    private final String url;
    private final String requestId = UUID.randomUUID().toString();
    private final String randomSequence = Long.toHexString(Double.doubleToLongBits(Math.random()));
    /** Form parts in the order added: {name, text value or null, file path or null}. */
    private final List<String[]> parts = new ArrayList<>();

    /** url is either a path on the IM server or a full URL (then serviceId is null). */
    SdkRedirectHttp(SdkApi api, String serviceId, String url) {
        this.api = api;
        this.serviceId = serviceId;
        this.url = url;
    }

    private String target() {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) return url;
        return StandinSdk.fullUrl(url);
    }

    private Map<String, String> headers() {
        Map<String, String> h = new HashMap<>();
        h.put(StandinSdk.HEADER_TOKEN, api.GetHttpToken());
        h.put(StandinSdk.HEADER_REQUEST_ID, requestId);
        h.put(StandinSdk.HEADER_SERVICE, serviceId);
        return h;
    }

    @Override
    public void AddMultiTextPart(String key, String value) {
        parts.add(new String[]{key, value == null ? "" : value, null});
    }

    @Override
    public void AddMultiFilePart(String key, String filePath) {
        parts.add(new String[]{key, null, filePath});
    }

    @Override
    public HttpResp Post(String body) {
        return SdkTransport.send(target(), headers(), bytes(body), SdkTransport.JSON_TYPE, null, null, null, READ_TIMEOUT_MS);
    }

    @Override
    public HttpResp PostString(String data) {
        return Post(data);
    }

    /** Sends the form parts added so far; extra, when not empty, goes as one more text part. */
    @Override
    public HttpResp PostFile(String extra) {
        if (extra != null && extra.length() > 0) AddMultiTextPart("data", extra);
        String boundary = "----standin" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (String[] p : parts) {
                out.write(bytes("--" + boundary + "\r\n"));
                if (p[2] == null) {
                    out.write(bytes("Content-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n" + p[1] + "\r\n"));
                } else {
                    File f = new File(p[2]);
                    out.write(bytes("Content-Disposition: form-data; name=\"" + p[0] + "\"; filename=\"" + f.getName()
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"));
                    if (f.isFile()) out.write(Files.readAllBytes(f.toPath()));
                    out.write(bytes("\r\n"));
                }
            }
            out.write(bytes("--" + boundary + "--\r\n"));
        } catch (IOException e) {
            return SdkHttpResp.localError(SdkHttpResp.ERROR_NETWORK, "cannot read file: " + e.getMessage());
        }
        return SdkTransport.send(target(), headers(), out.toByteArray(), "multipart/form-data; boundary=" + boundary,
                null, null, null, READ_TIMEOUT_MS);
    }

    /** Callers pass (file id, save path, extra parameter); the text parts go along as JSON. */
    @Override
    public HttpResp DownFile(String fileId, String savePath, String param) {
        com.alibaba.fastjson.JSONObject req = new com.alibaba.fastjson.JSONObject();
        for (String[] p : parts) {
            if (p[2] == null) req.put(p[0], p[1]);
        }
        req.put("fileId", fileId);
        req.put("param", param);
        return SdkTransport.send(target(), headers(), bytes(req.toJSONString()), SdkTransport.JSON_TYPE, savePath, null, null, READ_TIMEOUT_MS);
    }

    @Override
    public String RequestId() {
        return requestId;
    }

    @Override
    public String RandomSequence() {
        return randomSequence;
    }

    private static byte[] bytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }
}
