/*
 * Logs in through LoginServerSetting.loginWithUserName against a StandinServer started for each
 * test, and reads the outcome from the success or failure notification. The login helper registers
 * a fresh LoginWatcher and polls for up to 15 seconds. Between 20 ms sleeps it idles the main
 * looper, so notifications queued there are delivered. One test expects alice's gid 1001 to be
 * both posted and stored in SettingsModel; the other expects failure code 302 for a wrong
 * password.
 */
package im.xinda.youdu.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;

import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.standin.server.StandinServer;

/** Login through the app's server setting and login model against the stand-in IM server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    private StandinServer server;

    /** Receives the login results the app posts. */
    static class LoginWatcher {
        Long gid;
        Integer failCode;

        @NotificationHandler(name = "kLoginSuccNotification")
        void onSucc(Long gid) {
            this.gid = gid;
        }

        @NotificationHandler(name = "kLoginFailNotification")
        void onFail(int code, String message) {
            this.failCode = code;
        }

        /**
         * True once either notification has come; on a timeout it stays false, and the caller
         * returns the watcher with both fields null.
         */
        boolean done() {
            return gid != null || failCode != null;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = StandinAccounts.startForApp();
    }

    @After
    public void stopServer() throws Exception {
        StandinAccounts.signOutAndClear(server);
    }

    private LoginWatcher login(String account, String password) throws InterruptedException {
        LoginWatcher watcher = new LoginWatcher();
        NotificationCenter.register(watcher);
        // The outcome is not returned here; it is awaited only through the notifications the
        // watcher receives.
        LoginServerSetting.getInstance().loginWithUserName(account, 100001, password);
        long end = System.currentTimeMillis() + 15000;
        while (!watcher.done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle delivers anything queued just as the loop ended, before unregistering drops
        // the watcher.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationCenter.unregister(watcher);
        return watcher;
    }

    @Test
    public void accountLoginSucceedsWithTheAccountsGid() throws Exception {
        LoginWatcher w = login("alice", "alice123");
        assertNull("login failed with " + w.failCode, w.failCode);
        assertNotNull("no login result", w.gid);
        assertEquals(1001L, w.gid.longValue());
        // The gid must also be persisted where SettingsModel reads it, not just posted in the
        // notification.
        assertEquals(1001L, SettingsModel.getGid());
    }

    @Test
    public void wrongPasswordPostsTheLoginFailure() throws Exception {
        LoginWatcher w = login("bob", "not-bobs");
        assertNull(w.gid);
        assertNotNull("no login failure posted", w.failCode);
        assertEquals(302, w.failCode.intValue());
    }
}
