package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.xinda.youdu.StandinAccounts.findText;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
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
import org.robolectric.shadows.ShadowToast;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.codec.HexCodec;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.LoginServerSetting;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.model.SettingsModel;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.ui.widget.YDFormView;
import im.xinda.youdu.utils.ActivityStack;
import im.xinda.youdu.utils.TimeFormatter;

/**
 * Sign-in by SMS code and by a handed-over login key, the enterprise lookup, and the security
 * screens (offline password lock, password change, devices) against the stand-in IM server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInSecurityTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    private StandinServer server;
    private Application app;
    /**
     * The real standard output, captured when the test object is built so the tee can still print
     * to it and the teardown can put it back after System.setOut replaced it.
     */
    private final PrintStream out = System.out;
    /** The server's log: it has no SMS gateway and writes each code it sends there. */
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    /**
     * Every watcher that reverseLogin registers; the teardown unregisters each one so none keeps
     * receiving login notifications in later tests.
     */
    private final List<LoginWatcher> watchers = new ArrayList<>();
    /** Screens a test opened: destroyed after it, so that no later test finds them open. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The login results the app posts. */
    static class LoginWatcher {
        /**
         * Volatile so that values set by the notification handlers are seen by the test thread
         * polling them in waitFor; null means no result yet.
         */
        volatile Long gid;
        volatile Integer failCode;

        @NotificationHandler(name = "kLoginSuccNotification")
        void onSucc(Long gid) {
            this.gid = gid;
        }

        /**
         * Only the failure code is kept; the message is dropped.
         */
        @NotificationHandler(name = "kLoginFailNotification")
        void onFail(int code, String message) {
            this.failCode = code;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Stdout is teed before the server starts, so anything it logs from its first request
        // lands in serverLog.
        System.setOut(new PrintStream(new TeeStream(), true));
        server = StandinAccounts.startForApp();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtils.STORAGE_PERMISSIONS);
        shadowOf(app).grantPermissions(PermissionUtils.PHONE_STATE_PERMISSIONS);
    }

    /**
     * Restores stdout, unregisters the watchers, drops the directory property that the enterprise
     * lookup test sets, then signs out and destroys every screen recorded in opened.
     */
    @After
    public void stopServer() throws Exception {
        System.setOut(out);
        for (LoginWatcher w : watchers) NotificationCenter.unregister(w);
        System.clearProperty("standin.directory");
        StandinAccounts.signOutAndClear(server, opened.toArray(new ActivityController<?>[0]));
    }

    /**
     * Copies each byte to the real stdout and to serverLog. Each byte is written under the
     * serverLog lock because lastSmsCode may read the log from a different thread.
     */
    private class TeeStream extends OutputStream {
        @Override
        public void write(int b) {
            out.write(b);
            synchronized (serverLog) {
                serverLog.write(b);
            }
        }
    }

    /**
     * Builds the screen and runs it through setup, which creates, starts and resumes it. Its
     * controller is recorded for teardown, and the main looper is drained so work the screen
     * posted while starting has run before the test inspects it.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The last code the server sent to the account, once it has sent one. */
    private String lastSmsCode(String account) throws Exception {
        // The account name is placed literally in the pattern, and only six-digit codes logged for
        // that account match.
        Pattern sent = Pattern.compile("SMS code for " + account + ": (\\d{6})");
        final String[] code = new String[1];
        // Rescans the whole log on each poll and keeps the last match, so when several codes were
        // sent the newest one wins; the one-element array carries it out of the lambda.
        assertTrue("no SMS code sent", waitFor(() -> {
            Matcher m;
            synchronized (serverLog) {
                m = sent.matcher(serverLog.toString());
            }
            while (m.find()) code[0] = m.group(1);
            return code[0] != null;
        }));
        return code[0];
    }

    /** An SMS as the phone network hands it to the phone: one GSM deliver PDU with UCS-2 text. */
    private static Intent incomingSms(String from, long when, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(0x04);
        // The sender length counts digits, not bytes: 8 for "10690001", which packs into 4 bytes.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two per byte with the second digit in the high nibble, padded with F
        // when the count is odd. "10690001" gives 0x01 0x96 0x00 0x10, and "123" becomes "123F",
        // giving 0x21 0xF3.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0);
        pdu.write(0x08);
        // The timestamp is taken in UTC. Each field is two decimal digits swapped into one byte:
        // minute 37 becomes (7<<4)|3 = 0x73, and year 2025 becomes 25, then 0x52. Month gets +1
        // because Calendar counts months from 0, and the last field is written as zero.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(when);
        int[] fields = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0};
        for (int v : fields) pdu.write((v % 10) << 4 | v / 10);
        // The body is UTF-16BE, two bytes per character here, and its byte count goes in a single
        // byte, so the text must stay within 255 bytes. The test's 54-character message takes 108.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        // The PDU array and the "3gpp" format are the extras under which Android's received-SMS
        // broadcast carries its messages.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        return sms;
    }

    /**
     * Polls the activities the application was asked to start and drops any of another class until
     * one of the given class appears. The queue is consumed, so a launch passed over here cannot
     * be found by a later call.
     */
    private Intent nextStarted(Class<?> screen) throws Exception {
        final Intent[] started = new Intent[1];
        assertTrue(screen.getSimpleName() + " was not opened", waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && screen.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        }));
        return started[0];
    }

    /**
     * Lays the tree out at 480 by 4000 px so that views, and list rows, have sizes before the
     * search. It then climbs from the matching view to the nearest ancestor with a click listener,
     * because the text is often in a child of the clickable row.
     */
    private static void clickText(View root, String text) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** dave logs in with his password, which needs an SMS code; the intent that opens the code screen. */
    private Intent daveLogsInWithHisPassword() throws Exception {
        // A test class before this one may have left the code screen listed open, half-way created.
        String codeScreenTag = MessageUtils.getSimpleClassName(CodeReceiverActivity.class);
        while (ActivityStack.getInstance().isActivityOpen(CodeReceiverActivity.class)) ActivityStack.getInstance().pop(codeScreenTag);
        LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.app_login_user)).setText("dave");
        ((EditText) login.findViewById(R.id.app_login_password)).setText("dave123");
        // This password login needs an SMS code, so the app starts the code screen. The intent is
        // returned unopened so each test opens it itself.
        login.findViewById(R.id.app_login_button).performClick();
        return nextStarted(CodeReceiverActivity.class);
    }

    /** A password login that needs an SMS code goes on at the code screen, which takes the code from the SMS. */
    @Test
    public void passwordLoginThatNeedsAnSmsCodeIsCompletedWithTheCodeFromTheIncomingSms() throws Exception {
        Intent toCode = daveLogsInWithHisPassword();
        assertEquals("13800000004", toCode.getStringExtra("phone"));
        // Waits for the code the login itself triggered, then empties the log, so the next
        // lastSmsCode can only find a code sent after the code screen opened.
        lastSmsCode("dave");
        synchronized (serverLog) {
            serverLog.reset();
        }

        CodeReceiverActivity codeScreen = open(CodeReceiverActivity.class, toCode);
        // The code sent once the code screen is open is the one the screen must accept.
        String code = lastSmsCode("dave");
        // The screen has to pull the six digits out of the free text of this SMS into its code
        // field.
        app.sendBroadcast(incomingSms("10690001", System.currentTimeMillis() + 1000, "Your verification code is " + code + ", valid for 5 minutes."));
        // Drains the main looper so the SMS receiver has run before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(code, ((EditText) codeScreen.findViewById(R.id.code_edittext)).getText().toString());

        codeScreen.findViewById(R.id.code_submit).performClick();
        nextStarted(MainActivity.class);
        // 1004 is dave's gid, stored by the app as the signed-in user.
        assertEquals(1004L, SettingsModel.getGid());
    }

    /** A wrong SMS code gives the inputs back, but resend stays off while its countdown runs. */
    @Test
    public void aWrongSmsCodeLeavesResendOffWhileItsCountdownRuns() throws Exception {
        CodeReceiverActivity codeScreen = open(CodeReceiverActivity.class, daveLogsInWithHisPassword());
        View resend = codeScreen.findViewById(R.id.login_getcode_button);
        // The countdown starts as the screen opens: resend is shown but disabled.
        assertTrue("no countdown", waitFor(() -> resend.getVisibility() == View.VISIBLE && !resend.isEnabled()));

        ((EditText) codeScreen.findViewById(R.id.code_edittext)).setText("000000");
        // Submits a code that is not the one sent.
        codeScreen.findViewById(R.id.code_submit).performClick();
        // The progress bar going away marks the end of the login attempt, whatever its result.
        assertTrue("no login result", waitFor(() -> codeScreen.findViewById(R.id.auth_progressBar).getVisibility() == View.GONE));
        assertTrue(codeScreen.findViewById(R.id.code_edittext).isEnabled());
        // The failure gives the code input back but does not cut the countdown short, so resend
        // stays off.
        assertFalse(resend.isEnabled());
    }

    /** The login key of another device signs its account in, once the account here is signed out; an unknown key signs no one in. */
    @Test
    public void reverseLoginSignsInTheKeysAccountAfterTheLogoutAndNotWithAnUnknownKey() throws Exception {
        StandinAccounts.signIn("alice", "alice123");
        // bob signs in directly at the server on a desktop device, and that session asks the
        // server for a login key to hand over.
        String token = StandinAccounts.logIn(server, "bob", "bob123", "bob-desktop", 1);
        String key = StandinAccounts.post(server, "/standin/loginkey", token, new JSONObject()).getString("loginkey");

        LoginWatcher bob = reverseLogin(key);
        assertTrue("no login result", waitFor(() -> bob.gid != null || bob.failCode != null));
        // 1002 is bob's gid.
        assertEquals(Long.valueOf(1002), bob.gid);
        // The logout of alice ended before: nothing signs bob out afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(SettingsModel.isAuthed());
        assertEquals(1002L, SettingsModel.getGid());

        LoginWatcher unknown = reverseLogin("no-such-key");
        assertTrue("no login result", waitFor(() -> unknown.gid != null || unknown.failCode != null));
        // An unknown key is refused with 401, and since the account here was signed out first, no
        // one stays signed in.
        assertEquals(Integer.valueOf(401), unknown.failCode);
        assertFalse(SettingsModel.isAuthed());
    }

    /**
     * Hands the key over as the app receives it: a JSON object with the enterprise number, server
     * address and key, UTF-8 encoded and then hex-encoded into the token extra. The watcher is
     * registered before the screen opens so it cannot miss the result. The screen passes on to the
     * login screen, and the result arrives afterwards by notification.
     */
    private LoginWatcher reverseLogin(String key) throws Exception {
        JSONObject handed = new JSONObject();
        handed.put("buin", 100001);
        handed.put("dnshost", server.host());
        handed.put("dnsport", server.port());
        handed.put("loginkey", key);
        Intent open = new Intent(app, ReverseLoginActivity.class);
        open.putExtra("token", HexCodec.toHex(handed.toJSONString().getBytes(StandardCharsets.UTF_8)));
        LoginWatcher watcher = new LoginWatcher();
        watchers.add(watcher);
        NotificationCenter.register(watcher);
        open(ReverseLoginActivity.class, open);
        nextStarted(LoginActivity.class);
        return watcher;
    }

    /** On a fresh install, with no server set, the enterprise number finds the server and sets it. */
    @Test
    public void enterpriseLookupOnAFreshInstallFindsAndSetsTheServer() throws Exception {
        LoginServerSetting.getInstance().reset();
        System.setProperty("standin.directory", server.host() + ":" + server.port());
        EnterpriseServerInfoSearchActivity screen = open(EnterpriseServerInfoSearchActivity.class, null);
        // The search text field sits inside the toolbar's SearchView; the loop climbs to that view
        // so the query can be submitted.
        View search = screen.toolbar.findViewById(R.id.search_src_text);
        while (!(search instanceof SearchView)) search = (View) search.getParent();
        ((SearchView) search).setQuery("100001", true);
        ListView results = screen.findViewById(R.id.listview);
        // Each poll advances the main looper by 100 ms, so delayed main-thread work can run, until
        // exactly one enterprise is listed.
        assertTrue("no enterprise found", waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return results.getAdapter().getCount() == 1;
        }));

        assertEquals("Enterprise number: 100001", ((TextView) results.getAdapter().getView(0, null, results).findViewById(R.id.buin)).getText().toString());
        clickText(results.getAdapter().getView(0, null, results), "Stand-in Trading Co.");
        nextStarted(LoginActivity.class);
        // The found server is kept in the setting's name and email fields: the host in name, and
        // the port as text in email.
        assertEquals(server.host(), LoginServerSetting.getInstance().getServerSetting(false).name);
        assertEquals("" + server.port(), LoginServerSetting.getInstance().getServerSetting(false).email);
    }

    /** Back from the background, an account with an offline password is asked for it. */
    @Test
    public void returnFromTheBackgroundAsksForTheOfflinePassword() throws Exception {
        StandinAccounts.signIn("alice", "alice123");
        // Storing an offline password for alice directly is what turns the lock on.
        AppContext.instance.getModelManager().getDataManager().getStorage().saveOfflinePassword("135790");
        ActivityController<AccountSafetyActivity> screen = Robolectric.buildActivity(AccountSafetyActivity.class).setup();
        opened.add(screen);
        // The user goes to the home screen: no process of the app is in the foreground.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(new ArrayList<>());
        // Stopping and then restarting the screen, with no foreground process, is the return from
        // the background.
        screen.pause().stop();
        screen.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The lock screen is opened for real with the intent the app sent on resume.
        EnterPswActivity lock = open(EnterPswActivity.class, nextStarted(EnterPswActivity.class));
        ((EditText) lock.findViewById(R.id.pswEt)).setText("135790");
        // Entering the right password is enough; no button is pressed before the main screen is
        // started.
        nextStarted(MainActivity.class);
    }

    /** A wrong old password is refused as such; the new password is the one the server signs in with. */
    @Test
    public void modifyPasswordRefusesAWrongOldPasswordAndSignsInWithTheNewOne() throws Exception {
        StandinAccounts.signIn("alice", "alice123");
        ModifyPasswordActivity screen = open(ModifyPasswordActivity.class, null);
        YDFormView form = screen.findViewById(R.id.modify_ydformview);
        // The form's three inputs in order: old password, new password, and the new password
        // repeated.
        String[] typed = {"wrong", "alice456", "alice456"};
        for (int i = 0; i < 3; i++) form.getItemView(i).getEditText().setText(typed[i]);
        screen.findViewById(R.id.modify_button).performClick();
        String refused = screen.getString(R.string.wrong_psw_please_enter_again_or_contact_admin);
        // The refusal shows as a toast with exactly this text.
        assertTrue("wrong old password not refused", waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast())));

        form.getItemView(0).getEditText().setText("alice123");
        screen.findViewById(R.id.modify_button).performClick();
        // The screen finishing marks the change as accepted.
        assertTrue("password not changed", waitFor(screen::isFinishing));
        JSONObject login = new JSONObject();
        login.put("account", "alice");
        login.put("password", "alice456");
        login.put("deviceId", "alice-desktop");
        // Signs in at the server with the new password on another device id; nothing is read from
        // the reply.
        StandinAccounts.post(server, "/standin/login", null, login);
    }

    /** The device list marks this phone as the current device and shows when it signed in. */
    @Test
    public void devicesListShowsThisPhoneAsCurrentWithItsLoginTime() throws Exception {
        // Formatted before the sign-in. The later check also accepts the time formatted after it,
        // so a change in the formatted value during the test does not fail it.
        String signedInAt = TimeFormatter.format(System.currentTimeMillis());
        StandinAccounts.signIn("alice", "alice123");
        AccountSafetyActivity safety = open(AccountSafetyActivity.class, null);
        // The devices entry is a row of the settings list, and clicking it starts the devices
        // screen.
        clickText(safety.findViewById(R.id.setting_recyclerview), safety.getString(R.string.devices_list));
        // The rows' values read on the white rows as secondary text does.
        TextView buin = (TextView) findText(safety.findViewById(R.id.setting_recyclerview), "100001");
        // 4.5 is the WCAG AA minimum contrast ratio for normal text.
        assertTrue(ColorUtils.calculateContrast(buin.getCurrentTextColor(), Color.WHITE) >= 4.5);

        DevicesActivity devices = open(DevicesActivity.class, nextStarted(DevicesActivity.class));
        RecyclerView list = devices.findViewById(R.id.recyclerView);
        // alice is signed in only on this phone, so exactly one device is listed.
        assertTrue("no devices listed", waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        // Laying the list out binds the adapter's row into a child view that can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        View row = list.getChildAt(0);
        assertEquals(devices.getString(R.string.current_device), ((TextView) row.findViewById(R.id.tvFlag)).getText().toString());
        String loginTime = ((TextView) row.findViewById(R.id.tvLoginTime)).getText().toString();
        assertTrue(loginTime, loginTime.startsWith(signedInAt) || loginTime.startsWith(TimeFormatter.format(System.currentTimeMillis())));
    }

    /** Another device wiped from the list is listed as wiped once it reports the wipe. */
    @Test
    public void deviceWipedFromTheListIsListedAsWipedOnceItReportsIt() throws Exception {
        // The pad signs in first, directly at the server, so alice has a second device to wipe.
        JSONObject pad = new JSONObject();
        pad.put("account", "alice");
        pad.put("password", "alice123");
        pad.put("deviceId", "alice-pad");
        pad.put("deviceName", "alice-pad");
        StandinAccounts.post(server, "/standin/login", null, pad);
        StandinAccounts.signIn("alice", "alice123");
        DevicesActivity devices = open(DevicesActivity.class, null);
        assertTrue("the pad is not listed", waitFor(() -> padRow(devices) != null));
        padRow(devices).findViewById(R.id.btnWipe).performClick();
        // Wiping sends a command, and the pad's flag must show it as sent.
        assertTrue(waitFor(() -> app.getString(R.string.wipe_command_sent).equals(padFlag(devices))));
        // The pad, wiped, reports it as a wiped phone does; the list opened again shows it wiped.
        pad.put("gid", 1001);
        StandinAccounts.post(server, "/v3/api/jginfo/device.loginwiped", null, pad);
        // A new list screen loads the devices again.
        DevicesActivity again = open(DevicesActivity.class, null);
        assertTrue("not listed as wiped", waitFor(() -> app.getString(R.string.data_wiped).equals(padFlag(again))));
    }

    /** The row of alice's pad in the device list, if listed. */
    private static View padRow(DevicesActivity screen) {
        // Each call drains the looper and lays the list out again, so the rows reflect the latest
        // data.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("alice-pad".equals(((TextView) row.findViewById(R.id.tvDeviceName)).getText().toString())) return row;
        }
        return null;
    }

    /**
     * Returns the flag text only while the wipe button is hidden. If the button is shown or the
     * row is missing it returns null, so waitFor keeps polling.
     */
    private static String padFlag(DevicesActivity screen) {
        View row = padRow(screen);
        return row == null || row.findViewById(R.id.btnWipe).isShown() ? null : ((TextView) row.findViewById(R.id.tvFlag)).getText().toString();
    }
}
