/*
 * Robolectric tests of the work tab's app features, run against a StandinServer. Before each test
 * alice signs in, the main screen opens, and the third tab of the indicator is tapped. Every
 * screen opened goes into the `screens` list, which the @After passes to `signOutAndClear`;
 * screens the app starts itself are found with `started`. Apps send to alice through the server's
 * `/app/msg.send`, and second logins such as alice-desktop and bob-phone check what reached the
 * server or other devices. Layout checks measure views 480 pixels wide; time moves through
 * `settle` or `waitFor` polls.
 */
package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.xinda.youdu.StandinAccounts.findList;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.SessionListItem;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.ui.dialog.InputDialog;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.storage.AccountInfo2;
import im.xinda.youdu.ui.adapter.ChatMessageAdapter;
import im.xinda.youdu.ui.fragment.PhotoPreviewFragment;
import im.xinda.youdu.ui.navigation.ActivityLauncher;

/** The work tab's other parts as alice uses them: an app session, an app's mail reminder, a shortcut, a file from a web app. */
@RunWith(RobolectricTestRunner.class)
public class WorkAppScreensTest {

    /**
     * A public rule field, so JUnit applies it around each test.
     */
    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    /**
     * Robolectric's application. Its shadow keeps the queue of started activities that `started`
     * pops from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private StandinServer server;
    /**
     * The main screen, kept so helpers can lay it out and tap its tabs and toolbar.
     */
    private MainActivity main;

    @Before
    public void aliceSignsInAndOpensTheWorkTab() throws Exception {
        // The server has to be running before the sign-in.
        server = StandinAccounts.startForApp();
        StandinAccounts.signIn("alice", "alice123");
        // A null intent lets Robolectric supply a default one for the main screen.
        main = open(MainActivity.class, null);
        ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(2).performClick();
        // Lets the tab's first loads run before a test starts.
        settle();
    }

    @After
    public void signOut() throws Exception {
        // The list is turned into the array form the sign-out helper takes.
        StandinAccounts.signOutAndClear(server, screens.toArray(new ActivityController<?>[0]));
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // `setup()` runs create, start and resume, and the controller is recorded so teardown can
        // close it.
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        // Runs the main-thread work the screen posted while starting.
        settle();
        return screen.get();
    }

    /** The next screen of that class the app started (the main screen also starts other apps' intents). */
    private Intent started(Class<?> cls) throws Exception {
        // A one-element holder, because the lambda cannot assign a local variable.
        final Intent[] found = new Intent[1];
        // Started intents for other classes are popped and dropped, so a later call for one of
        // those classes will not find it.
        assertTrue(cls.getSimpleName() + " not opened", waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && cls.getName().equals(next.getComponent().getClassName())) found[0] = next;
            return found[0] != null;
        }));
        return found[0];
    }

    private static void settle() {
        // 20 steps of 50 ms move the main looper's clock forward one second in all, running the
        // tasks that fall due in that time. Unlike `waitFor`, it does not wait on background
        // threads.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The work tab's app of that id. */
    private View workApp(String appId) {
        // The decor view is measured and laid out on every call, so tiles added since the last
        // call get views.
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        // Tiles are tagged with their app id. The result is null when no view carries the tag,
        // which the shortcut test relies on.
        return root.findViewWithTag(appId);
    }

    /** An app of the apps page, which the work tab's app button opens. */
    private void openFromTheAppsPage(String appId) throws Exception {
        // The apps button is the action view of a toolbar menu item, so the view itself is clicked
        // rather than the item.
        main.toolbar.getMenu().findItem(R.id.enterprise_app).getActionView().performClick();
        // The apps page is built from the intent the main screen started.
        EnterpriseAppActivity apps = open(EnterpriseAppActivity.class, started(EnterpriseAppActivity.class));
        // Tiles on the apps page are tagged with the app id as well.
        apps.getWindow().getDecorView().findViewWithTag(appId).performClick();
        // Lets the tapped app start its screen before the caller asks `started` for it.
        settle();
    }

    /**
     * The app's session is named after the app; a message sent there shows once, one from alice's
     * desktop shows too, and so does the app's own answer, whose avatar leads to the app's details;
     * the app's pictures show full size from a tap and from a pick in their grid; two messages ticked in selection mode
     * are reposted to bob's chat in the order picked, and one deleted there stays gone when the session opens again.
     */
    @Test
    public void helpDeskOpensItsAppSessionWhereSentAndPushedMessagesShowOnce() throws Exception {
        openFromTheAppsPage("helpdesk");
        AppSessionActivity session = open(AppSessionActivity.class, started(AppSessionActivity.class));
        // The toolbar title is the app's name.
        assertEquals("Help Desk", session.toolbar.getTitle().toString());
        // The input bar: the field takes the row's free width, the more button and Send beside it.
        EditText input = session.findViewById(R.id.app_session_input_edit);
        // Pixel sizes are compared in dp, multiplied by the screen density.
        View more = session.findViewById(R.id.app_session_more_button), send = session.findViewById(R.id.app_session_send_button);
        float dp = session.getResources().getDisplayMetrics().density;
        // At least half the width of its row, the input's parent.
        assertTrue("the input field is too narrow", input.isShown() && input.getWidth() >= ((View) input.getParent()).getWidth() / 2);
        // 40 dp in each direction. At a density of 1.5, that is at least 60 by 60 pixels.
        assertTrue("the more button is too small to tap", more.isShown() && more.getWidth() >= 40 * dp && more.getHeight() >= 40 * dp);
        // Send has to share the input's parent and start at or after the input's right edge, which
        // places it to the right of the field.
        assertTrue("Send is not beside the field", send.isShown() && send.getParent() == input.getParent() && send.getLeft() >= input.getRight());
        // Selection mode is off at first, so the selection bar must not show.
        assertTrue("the selection bar shows outside selection mode", !session.findViewById(R.id.app_session_selection_bar).isShown());
        ((EditText) session.findViewById(R.id.app_session_input_edit)).setText("my laptop is broken");
        // The text was set on the field first, so Send sends it.
        session.findViewById(R.id.app_session_send_button).performClick();

        // The session's rows are read from the adapter's message list, not from laid-out views.
        ChatMessageAdapter rows = (ChatMessageAdapter) ((RecyclerView) session.findViewById(R.id.app_session_recycler_view)).getAdapter();
        // Polls until any message item reports a positive downloaded-bytes count. The assertion
        // message reads this as the send having been given its server id.
        assertTrue("the message did not get its server id", waitFor(() -> {
            for (MessageItem m : rows.getMessages()) if (m.getDownloadedBytes() > 0) return true;
            return false;
        }));
        // Gives an echo of the send from the server time to arrive before duplicates are counted.
        settle();
        // `shown` counts every message whose first part has this title, so a duplicate would give
        // 2.
        assertEquals("the sent message shows more than once", 1, shown(rows, "my laptop is broken"));

        // The desktop writes as the app does in an app session (msgType 15), a text that a repost can carry.
        String desktop = StandinAccounts.logIn(server, "alice", "alice123", "alice-desktop", 0);
        JSONObject msg = new JSONObject();
        // The app session's id comes from the extra on the intent that started the screen.
        msg.put("sessionId", session.getIntent().getStringExtra("sessionId"));
        // The same message JSON, Base64 encoded without line breaks, as the send call's content.
        msg.put("content", Base64.encodeToString("{\"msgType\":15,\"text\":{\"content\":\"from my desk\"}}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", desktop, msg);
        assertTrue("the desktop's message is not shown", waitFor(() -> shown(rows, "from my desk") == 1));

        // The help desk answers through the server's app interface; its avatar leads to the app's details.
        appSends("helpdesk", "{\"msgType\":0,\"text\":[{\"txt\":\"a new one is on its way\"}]}");
        assertTrue("the help desk's message is not shown", waitFor(() -> shown(rows, "a new one is on its way") == 1));
        // Its contact card shows as a card, and a link message of ten articles lays out.
        appSends("helpdesk", "{\"msgType\":24,\"title\":\"IT help line\",\"mobile\":\"13800000000\",\"mobile_title\":\"Phone\",\"qq\":\"10000\",\"qq_title\":\"QQ\",\"list\":[]}");
        // `row` waits for a message whose title is "IT help line". The view with the card's title
        // id exists only when the message is laid out as a card.
        TextView cardTitle = row(session, "IT help line").findViewById(R.id.helper_title_textview);
        // A missing view compares as null against the expected title, so the assertion fails with
        // its message instead of a NullPointerException.
        assertEquals("the contact card is not shown as a card", "IT help line", cardTitle == null ? null : cardTitle.getText().toString());
        StringBuilder articles = new StringBuilder("{\"msgType\":19,\"exlink\":[");
        // Builds ten entries, "Guide 1" to "Guide 10", each with the URL ending in its own number.
        // A comma goes before every entry but the first.
        for (int i = 1; i <= 10; i++) articles.append(i > 1 ? "," : "").append("{\"title\":\"Guide ").append(i).append("\",\"digest\":\"d\",\"url\":\"http://localhost/").append(i).append("\"}");
        appSends("helpdesk", articles.append("]}").toString());
        // The row is matched by the app's own link label string, since that is what this message's
        // first part carries as its title.
        assertNotNull(row(session, session.getString(R.string.pic_text_link_with_bracket)));
        // Shown while the session is open, it is reported read.
        assertTrue("the server keeps no read mark", waitFor(() -> !unreadOnServer(desktop).contains(session.getIntent().getStringExtra("sessionId"))));
        // The help desk's pictures (not ChatMediaTest's, whose bitmaps the app's image caches keep): a tap shows one
        // full size, and a pick in the viewer's grid shows the picked one.
        appSends("helpdesk", ChatMediaTest.pictureMessage(server, desktop, Color.CYAN));
        appSends("helpdesk", ChatMediaTest.pictureMessage(server, desktop, Color.MAGENTA));
        // Waits until both picture messages are in the adapter, counted by their message type.
        assertTrue("the pictures are not shown", waitFor(() -> rows.getMessages().stream().filter(m -> m.getType() == 1).count() == 2));
        RecyclerView list = session.findViewById(R.id.app_session_recycler_view);
        // Laid out 4000 high so that the last message has a view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // The last adapter position is the newest message, the magenta picture. Its image view is
        // tapped.
        list.getLayoutManager().findViewByPosition(rows.getItemCount() - 1).findViewById(R.id.img).performClick();
        settle();
        // The viewer is a fragment added in the activity's content container.
        PhotoPreviewFragment viewer = (PhotoPreviewFragment) session.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue("the picture viewer did not open", viewer != null && viewer.isOpen());
        ViewPager pages = viewer.getView().findViewById(R.id.chat_viewpager);
        // The pager's current page must show the whole magenta picture.
        assertTrue("the picture is not shown full size", waitFor(() -> ChatMediaTest.showsWhole(ChatMediaTest.currentPage(pages), Color.MAGENTA)));
        // The viewer's more button starts the picture grid for a result.
        viewer.getView().findViewById(R.id.chat_fragment_more).performClick();
        // The grid's intent is taken from the for-result queue, not from the application's start
        // queue.
        Intent all = shadowOf(session).getNextStartedActivityForResult().intent;
        // Built straight from that intent, so that its result can be handed back below.
        ActivityController<ChatPhotoPreviewActivity> grid = Robolectric.buildActivity(ChatPhotoPreviewActivity.class, all).setup();
        ((RecyclerView) grid.get().findViewById(R.id.chat_photo_preview_recycler_view)).getChildAt(1).findViewById(R.id.album_gridview_item_img).performClick();
        // Delivers the grid's result to the session, as if the grid had finished.
        ChatMediaTest.returnResult(grid, session, all);
        // The pick must land on page 0 showing the cyan picture.
        assertTrue("the picked picture is not shown", waitFor(() -> pages.getCurrentItem() == 0 && ChatMediaTest.showsWhole(ChatMediaTest.currentPage(pages), Color.CYAN)));
        // The avatar takes touches, not clicks: a tap is a touch down and up.
        View avatar = row(session, "a new one is on its way").findViewById(R.id.head_imageview);
        // Touch down at time 0 and up 50 ms later, both at point (1, 1) inside the avatar: one tap
        // delivered as raw touches.
        avatar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        avatar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ApplicationDetailsActivity details = open(ApplicationDetailsActivity.class, started(ApplicationDetailsActivity.class));
        // Laid out so that the text search below sees the details' views.
        View shown = details.getWindow().getDecorView();
        shown.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        shown.layout(0, 0, 480, 4000);
        ArrayList<View> intro = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the phrase, ignoring case.
        shown.findViewsWithText(intro, "Ask the help desk", View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view, so the intro appears once.
        assertEquals("the app's details do not show its intro", 1, intro.size());

        // The message menu's More: the selection bar shows, its forward and delete buttons in it, each with its word.
        row(session, "a new one is on its way").findViewById(R.id.content).performLongClick();
        settle();
        // The newest dialog is that message menu.
        ListView menu = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        int at = 0;
        while (!ChatMessageAdapter.moreText.equals(menu.getItemAtPosition(at))) at++;
        menu.performItemClick(menu.getAdapter().getView(at, null, menu), at, 0);
        settle();
        View bar = session.findViewById(R.id.app_session_selection_bar);
        // In selection mode the bar must show and have been laid out with a height.
        assertTrue("the selection bar is hidden in selection mode", bar.isShown() && bar.getHeight() > 0);
        // Pairs of view id and expected string resource, so the loop below steps by two.
        int[] actions = {R.id.app_session_selection_forward, R.string.repost, R.id.app_session_selection_delete, R.string.delete};
        for (int i = 0; i < actions.length; i += 2) {
            TextView action = session.findViewById(actions[i]);
            // The parent must be the bar itself, not a view further up.
            assertTrue("a selection action is not shown in the bar", action.getParent() == bar && action.isShown() && action.getWidth() > 0);
            // Each button shows its own word from the app's strings.
            assertEquals(session.getString(actions[i + 1]), action.getText().toString());
        }
        // Each bubble's text reads on its selection-mode colour.
        for (String text : new String[]{"my laptop is broken", "a new one is on its way"}) {
            TextView bubble = row(session, text).findViewById(R.id.content);
            // The bubble's background must be a GradientDrawable; its colour is taken in the
            // default state.
            int colour = ((GradientDrawable) bubble.getBackground()).getColor().getDefaultColor();
            // 4.5 to 1 is the minimum contrast set for body text, so lower values fail.
            assertTrue(text + " is hard to read in selection mode", ColorUtils.calculateContrast(bubble.getCurrentTextColor(), colour) >= 4.5);
        }

        // Two of alice's messages, ticked, are reposted to bob's chat, in the order picked.
        String bobsPhone = StandinAccounts.logIn(server, "bob", "bob123", "bob-phone", 3);
        JSONObject open = new JSONObject();
        // The member list names the other user, and the single session has to be opened before bob
        // writes to it.
        open.put("member", new long[]{1001});
        StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.single", bobsPhone, open);
        JSONObject hi = new JSONObject();
        hi.put("sessionId", "1001-1002");
        hi.put("content", Base64.encodeToString("{\"msgType\":0,\"text\":[{\"txt\":\"hi\"}]}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", bobsPhone, hi);
        // Waits until alice's phone stores bob's one message, so that his chat exists locally
        // before the repost.
        assertTrue("bob's chat is not stored", waitFor(() -> {
            List<?> msgs = AppModelManager.getAppModel().getDataManager().getMessageDao().getMessagesBefore("1001-1002", Long.MAX_VALUE, 5);
            // Exactly one message in the session: the "hi" just sent.
            return msgs != null && msgs.size() == 1;
        }));
        // In selection mode a tap ticks a row. This order, the laptop text then the desk text, is
        // the order the repost must keep.
        row(session, "my laptop is broken").performClick();
        row(session, "from my desk").performClick();
        settle();
        // Forward starts the share screen for a result.
        session.findViewById(R.id.app_session_selection_forward).performClick();
        ShareActivity share = open(ShareActivity.class, shadowOf(session).getNextStartedActivityForResult().intent);
        // The chat list is the first child of the share screen's fragment container.
        RecyclerView chats = (RecyclerView) ((ViewGroup) share.findViewById(R.id.fragment_fl)).getChildAt(0);
        ArrayList<View> bob = new ArrayList<>();
        assertTrue("bob's chat is not offered", waitFor(() -> {
            // Laid out again on each poll so that newly loaded chats have views.
            chats.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            chats.layout(0, 0, 480, 4000);
            // Cleared on each poll, so the count is for this pass only.
            bob.clear();
            chats.findViewsWithText(bob, "Bob Li", View.FIND_VIEWS_WITH_TEXT);
            return bob.size() == 1;
        }));
        View tapped = bob.get(0);
        while (!tapped.hasOnClickListeners()) tapped = (View) tapped.getParent();
        tapped.performClick();
        settle();
        // The share screen finishes once a chat has been picked.
        assertTrue(share.isFinishing());
        List<String> reposted = Arrays.asList("my laptop is broken", "from my desk");
        // The server's list for bob, filtered to alice's texts, must be exactly the two reposts in
        // picked order.
        assertTrue("the reposts did not reach bob's chat in order", waitFor(() -> reposted.equals(alicesTextsTo(bobsPhone))));
        // bob's phone asks for its events from the start.
        JSONArray events = StandinAccounts.post(server, "/standin/events", bobsPhone, JSONObject.parseObject("{\"since\":0,\"first\":true}")).getJSONArray("events");
        // Two newMessage events for bob's chat, one per repost.
        assertEquals("bob's phone is not told of both", 2, events.stream().filter(e -> "1001-1002".equals(((JSONObject) e).getString("sessionId"))
                && "newMessage".equals(((JSONObject) e).getString("type"))).count());

        // A message deleted from the selection bar stays gone when the session is opened again.
        row(session, "a new one is on its way").findViewById(R.id.content).performLongClick();
        settle();
        menu = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        at = 0;
        while (!ChatMessageAdapter.moreText.equals(menu.getItemAtPosition(at))) at++;
        menu.performItemClick(menu.getAdapter().getView(at, null, menu), at, 0);
        settle();
        // Ticks the help desk's message, the one to delete.
        row(session, "a new one is on its way").performClick();
        settle();
        session.findViewById(R.id.app_session_selection_delete).performClick();
        // The message must leave the adapter.
        assertTrue("the deleted message still shows", waitFor(() -> shown(rows, "a new one is on its way") == 0));
        // Saved before the screen closes, to find its row in the session list.
        String sid = session.getIntent().getStringExtra("sessionId");
        session.finish();
        // The controller is found by identity and closed by hand, then removed from the list so
        // the @After does not close it again.
        ActivityController<?> closed = screens.stream().filter(screen -> screen.get() == session).findFirst().get();
        closed.pause().stop().destroy();
        screens.remove(closed);
        ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0).performClick();
        // After the first tab is tapped, the session list is searched in the main screen's view
        // tree.
        ListView sessions = findList(main.getWindow().getDecorView());
        assertTrue("the help desk's session is not listed", waitFor(() -> rowOf(sessions, sid) >= 0));
        int listed = rowOf(sessions, sid);
        sessions.performItemClick(sessions.getAdapter().getView(listed, null, sessions), listed, listed);
        // A new instance of the session screen, reloading its messages.
        AppSessionActivity again = open(AppSessionActivity.class, started(AppSessionActivity.class));
        ChatMessageAdapter shownAgain = (ChatMessageAdapter) ((RecyclerView) again.findViewById(R.id.app_session_recycler_view)).getAdapter();
        // The laptop message shows once, so the reload is done before the next check.
        assertTrue("the session's messages are not shown", waitFor(() -> shown(shownAgain, "my laptop is broken") == 1));
        // The deleted message is gone after the reload as well.
        assertEquals("the deleted message came back", 0, shown(shownAgain, "a new one is on its way"));
    }

    /** The texts alice has sent to bob's chat, as the server lists them to bob. */
    private List<String> alicesTextsTo(String bobsToken) throws Exception {
        // Requests bob's chat from 1 to 100, read as bob.
        JSONObject list = new JSONObject();
        list.put("sessionId", "1001-1002");
        list.put("from", 1);
        list.put("to", 100);
        JSONArray msgs = StandinAccounts.post(server, "/v3/api/jgmsg/client.message.list", bobsToken, list).getJSONArray("msgList");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < msgs.size(); i++) {
            // Only messages whose sender is 1001 are kept; the test takes these as alice's.
            if (msgs.getJSONObject(i).getLongValue("sender") == 1001) {
                // Each content is Base64 JSON. Decoding with DEFAULT also reads input that was
                // encoded with NO_WRAP.
                JSONObject content = JSONObject.parseObject(new String(Base64.decode(msgs.getJSONObject(i).getString("content"), Base64.DEFAULT), StandardCharsets.UTF_8));
                // The first text part's "txt" field, in the order the server lists the messages.
                texts.add(content.getJSONArray("text").getJSONObject(0).getString("txt"));
            }
        }
        return texts;
    }

    /**
     * The mail app's reminders, two in quick succession, land in alice's session with the app, in her session list,
     * whose row shows the newest; opened, the session is read (the row's badge goes, the server keeps the read mark);
     * the reminder's row opens the app's page with the session.
     */
    @Test
    public void mailReminderFromTheMailAppOpensTheMailList() throws Exception {
        ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0).performClick();
        // Two reminders whose timex values differ by one, so the second, "Annual report", is the
        // newer.
        appSends("mail", "{\"msgType\":25,\"title\":\"Quarterly report\",\"sender\":\"bob@standin.test\",\"timex\":1700000000}");
        appSends("mail", "{\"msgType\":25,\"title\":\"Annual report\",\"sender\":\"bob@standin.test\",\"timex\":1700000001}");
        ListView sessions = findList(main.getWindow().getDecorView());
        // `badge` returns -1 until the row exists, so the poll keeps going until the row is listed
        // with its badge shown.
        assertTrue("the mail app's session is not listed", waitFor(() -> badge(sessions, "mail-1001") == View.VISIBLE));
        // The row's preview must show the newer reminder.
        assertTrue("the row keeps an older reminder", waitFor(() -> "Annual report".equals(((TextView) sessions.getAdapter()
                .getView(rowOf(sessions, "mail-1001"), null, sessions).findViewById(R.id.session_content)).getText().toString())));
        int at = rowOf(sessions, "mail-1001");
        sessions.performItemClick(sessions.getAdapter().getView(at, null, sessions), at, at);
        AppSessionActivity session = open(AppSessionActivity.class, started(AppSessionActivity.class));
        // Opening the session clears the row's badge.
        assertTrue("the session still shows unread", waitFor(() -> badge(sessions, "mail-1001") == View.GONE));
        String desktop = StandinAccounts.logIn(server, "alice", "alice123", "alice-desktop", 0);
        // The server drops the session from alice's unread list.
        assertTrue("the server keeps no read mark", waitFor(() -> !unreadOnServer(desktop).contains("mail-1001")));
        // The older reminder is still in the session as its own row.
        View mail = row(session, "Quarterly report");
        assertEquals("Quarterly report", ((TextView) mail.findViewById(R.id.email_title_textview)).getText().toString());
        // The reminder's "all" view opens the app's page.
        mail.findViewById(R.id.email_all).performClick();
        Intent page = started(WebActivity.class);
        // The mail app's page address.
        assertEquals("http://mail.standin.test/inbox", page.getStringExtra("url"));
        // The page is also given the session id, in the extra named "data".
        assertEquals("mail-1001", page.getStringExtra("data"));
    }

    private static int rowOf(ListView sessions, String sid) {
        // Every item is cast to SessionListItem. Returns -1 when the adapter is absent or no row
        // has that id.
        for (int i = 0; sessions.getAdapter() != null && i < sessions.getAdapter().getCount(); i++) {
            if (sid.equals(((SessionListItem) sessions.getAdapter().getItem(i)).getSessionId())) return i;
        }
        return -1;
    }

    /** The visibility of the session's unread badge in the list, as shown now. */
    private static int badge(ListView sessions, String sid) {
        // -1 when the session is not listed, a value apart from the visibility constants (VISIBLE
        // 0, INVISIBLE 4, GONE 8).
        int at = rowOf(sessions, sid);
        return at < 0 ? -1 : sessions.getAdapter().getView(at, null, sessions).findViewById(R.id.session_unread).getVisibility();
    }

    /** What the server counts unread for alice, as her desktop asks. */
    private String unreadOnServer(String desktop) throws Exception {
        // The unread list is returned as raw JSON text, and callers check whether a session id
        // appears anywhere in it.
        return StandinAccounts.post(server, "/v3/api/jgmsg/client.session.unread.list", desktop, new JSONObject()).toJSONString();
    }

    /** An app of the server's seed sends alice a message, as an enterprise's app does. */
    private void appSends(String appId, String msg) throws Exception {
        // The message is parsed into an object first, so it is sent as nested JSON rather than as
        // a string.
        JSONObject send = new JSONObject();
        send.put("appId", appId);
        send.put("toUser", "alice");
        send.put("msg", JSONObject.parseObject(msg));
        // Sent with no user token, since the app endpoint is called for the app and not for a
        // signed-in user.
        StandinAccounts.post(server, "/app/msg.send", null, send);
    }

    /** The app session's row of the message whose text (or title) is given, laid out as on screen. */
    private static View row(AppSessionActivity session, String text) throws Exception {
        RecyclerView list = session.findViewById(R.id.app_session_recycler_view);
        ChatMessageAdapter rows = (ChatMessageAdapter) list.getAdapter();
        int[] at = {-1};
        assertTrue(text + " not shown", waitFor(() -> {
            // Each match overwrites the last, so the last message with this title wins.
            for (int i = 0; i < rows.getMessages().size(); i++) if (text.equals(rows.getMessages().get(i).getFirstPart().getTitle())) at[0] = i;
            return at[0] >= 0;
        }));
        // Laid out 480 by 4000 so that the found position has a view. `findViewByPosition` gives
        // null if it still does not.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getLayoutManager().findViewByPosition(at[0]);
    }

    private static int shown(ChatMessageAdapter rows, String text) {
        int n = 0;
        // Counts every message with this title, so two copies give 2.
        for (MessageItem m : rows.getMessages()) if (text.equals(m.getFirstPart().getTitle())) n++;
        return n;
    }

    private static int top(View v) {
        // Window coordinates, so views under different parents can be compared; the second value
        // is the top edge.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1];
    }

    @Test
    public void shortcutAddedOnTheWorkTabOpensItsAppAndIsKeptOnTheServerTillRemoved() throws Exception {
        // The sign-in's refresh of the app list reloads the work tab's shortcuts: it lands before they are edited.
        StandinAccounts.waitForSignInWork();
        // The work tab: a tile's icon over its title, the enterprise's name above the grid, the apps page's button of a tap size.
        View tile = workApp("ShortCutMore");
        View icon = tile.findViewById(R.id.app_item_icon_imageview);
        View title = tile.findViewById(R.id.app_item_title_textview);
        // The icon's bottom edge must be at or above the title's top edge.
        assertTrue("the tile's icon is not above its title", icon.getHeight() > 0 && title.getHeight() > 0 && top(icon) + icon.getHeight() <= top(title));
        View name = main.findViewById(R.id.tvEntName);
        // The name's bottom edge must be at or above the top of the grid inside the sliding
        // layout.
        assertTrue("the enterprise's name is not above the grid", name.isShown() && name.getHeight() > 0
                && top(name) + name.getHeight() <= top(main.findViewById(R.id.slidingLayout).findViewById(R.id.recyclerView)));
        View toApps = main.toolbar.getMenu().findItem(R.id.enterprise_app).getActionView();
        float dp = main.getResources().getDisplayMetrics().density;
        // 48 dp in each direction. At a density of 2, that is 96 by 96 pixels.
        assertTrue("the apps page's button is not of a tap size", toApps.isShown() && toApps.getWidth() >= 48 * dp && toApps.getHeight() >= 48 * dp);
        // The shortcuts' Setting tile edits them; mail joins them, Finish keeps them.
        workApp("ShortCutMore").performClick();
        // Lets edit mode set in before mail is tapped.
        settle();
        // In edit mode, tapping the mail tile adds it to the shortcuts.
        workApp("mail").performClick();
        // The edit item acts as Finish and saves the shortcuts.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        settle();
        AccountInfo2 account = AppModelManager.getAppModel().getAccount();
        JSONObject ask = new JSONObject();
        // The key is "shortcut_group:", then the enterprise id, a colon, and the user id.
        ask.put("key", "shortcut_group:" + account.getEnterpriseId() + ":" + account.getUserId());
        String desktop = StandinAccounts.logIn(server, "alice", "alice123", "alice-desktop", 0);
        // The stored value must name the mail app as a quoted string.
        assertTrue(waitFor(() -> StandinAccounts.post(server, "/v3/api/jginfo/get.common.cfg", desktop, ask).getString("value").contains("\"mail\"")));

        workApp("mail").performClick();
        // Outside edit mode, tapping the shortcut opens the mail page.
        assertEquals("http://mail.standin.test/inbox", started(WebActivity.class).getStringExtra("url"));

        // Tapped while editing, a shortcut leaves the shortcuts.
        workApp("ShortCutMore").performClick();
        settle();
        // Tapped while editing, the shortcut is removed.
        workApp("mail").performClick();
        shadowOf(main).clickMenuItem(R.id.action_edit);
        settle();
        // The server's value drops "mail".
        assertTrue(waitFor(() -> !StandinAccounts.post(server, "/v3/api/jginfo/get.common.cfg", desktop, ask).getString("value").contains("\"mail\"")));
        // Null, because no view carries the tag any more.
        assertNull("mail still a shortcut", workApp("mail"));
        // The apps page in edit mode: Finish keeps the shortcuts and closes it.
        ActivityLauncher.openEnterpriseApp(main, true);
        // The apps page, here opened in edit mode.
        EnterpriseAppActivity edit = open(EnterpriseAppActivity.class, started(EnterpriseAppActivity.class));
        shadowOf(edit).clickMenuItem(R.id.action_edit);
        // Finish closes the page.
        assertTrue("Finish did not close the edit", waitFor(edit::isFinishing));
    }

    @Test
    public void localFileRefreshedFromTheMenuStaysOpen() throws Exception {
        // A small file in the app's cache directory, opened as a local file.
        File notes = new File(app.getCacheDir(), "notes");
        Files.write(notes.toPath(), "plan".getBytes(StandardCharsets.UTF_8));
        // The file screen is opened with the file's path as an extra, not through a download.
        WebFileActivity file = open(WebFileActivity.class, new Intent(app, WebFileActivity.class).putExtra("path", notes.getPath()));
        shadowOf(file).clickMenuItem(R.id.system_more);
        // The refresh entry is found by its text in the latest popup; its parent row takes the
        // click.
        View refresh = StandinAccounts.findText(shadowOf(app).getLatestPopupWindow().getContentView(), file.getString(R.string.refresh));
        ((View) refresh.getParent()).performClick();
        settle();
        // Refreshing a local file keeps the screen open.
        assertTrue("refresh closed the local file", !file.isFinishing());
    }

    @Test
    public void promptOfAWebAppAsksItsQuestionAndAnswersWithItsDefaultText() throws Exception {
        openFromTheAppsPage("notices");
        WebActivity page = open(WebActivity.class, started(WebActivity.class));
        // A result whose receiver does nothing. The test only reads the answer it holds.
        JsPromptResult answer = new JsPromptResult(result -> { });
        // The page's prompt is delivered straight to the app's chrome client, with "alice" as the
        // default answer.
        shadowOf(page.getCurrentWebView()).getWebChromeClient().onJsPrompt(page.getCurrentWebView(), "http://notices.standin.test/", "Your name?", "alice", answer);
        View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull("the page's question is not shown", StandinAccounts.findText(prompt, "Your name?"));
        // Confirmed without editing the field.
        StandinAccounts.findText(prompt, InputDialog.CONFIRM_TEXT).performClick();
        // The answer is the default text.
        assertEquals("alice", answer.getStringResult());
    }

    @Test
    public void pageOpenedInANewWindowThatClosesItselfShowsItsOpenerAgain() throws Exception {
        openFromTheAppsPage("notices");
        WebActivity page = open(WebActivity.class, started(WebActivity.class));
        WebView opener = page.getCurrentWebView();
        WebChromeClient chrome = shadowOf(opener).getWebChromeClient();
        // A link with a new-window target: the app takes the window and opens its page after the opener.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        // Not a dialog and started by a user gesture. The message has a main-thread handler as
        // target and the transport as its object, which the app fills in.
        chrome.onCreateWindow(opener, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView window = transport.getWebView();
        // Starting a page in the new window makes the app show it in place of the opener.
        shadowOf(window).getWebViewClient().onPageStarted(window, "http://notices.standin.test/detail", null);
        // Runs the switch that the app posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        WebView child = page.getCurrentWebView();
        assertNotSame(opener, child);
        // Its page closes itself: the opener shows again, and Back closes the screen.
        chrome.onCloseWindow(child);
        assertSame(opener, page.getCurrentWebView());
        // Back is sent as a key down followed by a key up.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue("Back did not close the screen", page.isFinishing());
    }

    @Test
    public void fileLinkInAWebAppIsDownloadedAndOpened() throws Exception {
        // The PNG bytes of a blank 8 by 8 bitmap.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The notices app's web host, which offers the file.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/files/map.png", exchange -> {
            // Status 200 with the exact body length. The handler reads `png` on each request, so
            // once the buffer is replaced below, the new file is served.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        // Started before the page opens, and stopped in the finally block even when an assertion
        // fails.
        web.start();
        try {
            openFromTheAppsPage("notices");
            WebActivity page = open(WebActivity.class, started(WebActivity.class));
            // The user taps the file's link: the web view hands the download to the app.
            String url = "http://" + web.getAddress().getHostString() + ":" + web.getAddress().getPort() + "/files/map.png";
            // The arguments are URL, user agent, content disposition, MIME type and content
            // length, as a web view passes them on a download.
            shadowOf(page.getCurrentWebView()).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=map.png", "image/png", png.size());
            WebFileActivity file = open(WebFileActivity.class, started(WebFileActivity.class));
            // Each poll moves the main looper 100 ms forward. The file screen finishes once it has
            // downloaded the file and passed it on.
            assertTrue("the file was not downloaded and opened", waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return file.isFinishing();
            }));
            Intent photo = started(SinglePhotoActivity.class);
            // The picture screen opens a file whose bytes match what was served.
            assertTrue(Arrays.equals(png.toByteArray(), Files.readAllBytes(new File(photo.getStringExtra("path")).toPath())));
            // The file changes and the user downloads it again: the new one opens, not the one kept from before.
            screens.remove(screens.size() - 1).pause().stop().destroy();
            png.reset();
            // A 16 by 16 bitmap gives different bytes at the same URL and file name.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            shadowOf(page.getCurrentWebView()).getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=map.png", "image/png", png.size());
            WebFileActivity again = open(WebFileActivity.class, started(WebFileActivity.class));
            assertTrue("the file was not downloaded again and opened", waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return again.isFinishing();
            }));
            photo = started(SinglePhotoActivity.class);
            // The bytes must match the new file, not the one saved from the first download.
            assertTrue("the file kept from before opened", Arrays.equals(png.toByteArray(), Files.readAllBytes(new File(photo.getStringExtra("path")).toPath())));
        } finally {
            // Stops without waiting for open exchanges to finish.
            web.stop(0);
        }
    }
}
