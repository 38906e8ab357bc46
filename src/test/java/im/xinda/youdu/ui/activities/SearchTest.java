package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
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
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.search.EntryListMatch;
import im.xinda.youdu.datastructure.search.ItemMatch;
import im.xinda.youdu.datastructure.search.Match;
import im.xinda.youdu.datastructure.search.UserMatch;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.widget.PlaceholderView;
import im.xinda.youdu.ui.widget.SpacerView;

/**
 * Search from the main screen, signed in as alice: without a search index the contacts row offers
 * the index download, after it contacts are found in the org database; then groups (with the
 * "more" row) and messages.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    /**
     * Once registered with NotificationCenter, it receives "kSynOrgAndSwitch" and keeps the
     * reported outcome in synced. Null means no sync has answered yet, which is what the waitFor
     * loops poll for.
     */
    static class SyncWatcher {
        /**
         * Volatile, so a write from whichever thread delivers the notification is seen by the test
         * thread that polls it.
         */
        volatile Boolean synced;

        @NotificationHandler(name = "kSynOrgAndSwitch")
        void onSync(boolean ok) {
            synced = ok;
        }
    }

    /**
     * Registered at the start of setup and unregistered first thing in teardown.
     */
    private final SyncWatcher sync = new SyncWatcher();
    /**
     * Every controller built here, handed to signOutAndClear in teardown.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private StandinServer server;
    // Where the login's org database download lands: a folder there makes it fail, so alice
    // starts without a search index.
    private final File blocker = new File(FileUtils.youduFilesDir, "1_org.db");

    /**
     * The order matters. The blocker must exist before sign-in so the download fails, and the sync
     * must then report false. The blocker is then removed so the test's own download can write the
     * file. synced is reset to null so the test's wait for TRUE only sees the later sync.
     */
    @Before
    public void aliceSignsInWhileTheIndexDownloadFails() throws Exception {
        // Removes a leftover file or empty folder from an earlier run, so mkdirs creates it afresh
        // and returns true.
        blocker.delete();
        assertTrue(blocker.mkdirs());
        NotificationCenter.register(sync);
        server = StandinAccounts.startForApp();
        StandinAccounts.signIn("alice", "alice123");
        assertTrue("no org sync after login", waitFor(() -> sync.synced != null));
        assertFalse(sync.synced);
        assertTrue(blocker.delete());
        sync.synced = null;
    }

    @After
    public void stopServer() throws Exception {
        NotificationCenter.unregister(sync);
        StandinAccounts.signOutAndClear(server, screens.toArray(new ActivityController<?>[0]));
    }

    /**
     * Checks that the started intent targets the expected class, builds the screen with setup and
     * visible so isShown checks hold, and records it for teardown. It idles the main looper so
     * posted work has run before the screen is returned.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        assertNotNull("no " + type.getSimpleName() + " opened", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup().visible();
        screens.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /**
     * Depth-first walk that returns the first view of that class in pre-order, or null when none
     * is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the keyword into the search field. */
    private static void type(Activity search, String keyword) {
        ((TextView) search.getWindow().getDecorView().findViewById(R.id.search_src_text)).setText(keyword);
    }

    /**
     * An adapter with no items yet yields an empty list, so the stream calls inside waitFor never
     * meet null.
     */
    private static List<Match> results(SearchActivity search) {
        List<Match> items = search.getAdapter().getItems();
        return items == null ? new ArrayList<>() : items;
    }

    /**
     * Counts results by class. For example, three ItemMatch entries for the capped group section.
     */
    private static long count(SearchActivity search, Class<?> type) {
        return results(search).stream().filter(type::isInstance).count();
    }

    /** The result row of the given class, laid out on a tall screen so every row is there. */
    private static <T extends View> T row(SearchActivity search, Class<T> type) {
        RecyclerView list = search.findViewById(R.id.search_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return find(list, type);
    }

    /**
     * bob logs in on the server and opens four groups, "Lunch club 1" to "Lunch club 4", each with
     * members 1001 and 1004. He sends one text into each, since a group only reaches alice with a
     * message. It returns the first group's session id.
     */
    private String bobMakesLunchGroupsAndWrites() throws Exception {
        String bobToken = StandinAccounts.logIn(server, "bob", "bob123", "bob-test-device", 0);
        String first = null;
        // Four groups, one more than the search's group section shows, so the "more" row appears
        // and the full list has four.
        for (int i = 1; i <= 4; i++) {
            JSONObject group = new JSONObject();
            group.put("member", new long[]{1001, 1004});
            group.put("title", "Lunch club " + i);
            group.put("isGroup", true);
            String sid = StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.multiple", bobToken, group)
                    .getJSONObject("sessInfo").getString("sessionId");
            if (first == null) first = sid;
            // A group reaches alice's session list with its first message.
            JSONObject msg = new JSONObject();
            msg.put("sessionId", sid);
            // Only group 1 gets "pizza at noon" and the rest get "hello", so a pizza search points
            // at exactly the returned session.
            String json = "{\"msgType\":0,\"text\":[{\"txt\":\"" + (i == 1 ? "pizza at noon" : "hello") + "\"}]}";
            // The content field is the Base64 of the JSON text message, with NO_WRAP so no line
            // breaks go into the value.
            msg.put("content", Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", bobToken, msg);
        }
        return first;
    }

    @Test
    public void searchFindsContactsAfterTheIndexDownloadThenGroupsAndMessages() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main.get()).clickMenuItem(R.id.actionSearch);
        SearchActivity search = open(SearchActivity.class, shadowOf(main.get()).getNextStartedActivity());
        View field = search.findViewById(R.id.search_src_text);
        assertTrue("the search field is not open", field != null && field.isShown());

        // No index: the contacts section is the row that offers the download.
        type(search, "carol");
        // Results come in asynchronously, and row relays out the list on each poll until the
        // placeholder shows.
        assertTrue("no index row", waitFor(() -> row(search, PlaceholderView.class) != null));
        PlaceholderView noIndex = row(search, PlaceholderView.class);
        assertEquals(search.getString(R.string.search_index_download), noIndex.getText().toString());
        noIndex.performClick();
        Intent toDownload = shadowOf(search).getNextStartedActivity();
        SearchIndexDownloadActivity download = open(SearchIndexDownloadActivity.class, toDownload);
        TextView button = download.findViewById(R.id.finishBtn);
        // The button first reads the download label. After the click it switches to finish once
        // the sync reports true.
        assertTrue(waitFor(() -> search.getString(R.string.download).equals(button.getText().toString())));
        button.performClick();
        // Success of the download is read from the same kSynOrgAndSwitch notification, now
        // carrying true.
        assertTrue("index not downloaded", waitFor(() -> Boolean.TRUE.equals(sync.synced)));
        assertTrue(waitFor(() -> search.getString(R.string.finish).equals(button.getText().toString())));
        button.performClick();
        assertTrue(waitFor(download::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
        // Robolectric does not pass results between activities by itself. This hands the
        // download's RESULT_OK to the search screen as its activity result.
        shadowOf(search).receiveResult(toDownload, Activity.RESULT_OK, null);

        // The same keyword now finds carol in the downloaded org database.
        assertTrue("carol not found", waitFor(() -> results(search).stream().anyMatch(
                m -> m instanceof UserMatch && ((UserMatch) m).getGid() == 1003)));

        // Groups: three and a "more" row that opens them all; the message is found too.
        String lunch = bobMakesLunchGroupsAndWrites();
        // Waits until all four groups are stored, every session has a message id above zero, and
        // the pizza group's message is in the message table.
        assertTrue("groups or message not synced", waitFor(() -> {
            List<Session> sessions = AppContext.instance.getDataManager().getSessionDao().getSessions();
            // A pushed group is stored before its messages are fetched: wait for the message too.
            List<?> messages = AppContext.instance.getDataManager().getMessageDao().getMessagesBefore(lunch, Long.MAX_VALUE, 1);
            return sessions != null && sessions.stream().filter(s -> s.isGroup() && s.getTitle().startsWith("Lunch")).count() == 4
                    && sessions.stream().allMatch(s -> s.getMaxMsgId() > 0) && messages != null && !messages.isEmpty();
        }));
        type(search, "lunch");
        // Four groups match "lunch" but only three ItemMatch rows are expected, because the
        // section is capped.
        assertTrue("groups not found", waitFor(() -> count(search, ItemMatch.class) == 3));
        type(search, "pizza");
        // The message hit is an EntryListMatch whose title is the session id of the pizza group.
        assertTrue("message not found", waitFor(() -> results(search).stream().anyMatch(
                m -> m instanceof EntryListMatch && lunch.equals(((EntryListMatch) m).getTitle()))));
        // Typing "lunch" again rebuilds the group results. The wait also covers the SpacerView
        // that forms the "more" row.
        type(search, "lunch");
        assertTrue(waitFor(() -> count(search, ItemMatch.class) == 3 && row(search, SpacerView.class) != null));
        SpacerView more = row(search, SpacerView.class);
        assertEquals(search.getString(R.string.more), more.getText().toString());
        more.performClick();
        // "more" opens a second SearchActivity that lists every group, so it counts four.
        SearchActivity allGroups = open(SearchActivity.class, shadowOf(search).getNextStartedActivity());
        assertTrue("the full list lacks groups", waitFor(() -> count(allGroups, ItemMatch.class) == 4));

        // One tap on the toolbar's arrow leaves the search.
        Toolbar bar = search.findViewById(R.id.toolbar1);
        // Clicks the first shown ImageButton in the toolbar, which the test takes as the back
        // arrow, and then stops.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton && bar.getChildAt(i).isShown()) {
                bar.getChildAt(i).performClick();
                break;
            }
        }
        assertTrue("the arrow did not leave the search", search.isFinishing());
    }

    @Test
    public void searchWithinAGroupFromItsDetailsOpensTheChatAtTheFoundMessage() throws Exception {
        // The groups exist before the main screen is built, so the chat for the first one can open
        // directly.
        String lunch = bobMakesLunchGroupsAndWrites();
        assertTrue(waitFor(() -> AppContext.instance.getDataManager().getMessageDao().getMessagesBefore(lunch, Long.MAX_VALUE, 1) != null));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        // Starts the chat from main. open then builds it from main's next started intent.
        ActivityLauncher.gotoSession(main.get(), lunch);
        ChatActivity2 chat = open(ChatActivity2.class, shadowOf(main.get()).getNextStartedActivity());
        shadowOf(chat).clickMenuItem(R.id.system_more);
        ChatDetailActivity detail = open(ChatDetailActivity.class, shadowOf(chat).getNextStartedActivity());
        ArrayList<View> rows = new ArrayList<>();
        // Finds the label by text, then climbs parents to the first view with a click listener,
        // which is the clickable row.
        detail.getWindow().getDecorView().findViewsWithText(rows, detail.getString(R.string.search_session_content), View.FIND_VIEWS_WITH_TEXT);
        View row = rows.get(0);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();

        SessionSearchActivity search = open(SessionSearchActivity.class, shadowOf(detail).getNextStartedActivity());
        type(search, "pizza");
        ListView found = search.findViewById(R.id.listview);
        // The search is expected to find exactly one message, since "pizza" was sent only once.
        assertTrue("the message is not found", waitFor(() -> found.getAdapter().getCount() == 1));
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the hit finishes the chat, the details and the search together. A fresh
        // ChatActivity2 is started from the search with msgId 1, the group's only message.
        assertTrue(chat.isFinishing() && detail.isFinishing() && search.isFinishing());
        Intent reopened = shadowOf(search).getNextStartedActivity();
        assertEquals(ChatActivity2.class.getName(), reopened.getComponent().getClassName());
        assertEquals(1, reopened.getLongExtra("msgId", 0));
    }
}
