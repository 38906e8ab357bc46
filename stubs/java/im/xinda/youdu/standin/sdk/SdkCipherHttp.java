/*
 * Stand-in for the IM SDK's native CipherHttp (jgapi.CipherHttp): a request to the IM server on
 * behalf of the signed-in account. The native SDK encrypted the body; this stand-in sends plain
 * JSON over loopback HTTP, with the session token in a header. The user's files go out plain and
 * come in kept as the app keeps them: an upload that names the user root dir is decrypted with it
 * first, and a download given the device key is stored encrypted with it.
 */
package im.xinda.youdu.standin.sdk;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.CipherHttp;
import im.xinda.youdu.jgapi.CipherHttpCallback;
import im.xinda.youdu.jgapi.HttpResp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class SdkCipherHttp extends CipherHttp {

    private static final int READ_TIMEOUT_MS = 60000;

    private final SdkApi api;
    private final String path;
    private final boolean ignoreAuthed;
    private final String randomSequence = Long.toHexString(Double.doubleToLongBits(Math.random()));
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private String requestId = UUID.randomUUID().toString();
    private CipherHttpCallback callback;

    SdkCipherHttp(SdkApi api, String path, boolean ignoreAuthed) {
        this.api = api;
        this.path = path;
        this.ignoreAuthed = ignoreAuthed;
    }

    private Map<String, String> headers() {
        Map<String, String> h = new HashMap<>();
        h.put(StandinSdk.HEADER_TOKEN, api.GetHttpToken());
        h.put(StandinSdk.HEADER_REQUEST_ID, requestId);
        h.put(StandinSdk.HEADER_SEQUENCE, randomSequence);
        return h;
    }

    private SdkHttpResp send(byte[] body, String contentType, Map<String, String> extra, String savePath) {
        if (!ignoreAuthed && !api.IsHttpTokenValid()) {
            return SdkHttpResp.localError(SdkHttpResp.ERROR_NOT_AUTHED, "not authed");
        }
        Map<String, String> h = headers();
        if (extra != null) h.putAll(extra);
        return SdkTransport.send(StandinSdk.fullUrl(path), h, body, contentType, savePath, callback, cancelled, READ_TIMEOUT_MS);
    }

    @Override
    public HttpResp Post(String query) {
        return send(query == null ? new byte[0] : query.getBytes(StandardCharsets.UTF_8), SdkTransport.JSON_TYPE, null, null);
    }

    @Override
    public HttpResp PostWithReqId(String query, String reqId) {
        if (reqId != null) requestId = reqId;
        return Post(query);
    }

    /** Callers pass (file path, file name, content type, user root dir). */
    @Override
    public HttpResp PostFile(String filePath, String fileName, String contentType, String rootDir) {
        return postParts(fileName, rootDir, filePath);
    }

    /** Callers pass (video path, preview path, file name, content type, user root dir). */
    @Override
    public HttpResp PostVideo(String filePath, String thumbPath, String fileName, String contentType, String rootDir) {
        return postParts(fileName, rootDir, filePath, thumbPath);
    }

    /** The parts go one after another; the X-Part-Lengths header tells where each ends. */
    private HttpResp postParts(String fileName, String rootDir, String... paths) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder lengths = new StringBuilder();
        try {
            for (String p : paths) {
                byte[] data = rootDir == null || rootDir.isEmpty() ? Files.readAllBytes(new File(p).toPath())
                        : StandinSdk.decryptFileToBinary(p, rootDir);
                if (data == null) throw new IOException("cannot decrypt " + p);
                body.write(data);
                if (lengths.length() > 0) lengths.append(',');
                lengths.append(data.length);
            }
        } catch (IOException e) {
            return SdkHttpResp.localError(SdkHttpResp.ERROR_NETWORK, "cannot read file: " + e.getMessage());
        }
        Map<String, String> extra = new HashMap<>();
        extra.put(StandinSdk.HEADER_PART_LENGTHS, lengths.toString());
        extra.put(StandinSdk.HEADER_FILE_NAME, StandinSdk.encodeHeader(fileName == null ? new File(paths[0]).getName() : fileName));
        return send(body.toByteArray(), "application/octet-stream", extra, null);
    }

    /** Callers pass (file id, save path, the device key for a file the user keeps, else empty). */
    @Override
    public HttpResp DownFile(String fileId, String savePath, String param) {
        JSONObject req = new JSONObject();
        req.put("fileId", fileId);
        req.put("param", param);
        SdkHttpResp resp = send(req.toJSONString().getBytes(StandardCharsets.UTF_8), SdkTransport.JSON_TYPE, null, savePath);
        if (param != null && !param.isEmpty() && new File(savePath).isFile() && !StandinSdk.encryptFile(savePath, param, savePath)) {
            return SdkHttpResp.localError(SdkHttpResp.ERROR_NETWORK, "cannot encrypt " + savePath);
        }
        return resp;
    }

    @Override
    public String RandomSequence() {
        return randomSequence;
    }

    @Override
    public void SetCallback(CipherHttpCallback callback) {
        this.callback = callback;
    }

    @Override
    public void Cancel() {
        cancelled.set(true);
    }

    @Override
    public String RequestId() {
        return requestId;
    }
}
