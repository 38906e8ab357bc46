package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.xinda.youdu.StandinAccounts.findText;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import com.alibaba.fastjson.JSONObject;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.model.LoginServerSetting;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.standin.server.StandinServer;

/** Signed in as alice: logging out from the settings screen, and being signed out by the server, end on the login screen, which clears her notifications. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    private StandinServer server;
    /**
     * The settings screen opened for alice; the teardown hands it to signOutAndClear.
     */
    private ActivityController<SettingActivity> settings;



    @Before
    public void aliceSignsInAndOpensSettings() throws Exception {
        server = StandinAccounts.startForApp();
        StandinAccounts.signIn("alice", "alice123");
        // The sign-in is checked before any test relies on it.
        assertTrue(SettingsModel.isAuthed());

        settings = Robolectric.buildActivity(SettingActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() throws Exception {
        StandinAccounts.signOutAndClear(server, settings);
    }

    /**
     * Expects the caller to have laid the tree out already, then climbs to the nearest clickable
     * ancestor, because the text's own view may have no listener.
     */
    private static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the dialog on screen and returns the login screen the app went to. */
    private Intent confirmAndExpectLogin() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog shown", dialog);
        // Clicks dialog_one as the confirming button.
        dialog.findViewById(R.id.dialog_one).performClick();
        final Intent[] started = new Intent[1];
        assertTrue("the login screen was not opened", waitFor(() -> {
            // Consumes started activities until the login screen appears; other launches are
            // dropped.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        }));
        // The logout extra must be set on the login screen's intent, and the account must already
        // be signed out by then.
        assertTrue(started[0].getBooleanExtra("logout", false));
        assertFalse("the account is still signed in", SettingsModel.isAuthed());
        return started[0];
    }

    /**
     * With the app in the background, bob writes in a new group with the user gid and returns its
     * session id: the app keeps per session the message ids it has counted.
     */
    private String bobWritesTo(long gid) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // One process of the app with cached importance means the app does not appear to be in the
        // foreground when bob's message arrives.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // bob signs in directly at the server on his own test device.
        String bob = StandinAccounts.logIn(server, "bob", "bob123", "bob-test-device", 0);
        JSONObject group = new JSONObject();
        group.put("member", new long[]{gid});
        group.put("title", "Lunch");
        group.put("isGroup", true);
        String sessionId = StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.multiple", bob, group).getJSONObject("sessInfo").getString("sessionId");
        JSONObject msg = new JSONObject();
        msg.put("sessionId", sessionId);
        // The message body is JSON with message type 0 and one text part, Base64-encoded without
        // line breaks.
        String text = "{\"msgType\":0,\"text\":[{\"txt\":\"hello\"}]}";
        msg.put("content", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", bob, msg);
        return sessionId;
    }

    /** The texts of the notifications on show. */
    private static List<String> notificationTexts() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads EXTRA_TEXT from each notification; String.valueOf turns a missing text into
        // "null".
        return shadowOf(notifications).getAllNotifications().stream().map(n -> String.valueOf(n.extras.get(Notification.EXTRA_TEXT))).collect(Collectors.toList());
    }

    @Test
    public void logoutFromSettingsEndsOnTheLoginScreen() throws Exception {
        // 1001 is alice's gid.
        bobWritesTo(1001);
        assertTrue("bob's message was not notified", waitFor(() -> !notificationTexts().isEmpty()));
        RecyclerView list = settings.get().findViewById(R.id.setting_recyclerview);
        // Logout is the last row, so the list scrolls there and is laid out to bind it into a view
        // that findText can reach.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Logout is a row of a tap's height.
        View logout = findText(list, settings.get().getString(R.string.logout));
        // 48 dp in pixels: 48 px at density 1.0 and 96 px at density 2.0.
        assertTrue("the Logout row is " + logout.getHeight() + "px high", logout.getHeight() >= 48 * settings.get().getResources().getDisplayMetrics().density);
        clickText(list, settings.get().getString(R.string.logout));
        // The login screen is built from the intent the app sent, so its own start-up runs, and
        // that is where notifications must be cleared.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, confirmAndExpectLogin()).setup();
        assertEquals("the login screen kept alice's notification", Collections.emptyList(), notificationTexts());

        // carol signs in on the same phone: bob's first message to her, his unread broadcast that
        // her sign-in fetches, counts her session alone.
        login.pause().stop().destroy();
        StandinAccounts.signIn("carol", "carol123");
        // The expected text is this string filled with "1" and "1", matching a count for her
        // session alone.
        String one = settings.get().getString(R.string.fs2_amount_msg_from_conversation, "1", "1");
        assertTrue("carol's notification: " + notificationTexts(), waitFor(() -> notificationTexts().contains(one)));
    }

    @Test
    public void signInOnAnotherPhoneKicksTheAppOutToTheLoginScreen() throws Exception {
        aliceSignsInOnAnotherPhone();
        assertTrue("no kick-out prompt", waitFor(() -> ShadowDialog.getLatestDialog() != null));
        // A kick-out also asks the login screen to check the wipe list.
        assertTrue(confirmAndExpectLogin().getBooleanExtra("checkWipeList", false));
    }

    /** A kick-out while the app is away is shown when the user comes back to it. */
    @Test
    public void signInOnAnotherPhoneWhileTheAppIsAwayIsShownOnItsReturn() throws Exception {
        // An empty process list and a stopped settings screen make the app away when the kick-out
        // arrives.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        settings.pause().stop();
        aliceSignsInOnAnotherPhone();
        // isKickoutHandled turning false shows the kick-out arrived and has not yet been shown.
        assertTrue("the kick-out did not arrive", waitFor(() -> !AppModelManager.getInstance().isKickoutHandled()));
        // Resuming the screen is the return that must bring up the prompt.
        settings.restart().resume();
        assertTrue("no kick-out prompt", waitFor(() -> ShadowDialog.getLatestDialog() != null));
        confirmAndExpectLogin();
    }

    /** alice signs in on another phone of the same device type (3 under Robolectric's maker name). */
    private void aliceSignsInOnAnotherPhone() throws Exception {
        JSONObject login = new JSONObject();
        login.put("account", "alice");
        login.put("password", "alice123");
        login.put("deviceId", "alice-other-phone");
        login.put("deviceName", "alice's other phone");
        login.put("deviceType", 3);
        // Posts the login as a raw JSON body over HTTP; a 200 response means the server accepted
        // the second sign-in.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.host() + ":" + server.port() + "/standin/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(login.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }
}
