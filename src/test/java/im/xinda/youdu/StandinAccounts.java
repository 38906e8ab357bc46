package im.xinda.youdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.model.LoginServerSetting;
import im.xinda.youdu.standin.server.StandinServer;

/** The stand-in IM server as the signing-in tests use it: the app pointed at it and signed in, other accounts over HTTP. */
public final class StandinAccounts {

    static class LoginWatcher {
        volatile Long gid;

        @NotificationHandler(name = "kLoginSuccNotification")
        void onSucc(Long gid) {
            this.gid = gid;
        }
    }

    /** Starts the server on a free loopback port and points the app's server setting at it. */
    public static StandinServer startForApp() throws Exception {
        // A test class before this one may have left the account's models, on closed databases, behind.
        AppModelManager.clearAppModels();
        StandinServer server = StandinServer.start(0, new File("stubs/server-seed.json"));
        ContactInfo setting = new ContactInfo();
        setting.avatarUrl = "100001";
        setting.name = server.host();
        setting.phone = "";
        setting.email = "" + server.port();
        setting.title = "";
        LoginServerSetting.getInstance().saveServerSetting(setting, false);
        return server;
    }

    /** Signs the app in, as the login screen does, and waits for the login result. */
    public static void signIn(String account, String password) throws Exception {
        final LoginWatcher watcher = new LoginWatcher();
        NotificationCenter.register(watcher);
        LoginServerSetting.getInstance().setValueWithKey(account, 100001, password);
        assertTrue(account + " not signed in", waitFor(() -> watcher.gid != null));
        NotificationCenter.unregister(watcher);
    }

    public static boolean waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** A request of another account (bob, or alice on a second device) straight to the server. */
    public static JSONObject post(StandinServer server, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.host() + ":" + server.port() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("X-Standin-Token", token);
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        JSONObject reply = JSONObject.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        assertEquals(path + " -> " + reply, 0, reply.getJSONObject("status").getIntValue("code"));
        return reply;
    }
}
