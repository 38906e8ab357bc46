/*
 * Signs alice in and waits for the first session pull. It then creates a group with two other gids
 * through SessionModel, renames it, and checks both the stored session and the server's copy as
 * bob sees it. Results arrive through NotificationCenter notifications and callbacks. The Watcher
 * records them in volatile fields that the test polls with waitFor. It is registered before signIn
 * so the pull notification is not missed, and it is unregistered after each test so it receives
 * nothing from later ones.
 */
package im.xinda.youdu.model;

import static org.junit.Assert.assertEquals;
import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;

import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.standin.server.StandinServer;

/** A group created and renamed by alice through the session model the group screens call. */
@RunWith(RobolectricTestRunner.class)
public class GroupSessionTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    private StandinServer server;

    /**
     * Each field stays null until its notification arrives; the fields are volatile because the
     * test thread polls values that the handlers write.
     */
    static class Watcher {
        volatile Long gid;
        volatile Boolean pulled;
        volatile Integer createCode;
        volatile Session created;

        @NotificationHandler(name = "kLoginSuccNotification")
        void onLogin(Long gid) {
            this.gid = gid;
        }

        @NotificationHandler(name = "kSessionInfoList")
        void onPulled(boolean ok) {
            this.pulled = ok;
        }

        /**
         * A code of 0 is what the test treats as success.
         */
        @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
        void onCreated(int code, Session session) {
            this.created = session;
            this.createCode = code;
        }
    }

    private final Watcher watcher = new Watcher();



    @Before
    public void aliceSignsIn() throws Exception {
        server = StandinAccounts.startForApp();
        // Registered before signIn so the kSessionInfoList notification from the first pull
        // reaches the watcher.
        NotificationCenter.register(watcher);
        StandinAccounts.signIn("alice", "alice123");
        // The session list waits for the first pull of sessions after sign-in, which rewrites the stored ones.
        assertTrue("sessions not pulled", waitFor(() -> Boolean.TRUE.equals(watcher.pulled)));
    }

    @After
    public void stopServer() throws Exception {
        NotificationCenter.unregister(watcher);
        StandinAccounts.signOutAndClear(server);
    }

    @Test
    public void groupCreatedWithMembersAndRenamedReachesStoreAndServer() throws Exception {
        SessionModel sessions = AppModelManager.getAppModel().getSessionModel();
        // SessionCreatorActivity.createSession: the selected gids, without the signed-in one.
        sessions.createSession(new ArrayList<>(Arrays.asList(1002L, 1003L)));
        // Waiting on createCode is enough because onCreated writes created first, and the volatile
        // write order makes the session visible once the code is.
        assertTrue("no create result", waitFor(() -> watcher.createCode != null));
        assertEquals(0, watcher.createCode.intValue());
        final String sid = watcher.created.getSessionId();
        // The signed-in gid 1001 was not passed to createSession yet must be a member; containsAll
        // tolerates any further members.
        assertTrue(sessions.getSession(sid).getMemberIds().containsAll(Arrays.asList(1001L, 1002L, 1003L)));

        // ChatDetailActivity.showGroupNameDialog's confirm.
        final Pair<?, ?>[] renamed = new Pair<?, ?>[1];
        // The callback's Pair carries success in first; the one-slot array lets the lambda hand it
        // out to the test.
        sessions.renameSession(sid, "Release team", r -> renamed[0] = r);
        assertTrue("no rename result", waitFor(() -> renamed[0] != null));
        assertEquals(Boolean.TRUE, renamed[0].first);
        // The rename must also update the locally held session's title, not only the server's.
        assertEquals("Release team", sessions.getSession(sid).getTitle());

        // Bob, a member, sees the new title on the server.
        String bobToken = StandinAccounts.logIn(server, "bob", "bob123", "bob-test-device", 0);
        JSONObject ask = new JSONObject();
        ask.put("sessionId", sid);
        // bob queries the server with his own token, so this proves the rename was sent to the
        // server rather than only stored on alice's side.
        JSONObject info = StandinAccounts.post(server, "/v3/api/jgmsg/client.session.get.info", bobToken, ask);
        // The whole reply is printed if commSession is absent, to show what the server answered
        // instead.
        assertNotNull(info.toJSONString(), info.getJSONObject("commSession"));
        assertEquals("Release team", info.getJSONObject("commSession").getString("title"));
    }
}
