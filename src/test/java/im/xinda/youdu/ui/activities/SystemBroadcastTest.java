/*
 * Robolectric tests that drive the app's real activities against a StandinServer started before
 * each test, with carol signed in. Every screen a test builds is kept in a fixed slot of
 * `screens`, so the @After hook can hand all of them to `signOutAndClear`. Screens the app starts
 * by itself are picked up with `open`, which waits for the matching started intent and then builds
 * the activity from it. Server and UI work finish off the test thread, so each check polls with
 * `waitFor` and idles the main looper between tries. A second login for the same user
 * (carol-desktop) queries the server to confirm what the phone reported or saved.
 */
package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.xinda.youdu.StandinAccounts.findList;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.util.List;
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
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.SessionListItem;
import im.xinda.youdu.standin.server.StandinServer;

/**
 * Signed in as carol, whose system, broadcast and department group sessions the server holds: a
 * broadcast opened from the session list, a chat record bob forwarded her opened from her
 * favourites, and the department group's announcement.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemBroadcastTest {

    /**
     * A public rule field, so JUnit wraps each test in it.
     */
    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    /**
     * Robolectric's application, whose shadow records every activity the app starts; `open` reads
     * that queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandinServer server;
    /**
     * Six slots, one per screen a test may hold open at once. The announcement test uses slots 0
     * to 5 and the broadcast test uses 0 to 4; unused slots stay null.
     */
    private ActivityController<?>[] screens = new ActivityController<?>[6];

    @Before
    public void carolSignsIn() throws Exception {
        // The server must be up before the sign-in, which talks to it.
        server = StandinAccounts.startForApp();
        StandinAccounts.signIn("carol", "carol123");
    }

    @After
    public void stopServer() throws Exception {
        // Gets every slot, nulls included, so each screen a test opened is closed, even when the
        // test failed part way.
        StandinAccounts.signOutAndClear(server, screens);
    }

    /** The avatar loader's thread waits for requests once it has none left. */
    private <T extends Activity> T open(int slot, Class<T> screen) throws Exception {
        // A one-element array, because the lambda below cannot assign a local variable.
        final Intent[] started = new Intent[1];
        // Each poll pops the next started intent from the shadow's queue. Intents for other
        // classes are consumed and dropped here, so a later `open` for such a class will not see
        // them.
        assertTrue(screen.getSimpleName() + " was not opened", waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Once a match is found it is kept, and the poll then returns true and stops.
            if (next != null && next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        }));
        // Built from the app's own intent, so the extras the app put on it reach the screen;
        // `setup()` runs create, start and resume.
        ActivityController<T> c = Robolectric.buildActivity(screen, started[0]).setup();
        // Stored before idling, so the @After still closes it if the work the idle runs throws.
        screens[slot] = c;
        // Runs the main-thread work the new screen posted while starting, such as its first loads.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * Linear scan over the adapter. Returns the position of the first session row with that id, or
     * -1 when there is no adapter yet or no row matches. Items that are not SessionListItem are
     * skipped.
     */
    private static int rowOf(ListView list, String sessionId) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SessionListItem && sessionId.equals(((SessionListItem) item).getSessionId())) return i;
        }
        return -1;
    }

    /**
     * Throws if the row has no view with that id, or if that view is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * UTF-8 bytes, Base64 encoded. NO_WRAP leaves out the line breaks that the default flag
     * inserts every 76 characters.
     */
    private static String base64(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void broadcastOpensFromTheSessionListAndAForwardedChatRecordFromTheFavourites() throws Exception {
        // Built directly rather than through `open`, since the main screen is the launch point and
        // no intent in the queue starts it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens[0] = main;
        final ListView sessions = findList(main.get().getWindow().getDecorView());
        assertNotNull(sessions);
        // The session list fills from the server after sign-in, so the row is polled for.
        assertTrue("the broadcast session is not listed", waitFor(() -> rowOf(sessions, "broadcast-1003") >= 0));
        // The list's loads (this one's read-state checks, those the sign-in's fetch end and app list
        // start) mark the unread broadcast's row unread: they end before carol opens it.
        StandinAccounts.waitForSignInWork();
        // The position is read again after the sign-in work, because the list may have reloaded
        // and reordered in the meantime.
        int row = rowOf(sessions, "broadcast-1003");
        // `getView` with no recycled view builds a fresh row from the adapter's current data, so
        // the check needs no layout pass.
        assertEquals(View.VISIBLE, sessions.getAdapter().getView(row, null, sessions).findViewById(R.id.session_unread).getVisibility());
        // Position and id are both the row index. The app's item-click listener then starts the
        // broadcast screen that `open` waits for.
        sessions.performItemClick(sessions.getAdapter().getView(row, null, sessions), row, row);

        // Slot 1, above the main screen in slot 0.
        SystemAndBroadcastActivity broadcasts = open(1, SystemAndBroadcastActivity.class);
        // The view id is spelled as it is in the resources.
        final RecyclerView list = broadcasts.findViewById(R.id.system_boradcast_recycleview);
        // The adapter can be null until the screen has loaded its messages.
        assertTrue("no broadcast shown", waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        // Opened, the session is read: its row drops the unread count and the server keeps carol's read mark.
        assertTrue("the broadcast session still shows unread", waitFor(() -> {
            // Lets the session list apply the read-state update that was posted to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
            // Looked up on every poll, since the row may move when the list refreshes.
            int at = rowOf(sessions, "broadcast-1003");
            return sessions.getAdapter().getView(at, null, sessions).findViewById(R.id.session_unread).getVisibility() == View.GONE;
        }));
        // A second device of the same user; the returned token authorises the posts below.
        String desktop = StandinAccounts.logIn(server, "carol", "carol123", "carol-desktop", 0);
        // The unread list is checked as raw JSON text, so the session id must simply no longer
        // appear anywhere in it.
        assertTrue("the server keeps no read mark", waitFor(() -> !StandinAccounts.post(server, "/v3/api/jgmsg/client.session.unread.list", desktop, new JSONObject())
                .toJSONString().contains("broadcast-1003")));
        // A RecyclerView creates no child views until it is measured and laid out, so without
        // these two calls `getChildAt(0)` would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        View item = list.getChildAt(0);
        assertEquals("Sales meeting", text(item, R.id.system_title));
        // The expected text is the app's own format string filled with "Sales", so it follows the
        // resource in every locale.
        assertEquals(broadcasts.getString(R.string.fs_receiver_is, "Sales"), text(item, R.id.broadcast_receiver_textview));
        // The user taps the broadcast's title: the view that takes it is the one above it with a click listener.
        View tapped = item.findViewById(R.id.system_title);
        while (!tapped.hasOnClickListeners() && tapped.getParent() instanceof View) tapped = (View) tapped.getParent();
        // `performClick` returns true only when a click listener ran.
        assertTrue("the row takes no tap", tapped.performClick());
        // Slot 2; the broadcast list in slot 1 stays open under it.
        BroadcastMsgActivity message = open(2, BroadcastMsgActivity.class);
        assertEquals("The sales meeting moves to Friday 10:00.", text(message.getWindow().getDecorView(), R.id.broadcast_content_text));
        // The delete and mark-read bar shows in message management (the more menu's first entry) only.
        View delete = broadcasts.findViewById(R.id.system_broadcast_delete_button);
        assertFalse("the management bar shows outside management", delete.isShown());
        // The more menu opens a dialog listing the actions; the newest dialog is that one.
        shadowOf(broadcasts).clickMenuItem(R.id.system_more);
        ListView manage = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        // Entry 0 is message management, the first entry of the menu.
        manage.performItemClick(manage.getAdapter().getView(0, null, manage), 0, 0);
        assertTrue("message management shows no delete button", delete.isShown());

        // bob forwards carol a chat record; she favourites it, as the chat screen does, and opens it from her favourites.
        String bob = StandinAccounts.logIn(server, "bob", "bob123", "bob-test-device", 0);
        JSONObject single = new JSONObject();
        // The member list names the other user of the single session, which must be opened before
        // anything is sent to it.
        single.put("member", new long[]{1003});
        StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.single", bob, single);
        // The inner messages are Base64 encoded on their own and then embedded as strings in the
        // outer message, which is encoded again.
        String said = base64("{\"msgType\":0,\"text\":[{\"txt\":\"see you at ten\"}]}");
        String file = base64("{\"msgType\":3,\"id\":\"plan1\",\"name\":\"plan.txt\",\"size\":12}");
        JSONObject send = new JSONObject();
        send.put("sessionId", "1002-1003");
        // A msgType 12 payload with a title and a list of two entries: a text from bob, then a
        // file entry. The test expects the chat record screen to show exactly these two.
        send.put("content", base64("{\"msgType\":12,\"title\":\"Sales team\",\"list\":[{\"sender\":1002,\"senderName\":\"Bob Li\",\"sendTime\":1,\"content\":\"" + said + "\"},{\"sender\":1002,\"senderName\":\"Bob Li\",\"sendTime\":2,\"content\":\"" + file + "\"}]}"));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", bob, send);
        // A one-element holder for the id that the lambda finds.
        final long[] msgId = new long[1];
        assertTrue("bob's chat record not stored", waitFor(() -> {
            // Reads the local store, not the server: up to 20 messages of the session older than
            // Long.MAX_VALUE, which is the newest ones.
            List<MessageInfo> msgs = AppContext.instance.getDataManager().getMessageDao().getMessagesBefore("1002-1003", Long.MAX_VALUE, 20);
            // Each match overwrites the last, so the id of the last listed message from sender
            // 1002 is kept.
            if (msgs != null) for (MessageInfo m : msgs) if (m.getSender() == 1002) msgId[0] = m.getMsgId();
            return msgId[0] > 0;
        }));
        // Favourites the message directly through the app model, the call the chat screen's
        // favourite action makes.
        AppContext.instance.getModelManager().getAppModel().addFavMessage("1002-1003", msgId[0]);

        ActivityController<CollectionsActivity> favourites = Robolectric.buildActivity(CollectionsActivity.class).setup();
        // Slot 3. The favourites screen is built directly, since no screen starts it in this flow.
        screens[3] = favourites;
        final ListView favoured = favourites.get().findViewById(R.id.listView);
        // Exactly one favourite: the only one added in this test.
        assertTrue("the chat record is not in the favourites", waitFor(() -> favoured.getAdapter().getCount() == 1));
        favoured.performItemClick(favoured.getAdapter().getView(0, null, favoured), 0, 0);
        // Slot 4, started by the favourite's row.
        ChatRecordActivity record = open(4, ChatRecordActivity.class);
        // The action bar shows the record's own title.
        assertEquals("Sales team", record.getSupportActionBar().getTitle().toString());
        final ListView said2 = record.findViewById(R.id.chat_record_listview);
        // One row per entry of the record's list.
        assertTrue("the record's messages are not shown", waitFor(() -> said2.getAdapter().getCount() == 2));
        assertEquals("see you at ten", text(said2.getAdapter().getView(0, null, said2), R.id.content));
        // Row 1 is the file entry, so it shows a file name and the sender's display name instead
        // of a text.
        assertEquals("plan.txt", text(said2.getAdapter().getView(1, null, said2), R.id.file_name));
        assertEquals("Bob Li", text(said2.getAdapter().getView(1, null, said2), R.id.name));
    }

    /**
     * Reads the announcement as the desktop sees it. The server's "value" field is itself a JSON
     * string, so it is parsed a second time to get at its fields.
     */
    private JSONObject announcementOnServer(String desktop) throws Exception {
        JSONObject ask = new JSONObject();
        // The config key is "announcement:" followed by the group's session id, the same key the
        // set below writes.
        ask.put("key", "announcement:grp100001dept3");
        ask.put("version", 0);
        return JSONObject.parseObject(StandinAccounts.post(server, "/v3/api/jginfo/get.common.cfg", desktop, ask).getString("value"));
    }

    @Test
    public void theDepartmentGroupsOwnerAnnouncesAndSeesHerDesktopsChange() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens[0] = main;
        final ListView sessions = findList(main.get().getWindow().getDecorView());
        // Polls until the group session arrives from the server.
        assertTrue("the Sales group is not listed", waitFor(() -> rowOf(sessions, "grp100001dept3") >= 0));
        int row = rowOf(sessions, "grp100001dept3");
        sessions.performItemClick(sessions.getAdapter().getView(row, null, sessions), row, row);
        // Tapping the row opens the group chat in slot 1.
        ChatActivity2 chat = open(1, ChatActivity2.class);
        // The chat's more menu item opens the group's details, which `open` then waits for.
        shadowOf(chat).clickMenuItem(R.id.system_more);
        ChatDetailActivity detail = open(2, ChatDetailActivity.class);
        View root = detail.getWindow().getDecorView();
        // The details page is laid out 4000 high so that its rows further down, the announcement
        // row among them, are sized as on screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        // True only if the row has a click listener that ran.
        assertTrue("the announcement row takes no tap", detail.findViewById(R.id.list_announcement_item_main_ll).performClick());

        // Slot 3: the editor the empty announcement row opens.
        AnnouncementModifyActivity edit = open(3, AnnouncementModifyActivity.class);
        ((TextView) edit.findViewById(R.id.announcement_title_modify_edittext)).setText("Quarter end");
        ((TextView) edit.findViewById(R.id.announcement_content_modify_edittext)).setText("Orders close on the 28th.");
        // The send button sits inside the editor's toolbar include, so it is found in two steps.
        edit.findViewById(R.id.album_send).findViewById(R.id.toolbar_text_button).performClick();
        // The confirm dialog's first button sends the announcement.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one).performClick();
        assertTrue("the announcement was not sent", waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // The editor finishes once the save is done.
            return edit.isFinishing();
        }));
        // The editor is closed by hand and its slot cleared, so the @After does not close it a
        // second time.
        screens[3].pause().stop().destroy();
        screens[3] = null;
        String desktop = StandinAccounts.logIn(server, "carol", "carol123", "carol-desktop", 0);
        // The text the phone typed is what the server stored.
        assertEquals("Orders close on the 28th.", announcementOnServer(desktop).getString("content"));

        // Carol changes it on her desktop; the phone's group details show the change.
        JSONObject set = new JSONObject();
        set.put("key", "announcement:grp100001dept3");
        // The stored value is a JSON string holding the title, the content and further fields. The
        // title stays the same and only the date in the content changes.
        set.put("value", "{\"title\":\"Quarter end\",\"content\":\"Orders close on the 27th.\",\"gid\":1003,\"time\":1}");
        set.put("version", 0);
        set.put("sessionId", "grp100001dept3");
        // Setting the config through the server should reach carol's phone, since carol is signed
        // in on both devices.
        StandinAccounts.post(server, "/v3/api/jginfo/set.common.cfg", desktop, set);
        final TextView content = detail.findViewById(R.id.list_announcement_content_textview);
        assertTrue("the phone did not show the desktop's change", waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // Laid out again on every poll, so the content view shows whatever text the details
            // page now holds.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 4000);
            return "Orders close on the 27th.".equals(content.getText().toString());
        }));

        // The announcement row, now with content, opens the announcement; carol, its owner, changes it there.
        assertTrue(detail.findViewById(R.id.list_announcement_item_main_ll).performClick());
        // Slot 4: with content, the row opens the announcement in the screen that also shows
        // broadcasts.
        BroadcastMsgActivity shown = open(4, BroadcastMsgActivity.class);
        final TextView shownContent = shown.findViewById(R.id.broadcast_content_text);
        assertTrue("the announcement is not shown", waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // The content can load after the screen opens, hence the poll.
            return "Orders close on the 27th.".equals(shownContent.getText().toString());
        }));
        assertEquals("Quarter end", text(shown.getWindow().getDecorView(), R.id.broadcast_title_text));
        // True when the edit menu item was handled; the edit entry is offered to carol as the
        // group's owner.
        assertTrue(shadowOf(shown).clickMenuItem(R.id.action_edit));
        // Slot 5, the last one.
        AnnouncementModifyActivity change = open(5, AnnouncementModifyActivity.class);
        TextView changed = change.findViewById(R.id.announcement_content_modify_edittext);
        // The editor opens pre-filled with the current content.
        assertEquals("Orders close on the 27th.", changed.getText().toString());
        changed.setText("Orders close on the 26th.");
        change.findViewById(R.id.album_send).findViewById(R.id.toolbar_text_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one).performClick();
        assertTrue("the change was not shown", waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            // Both have to hold: the editor has finished, and the announcement screen underneath
            // has taken the new text.
            return change.isFinishing() && "Orders close on the 26th.".equals(shownContent.getText().toString());
        }));
        // The change reached the server too, read back as the desktop.
        assertEquals("Orders close on the 26th.", announcementOnServer(desktop).getString("content"));
    }
}
