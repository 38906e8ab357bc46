/*
 * Robolectric tests that drive the app's screens end to end against a StandinServer: a group made,
 * renamed and shrunk, the org tree and a colleague's card, the enterprise groups tab, the
 * department preview, the profile name, the avatar upload and a chat wallpaper. Before each test
 * the server starts, a Watcher is registered with NotificationCenter, the account signs in and the
 * test waits for its sessions to be pulled; a second login as alice's desktop then gives a token
 * for asking the server directly. Tests open MainActivity on a tab, follow each screen it starts
 * with next(), let answers arrive with settle(), and compare view boxes and server replies. Every
 * controller built is kept in screens so the teardown can sign out and destroy whatever is still
 * open.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.xinda.youdu.StandinAccounts.findText;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.model.AvatarManager;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.ui.widget.CustomIndicator;
import im.xinda.youdu.ui.widget.YDEditText;

/** Signed in as alice (carol for her department group), from the main screen: a group, the org tree and a colleague's card, her own profile and avatar. */
@RunWith(RobolectricTestRunner.class)
public class GroupsContactsTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();
    /**
     * Read at sign-in to pick the account: a test whose method name starts with "carol" signs in
     * as carol, any other as alice.
     */
    @Rule
    public final TestName test = new TestName();

    /**
     * Used as the context for intents built here and for the application shadow's popup windows
     * and permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by next() or mainOnTab() is added here; closeFinished() takes out
     * those it destroys, so the teardown is handed only screens not yet destroyed.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private StandinServer server;
    /**
     * Always alice's, even when carol signs in, so serverGroup() and the other direct posts read
     * and change the server as alice.
     */
    private String desktopToken;

    /**
     * Receives notifications by name through NotificationCenter; the fields are volatile so the
     * test thread polling them in waitFor sees each handler's write, and the boxed Booleans stay
     * null until a result arrives, which tells "no answer yet" apart from false.
     */
    static class Watcher {
        volatile Boolean pulled;
        volatile boolean freqReady;
        volatile Boolean uploaded;

        /**
         * Each avatar upload sets this; the avatar test sets it back to null between its two
         * uploads so the second wait does not pass on the first result.
         */
        @NotificationHandler(name = "NOTIFICATION_UPLOADAVATAR_RESULT")
        void onUploaded(boolean ok) {
            this.uploaded = ok;
        }

        @NotificationHandler(name = "kSessionInfoList")
        void onPulled(boolean ok) {
            this.pulled = ok;
        }

        /**
         * The favourite departments test waits for this before adding Sales, so the add lands
         * after the sign-in's first fetch.
         */
        @NotificationHandler(name = "FREQ_DATA_READY")
        void onFreqReady() {
            this.freqReady = true;
        }
    }

    /**
     * JUnit builds a new test instance for each method, so each test registers and unregisters its
     * own watcher.
     */
    private final Watcher watcher = new Watcher();

    @Before
    public void aliceSignsIn() throws Exception {
        // The watcher is registered before signing in, otherwise the session list notification
        // could be sent before anyone listens and the wait below would time out.
        server = StandinAccounts.startForApp();
        NotificationCenter.register(watcher);
        // For example carolsEnterpriseGroupsListHerDepartmentGroup signs in as "carol" with
        // password "carol123"; every other test signs in as "alice" with "alice123".
        String account = test.getMethodName().startsWith("carol") ? "carol" : "alice";
        StandinAccounts.signIn(account, account + "123");
        assertTrue("sessions not pulled", waitFor(() -> Boolean.TRUE.equals(watcher.pulled)));
        // alice's desktop client, to read and change what the server keeps for her
        desktopToken = StandinAccounts.logIn(server, "alice", "alice123", "alice-desktop", 0);
    }

    @After
    public void stopServer() throws Exception {
        // Unregistered first so notifications sent while signing out do not reach this test's
        // watcher.
        NotificationCenter.unregister(watcher);
        StandinAccounts.signOutAndClear(server, screens.toArray(new ActivityController<?>[0]));
    }

    /** Waits for the screen the given one starts, builds it and lets its loads answer. */
    private <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        // A one-element array because the lambda below cannot assign a local variable.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity pops the shadow's queue of started intents, so intents for other
        // classes seen while polling are dropped; once a match is stored the poll returns true and
        // stops.
        assertTrue(cls.getSimpleName() + " not opened", waitFor(() -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) started[0] = intent;
            return started[0] != null;
        }));
        // setup() takes the new screen through its creation to resumed and visible, with the very
        // intent the previous screen started, so its extras arrive as on a device.
        ActivityController<T> screen = Robolectric.buildActivity(cls, started[0]).setup();
        screens.add(screen);
        settle(screen.get());
        return screen.get();
    }

    /** Closes the finished screens, as a device would, so that they may open again. */
    private void closeFinished() {
        // Iterates a copy because matching controllers are removed from screens inside the loop;
        // each is paused, stopped and destroyed in that order, as the lifecycle requires.
        for (ActivityController<?> done : new ArrayList<>(screens)) if (done.get().isFinishing()) { screens.remove(done); done.pause().stop().destroy(); }
    }

    /** Hands the result the finished screen set back to the screen that started it. */
    private static void returnResult(Activity finished, Activity to) {
        assertTrue(finished.getClass().getSimpleName() + " still open", finished.isFinishing());
        // Delivers the result to the starting screen's onActivityResult together with the finished
        // screen's own intent, which the shadow matches to the request; the assert above keeps
        // results from screens that have not finished from being passed on.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Runs what the result handler posted to the main looper before the caller looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles while the screen's server answers arrive, then lays its lists out on a phone-sized window. */
    private static void settle(Activity screen) throws Exception {
        // Twenty rounds of idling and 50 ms sleeps give background work about a second of real
        // time to post its replies, and each idle runs what was posted meanwhile.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = screen.getWindow().getDecorView();
        // Exactly 480 wide and 4000 high: the tall window lets long lists lay out rows far down,
        // so findText can reach them.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
    }

    /** Where the screen's view of that id lies in the window; empty when it does not show. */
    private static Rect box(Activity screen, int id) {
        // Throws if the screen has no view of that id, as box(View) is handed null.
        return box(screen.findViewById(id));
    }

    private static Rect box(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // For example a shown view at (10, 20) in the window, 100 wide and 50 high, gives Rect(10,
        // 20, 110, 70); a hidden one gives an empty Rect, which the tests check with isEmpty().
        return view.isShown() ? new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()) : new Rect();
    }

    /** Clicks the view with the given id in the row of the screen that shows the text. */
    private static void clickRow(Activity screen, String text, int id) throws Exception {
        // Settles first so the rows from the server's answers are there to be found.
        settle(screen);
        View view = findText(screen.getWindow().getDecorView(), text);
        assertNotNull("no row shows " + text, view);
        while (view.findViewById(id) == null && view.getParent() instanceof View) view = (View) view.getParent();
        view.findViewById(id).performClick();
        settle(screen);
    }

    /** Taps the text as a user would: the nearest view around it that takes clicks. */
    private static void tap(Activity screen, String text) throws Exception {
        tap(screen, screen.getWindow().getDecorView(), text);
    }

    /**
     * Searches only under the given view, which lets a caller keep the tap inside one page of a
     * pager.
     */
    private static void tap(Activity screen, View in, String text) throws Exception {
        settle(screen);
        View view = findText(in, text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle(screen);
    }

    /** Picks the entry of the list dialog on screen. */
    private static void pick(String entry) {
        // Uses the most recently shown dialog, so this must follow the tap that opened the list.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared to the entry with equals, so the adapter's items must be strings
            // equal to the resource text passed in.
            if (entry.equals(list.getAdapter().getItem(i))) {
                // Builds the row view for position i and clicks it with position and id both i,
                // which reaches the list's item click listener.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /**
     * Asks the server as alice's desktop and returns the commSession object, whose "member" array
     * and "title" the group test checks.
     */
    private JSONObject serverGroup(String sid) throws Exception {
        JSONObject ask = new JSONObject();
        ask.put("sessionId", sid);
        return StandinAccounts.post(server, "/v3/api/jgmsg/client.session.get.info", desktopToken, ask).getJSONObject("commSession");
    }

    /**
     * The tab is an index into the indicator's children; the tests here use 0, 1 and 3, with 1
     * holding the org tree and 3 alice's own head.
     */
    private MainActivity mainOnTab(int tab) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        screens.add(main);
        ((CustomIndicator) main.get().findViewById(R.id.indicator)).getChildAt(tab).performClick();
        settle(main.get());
        return main.get();
    }

    /** The account writes alice a text in their one-to-one chat. */
    private void writesAlice(String account) throws Exception {
        // Logs the account in from its own phone device, with the same password rule as the
        // sign-in: the account name followed by "123".
        String token = StandinAccounts.logIn(server, account, account + "123", account + "-phone", 0);
        JSONObject open = new JSONObject();
        // 1001 is alice: the profile test reads her name from the user detail for that gid.
        open.put("member", new long[]{1001});
        JSONObject msg = new JSONObject();
        // Opens the one-to-one session with alice and takes its id as the message's target.
        msg.put("sessionId", StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.single", token, open).getJSONObject("sessInfo").getString("sessionId"));
        // The message body is a JSON text message, Base64 encoded without line breaks.
        msg.put("content", Base64.encodeToString("{\"msgType\":0,\"text\":[{\"txt\":\"hello alice\"}]}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", token, msg);
    }

    @Test
    public void groupIsCreatedFromTheOrgSelectorRenamedAndShrunk() throws Exception {
        // bob and carol write alice; her desktop opens a group with bob.
        writesAlice("bob");
        // After the two chats the session list holds both one-to-one chats and, below, the group
        // with bob, so the groups list can be told apart from the chats.
        writesAlice("carol");
        JSONObject team = new JSONObject();
        team.put("member", new long[]{1001, 1002});
        team.put("isGroup", true);
        String teamId = StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.multiple", desktopToken, team)
                .getJSONObject("sessInfo").getJSONObject("commSession").getString("sessionId");
        assertTrue("the chats and the group are not stored", waitFor(() -> {
            List<String> ids = new ArrayList<>();
            AppContext.instance.getDataManager().getSessionDao().getSessions().forEach(session -> ids.add(session.getSessionId()));
            // The one-to-one ids are the two members' ids joined by a dash, as "1001-1002" and
            // "1001-1003"; the wait holds until all three sessions are in the local database.
            return ids.containsAll(Arrays.asList("1001-1002", "1001-1003", teamId));
        }));
        MainActivity main = mainOnTab(0);
        shadowOf(main).clickMenuItem(R.id.actionMore);
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertNotNull("no menu shown", menu);
        View start = findText(menu.getContentView(), main.getString(R.string.start_conversation));
        while (!start.hasOnClickListeners()) start = (View) start.getParent();
        start.performClick();

        // The creator, its organization entry, the Sales department opened from the tree, two colleagues.
        SessionCreatorActivity creator = next(main, SessionCreatorActivity.class);
        // The bottom bar: the picked members' strip at the start, OK beside it at the end, both tap-high.
        Rect strip = box(creator, R.id.session_creator_scrollview), ok = box(creator, R.id.session_creator_button);
        // 48 dp in pixels: at density 1.0 this is 48, at 2.0 it is 96.
        float tapHigh = 48 * creator.getResources().getDisplayMetrics().density;
        // OK's top must fall inside the strip's vertical range and its left edge at or past the
        // strip's right edge.
        assertTrue("OK does not stand beside the picked members' strip", strip.height() >= tapHigh && ok.height() >= tapHigh
                && ok.top >= strip.top && ok.top < strip.bottom && ok.left >= strip.right);
        // The header's ways to pick: the org tree, the favourite departments, the groups, each a row with its word.
        int[] entries = {R.id.organization_ll, R.string.org, R.id.favorite_department_ll, R.string.common_department, R.id.all_session_group_ll, R.string.all_groups};
        for (int i = 0; i < entries.length; i += 2) {
            TextView entry = creator.findViewById(entries[i]);
            assertTrue("a picker entry is not shown", entry.isShown() && entry.getWidth() > 0 && entry.getHeight() > 0);
            assertEquals(creator.getString(entries[i + 1]), entry.getText().toString());
        }
        // All groups lists the group, not the chats with bob and carol.
        creator.findViewById(R.id.all_session_group_ll).performClick();
        AllSessionsActivity groups = next(creator, AllSessionsActivity.class);
        assertTrue("the groups are not listed", waitFor(() -> groups.getAdapter() != null && groups.getAdapter().hasSession(teamId)));
        assertFalse("a one-to-one chat is listed among the groups", groups.getAdapter().hasSession("1001-1002") || groups.getAdapter().hasSession("1001-1003"));
        // Finished and destroyed so the creator is the foreground screen again before its
        // organization entry is clicked.
        groups.finish();
        closeFinished();
        creator.findViewById(R.id.organization_ll).performClick();
        DeptActivity org = next(creator, DeptActivity.class);
        // The first click expands the company in the tree; the second opens Sales in a new
        // DeptActivity started from the org screen.
        clickRow(org, "Stand-in Trading Co.", R.id.department_ll);
        clickRow(org, "Sales", R.id.department_second_ll);
        DeptActivity sales = next(org, DeptActivity.class);
        // Shown here because the tree was opened from the creator to pick members; the org tree
        // test checks the opposite outside picking.
        assertTrue("the picker's confirm bar is hidden", sales.findViewById(R.id.user_select_button).isShown());
        // carol's row: her avatar at the start, her name above her job beside it, the tick box at the end, each tap-high.
        View carol = findText(sales.getWindow().getDecorView(), "Carol Zhang(carol)");
        while (carol.getId() != R.id.department_user_ll) carol = (View) carol.getParent();
        Rect head = box(carol.findViewById(R.id.department_user_head)), carolName = box(carol.findViewById(R.id.department_user_name));
        Rect job = box(carol.findViewById(R.id.department_user_job)), tick = box(carol.findViewById(R.id.department_user_checkbox));
        float tap = 48 * sales.getResources().getDisplayMetrics().density;
        // The avatar must end before the name starts, name and job share a left edge with the name
        // above, and the tick box starts after the wider of the two.
        assertTrue("the member row is not avatar, name and job, tick box side by side", carol.getHeight() >= tap && !head.isEmpty() && head.right <= carolName.left
                && carolName.left == job.left && carolName.bottom <= job.top && Math.max(carolName.right, job.right) <= tick.left && tick.height() >= tap && tick.width() >= tap);
        clickRow(sales, "Carol Zhang(carol)", R.id.department_user_ll);
        clickRow(sales, "Dave Chen(dave)", R.id.department_user_ll);
        sales.findViewById(R.id.user_select_button).performClick();
        // Results travel back one screen at a time, Sales to the org screen and then the org
        // screen to the creator, each of which must have finished.
        returnResult(sales, org);
        returnResult(org, creator);

        ChatActivity2 chat = next(creator, ChatActivity2.class);
        String sid = chat.getIntent().getStringExtra("sessionId");
        // The new group holds alice, carol and dave in this order; bob, who only had a chat, is
        // not in it.
        assertEquals(Arrays.asList(1001L, 1003L, 1004L), serverGroup(sid).getJSONArray("member").toJavaList(Long.class));

        // The chat's more action opens the details: rename the group, then remove dave.
        shadowOf(chat).clickMenuItem(R.id.system_more);
        ChatDetailActivity detail = next(chat, ChatDetailActivity.class);
        // Clicking the group name row opens a text dialog, taken below as the latest dialog.
        clickRow(detail, detail.getString(R.string.group_name), R.id.list_group_item_main_ll);
        Dialog name = ShadowDialog.getLatestDialog();
        assertNotNull("no group name dialog", name);
        ((TextView) name.findViewById(R.id.confirm_edittext)).setText("Sales circle");
        name.findViewById(R.id.dialog_one).performClick();
        assertTrue("not renamed on the server", waitFor(() -> "Sales circle".equals(serverGroup(sid).getString("title"))));
        // The chat screen is still alive below the details, so its toolbar must pick up the new
        // title too.
        assertTrue("the open chat keeps its old title", waitFor(() -> "Sales circle".equals(chat.getSupportActionBar().getTitle().toString())));

        // Settled again so the member strip, with its remove button, is laid out after the rename.
        settle(detail);
        detail.findViewById(R.id.group_member_remove_imageview).performClick();
        SessionMemberSelectorActivity members = next(detail, SessionMemberSelectorActivity.class);
        clickRow(members, "Dave Chen(dave)", R.id.people_ll);
        // The confirm button sits inside the selector's toolbar menu view, hence the nested
        // lookup.
        members.findViewById(R.id.menu_button).findViewById(R.id.toolbar_text_button).performClick();
        returnResult(members, detail);
        // Once dave is removed the server's member list must be exactly alice and carol.
        assertTrue("dave still a member", waitFor(() -> serverGroup(sid).getJSONArray("member").toJavaList(Long.class).equals(Arrays.asList(1001L, 1003L))));
    }

    @Test
    public void orgTreeOpensAColleaguesCardWithCallAndMail() throws Exception {
        // Sales made a favourite department on alice's desktop after the sign-in's first fetch.
        assertTrue(waitFor(() -> watcher.freqReady));
        JSONObject fav = new JSONObject();
        fav.put("add", new long[]{3});
        StandinAccounts.post(server, "/v3/api/jginfo/freqdept.add", desktopToken, fav);

        MainActivity main = mainOnTab(1);
        clickRow(main, "Stand-in Trading Co.", R.id.department_ll);
        // The department rows under the company: each of a tap's height.
        View salesRow = findText(main.getWindow().getDecorView(), "Sales");
        while (salesRow.getId() != R.id.department_second_ll) salesRow = (View) salesRow.getParent();
        // Compared with 48 dp in pixels, as in the other height checks.
        assertTrue("the Sales row is lower than a tap", salesRow.getHeight() >= 48 * main.getResources().getDisplayMetrics().density);
        clickRow(main, "Sales", R.id.department_second_ll);
        DeptActivity sales = next(main, DeptActivity.class);
        // Outside picking the confirm bar stays hidden, unlike in the group test.
        assertFalse("the picker's confirm bar shows outside picking", sales.findViewById(R.id.user_select_button).isShown());
        assertTrue("the department switcher's arrow does not show", sales.findViewById(R.id.ivArrow).isShown() && sales.findViewById(R.id.ivArrow).getHeight() > 0);
        clickRow(sales, "Carol Zhang(carol)", R.id.department_user_ll);
        UserActivity card = next(sales, UserActivity.class);
        // The card's head: enterprise, name and state each on its own line, the gender icon beside the head's corner.
        Rect company = box(card, R.id.profile_head_company_textview), name = box(card, R.id.profile_head_name_textview);
        Rect state = box(card, R.id.profile_head_account_textview), head = box(card, R.id.profile_head_view), gender = box(card, R.id.profile_head_gender_imageview);
        assertTrue("the card's texts lie over each other", !company.isEmpty() && !name.isEmpty() && !state.isEmpty()
                && !Rect.intersects(company, name) && !Rect.intersects(name, state) && !Rect.intersects(company, state));
        // Here head.width() is compared with 48 raw pixels, not 48 dp; the gender icon must lie
        // outside the head and apart from the state text.
        assertTrue("the head covers the gender icon or a text", head.width() >= 48 && !gender.isEmpty() && !head.contains(gender)
                && !Rect.intersects(head, name) && !Rect.intersects(gender, state));

        // Her mobile row: the tag and the number apart, the row of a tap's height.
        settle(card);
        // The number's direct parent is taken as the row that also holds the tag.
        View number = findText(card.getWindow().getDecorView(), "13800000003"), row = (View) number.getParent();
        assertTrue("the tag and the number run together", row.findViewById(R.id.list_group_item_tag_textview).getRight() < number.getLeft()
                && row.getHeight() >= 48 * card.getResources().getDisplayMetrics().density);
        // Clicking the phone row opens a list dialog; picking Call must start a dial intent rather
        // than placing the call.
        clickRow(card, "13800000003", R.id.list_group_item_main_ll);
        pick(card.getString(R.string.call));
        Intent call = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:13800000003", call.getDataString());
        clickRow(card, "carol@standin.test", R.id.list_group_item_main_ll);
        pick(card.getString(R.string.send_email));
        Intent mail = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:carol@standin.test", mail.getDataString());

        // The favourites sub-tab of the contacts tab; its expandable header then shows the
        // favourite departments.
        main.findViewById(R.id.favorite_button).performClick();
        clickRow(main, main.getString(R.string.common_department), R.id.expand_header_ll);
        View favourites = findText(main.findViewById(R.id.contact_fragment_pager), main.getString(R.string.common_department));
        while (!(favourites.getParent() instanceof android.support.v4.view.ViewPager)) favourites = (View) favourites.getParent();
        assertNotNull("the favourite department is not listed", findText(favourites, "Sales"));
    }

    @Test
    public void carolsEnterpriseGroupsListHerDepartmentGroup() throws Exception {
        MainActivity main = mainOnTab(1);
        main.findViewById(R.id.ent_group_button).performClick();
        // The sub-tabs: a strip of tap-high tabs above the pager, the line under the picked one once the pager has turned
        // (on the phone's width, which sizes the line).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View window = main.getWindow().getDecorView();
        // The display's real size rather than settle's 480 by 4000, since the tab line is sized
        // from the phone's width.
        int width = main.getResources().getDisplayMetrics().widthPixels, height = main.getResources().getDisplayMetrics().heightPixels;
        // Two rounds of measure, layout and draw, so a layout asked for during the first draw is
        // done before the boxes are read.
        for (int i = 0; i < 2; i++) {
            window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, width, height);
            window.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        }
        Rect org = box(main, R.id.org_button), entGroups = box(main, R.id.ent_group_button), favourites = box(main, R.id.favorite_button);
        Rect line = box(main, R.id.tab_line_view), pages = box(main, R.id.contact_fragment_pager);
        float tap = 48 * main.getResources().getDisplayMetrics().density;
        // The three tabs share one top, follow each other from left to right, are each at least a
        // tap high, and end above the pager.
        assertTrue("the contacts' sub-tabs are not a strip above the pager", org.height() >= tap && org.top == entGroups.top && entGroups.top == favourites.top
                && org.right <= entGroups.left && entGroups.right <= favourites.left && entGroups.height() >= tap && favourites.height() >= tap && favourites.bottom <= pages.top);
        // The line may differ from the picked tab by at most one pixel in left edge and in width.
        assertTrue("the tab line is not under the picked tab", line.height() > 0 && line.top >= entGroups.bottom && line.bottom <= pages.top
                && Math.abs(line.left - entGroups.left) <= 1 && Math.abs(line.width() - entGroups.width()) <= 1);
        ViewGroup pager = main.findViewById(R.id.contact_fragment_pager);
        View groups = findText(pager, main.getString(R.string.empty_groups));
        while (groups.getParent() != pager) groups = (View) groups.getParent();
        tap(main, groups, "Sales");
        ChatActivity2 chat = next(main, ChatActivity2.class);
        // The department group's session id, which opening the Sales row must pass to the chat.
        assertEquals("grp100001dept3", chat.getIntent().getStringExtra("sessionId"));
    }

    @Test
    public void colleaguesDepartmentPreviewOpensAnotherCardToChatFrom() throws Exception {
        MainActivity main = mainOnTab(1);
        clickRow(main, "Stand-in Trading Co.", R.id.department_ll);
        clickRow(main, "Sales", R.id.department_second_ll);
        DeptActivity sales = next(main, DeptActivity.class);
        clickRow(sales, "Carol Zhang(carol)", R.id.department_user_ll);
        UserActivity carol = next(sales, UserActivity.class);
        // The card shows the department path as one text; tapping it opens the department preview.
        tap(carol, "Stand-in Trading Co./Sales");
        DeptPreviewActivity preview = next(carol, DeptPreviewActivity.class);
        // Back walks up from Sales to the enterprise's top level, and from there closes the preview.
        preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(preview);
        // The first Back walks up a level instead of finishing, so the title changes to the
        // company and Engineering appears beside Sales.
        assertFalse("Back at Sales closed the preview", preview.isFinishing());
        assertEquals("Stand-in Trading Co.", preview.getSupportActionBar().getTitle().toString());
        assertNotNull("the top level does not show Engineering", findText(preview.getWindow().getDecorView(), "Engineering"));
        preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue("Back at the top level did not close the preview", preview.isFinishing());
        // The finished preview is destroyed so the card can open a new one.
        closeFinished();
        tap(carol, "Stand-in Trading Co./Sales");
        preview = next(carol, DeptPreviewActivity.class);
        // The toolbar's arrow walks up one level, as Back does.
        Toolbar bar = preview.findViewById(R.id.toolbar1);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The navigation arrow is the toolbar's ImageButton whose drawable is the very
            // navigation icon object; clicking it must act like Back.
            if (bar.getChildAt(i) instanceof ImageButton && ((ImageButton) bar.getChildAt(i)).getDrawable() == bar.getNavigationIcon()) bar.getChildAt(i).performClick();
        }
        settle(preview);
        assertFalse("the arrow at Sales closed the preview", preview.isFinishing());
        assertEquals("Stand-in Trading Co.", preview.getSupportActionBar().getTitle().toString());
        tap(preview, "Sales");
        tap(preview, "Dave Chen(dave)");
        UserActivity dave = next(preview, UserActivity.class);
        // The card's Send message action: a row of a tap's height, its word centred.
        View send = dave.findViewById(R.id.message_rl), sendWord = dave.findViewById(R.id.message_ll_textview);
        assertTrue("the card's Send message is not a tap-high row with its word centred", send.getHeight() >= 48 * dave.getResources().getDisplayMetrics().density
                && Math.abs(sendWord.getLeft() + sendWord.getRight() - send.getWidth()) <= 2);
        tap(dave, dave.getString(R.string.send_message));
        ChatActivity2 chat = next(dave, ChatActivity2.class);
        // The one-to-one session between alice and dave.
        assertEquals("1001-1004", chat.getIntent().getStringExtra("sessionId"));
    }

    @Test
    public void profileNameChangeReachesTheServer() throws Exception {
        MainActivity main = mainOnTab(3);
        main.findViewById(R.id.profile_head_main_cl).performClick();
        ProfileActivity profile = next(main, ProfileActivity.class);
        // Clicking the row with her current name opens the single-field editor.
        clickRow(profile, "Alice Wang", R.id.list_group_item_main_ll);
        SingleModifyActivity modify = next(profile, SingleModifyActivity.class);
        TextView field = ((YDEditText) modify.findViewById(R.id.modify_edittext)).getEditText();
        // Alpha 255 is fully opaque, for both the text and the hint colour.
        assertTrue("the name field's text or hint is see-through", Color.alpha(field.getCurrentTextColor()) == 255 && Color.alpha(field.getCurrentHintTextColor()) == 255);
        field.setText("Alice W. Wang");
        // The save button is inside the album_send toolbar view; the editor finishes once the
        // change is saved.
        modify.findViewById(R.id.album_send).findViewById(R.id.toolbar_text_button).performClick();
        assertTrue("not saved", waitFor(modify::isFinishing));

        JSONObject ask = new JSONObject();
        ask.put("gid", 1001);
        // The desktop token reads back alice's user detail; the new name must be in its chsName
        // field.
        JSONObject user = StandinAccounts.post(server, "/v3/api/jgorg/user.detail", desktopToken, ask).getJSONObject("userDetail").getJSONObject("userInfo");
        assertEquals("Alice W. Wang", user.getString("chsName"));
    }

    /** The device's camera: its shot is a JPEG picture (Robolectric's hands back no bytes). */
    @Implements(Camera.class)
    public static class CameraWithAShot extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream shot = new ByteArrayOutputStream();
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot);
            jpeg.onPictureTaken(shot.toByteArray(), null);
        }
    }

    @Test
    @Config(shadows = CameraWithAShot.class)
    public void uploadedAvatarIsShownFromItsStoredFile() throws Exception {
        // Storage is marked mounted for the picture and crop files the avatar flow writes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AvatarManager avatars = AppModelManager.getAppModel().getImageRepository();
        // Her card on the Me tab, the profile's avatar row, a picture the album hands back, its crop and confirm;
        // then a picture taken with the camera, its crop and confirm.
        MainActivity main = mainOnTab(3);
        tap(main, "Alice Wang(alice)");
        ProfileActivity profile = next(main, ProfileActivity.class);
        tap(profile, profile.getString(R.string.head));
        pick(profile.getString(R.string.select_from_album));
        settle(profile);
        // A 64 by 64 PNG written to the cache directory plays the album's pick.
        File picture = new File(app.getCacheDir(), "picked.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The album result carries a count in "size" and the path of each picture under "path0",
        // "path1" and so on; one picture here.
        Intent picked = new Intent().putExtra("size", 1).putExtra("path0", picture.getPath());
        // The result is handed straight back against the intent the profile started for the album,
        // which is never built.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK, picked);
        AvatarEditActivity edit = next(profile, AvatarEditActivity.class);
        View window = edit.getWindow().getDecorView();
        // a phone's screen, whose drawing cache the crop takes
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        edit.findViewById(R.id.cropImage).performClick();
        AvatarPreviewActivity preview = next(edit, AvatarPreviewActivity.class);
        preview.findViewById(R.id.confirm).performClick();
        // The watcher's upload notification must arrive and report success.
        assertTrue("no upload result", waitFor(() -> watcher.uploaded != null));
        assertTrue(watcher.uploaded);
        // then the avatar loader asking for alice's small avatar
        assertTrue("avatar not stored", waitFor(() -> avatars.getImageRecord("1001") != null));
        String fileId = avatars.getImageRecord("1001").getFileId();
        final String[] path = new String[1];
        // Run on a thread of its own and joined, so path[0] is set once join() returns; false asks
        // for the small avatar.
        Thread loader = new Thread(() -> path[0] = avatars.getImagePath("1001", false));
        loader.start();
        loader.join();
        assertNotNull(path[0]);
        // The stored avatar file is named after its file id.
        assertTrue(path[0].endsWith("/" + fileId));
        assertTrue(new File(path[0]).isFile());

        // The finished crop and preview screens close, as on a device; then Take picture, the shutter, the crop of the shot.
        closeFinished();
        // Reset so the wait after the camera shot waits for the second upload only.
        watcher.uploaded = null;
        // Granted before Take picture so the camera screen can open without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tap(profile, profile.getString(R.string.head));
        pick(profile.getString(R.string.take_pic));
        AvatarCameraCaptureActivity camera = next(profile, AvatarCameraCaptureActivity.class);
        window = camera.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        // The flash button and the shutter must each be at least 48 dp, side by side on one centre
        // line, below the camera preview.
        Rect flash = box(camera, R.id.flashMode), shutter = box(camera, R.id.ivTakePicture);
        float dp = camera.getResources().getDisplayMetrics().density;
        assertTrue("the flash and the shutter are not side by side at a tap size under the preview", flash.width() >= 48 * dp && flash.height() >= 48 * dp
                && shutter.width() >= 48 * dp && flash.right <= shutter.left && flash.centerY() == shutter.centerY() && shutter.top >= box(camera, R.id.cameraView).bottom);
        // The shadow above supplies the shot's bytes, after which the screen switches to its crop
        // view.
        camera.findViewById(R.id.ivTakePicture).performClick();
        assertTrue("the shot is not shown to crop", waitFor(() -> camera.findViewById(R.id.cropImage).isShown()));
        window = camera.getWindow().getDecorView();
        // Laid out again because the crop views only show after the shot, so their sizes are known
        // only now.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        View photo = camera.findViewById(R.id.ivPicture);
        // The shot must be as high as the crop overlay and 480 wide, the full width of the window.
        assertEquals("the shot does not fill the crop area", camera.findViewById(R.id.overLay).getHeight(), photo.getHeight());
        assertEquals(480, photo.getWidth());
        Rect back = box(camera, R.id.tvCancle), confirm = box(camera, R.id.cropImage);
        float tapSize = 48 * camera.getResources().getDisplayMetrics().density;
        assertTrue("Go back and Confirm are not buttons side by side under the shot", back.height() >= tapSize && confirm.height() >= tapSize
                && back.width() >= tapSize && confirm.width() >= tapSize && back.right <= confirm.left && back.top >= box(camera, R.id.ivPicture).bottom);
        // Confirming the crop opens a preview screen, whose confirm uploads the shot.
        camera.findViewById(R.id.cropImage).performClick();
        AvatarPreviewActivity shot = next(camera, AvatarPreviewActivity.class);
        shot.findViewById(R.id.confirm).performClick();
        assertTrue("no upload result for the shot", waitFor(() -> watcher.uploaded != null));
        assertTrue(watcher.uploaded);
        JSONObject ask = new JSONObject();
        ask.put("gids", new long[]{1001});
        // Asks the server which file id alice's avatar has now, as her desktop would.
        String onServer = StandinAccounts.post(server, "/v3/api/jgfile/avatar.fileid.list", desktopToken, ask).getJSONArray("list").getJSONObject(0).getString("fileId");
        // The shot must have a different file id from the album picture uploaded before.
        assertFalse("the shot did not replace her avatar on the server", fileId.equals(onServer));
        // The app's stored record must catch up with the server's new file id.
        assertTrue("the shot is not her stored avatar", waitFor(() -> onServer.equals(avatars.getImageRecord("1001").getFileId())));
    }

    @Test
    public void wallpaperPickedInTheGroupDetailsShowsBehindTheChat() throws Exception {
        JSONObject open = new JSONObject();
        open.put("member", new long[]{1001, 1002});
        open.put("isGroup", true);
        // Opens a group of alice and bob as alice's desktop and takes its session id.
        String sid = StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.multiple", desktopToken, open)
                .getJSONObject("sessInfo").getJSONObject("commSession").getString("sessionId");
        // Waits until the app's session model knows the group, so the chat screen can open it.
        assertTrue(waitFor(() -> AppModelManager.getAppModel().getSessionModel().getSession(sid) != null));
        // Built directly with the session id extra instead of through the main screen, and kept in
        // screens for the teardown.
        ActivityController<ChatActivity2> chat = Robolectric.buildActivity(ChatActivity2.class, new Intent(app, ChatActivity2.class).putExtra("sessionId", sid)).setup();
        screens.add(chat);

        shadowOf(chat.get()).clickMenuItem(R.id.system_more);
        ChatDetailActivity detail = next(chat.get(), ChatDetailActivity.class);
        clickRow(detail, detail.getString(R.string.current_session_background), R.id.list_group_item_main_ll);
        BackgroundActivity background = next(detail, BackgroundActivity.class);
        clickRow(background, background.getString(R.string.select_wallpaper), R.id.list_group_item_main_ll);
        DefaultBackgroundActivity wallpapers = next(background, DefaultBackgroundActivity.class);
        ((RecyclerView) wallpapers.findViewById(R.id.setting_recyclerview)).getChildAt(2).performClick();
        // The toolbar's text button confirms the choice; the chat screen is still open behind the
        // settings screens.
        wallpapers.findViewById(R.id.toolbar_text_button).performClick();
        View list = chat.get().findViewById(R.id.chat_recycler_view);
        // The chat's message list must end up with a background created from the dark_s drawable
        // resource.
        assertTrue("wallpaper not shown", waitFor(() -> list.getBackground() != null && shadowOf(list.getBackground()).getCreatedFromResId() == R.drawable.dark_s));
    }
}
