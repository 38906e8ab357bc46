package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.xinda.youdu.StandinAccounts.findText;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.ui.navigation.PermissionUtils;

/** Security screens no other test reaches: alice's other clients, and the password a mobile login asks for. */
@RunWith(RobolectricTestRunner.class)
public class ClientsAndPasswordTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each controller that open builds is kept here, so teardown can finish it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private StandinServer server;
    /**
     * The real standard output, kept so that the tee can forward to it and teardown can restore
     * it.
     */
    private final PrintStream out = System.out;
    /** The server's log: it has no SMS gateway and writes each code it sends there. */
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();

    @Before
    public void startServer() throws Exception {
        // Each byte goes to the real output and to the buffer. The buffer is locked because server
        // threads write while the test thread reads it when it looks for the code. Autoflush is
        // on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                synchronized (serverLog) {
                    serverLog.write(b);
                }
            }
        }, true));
        // The server starts after the redirect, so everything it prints from its start onward is
        // captured.
        server = StandinAccounts.startForApp();
        shadowOf(app).grantPermissions(PermissionUtils.PHONE_STATE_PERMISSIONS);
    }

    @After
    public void stopServer() throws Exception {
        // Standard output is restored first, so later tests no longer write into this buffer.
        System.setOut(out);
        StandinAccounts.signOutAndClear(server, screens.toArray(new ActivityController<?>[0]));
    }

    /**
     * The type number is passed through unchanged, and the result is used as the token for later
     * server posts.
     */
    private String login(String account, String password, String device, int type) throws Exception {
        return StandinAccounts.logIn(server, account, password, device, type);
    }

    /** Builds the screen and lets its loads from the server answer. */
    private <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        // Twenty rounds of 50 ms looper time plus a 50 ms real sleep give about one second of
        // each, so replies from server threads that are posted to the main looper get run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return screen.get();
    }

    /** The screen of that class the app started. */
    private Intent started(Class<?> cls) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals.
        final Intent[] found = new Intent[1];
        assertTrue(cls.getSimpleName() + " not opened", waitFor(() -> {
            // getNextStartedActivity consumes the queue, so intents for other classes are dropped
            // while this one is searched for.
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without a component are skipped before the class name is compared.
            if (next != null && next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) found[0] = next;
            return found[0] != null;
        }));
        return found[0];
    }

    /** Waits while the main looper's clock runs on, as the screens' delayed work needs. */
    private static boolean waitRunning(Callable<Boolean> done) throws Exception {
        // Unlike plain waitFor, each poll moves the looper clock by 100 ms, so postDelayed work
        // such as countdowns and delayed finishes gets to fire.
        return waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.call();
        });
    }

    /** The client manager's row of that device, the screen laid out on a phone-sized window. */
    private static View listed(Activity screen, String deviceId) {
        View root = screen.getWindow().getDecorView();
        // The window is measured at exactly 480 by 4000, tall enough for a recycler list to bind
        // all its rows so each can be found by tag. findViewWithTag gives null when no row has
        // that tag, which the removal checks rely on.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        return root.findViewWithTag(deviceId);
    }

    @Test
    public void desktopShownOnTheSessionListIsKickedOutFromTheClientManager() throws Exception {
        // The app signs in, then three other clients log in straight at the server. Only the
        // desktop's token is kept, for server queries.
        StandinAccounts.signIn("alice", "alice123");
        login("alice", "alice123", "alice-web", 6);
        String desktop = login("alice", "alice123", "alice-desktop", 0);
        login("alice", "alice123", "alice-mac", 5);
        MainActivity main = open(MainActivity.class, null);
        View banner = findText(main.getWindow().getDecorView(), main.getString(R.string.account_logined_in_multiple_clients));
        assertNotNull("no banner of the other clients", banner);
        while (!banner.hasOnClickListeners()) banner = (View) banner.getParent();
        banner.performClick();

        // Three clients: the web's row kicks it out, then the desktop's, then the Mac's single view kicks that out.
        ClientManagerActivity clients = open(ClientManagerActivity.class, started(ClientManagerActivity.class));
        // The phone's alerts muted while other clients are online: the server keeps the switch off.
        clients.findViewById(R.id.multi_client_mute_mobile_image_view).performClick();
        // The server's push mode is polled with the desktop's token until its on flag reads false.
        assertTrue("the phone's alerts are not muted", waitRunning(() -> !StandinAccounts.post(server,
                "/v3/api/jgpush/pushmode/msgalways.get", desktop, new JSONObject()).getBooleanValue("on")));
        listed(clients, "alice-web").performClick();
        // The screen's delayed reload must run before the row disappears, hence waitRunning.
        assertTrue("the web is still listed", waitRunning(() -> listed(clients, "alice-web") == null));
        View desktopRow = listed(clients, "alice-desktop");
        assertNotNull("the desktop is not listed", desktopRow);
        assertNotNull("the Mac is not listed", listed(clients, "alice-mac"));
        // With the desktop's token still valid, the server's device list must include the desktop
        // and no longer the web.
        String online = StandinAccounts.post(server, "/v3/api/jgpush/logindevices.list", desktop, new JSONObject()).getJSONArray("devices").toString();
        assertTrue(online, online.contains("alice-desktop") && !online.contains("alice-web"));
        desktopRow.performClick();
        // Once the desktop is kicked only the Mac is left, so the screen swaps its list for the
        // single-client panel.
        assertTrue("the desktop is still listed", waitRunning(() -> clients.findViewById(R.id.client_manage_single_view).getVisibility() == View.VISIBLE));
        assertEquals(clients.getString(R.string.mac_online), ((TextView) clients.findViewById(R.id.single_client_title_text_view)).getText().toString());
        assertFalse("the list still shows beside the one client's panel", clients.findViewById(R.id.client_manage_recycler_view).isShown());
        clients.findViewById(R.id.single_client_kick_out_text_view).performClick();
        // Kicking the last client finishes the screen.
        assertTrue("the client manager stays open with no client", waitRunning(clients::isFinishing));

        // A fresh login, because every earlier client has been kicked; its device list must name
        // none of them.
        String check = login("alice", "alice123", "alice-check", 1);
        String devices = StandinAccounts.post(server, "/v3/api/jgpush/logindevices.list", check, new JSONObject()).getJSONArray("devices").toString();
        assertFalse(devices, devices.contains("alice-desktop") || devices.contains("alice-web") || devices.contains("alice-mac"));
    }

    /** Two accounts share the mobile: the code is verified, then the picked account's password signs it in. */
    @Test
    public void mobileLoginOfASharedMobileAsksForThePickedAccountsPassword() throws Exception {
        // alice's account gets this mobile, so the login screen is expected to offer two accounts
        // for it.
        JSONObject mobile = new JSONObject();
        mobile.put("mobile", "13800000002");
        StandinAccounts.post(server, "/v3/api/jgorg/userinfo.update", login("alice", "alice123", "alice-desktop", 1), mobile);

        LoginActivity screen = open(LoginActivity.class, null);
        screen.findViewById(R.id.login_switch_button).performClick();
        // The idle runs the layout and view work that the mode switch posted.
        shadowOf(Looper.getMainLooper()).idle();
        // Mobile mode: no code spinner before a request; the fields show their hints, the mobile
        // field fills its row, and the FAQ link shows its word.
        assertFalse("the code spinner shows before a request", screen.findViewById(R.id.login_sms_code_progressbar).isShown());
        EditText mobileField = screen.findViewById(R.id.app_login_mobile);
        EditText codeField = screen.findViewById(R.id.app_login_sms_code);
        // The mobile field spans the full width of the login list.
        assertEquals(screen.findViewById(R.id.login_recyclerview).getWidth(), mobileField.getWidth());
        assertTrue(mobileField.getWidth() > 0 && codeField.getWidth() > 0);
        assertEquals(screen.getString(R.string.fill_in_phone_num), mobileField.getHint().toString());
        assertEquals(screen.getString(R.string.fill_in_verification_code), codeField.getHint().toString());
        View faq = findText(screen.findViewById(R.id.login_what_ban_ll), screen.getString(R.string.find_a_solution_in_faq));
        assertTrue("the FAQ link shows no word", faq != null && faq.isShown() && faq.getHeight() > 0);
        ((EditText) screen.findViewById(R.id.app_login_mobile)).setText("13800000002");
        // Requesting a code for a shared mobile first shows an account chooser. The wait holds
        // until it lists both accounts.
        screen.findViewById(R.id.login_sms_code_second_button).performClick();
        assertTrue("the accounts of the mobile are not offered", waitFor(() -> {
            ListView accounts = screen.findViewById(R.id.fragment_enterprise_listview);
            return accounts != null && accounts.getAdapter().getCount() == 2;
        }));
        ListView accounts = screen.findViewById(R.id.fragment_enterprise_listview);
        // The adapter builds the first row directly, without it being on screen, and the click
        // goes to its enterprise_ll view.
        View alice = accounts.getAdapter().getView(0, null, accounts);
        assertNotNull(findText(alice, "Alice Wang(alice)"));
        alice.findViewById(R.id.enterprise_ll).performClick();

        // The code request answered, the code button counts down to a resend; the code is in the SMS.
        TextView codeButton = screen.findViewById(R.id.login_sms_code_second_button);
        // fs_resend formatted with an empty argument gives the fixed prefix of the countdown text.
        assertTrue("the code request was not answered", waitRunning(() -> codeButton.getText().toString().startsWith(screen.getString(R.string.fs_resend, ""))));
        Matcher sent;
        synchronized (serverLog) {
            // The buffer is read under its lock, and the pattern captures the six digits that
            // follow the mobile number.
            sent = Pattern.compile("SMS code for 13800000002: (\\d{6})").matcher(serverLog.toString());
        }
        assertTrue("no SMS code sent", sent.find());
        ((EditText) screen.findViewById(R.id.app_login_sms_code)).setText(sent.group(1));
        // The login button is enabled once the code is filled in.
        assertTrue(screen.findViewById(R.id.app_login_button).isEnabled());
        screen.findViewById(R.id.app_login_button).performClick();

        // A login with a verified code opens the password check for the picked account.
        VerifyPasswordActivity verify = open(VerifyPasswordActivity.class, started(VerifyPasswordActivity.class));
        assertEquals("Alice Wang(alice)", ((TextView) verify.findViewById(R.id.verify_user_name_textview)).getText().toString());
        ((EditText) verify.findViewById(R.id.verify_password)).setText("alice123");
        verify.findViewById(R.id.verify_button).performClick();
        // Signing in finishes the check screen; the app is then authed with gid 1001.
        assertTrue("not signed in", waitFor(verify::isFinishing));
        assertTrue(SettingsModel.isAuthed());
        assertEquals(1001L, SettingsModel.getGid());
    }
}
