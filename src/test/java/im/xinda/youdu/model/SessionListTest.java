/*
 * Checks the session list against a server started for each test. Setup registers a Watcher with
 * NotificationCenter, signs in, and blocks until the first session pull is reported; teardown
 * undoes both. Watcher's handlers are called by notification name on other threads, so its fields
 * are volatile and tests poll them with waitFor. createGroup and listRows turn asynchronous model
 * calls into blocking helpers. The first test drives the models the list's menu calls, and the
 * second drives MainActivity and ChatActivity2 and checks a row's unread marker.
 */
package im.xinda.youdu.model;

import static org.junit.Assert.assertEquals;
import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;

import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.item.SessionListItem;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.ui.activities.ChatActivity2;
import im.xinda.youdu.ui.activities.MainActivity;
import im.xinda.youdu.ui.fragment.NotifyMode;

/** Session list operations (top, silent, delete) through the models the session list's menu calls; its loads and unread marks on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionListTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    /**
     * Started in aliceSignsIn and handed to signOutAndClear in teardown; the second test also
     * posts to it directly as a second account.
     */
    private StandinServer server;

    /**
     * Holds the notification payloads the tests wait on. Every field starts null, so a test can
     * tell "not received yet" from a false or zero result, and polls until the field is set.
     */
    static class Watcher {
        /**
         * Value delivered with kLoginSuccNotification.
         */
        volatile Long gid;
        /**
         * Setup waits for TRUE specifically, so a pull reported as false leaves setup timing out
         * rather than passing.
         */
        volatile Boolean pulled;
        /**
         * createGroup resets this to null before each create, so a result left over from an
         * earlier create is not taken for the new one; 0 is the only code it accepts.
         */
        volatile Integer createCode;
        volatile Session created;
        /**
         * Holds the session id on success and the literal "failed" otherwise, so one equality
         * check confirms both the success and which session was deleted.
         */
        volatile String deleted;

        @NotificationHandler(name = "kLoginSuccNotification")
        void onLogin(Long gid) {
            this.gid = gid;
        }

        @NotificationHandler(name = "kSessionInfoList")
        void onPulled(boolean ok) {
            this.pulled = ok;
        }

        @NotificationHandler(name = "CREATE_MULTIPLE_SESSION_SUCCESS")
        void onCreated(int code, Session session) {
            // The session is stored before the code because createGroup waits on createCode and
            // then reads created; in this order created is already set by the time the poll sees a
            // code.
            this.created = session;
            this.createCode = code;
        }

        @NotificationHandler(name = "DELETE_SESSION_RESULT")
        void onDeleted(boolean success, String sid) {
            this.deleted = success ? sid : "failed";
        }
    }

    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh Watcher with all
     * fields null.
     */
    private final Watcher watcher = new Watcher();
    /**
     * Slot 0 holds the main screen and slot 1 the chat screen; the array goes to signOutAndClear
     * in teardown, and the second test nulls slot 1 once it has destroyed the chat itself.
     */
    private final ActivityController<?>[] screens = new ActivityController<?>[2];


    @Before
    public void aliceSignsIn() throws Exception {
        server = StandinAccounts.startForApp();
        // Registering before signing in matters: the pull notification fired after login would
        // otherwise be missed and the wait below would time out.
        NotificationCenter.register(watcher);
        StandinAccounts.signIn("alice", "alice123");
        // The session list waits for the first pull of sessions after sign-in, which rewrites the stored ones.
        assertTrue("sessions not pulled", waitFor(() -> Boolean.TRUE.equals(watcher.pulled)));
    }

    @After
    public void stopServer() throws Exception {
        // Unregistering first keeps notifications posted during sign-out from reaching this test's
        // watcher.
        NotificationCenter.unregister(watcher);
        StandinAccounts.signOutAndClear(server, screens);
    }

    /**
     * Creates a multi-member session with the given member ids through the session model, then
     * blocks until CREATE_MULTIPLE_SESSION_SUCCESS arrives, requires code 0 and returns the new
     * session's id; for example, createGroup(1002L, 1003L) returns the id of a group with those
     * two members added.
     */
    private String createGroup(Long... members) throws Exception {
        watcher.createCode = null;
        // The members are copied into an ArrayList because Arrays.asList alone gives a fixed-size
        // view of the varargs array.
        AppModelManager.getAppModel().getSessionModel().createSession(new ArrayList<>(Arrays.asList(members)));
        assertTrue("no create result", waitFor(() -> watcher.createCode != null));
        assertEquals(0, watcher.createCode.intValue());
        return watcher.created.getSessionId();
    }

    /** The rows as NotifyMode builds and orders them from the session model's batch. */
    private static List<SessionListItem> listRows() throws Exception {
        // The callback cannot assign a captured local, so rows is filled in place and completion
        // is signalled through a one-element array that waitFor polls.
        final List<SessionListItem> rows = new ArrayList<>();
        final boolean[] done = new boolean[1];
        AppModelManager.getAppModel().getSessionModel().loadSessions(batch -> {
            // A batch reporting a total of 4 is ignored, so done stays false and the wait goes on
            // until a later batch arrives.
            if (batch.getTotal() == 4) return;
            for (int i = 0; i < batch.getItems().size(); i++) {
                // Items and messages are parallel lists: index i of each belongs to the same
                // session.
                rows.add(MessageUtils.buildSessionItem(batch.getItems().get(i), batch.getMessages().get(i)));
            }
            // The sticky flags are filled in before sorting, because the test expects the sorted
            // order to put a top session ahead of a newer one.
            MessageUtils.updateStickyState(rows);
            Collections.sort(rows);
            // The flag is set only after the sort, so the waiting thread never returns a partly
            // built or unsorted list.
            done[0] = true;
        });
        assertTrue("session list not loaded", waitFor(() -> done[0]));
        return rows;
    }

    @Test
    public void topSilentAndDeleteShowInTheSessionList() throws Exception {
        // The second group is created later, so without the top mark it would be the newer one and
        // lead the list.
        String first = createGroup(1002L, 1003L);
        String second = createGroup(1002L, 1004L);
        ModelManagerImpl models = AppModelManager.getAppModel();

        // The long-press menu's top entry, then its silent entry (NotifyMode.toggleMute).
        models.getAppModel().setSticky(first, true, NotifyMode.maxUpdateTime);
        // Storing the top mark is asynchronous, so the test polls the storage's sticky map until
        // the session appears.
        assertTrue("not stored as top", waitFor(() -> models.getDataManager().getStorage().getStickyMap().containsKey(first)));
        final Pair<?, ?>[] muted = new Pair<?, ?>[1];
        // The new value is the negation of the current one, as the menu's toggle does; the
        // callback's Pair is taken as a success when its first element is TRUE.
        models.getSettingModel().setSessionSilent(first, !models.getSettingModel().isSessionSilent(first), r -> muted[0] = r);
        assertTrue("no silent result", waitFor(() -> muted[0] != null));
        assertEquals(Boolean.TRUE, muted[0].first);

        List<SessionListItem> rows = listRows();
        assertEquals(2, rows.size());
        assertEquals("the top session leads though the other is newer", first, rows.get(0).getSessionId());
        assertTrue(rows.get(0).isSticky() && rows.get(0).isMuted());
        assertFalse(rows.get(1).isSticky() || rows.get(1).isMuted());

        // The menu's delete entry (NotifyMode.removeSessionAt), then the result handler's local removal.
        models.getSessionModel().removeRemoteSession(first);
        // The server-side delete reports through DELETE_SESSION_RESULT, which the watcher turns
        // into the session id or "failed".
        assertTrue("no delete result", waitFor(() -> watcher.deleted != null));
        assertEquals(first, watcher.deleted);
        models.getSessionModel().deleteSession(first);
        // The deleted session is still returned by getSession, flagged as deleted, which is why
        // the check reads isDeleted instead of expecting null.
        assertTrue(waitFor(() -> models.getSessionModel().getSession(first).isDeleted()));
        rows = listRows();
        assertEquals(1, rows.size());
        assertEquals(second, rows.get(0).getSessionId());
        // Deleting the session also drops its top mark from storage.
        assertFalse(models.getDataManager().getStorage().getStickyMap().containsKey(first));
    }

    /**
     * Scans the adapter's rows in order for the session id. It returns -1 when the id is absent or
     * the adapter is not set yet, so the polling lambdas can call it before the list has loaded.
     */
    private static int rowOf(ListView sessions, String sid) {
        for (int i = 0; sessions.getAdapter() != null && i < sessions.getAdapter().getCount(); i++) {
            if (sid.equals(((SessionListItem) sessions.getAdapter().getItem(i)).getSessionId())) return i;
        }
        return -1;
    }

    @Test
    public void aReceiptMessageLeavesTheListLoadingAndItsChatReadOnceOpened() throws Exception {
        // A group with no message yet is listed with a placeholder message.
        createGroup(1002L, 1004L);
        // bob writes alice a message that asks for her receipt; it is the chat's last message.
        String bob = StandinAccounts.logIn(server, "bob", "bob123", "bob-test-device", 0);
        JSONObject single = new JSONObject();
        single.put("member", new long[]{1001});
        // Opens the one-to-one session with member 1001 from the second account, giving the
        // message below a session to go to.
        StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.single", bob, single);
        JSONObject send = new JSONObject();
        send.put("sessionId", "1001-1002");
        // The message body is JSON Base64-encoded with NO_WRAP, so the field carries no line
        // breaks.
        send.put("content", Base64.encodeToString("{\"msgType\":0,\"text\":[{\"txt\":\"read me\"}]}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        send.put("receipt", JSONObject.parseObject("{\"1001\":false}"));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", bob, send);

        // The controller is stored right away so teardown handles the screen even if a later
        // assertion fails.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens[0] = main;
        final ListView sessions = StandinAccounts.findList(main.get().getWindow().getDecorView());
        assertTrue("bob's chat is not listed unread", waitFor(() -> {
            // Robolectric's main looper runs posted work only when idled, so each poll idles it to
            // let adapter updates land between checks.
            shadowOf(Looper.getMainLooper()).idle();
            int at = rowOf(sessions, "1001-1002");
            // getView builds a fresh row view for the position, so the marker's visibility
            // reflects the adapter's current item.
            return at >= 0 && sessions.getAdapter().getView(at, null, sessions).findViewById(R.id.session_unread).getVisibility() == View.VISIBLE;
        }));
        // alice opens the chat and comes back.
        int row = rowOf(sessions, "1001-1002");
        sessions.performItemClick(sessions.getAdapter().getView(row, null, sessions), row, 0);
        // Robolectric records the started activity instead of launching it, so the chat screen is
        // built from the recorded intent.
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        screens[1] = Robolectric.buildActivity(ChatActivity2.class, open).setup();
        assertTrue("the chat is not read", waitFor(() -> AppModelManager.getAppModel().getSessionModel().getSession("1001-1002").getLastReadMsgId() > 0));
        // The chat is destroyed here and its slot nulled, so teardown does not destroy it a second
        // time.
        screens[1].pause().stop().destroy();
        screens[1] = null;

        // A pull's fetch reloads the list: the load runs (its rows are new) and the read chat stays read.
        final Object before = sessions.getAdapter().getItem(rowOf(sessions, "1001-1002"));
        AppModelManager.getAppModel().getSessionModel().fetchSessions(true);
        assertTrue("the list did not load again, or shows the read chat unread", waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            int at = rowOf(sessions, "1001-1002");
            // Both conditions must hold: a new item object, and the unread marker GONE on that
            // reloaded row.
            return sessions.getAdapter().getItem(at) != before
                    && sessions.getAdapter().getView(at, null, sessions).findViewById(R.id.session_unread).getVisibility() == View.GONE;
        }));
    }
}
