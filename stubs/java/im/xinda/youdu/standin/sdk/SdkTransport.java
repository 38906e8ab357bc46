/*
 * Stand-in for the IM SDK's native transport: plain HTTP on loopback to the stand-in IM server
 * (im.xinda.youdu.standin.server), at the address the app's server setting gave through
 * Api.SetCloudDnsAddress.
 */
package im.xinda.youdu.standin.sdk;

import im.xinda.youdu.jgapi.CipherHttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class SdkTransport {

    static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private SdkTransport() {
    }

    /**
     * Sends body to url. When savePath is given and the server answers with a non-JSON body, the
     * body goes to that file (the response then carries no body). Progress goes to callback in the
     * native SDK's order (download total, downloaded, upload total, uploaded).
     */
    static SdkHttpResp send(String url, Map<String, String> headers, byte[] body, String contentType,
                            String savePath, CipherHttpCallback callback, AtomicBoolean cancelled, int readTimeoutMs) {
        if (url == null) {
            return SdkHttpResp.networkError("no server address is set");
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    if (e.getValue() != null) conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            byte[] data = body == null ? new byte[0] : body;
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            int chunk = 64 * 1024;
            for (int off = 0; off < data.length; off += chunk) {
                if (cancelled != null && cancelled.get()) {
                    return SdkHttpResp.localError(SdkHttpResp.ERROR_CANCELLED, "cancelled");
                }
                int n = Math.min(chunk, data.length - off);
                out.write(data, off, n);
                if (callback != null) callback.OnProgress(0, 0, data.length, off + n);
            }
            out.close();

            int status = conn.getResponseCode();
            String type = conn.getContentType();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            boolean toFile = savePath != null && status == 200 && (type == null || !type.contains("json"));
            long total = conn.getContentLengthLong();
            OutputStream sink = toFile ? new FileOutputStream(ensureParent(savePath)) : new ByteArrayOutputStream();
            try {
                if (in != null) {
                    byte[] buf = new byte[64 * 1024];
                    long got = 0;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (cancelled != null && cancelled.get()) {
                            sink.close();
                            if (toFile) new File(savePath).delete();
                            return SdkHttpResp.localError(SdkHttpResp.ERROR_CANCELLED, "cancelled");
                        }
                        sink.write(buf, 0, n);
                        got += n;
                        if (toFile && callback != null) callback.OnProgress(total > 0 ? total : got, got, 0, 0);
                    }
                    in.close();
                }
            } finally {
                sink.close();
            }
            byte[] raw = toFile ? new byte[0] : ((ByteArrayOutputStream) sink).toByteArray();
            return new SdkHttpResp(status, raw, type);
        } catch (IOException e) {
            return SdkHttpResp.networkError(e.toString());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static File ensureParent(String path) {
        File f = new File(path);
        File parent = f.getParentFile();
        if (parent != null && !parent.isDirectory()) parent.mkdirs();
        return f;
    }
}
