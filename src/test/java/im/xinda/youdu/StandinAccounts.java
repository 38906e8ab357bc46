package im.xinda.youdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import org.robolectric.android.controller.ActivityController;

import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.xutils.DbManager;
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
        LoginServerSetting.getInstance().loginWithUserName(account, 100001, password);
        assertTrue(account + " not signed in", waitFor(() -> watcher.gid != null));
        NotificationCenter.unregister(watcher);
    }

    /**
     * The signing-in tests' tear-down: closes the screens (the last opened first), signs the
     * account out for good and stops the server, waits for the app's background work to settle,
     * then closes and deletes the accounts' databases and drops their models, so that no task of
     * this test runs on them closed and the next test starts as a fresh install.
     */
    public static void signOutAndClear(StandinServer server, ActivityController<?>... screens) throws Exception {
        for (int i = screens.length - 1; i >= 0; i--) if (screens[i] != null) screens[i].pause().stop().destroy();
        // A network task that fails runs again a few seconds later, for up to three minutes
        // (NetworkRetryManager: a pushed message's fetch): one still running ends while the account
        // is signed in and the server answers, not in a retry loop that outlasts the test.
        settle("NetworkRetryService_");
        LoginServerSetting.getInstance().resetLastAccount(true);
        server.stop();
        settle();
        for (long gid = 1001; gid <= 1004; gid++) DbManager.clearUserDb(100001, gid);
        FileUtils.deleteRecursive(new File(FileUtils.youduDbDir));
        AppModelManager.clearAppModels();
        AppModelManager.setAccount(null);
    }

    /** Waits until no thread runs the sign-in's model work (AppModelManager's tasks, the settings' fetches, the session fetch, its app list loads and the assistant session's sync) for three looks in a row. */
    public static void waitForSignInWork() throws Exception {
        int[] quiet = {0};
        assertTrue("sign-in work still running", waitFor(() -> (quiet[0] = Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().startsWith("im.xinda.youdu.model.ChatSettings") || f.getClassName().startsWith("im.xinda.youdu.model.AppModelManager$")
                        || f.getClassName().startsWith("im.xinda.youdu.model.SessionManager$") || f.getClassName().startsWith("im.xinda.youdu.model.ChatDataModel$")
                        || f.getClassName().startsWith("im.xinda.youdu.model.AssistantModel$")))
                ? quiet[0] + 1 : 0) == 3));
    }

    /** Waits until the app's threads have run no task for three looks in a row, the main looper idled between. */
    public static void settle() throws Exception {
        settle("");
    }

    /** As settle(), for the threads whose names start with the given text. */
    private static void settle(String threads) throws Exception {
        int[] quiet = {0};
        List<String> busy = new ArrayList<>();
        boolean settled = waitFor(() -> {
            busy.clear();
            busy.addAll(busyThreads());
            busy.removeIf(thread -> !thread.startsWith(threads));
            quiet[0] = busy.isEmpty() ? quiet[0] + 1 : 0;
            return quiet[0] == 3;
        });
        assertTrue("background work still running: " + busy, settled);
    }

    /**
     * Threads in the app's code (the stand-in server's aside) other than this one, each with its
     * innermost app frame; a thread of the app's own class (the avatar loader, a serial runner)
     * waiting in its run loop, with no other app frame, waits for work and is not counted.
     */
    private static List<String> busyThreads() {
        List<String> busy = new ArrayList<>();
        Thread.getAllStackTraces().forEach((t, stack) -> {
            boolean waiting = t.getState() == Thread.State.WAITING || t.getState() == Thread.State.TIMED_WAITING;
            for (int i = 0; i < stack.length && t != Thread.currentThread(); i++) {
                String cls = stack[i].getClassName();
                if (cls.startsWith("im.xinda.youdu.") && !cls.startsWith("im.xinda.youdu.standin.server.")) {
                    if (i < stack.length - 1 || !waiting) busy.add(t.getName() + " at " + stack[i]);
                    return;
                }
            }
        });
        return busy;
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

    /** Signs another device of an account (named by its id) in straight at the server and returns its token. */
    public static String logIn(StandinServer server, String account, String password, String deviceId, int deviceType) throws Exception {
        JSONObject login = new JSONObject();
        login.put("account", account);
        login.put("password", password);
        login.put("deviceId", deviceId);
        login.put("deviceName", deviceId);
        login.put("deviceType", deviceType);
        return post(server, "/standin/login", null, login).getString("token");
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

    /** The first view under view that shows exactly that text, or null. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first list under view, or null. */
    public static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
