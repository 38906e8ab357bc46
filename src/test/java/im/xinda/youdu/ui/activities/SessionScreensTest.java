package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.xinda.youdu.StandinAccounts.findText;
import static im.xinda.youdu.StandinAccounts.findList;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.SessionListItem;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.standin.server.StandinServer;

/** The session list's other screens, as alice reaches them from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionScreensTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    /**
     * Its shadow supplies the started-activity queue and the latest popup window.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private StandinServer server;
    /**
     * alice's desktop token, used by serverSession and the unread.list queries.
     */
    private String desktop;
    /**
     * Set by each test that opens it, before moreMenu or settle use it.
     */
    private MainActivity main;

    @Before
    public void aliceSignsIn() throws Exception {
        server = StandinAccounts.startForApp();
        StandinAccounts.signIn("alice", "alice123");
        desktop = login("alice", "alice123", "alice-desktop");
    }

    @After
    public void stopServer() throws Exception {
        StandinAccounts.signOutAndClear(server, screens.toArray(new ActivityController<?>[0]));
    }

    private String login(String account, String password, String device) throws Exception {
        return StandinAccounts.logIn(server, account, password, device, 1);
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        settle(screen.get());
        return screen.get();
    }

    /** The screen of that class the app started, built. */
    private <T extends Activity> T next(Class<T> cls) throws Exception {
        // A one-slot array, so the lambda can keep the found intent across polls.
        final Intent[] started = new Intent[1];
        assertTrue(cls.getSimpleName() + " not opened", waitFor(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) started[0] = intent;
            return started[0] != null;
        }));
        return open(cls, started[0]);
    }

    /** Lets the screen's loads answer, then lays it out on a phone-sized window. */
    private static void settle(Activity screen) {
        // Twenty steps of 50 ms advance the main looper by one second of simulated time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
    }

    /** Where the view of that id under row lies in the window; empty when it does not show. */
    private static Rect box(View row, int id) {
        View view = row.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return view.isShown() ? new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()) : new Rect();
    }

    /** Clicks the view with the given id in the row that shows the text. */
    private static void clickRow(Activity screen, String text, int id) {
        View view = findText(screen.getWindow().getDecorView(), text);
        assertNotNull("no row shows " + text, view);
        while (view.findViewById(id) == null) view = (View) view.getParent();
        view.findViewById(id).performClick();
        settle(screen);
    }

    /** The main screen's More menu entry. */
    private void moreMenu(String entry) {
        shadowOf(main).clickMenuItem(R.id.actionMore);
        View item = findText(shadowOf(app).getLatestPopupWindow().getContentView(), entry);
        while (!item.hasOnClickListeners()) item = (View) item.getParent();
        item.performClick();
        settle(main);
    }

    /**
     * Asks the server, with alice's desktop token, for the session and returns its commSession
     * object.
     */
    private JSONObject serverSession(String sid) throws Exception {
        JSONObject ask = new JSONObject();
        ask.put("sessionId", sid);
        return StandinAccounts.post(server, "/v3/api/jgmsg/client.session.get.info", desktop, ask).getJSONObject("commSession");
    }

    @Test
    public void groupPickedAmongAllGroupsOpensAndItsManagementLetsMembersInvite() throws Exception {
        // The group is opened from alice's desktop token with three members, so the app learns of
        // it from the server.
        JSONObject open = new JSONObject();
        open.put("member", new long[]{1001, 1002, 1003});
        open.put("title", "team");
        open.put("isGroup", true);
        String group = StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.multiple", desktop, open)
                .getJSONObject("sessInfo").getJSONObject("commSession").getString("sessionId");
        main = open(MainActivity.class, null);

        // Start conversation, then the group among all groups.
        moreMenu(main.getString(R.string.start_conversation));
        SessionCreatorActivity creator = next(SessionCreatorActivity.class);
        creator.findViewById(R.id.all_session_group_ll).performClick();
        // The creator starts the all-groups screen for a result. Its intent is kept so the result
        // can be handed back to it below.
        Intent all = shadowOf(creator).getNextStartedActivityForResult().intent;
        AllSessionsActivity groups = open(AllSessionsActivity.class, all);
        // Group rows are tagged with their session id.
        groups.getWindow().getDecorView().findViewWithTag(group).performClick();
        assertTrue(groups.isFinishing());
        // Feeds the group screen's result code and intent back to the creator, which then opens
        // that group's chat.
        shadowOf(creator).receiveResult(all, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
        ChatActivity2 chat = next(ChatActivity2.class);
        assertEquals(group, chat.getIntent().getStringExtra("sessionId"));

        // The chat's details, group management, and its member-invitation switch.
        shadowOf(chat).clickMenuItem(R.id.system_more);
        ChatDetailActivity detail = next(ChatDetailActivity.class);
        clickRow(detail, detail.getString(R.string.group_management), R.id.list_group_item_main_ll);
        SessionManageActivity manage = next(SessionManageActivity.class);
        clickRow(manage, manage.getString(R.string.allow_member_invitation), R.id.list_group_item_switch_imagebutton);
        // Waits until the server reports a right value of 2 for the group after the switch.
        assertTrue("invitation not allowed on the server", waitFor(() -> serverSession(group).getIntValue("right") == 2));
    }

    /** A text of that account in that session. */
    private void writes(String token, String sid, String text) throws Exception {
        JSONObject msg = new JSONObject();
        msg.put("sessionId", sid);
        msg.put("content", Base64.encodeToString(("{\"msgType\":0,\"text\":[{\"txt\":\"" + text + "\"}]}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", token, msg);
    }

    /** The row of the session list that holds that session, or -1. */
    private static int rowOf(ListView list, String sid) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof SessionListItem && sid.equals(((SessionListItem) item).getSessionId())) return i;
        }
        return -1;
    }

    /** Remove in a chat's long-press menu removes that chat, though a message came in above it while the menu was open. */
    @Test
    public void removeInTheLongPressMenuRemovesThatChatThoughAnotherMovedAboveIt() throws Exception {
        String bob = login("bob", "bob123", "bob-desktop");
        JSONObject group = new JSONObject();
        group.put("member", new long[]{1001, 1002});
        group.put("isGroup", true);
        String team = StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.multiple", bob, group)
                .getJSONObject("sessInfo").getJSONObject("commSession").getString("sessionId");
        JSONObject open = new JSONObject();
        open.put("member", new long[]{1001});
        StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.single", bob, open);
        // The group gets its message first and the single chat second. The wait below expects
        // bob's chat to sit above the group.
        writes(bob, team, "hi team");
        writes(bob, "1001-1002", "hi alice");
        main = open(MainActivity.class, null);
        ListView list = findList(main.getWindow().getDecorView());
        assertTrue("the chats are not listed", waitFor(() -> rowOf(list, "1001-1002") >= 0 && rowOf(list, team) > rowOf(list, "1001-1002")));
        int bobs = rowOf(list, "1001-1002");
        // Calls the long-click listener directly on bob's row to open its menu.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(bobs, null, list), bobs, 0);
        // While the menu is open, a new group message moves the group above bob's chat.
        writes(bob, team, "team again");
        assertTrue("the group did not move up", waitFor(() -> rowOf(list, team) < rowOf(list, "1001-1002")));
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        // Remove is taken to be the menu's last entry.
        int remove = menu.getCount() - 1;
        menu.performItemClick(menu.getAdapter().getView(remove, null, menu), remove, 0);
        // The chat removed must be the one the menu was opened on, bob's, even though its row
        // position changed.
        assertTrue("bob's chat was not removed", waitFor(() -> rowOf(list, "1001-1002") < 0));
        assertTrue("the group was removed", rowOf(list, team) >= 0);
    }

    @Test
    public void conversationManagementMarksTheSelectedSessionRead() throws Exception {
        String bob = login("bob", "bob123", "bob-desktop");
        JSONObject open = new JSONObject();
        open.put("member", new long[]{1001});
        StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.single", bob, open);
        for (String text : new String[]{"one", "two"}) {
            JSONObject msg = new JSONObject();
            msg.put("sessionId", "1001-1002");
            msg.put("content", Base64.encodeToString(("{\"msgType\":0,\"text\":[{\"txt\":\"" + text + "\"}]}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", bob, msg);
        }
        // bob's two messages are in the app's session before the home screen loads its list.
        assertTrue("bob's messages not received", waitFor(() -> {
            Session session = AppModelManager.getAppModel().getSessionModel().getSession("1001-1002");
            return session != null && session.getUnreadCount() == 2;
        }));
        main = open(MainActivity.class, null);
        // The server's unread list must be non-empty, so the mark read at the end has something to
        // clear.
        assertTrue("bob's messages not unread", waitFor(() -> !StandinAccounts.post(server,
                "/v3/api/jgmsg/client.session.unread.list", desktop, new JSONObject()).getJSONArray("sessList").isEmpty()));

        // bob's row: his head at a size that shows, his name with the time on one line, the message under them and
        // the unread count at the side, none over another.
        View[] row = new View[1];
        assertTrue("bob's row does not show his message", waitFor(() -> {
            // Settles on each poll, because the row only appears once the list has loaded and been
            // laid out.
            settle(main);
            row[0] = findText(main.getWindow().getDecorView(), "two");
            return row[0] != null;
        }));
        while (row[0].findViewById(R.id.session_head) == null) row[0] = (View) row[0].getParent();
        Rect head = box(row[0], R.id.session_head), name = box(row[0], R.id.session_name), time = box(row[0], R.id.session_time);
        Rect text = box(row[0], R.id.session_content), unread = box(row[0], R.id.session_unread);
        assertTrue("the head is too small to see", head.width() >= 44 && head.height() >= 44);
        // Both boxes must be non-empty with the name ending before the time starts, and their
        // vertical spans must overlap. For example, a name from 10 to 30 and a time from 12 to 28
        // overlap.
        assertTrue("the name and the time are not on one line", !name.isEmpty() && !time.isEmpty() && name.right <= time.left
                && name.top < time.bottom && time.top < name.bottom);
        // The text must start no higher than the name's bottom and no further left than the head's
        // right edge.
        assertTrue("the message is not under the name beside the head", !text.isEmpty() && text.top >= name.bottom && head.right <= text.left);
        assertTrue("the unread count is not at the side", !unread.isEmpty() && text.right <= unread.left && time.right <= unread.left);

        // The pull-to-refresh headers of the session list and the contacts tab show only while a list is pulled.
        for (int refresh : new int[]{R.id.fragment_session_refresh, R.id.refresh_layout}) {
            for (int header : new int[]{R.id.header_preview, R.id.header_loadingview, R.id.header_successview}) {
                assertFalse("a pull-to-refresh header shows unpulled", main.findViewById(refresh).findViewById(header).isShown());
            }
        }
        // Conversation management, the session with bob, then Read: the Delete and Read buttons show only once it opens.
        assertFalse(main.findViewById(R.id.session_read_button).isShown() || main.findViewById(R.id.session_remove_button).isShown());
        moreMenu(main.getString(R.string.conversation_management));
        assertTrue(main.findViewById(R.id.session_read_button).isShown() && main.findViewById(R.id.session_remove_button).isShown());
        ListView list = findList(main.getWindow().getDecorView());
        // Clicks every row holding bob's session, which selects it for the management buttons.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof SessionListItem && "1001-1002".equals(((SessionListItem) item).getSessionId())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            }
        }
        main.findViewById(R.id.session_read_button).performClick();
        // Mark read must reach the server, which shows as an empty unread list for the desktop
        // token.
        assertTrue("still unread on the server", waitFor(() -> StandinAccounts.post(server,
                "/v3/api/jgmsg/client.session.unread.list", desktop, new JSONObject()).getJSONArray("sessList").isEmpty()));
    }
}
