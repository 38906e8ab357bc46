/*
 * Follows a remote wipe end to end: after alice signs in and opens settings, her desktop session
 * asks the server to wipe the phone's device id. The test walks the screens that follows: the
 * kick-out prompt leads to the login screen, which redirects to WipeDataActivity, which returns to
 * login. Along the way it checks that her database directory is deleted and that the server's wipe
 * list for the phone empties. It then enters the server address again through
 * ServerSettingActivity and signs in, expecting a session bob opened meanwhile to be listed.
 * Screen changes are read from the queue of started intents through nextStarted.
 */
package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.xinda.youdu.StandinAccounts.findList;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
import im.xinda.youdu.item.SessionListItem;
import im.xinda.youdu.lib.utils.DeviceUtils;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.LoginServerSetting;
import im.xinda.youdu.standin.server.StandinServer;

/** Signed in as alice on the phone: her desktop wipes the phone, which wipes her data, reports it and ends on the login screen, where she signs in again. */
@RunWith(RobolectricTestRunner.class)
public class RemoteWipeTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private StandinServer server;
    /**
     * Each screen's controller is kept so stopServer can pass all four to the sign-out; screens
     * not yet reached stay null.
     */
    private ActivityController<SettingActivity> settings;
    private ActivityController<LoginActivity> login;
    private ActivityController<WipeDataActivity> wipe;
    private ActivityController<MainActivity> main;

    @Before
    public void aliceSignsInAndOpensSettings() throws Exception {
        server = StandinAccounts.startForApp();
        StandinAccounts.signIn("alice", "alice123");
        settings = Robolectric.buildActivity(SettingActivity.class).setup();
        // Runs the work the settings screen queued on the main thread during setup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() throws Exception {
        StandinAccounts.signOutAndClear(server, settings, login, wipe, main);
    }

    /**
     * Each round advances the main looper's clock by 200ms, running posts due in that span, then
     * pops one started intent. Intents for other screens are dropped and lost, so the one returned
     * is the first matching intent. It is never null, since the assertion fails first.
     */
    private Intent nextStarted(Class<?> screen) throws Exception {
        final Intent[] started = new Intent[1];
        assertTrue(screen.getSimpleName() + " was not opened", waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        }));
        return started[0];
    }

    /**
     * Posted without a token; the test reads the reply's items array, which empties once the phone
     * has reported its wipe.
     */
    private JSONObject wipeList(String deviceId) throws Exception {
        JSONObject req = new JSONObject();
        req.put("deviceId", deviceId);
        return StandinAccounts.post(server, "/v3/api/jginfo/device.wipelist", null, req);
    }

    @Test
    public void wipeFromTheDesktopWipesThePhoneReportsItAndEndsOnTheLoginScreen() throws Exception {
        // The sign-in's own work on alice's databases is done before the wipe deletes them.
        StandinAccounts.waitForSignInWork();
        // The same id the desktop sends to the server as the device to wipe.
        String phone = DeviceUtils.getDeviceId(app);
        File aliceDb = new File(FileUtils.joinPath(FileUtils.youduDbDir, "/buin_100001_user_1001/"));
        // Shown present before the wipe, so its later absence proves the wipe removed it.
        assertTrue(aliceDb.exists());
        // The wipe is requested with a desktop session of alice's own, not with the phone's
        // session.
        String token = StandinAccounts.logIn(server, "alice", "alice123", "alice-desktop", 1);
        JSONObject req = new JSONObject();
        req.put("deviceId", phone);
        StandinAccounts.post(server, "/v3/api/jginfo/device.setwipe", token, req);

        // The phone is signed out; the prompt's button opens the login screen, which finds the wipe.
        assertTrue("no kick-out prompt", waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The prompt's one button is what makes the app start the login screen.
        dialog.findViewById(R.id.dialog_one).performClick();
        login = Robolectric.buildActivity(LoginActivity.class, nextStarted(LoginActivity.class)).setup();
        Intent toWipe = nextStarted(WipeDataActivity.class);
        // The wipe intent asks to clear the task, which Robolectric does not do itself.
        assertTrue((toWipe.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The wipe screen clears the task: Robolectric leaves that to the test.
        login.pause().stop().destroy();
        // Nulling the field keeps the teardown from being handed a controller that is already
        // destroyed.
        login = null;
        // The login screen taken below is the one the wipe opens, not one the kick-out left queued.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }

        wipe = Robolectric.buildActivity(WipeDataActivity.class, toWipe).setup();
        Intent back = nextStarted(LoginActivity.class);
        // The wipe screen marks its return to login with the logout extra.
        assertTrue(back.getBooleanExtra("logout", false));
        assertTrue("alice's data is still on the phone", waitFor(() -> !aliceDb.exists()));
        assertTrue("the wipe was not reported", waitFor(() -> wipeList(phone).getJSONArray("items").isEmpty()));
        assertEquals("0", LoginServerSetting.getInstance().getServerSetting().avatarUrl);

        // Bob writes to alice, who sets the server again and signs in on the login screen the wipe ended on: her session with bob is listed.
        String bob = StandinAccounts.logIn(server, "bob", "bob123", "bob-desktop", 1);
        JSONObject open = new JSONObject();
        open.put("member", new long[]{1001});
        StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.single", bob, open);
        JSONObject msg = new JSONObject();
        msg.put("sessionId", "1001-1002");
        // NO_WRAP keeps the Base64 content free of line breaks.
        msg.put("content", Base64.encodeToString("{\"msgType\":0,\"text\":[{\"txt\":\"hello alice\"}]}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", bob, msg);
        ActivityController<ServerSettingActivity> setting = Robolectric.buildActivity(ServerSettingActivity.class).setup();
        ((EditText) setting.get().findViewById(R.id.server_setting_buin_edit)).setText("100001");
        ((EditText) setting.get().findViewById(R.id.server_setting_server_edit)).setText(server.host());
        ((EditText) setting.get().findViewById(R.id.server_setting_port_edit)).setText("" + server.port());
        // alice leaves the app a moment (Home) and comes back: what she typed is still there.
        setting.pause().stop().restart().resume();
        setting.get().findViewById(R.id.server_setting_save_button).performClick();
        setting.pause().stop().destroy();
        // Built from the intent the wipe screen started, so this login screen keeps its logout
        // extra.
        login = Robolectric.buildActivity(LoginActivity.class, back).setup();
        ((EditText) login.get().findViewById(R.id.app_login_user)).setText("alice");
        ((EditText) login.get().findViewById(R.id.app_login_password)).setText("alice123");
        login.get().findViewById(R.id.app_login_button).performClick();
        main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
        assertTrue("alice's sessions are not listed", waitFor(() -> {
            ListView sessions = findList(main.get().getWindow().getDecorView());
            // Rows that are not SessionListItem are skipped; the check passes once a row for the
            // session bob opened with alice appears.
            for (int i = 0; i < sessions.getCount(); i++) {
                if (sessions.getItemAtPosition(i) instanceof SessionListItem && "1001-1002".equals(((SessionListItem) sessions.getItemAtPosition(i)).getSessionId())) return true;
            }
            return false;
        }));
    }
}
