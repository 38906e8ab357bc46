/*
 * Stand-in for the IM SDK's native library (libjgapi_android.so): the static entry points that
 * stubs/c/jgapi_android.c forwards each static native method of im.xinda.youdu.jgapi to
 * (Api.CreateApi, Api.SetCloudDnsAddress, the CipherHttp file helpers, HttpResp.LastErrorCode).
 * The file helpers do what their names say, in Java: FileId is a SHA-1 content hash, the
 * encryption is AES-256/CBC with a random IV, the zip is a one-entry zip archive. The app names
 * the key of the files it keeps by its user root dir or by its device key (it writes them with
 * either and reads them back with the root dir), so such a key stands for the SDK's one local
 * file key, made at random for the process.
 */
package im.xinda.youdu.standin.sdk;

import im.xinda.youdu.jgapi.Api;
import im.xinda.youdu.jgapi.ApiCallback;
import im.xinda.youdu.jgapi.PlatformApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StandinSdk {

    static final String HEADER_TOKEN = "X-Standin-Token";
    static final String HEADER_REQUEST_ID = "X-Request-Id";
    static final String HEADER_SEQUENCE = "X-Random-Sequence";
    static final String HEADER_SERVICE = "X-Service";
    static final String HEADER_PART_LENGTHS = "X-Part-Lengths";
    static final String HEADER_FILE_NAME = "X-File-Name";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final SecretKeySpec LOCAL_KEY = new SecretKeySpec(Base64.getDecoder().decode(encryptKey()), "AES");
    private static volatile String serverHost = "";
    private static volatile String intranetHost = "";
    private static volatile int serverPort = 0;
    private static volatile int lastErrorCode = 0;
    private static volatile SdkApi api;

    private StandinSdk() {
    }

    // ---- Api statics ----

    /** Api.CreateApi: one Api per process, as the native SDK kept one. */
    public static synchronized Api createApi(PlatformApi platformApi, ApiCallback callback) {
        api = new SdkApi(platformApi, callback);
        return api;
    }

    /**
     * Api.SetCloudDnsAddress(server, intranet server, port): the server fields of the app's own
     * server setting. The stand-in SDK sends every request to that host and port.
     */
    public static void setCloudDnsAddress(String server, String intranet, int port) {
        serverHost = server == null ? "" : server.trim();
        intranetHost = intranet == null ? "" : intranet.trim();
        serverPort = port;
        log(0, "server address set to " + baseUrl());
    }

    /** "http://host:port" of the IM server, or null while no server is set. */
    static String baseUrl() {
        String host = serverHost.length() > 0 ? serverHost : intranetHost;
        if (host.length() == 0) return null;
        if (host.startsWith("http://") || host.startsWith("https://")) {
            host = host.substring(host.indexOf("://") + 3);
        }
        while (host.endsWith("/")) host = host.substring(0, host.length() - 1);
        if (host.contains(":")) return "http://" + host;
        return "http://" + host + (serverPort > 0 ? ":" + serverPort : "");
    }

    static String fullUrl(String path) {
        String base = baseUrl();
        if (base == null || path == null) return null;
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * The directory service that finds an enterprise's server (FetchServerInfo): host:port from
     * the system property "standin.directory" (the stand-in server on this machine), or null.
     */
    static String directoryUrl(String path) {
        String directory = System.getProperty("standin.directory", "").trim();
        return directory.length() == 0 ? null : "http://" + directory + path;
    }

    static void log(int level, String msg) {
        SdkApi a = api;
        if (a != null) a.log(level, msg);
    }

    static String encodeHeader(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    // ---- HttpResp statics ----

    static void setLastErrorCode(int code) {
        lastErrorCode = code;
    }

    public static int lastErrorCode() {
        return lastErrorCode;
    }

    // ---- CipherHttp file helpers ----

    /** CipherHttp.FileId: the SHA-1 hash of the file's content, in hex; null when unreadable. */
    public static String fileId(String filePath) {
        try {
            return fileIdFromBinary(Files.readAllBytes(new File(filePath).toPath()));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static String fileIdFromBinary(byte[] data) {
        if (data == null) return null;
        return hex(digest("SHA-1", data));
    }

    /** Callers pass (source file, key, destination file). */
    public static boolean encryptFile(String src, String key, String dest) {
        try {
            write(dest, encrypt(Files.readAllBytes(new File(src).toPath()), key));
            return true;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            log(-2, "EncryptFile failed: " + e);
            return false;
        }
    }

    /** Callers pass (source file, key, destination file). */
    public static boolean decryptFile(String src, String key, String dest) {
        byte[] plain = decryptFileToBinary(src, key);
        if (plain == null) return false;
        try {
            write(dest, plain);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static byte[] decryptFileToBinary(String src, String key) {
        try {
            return decrypt(Files.readAllBytes(new File(src).toPath()), key);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            log(-2, "DecryptFile failed: " + e);
            return null;
        }
    }

    /** Callers pass (source file, key, destination file). */
    public static boolean zipAndEncryptFile(String src, String key, String dest) {
        try {
            write(dest, encrypt(zip(new File(src)), key));
            return true;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            log(-2, "ZipAndEncryptFile failed: " + e);
            return false;
        }
    }

    /**
     * Callers pass (source file, key, destination). A destination that is a directory receives
     * every entry; otherwise the first entry is written to that file.
     */
    public static boolean decryptAndUnzipFile(String src, String key, String dest) {
        byte[] plain = decryptFileToBinary(src, key);
        if (plain == null) return false;
        File target = new File(dest);
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(plain))) {
            ZipEntry entry;
            boolean any = false;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                byte[] data = readAll(zin);
                if (target.isDirectory()) {
                    File out = new File(target, new File(entry.getName()).getName());
                    write(out.getPath(), data);
                } else {
                    write(dest, data);
                    return true;
                }
                any = true;
            }
            return any;
        } catch (IOException e) {
            log(-2, "DecryptAndUnzipFile failed: " + e);
            return false;
        }
    }

    /** A new random AES-256 key, Base64. */
    public static String encryptKey() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    /** The file zipped, encrypted with the key and given as Base64. */
    public static String zipAesBase64(String src, String key) {
        try {
            return Base64.getEncoder().encodeToString(encrypt(zip(new File(src)), key));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            log(-2, "ZipAesBase64 failed: " + e);
            return null;
        }
    }

    // ---- helpers ----

    /** A Base64 key of 16, 24 or 32 bytes is used as is; any other text names the local file key. */
    private static SecretKeySpec aesKey(String key) {
        String k = key == null ? "" : key;
        try {
            byte[] raw = Base64.getDecoder().decode(k);
            if (raw.length == 16 || raw.length == 24 || raw.length == 32) return new SecretKeySpec(raw, "AES");
        } catch (IllegalArgumentException e) {
            // not Base64: the local file key below
        }
        return LOCAL_KEY;
    }

    static byte[] encrypt(byte[] plain, String key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
        byte[] body = c.doFinal(plain);
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return out;
    }

    static byte[] decrypt(byte[] data, String key) throws GeneralSecurityException {
        if (data.length < 16) throw new GeneralSecurityException("data too short");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(data, 0, 16));
        return c.doFinal(data, 16, data.length - 16);
    }

    private static byte[] zip(File src) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zout = new ZipOutputStream(bytes)) {
            zout.putNextEntry(new ZipEntry(src.getName()));
            zout.write(Files.readAllBytes(src.toPath()));
            zout.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void write(String path, byte[] data) throws IOException {
        File f = new File(path);
        File parent = f.getParentFile();
        if (parent != null) parent.mkdirs();
        Files.write(f.toPath(), data);
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
