/*
 * Drives the app's push receivers with broadcasts addressed to its own package. It checks that the
 * Huawei and Xiaomi registration tokens land in Preferences, that a Huawei push message starts
 * YouduService, and that a message arriving while the app is in the background posts a summary
 * notification. Each test starts a StandinServer and signs alice in before it runs, and signs out
 * and clears afterwards. The static token flag on HuaweiBroadcastReceiver is reset after each test
 * so the next test's registration broadcast is handled again.
 */
package im.xinda.youdu.broadcastreceiver;

import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.service.YouduService;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.utils.Preferences;

/** Push broadcasts, sent as the manifest declares them, reach the app's receivers; a new message is notified. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    /**
     * Started fresh before each test and handed to signOutAndClear afterwards; carol's login and
     * posts in the test body go to this same server.
     */
    private StandinServer server;

    @Before
    public void aliceSignsIn() throws Exception {
        // The server is started before signIn so the sign-in has a server to reach.
        server = StandinAccounts.startForApp();
        StandinAccounts.signIn("alice", "alice123");
    }

    @After
    public void signOut() throws Exception {
        // The receiver reports one token a process.
        HuaweiBroadcastReceiver.tokenReported = false;
        StandinAccounts.signOutAndClear(server);
    }

    /**
     * setPackage limits delivery to receivers in the app's own package; it returns the same
     * intent, so the caller's intent object is changed too.
     */
    private static void broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
    }

    @Test
    public void pushTokensAndAPushMessageReachTheAppAndAMessageInTheBackgroundIsNotified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The two vendors carry their token in different extras: Huawei's in device_token,
        // Xiaomi's in reg_id alongside the command register.
        broadcast(new Intent("com.huawei.android.push.intent.REGISTRATION").putExtra("device_token", "huawei-token-1"));
        broadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").putExtra("command", "register").putExtra("reg_id", "xiaomi-id-1"));
        // Only the Huawei token is awaited; the Xiaomi token is read once without waiting, so the
        // test expects it to be stored by the time the Huawei one is.
        assertTrue("the Huawei token never reached the app", waitFor(() -> "huawei-token-1".equals(Preferences.getInstance(app).getString("huawei_token"))));
        assertEquals("xiaomi-id-1", Preferences.getInstance(app).getString("xiaomi_token"));

        // Clears services started during registration, so the next started service found below can
        // only come from the push message.
        shadowOf(app).clearStartedServices();
        broadcast(new Intent("com.huawei.android.push.intent.RECEIVE").putExtra("msg_data", "new message".getBytes(StandardCharsets.UTF_8)));
        // Idling the main looper runs the receiver's work before the started services are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("the push message started no service", service);
        assertEquals(YouduService.class.getName(), service.getComponent().getClassName());

        // The user has switched to another app when carol writes (in a session no other test class
        // writes in: the app remembers per session the message ids it has counted).
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // IMPORTANCE_CACHED marks the app's process as not in the foreground, the case in which a
        // notification is expected.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // carol logs in straight to the server with her own device name, apart from alice's
        // signed-in app.
        String carolToken = StandinAccounts.logIn(server, "carol", "carol123", "carol-test-device", 0);
        JSONObject open = new JSONObject();
        // Opens a single session with gid 1001, alice; the message below goes into session
        // 1001-1003, which pairs 1001 with 1003.
        open.put("member", new long[]{1001});
        StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.single", carolToken, open);
        JSONObject msg = new JSONObject();
        msg.put("sessionId", "1001-1003");
        String text = "{\"msgType\":0,\"text\":[{\"txt\":\"hello alice\"}]}";
        // The message JSON is sent Base64-encoded with NO_WRAP, so the content carries no line
        // breaks.
        msg.put("content", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", carolToken, msg);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without detail mode the notification is headed with the app's name and counts the
        // messages and the sessions they are in.
        assertTrue("carol's message was not notified", waitFor(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                // String.valueOf turns a missing extra into the text null, which fails both
                // checks. The pattern accepts any counts, for example "1 message(s) from 1
                // chat(s)".
                if (app.getString(R.string.app_name).equals(String.valueOf(n.extras.get(Notification.EXTRA_TITLE)))
                        && String.valueOf(n.extras.get(Notification.EXTRA_TEXT)).matches("\\d+ message\\(s\\) from \\d+ chat\\(s\\)")) return true;
            }
            return false;
        }));
    }
}
