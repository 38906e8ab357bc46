/*
 * Drives the chat screen end to end under Robolectric against a StandinServer: alice is signed
 * into the app while bob, carol and a second alice device reach the same server over HTTP through
 * StandinAccounts. Each test starts from the 25 messages bob writes in setUp, opens a chat by
 * tapping its row in MainActivity's session list, then checks what the screen shows and what the
 * server and local store hold. Screens the chat starts are caught as intents and built by hand,
 * and their results are fed back with receiveResult. Every controller a test opens is kept in a
 * field so the teardown can sign out and close it.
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.MessageItem;
import im.xinda.youdu.item.SessionListItem;
import im.xinda.youdu.lib.concurrent.Task;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.storage.DataManager;
import im.xinda.youdu.ui.adapter.ChatAdapter2;
import im.xinda.youdu.ui.adapter.StickerGridAdapter;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.ui.utils.IntentBuilder;
import im.xinda.youdu.ui.widget.RoundedDrawable;
import im.xinda.youdu.utils.LinkClickSpan;

/** The chat screen, opened from the session list as alice, with bob writing to her over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    /**
     * Id of the single session between alice and bob; the setUp waits for bob's messages under
     * this id, so it must match the session the single-open call produces.
     */
    private static final String SESSION = "1001-1002";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh server is started for each test in the setUp and handed to every StandinAccounts
     * call.
     */
    private StandinServer server;
    /**
     * bob's login token; every request made as bob carries it.
     */
    private String bobToken;
    /**
     * A second login of alice on another device, used to ask the server about alice's state from
     * outside the app.
     */
    private String aliceDesktop;
    private ActivityController<MainActivity> main;
    private ActivityController<ChatActivity2> chat;
    /**
     * Whatever extra screen a test builds (receipts, player, preview); it is passed to the
     * teardown beside main and chat and may be null.
     */
    private ActivityController<? extends Activity> opened;

    private String login(String account, String password, String device) throws Exception {
        // Returns the token of a fresh login for the given account and device on the current
        // server.
        return StandinAccounts.logIn(server, account, password, device, 1);
    }

    private void bobSends(String text) throws Exception {
        bobSends(SESSION, text);
    }

    private void bobSends(String session, String text) throws Exception {
        JSONObject msg = new JSONObject();
        msg.put("sessionId", session);
        // The content is a msgType 0 JSON body with a single txt part, built by concatenation,
        // e.g. "m1" gives {"msgType":0,"text":[{"txt":"m1"}]}.
        String json = "{\"msgType\":0,\"text\":[{\"txt\":\"" + text + "\"}]}";
        // The server takes the body Base64-encoded; NO_WRAP keeps the encoded string on one line.
        msg.put("content", Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", bobToken, msg);
    }

    @Before
    public void aliceSignsInAndBobWrites() throws Exception {
        // The server must run before any sign-in or login below, as all of them go through it.
        server = StandinAccounts.startForApp();
        StandinAccounts.signIn("alice", "alice123");
        // bob logs in before alice's desktop so his token exists for the session open and the 25
        // sends that follow.
        bobToken = login("bob", "bob123", "bob-test-device");
        aliceDesktop = login("alice", "alice123", "alice-desktop");
        JSONObject open = new JSONObject();
        open.put("member", new long[]{1001});
        StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.single", bobToken, open);
        // Sends m1 through m25, one request each, in this order.
        for (int i = 1; i <= 25; i++) bobSends("m" + i);
        assertTrue("bob's messages not stored", waitFor(() -> {
            // The limit of 30 exceeds the 25 sent, so the query returns every stored message and a
            // size of exactly 25 means all of them arrived.
            List<?> msgs = AppModelManager.getAppModel().getDataManager().getMessageDao().getMessagesBefore(SESSION, Long.MAX_VALUE, 30);
            return msgs != null && msgs.size() == 25;
        }));
    }

    @After
    public void stopServer() throws Exception {
        StandinAccounts.signOutAndClear(server, main, chat, opened);
    }

    private ChatAdapter2 openChatFromTheSessionList() throws Exception {
        return openChatFromTheSessionList(SESSION);
    }

    /** The session list of the main screen, as a user taps the session in it. */
    private ChatAdapter2 openChatFromTheSessionList(String session) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // One-element arrays let the waitFor lambda, which may only capture effectively final
        // locals, hand the list and the found row out.
        final ListView[] list = new ListView[1];
        final int[] row = {-1};
        assertTrue("the session is not in the session list", waitFor(() -> {
            list[0] = findList(main.get().getWindow().getDecorView());
            // The list may not exist yet on early polls, so a null list simply fails this round;
            // if the session shows more than once, the last match wins.
            for (int i = 0; list[0] != null && i < list[0].getCount(); i++) {
                Object item = list[0].getItemAtPosition(i);
                if (item instanceof SessionListItem && session.equals(((SessionListItem) item).getSessionId())) row[0] = i;
            }
            return row[0] >= 0;
        }));
        // Clicks with a view freshly built by the adapter for that row, as a user's tap on it
        // would.
        list[0].performItemClick(list[0].getAdapter().getView(row[0], null, list[0]), row[0], 0);
        // getNextStartedActivity consumes the intent, so each later call sees only activities
        // started after this one.
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ChatActivity2.class.getName(), open.getComponent().getClassName());
        chat = Robolectric.buildActivity(ChatActivity2.class, open).setup();
        RecyclerView rows = chat.get().findViewById(R.id.chat_recycler_view);
        // The adapter fills after setup, so the test waits for at least one row before returning
        // it.
        assertTrue("the chat shows no messages", waitFor(() -> rows.getAdapter().getItemCount() > 0));
        return (ChatAdapter2) rows.getAdapter();
    }

    /**
     * Left edge of the view in window coordinates, so views in different parents of one row can be
     * compared.
     */
    private static int x(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[0];
    }

    /**
     * Counts rows of type 0 whose first part's title equals the text exactly; a row recalled or of
     * another type does not count.
     */
    private static int rowsWith(ChatAdapter2 adapter, String text) {
        int n = 0;
        for (MessageItem m : adapter.getMessages()) {
            if (m.getType() == 0 && text.equals(m.getFirstPart().getTitle())) n++;
        }
        return n;
    }

    @Test
    public void openedChatIsReadSendsReceivesLoadsHistoryAndRecalls() throws Exception {
        // Opens the alice-bob chat that already holds bob's 25 messages.
        ChatAdapter2 adapter = openChatFromTheSessionList();
        // Opening the chat marks it read, on the server too.
        assertTrue("the server still counts the chat unread", waitFor(() -> StandinAccounts.post(server,
                "/v3/api/jgmsg/client.session.unread.list", aliceDesktop, new JSONObject()).getJSONArray("sessList").isEmpty()));
        // The chat opens on the newest messages only, so the older m5 is not yet among its rows.
        assertEquals(0, rowsWith(adapter, "m5"));

        // The top of the list loads the older page.
        RecyclerView rows = chat.get().findViewById(R.id.chat_recycler_view);
        rows.scrollToPosition(0);
        // Scrolling to position 0 must load the older page; m1 must then show exactly once, not
        // duplicated by the load.
        assertTrue("older messages not loaded at the top", waitFor(() -> rowsWith(adapter, "m1") == 1));

        EditText input = chat.get().findViewById(R.id.chat_input_edit);
        // The input bar: the field takes the row's free width, the voice, sticker and more buttons show at a tap's size.
        float dp = chat.get().getResources().getDisplayMetrics().density;
        for (int id : new int[]{R.id.chat_voice_switch_button, R.id.chat_expression_button, R.id.chat_more_button}) {
            View button = chat.get().findViewById(id);
            assertTrue("an input bar button is too small to tap", button.isShown() && button.getWidth() >= 40 * dp && button.getHeight() >= 40 * dp);
        }
        // E.g. in a 900 px wide input row, the field must be at least 300 px wide.
        assertTrue("the input field is too narrow", input.isShown() && input.getWidth() >= ((View) input.getParent()).getWidth() / 3);
        input.setText("hi bob");
        chat.get().findViewById(R.id.chat_send_button).performClick();
        // A sent row counts only once getDownloadedBytes is positive; the test reads the message's
        // server id from that value throughout.
        assertTrue("sent text not shown with its server id", waitFor(() -> {
            for (MessageItem m : adapter.getMessages()) {
                if ("hi bob".equals(m.getFirstPart().getTitle()) && m.getDownloadedBytes() > 0) return true;
            }
            return false;
        }));
        // The text row shown while sending and the one confirmed by the server must end up as one
        // row.
        assertEquals("the sent text shows more than once", 1, rowsWith(adapter, "hi bob"));

        bobSends("how are you");
        assertTrue("bob's new message not shown", waitFor(() -> rowsWith(adapter, "how are you") == 1));
        // A row shows its sending progress only while it sends: none on bob's row, nor on alice's once sent.
        int reply = adapter.getItemCount() - 1;
        assertEquals("how are you", adapter.getMessage(reply).getFirstPart().getTitle());
        rows.scrollToPosition(reply);
        // Running the main looper lets the scroll lay out the row so
        // findViewHolderForAdapterPosition returns a holder.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob's row shows a sending progress", View.GONE, rows.findViewHolderForAdapterPosition(reply).itemView.findViewById(R.id.loading).getVisibility());
        // bob's row: his avatar at a tap's size on the left, his text beside it.
        View bobsRow = rows.findViewHolderForAdapterPosition(reply).itemView;
        View bobsHead = bobsRow.findViewById(R.id.head_imageview);
        assertTrue("bob's avatar is too small", bobsHead.isShown() && bobsHead.getWidth() >= 40 * dp && bobsHead.getHeight() >= 40 * dp);
        // The avatar's right edge must not pass the left edge of the text view.
        assertTrue("bob's avatar is not left of his text", x(bobsHead) + bobsHead.getWidth() <= x(bobsRow.findViewById(R.id.content)));
        // An email address in bob's text is one link, to the whole address.
        bobSends("write to ann@example.com");
        assertTrue("bob's email message not shown", waitFor(() -> rowsWith(adapter, "write to ann@example.com") == 1));
        rows.scrollToPosition(adapter.getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        CharSequence mail = ((TextView) rows.findViewHolderForAdapterPosition(adapter.getItemCount() - 1).itemView.findViewById(R.id.content)).getText();
        // Collects every LinkClickSpan over the whole text; the address must give exactly one span
        // covering the full address, with type 4.
        LinkClickSpan[] links = ((Spanned) mail).getSpans(0, mail.length(), LinkClickSpan.class);
        assertEquals(1, links.length);
        assertEquals("ann@example.com", links[0].content);
        assertEquals(4, links[0].type);
        // Away from the chat (Home), bob's next message stays unread; back in it, it is read.
        chat.pause().stop();
        bobSends("are you there");
        assertTrue("bob's message not shown", waitFor(() -> rowsWith(adapter, "are you there") == 1));
        DataManager data = AppModelManager.getAppModel().getDataManager();
        // An empty task posted on the session executor after bob's message shows; the assertFalse
        // waits for it so it does not run ahead of session updates queued before it.
        CountDownLatch queued = new CountDownLatch(1);
        data.getSessionDbExecutor().post(new Task() {
            @Override
            public void run() {
                queued.countDown();
            }
        });
        assertTrue(queued.await(20, TimeUnit.SECONDS));
        assertFalse("read while away from the chat", data.getSessionDao().getSession(SESSION, true).isAllRead());
        // Bringing the chat back to the front must mark the session read, which the test polls
        // for.
        chat.restart().resume();
        assertTrue("not read back in the chat", waitFor(() -> data.getSessionDao().getSession(SESSION, true).isAllRead()));

        // Long-press the sent text and recall it: the row and the store tell it was recalled.
        int index = -1;
        // Keeps the last row titled "hi bob", which is alice's sent text.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if ("hi bob".equals(adapter.getMessage(i).getFirstPart().getTitle())) index = i;
        }
        rows.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        // The id is read before recalling, since afterwards the row is found again only through
        // this id.
        long sentId = adapter.getMessage(index).getDownloadedBytes();
        assertEquals("the sent row still shows its sending progress", View.GONE, rows.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.loading).getVisibility());
        View bubble = rows.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.content);
        // alice's own row: her text, then her avatar at the right edge; a text row takes little of the screen.
        View own = rows.findViewHolderForAdapterPosition(index).itemView;
        // E.g. in a 1080 px row, alice's bubble must start right of 270 px and end before her
        // avatar begins.
        assertTrue("alice's avatar is not right of her text", x(bubble) + bubble.getWidth() <= x(own.findViewById(R.id.head_imageview)) && x(bubble) > own.getWidth() / 4);
        assertTrue("a text row is too tall", own.getHeight() < rows.getRootView().getHeight() / 4);
        // A long press on the bubble opens the message menu as a dialog, which the looper run then
        // shows.
        bubble.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        int recall = -1;
        for (int i = 0; i < menu.getCount(); i++) {
            // Finds the menu entry equal to ChatAdapter2.recallLabel rather than relying on its
            // position.
            if (ChatAdapter2.recallLabel.equals(menu.getItemAtPosition(i))) recall = i;
        }
        assertTrue("no recall in the message menu", recall >= 0);
        menu.performItemClick(menu.getAdapter().getView(recall, null, menu), recall, 0);
        // The recalled message keeps its id: no type 0 "hi bob" row may remain, and the row found
        // through sentId must have turned to type 4.
        assertTrue("recalled text still shown", waitFor(() -> rowsWith(adapter, "hi bob") == 0
                && adapter.getMessage(adapter.indexOfId(sentId)).getType() == 4));
        // The store keeps the recalled message under the same id, its content now carrying msgType
        // 20.
        assertTrue(AppModelManager.getAppModel().getDataManager().getMessageDao().getMessage(SESSION, sentId).getContent().contains("\"msgType\":20"));
    }

    @Test
    public void groupMentionReachesTheMemberAndAReceiptMessageShowsWhoHasReadIt() throws Exception {
        JSONObject open = new JSONObject();
        // A group of alice, bob and carol titled "team", opened by bob; the new session id is read
        // from the nested response.
        open.put("member", new long[]{1001, 1002, 1003});
        open.put("title", "team");
        open.put("isGroup", true);
        String group = StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.multiple", bobToken, open)
                .getJSONObject("sessInfo").getJSONObject("commSession").getString("sessionId");
        // bob writes into the group first, so it has a message in the session list.
        bobSends(group, "hi team");
        ChatAdapter2 adapter = openChatFromTheSessionList(group);
        ChatActivity2 screen = chat.get();

        // The receipt tile of the more panel (after picture, camera, file, location and vote).
        screen.findViewById(R.id.chat_more_button).performClick();
        GridView more = screen.findViewById(R.id.chat_more_panel);
        // Position 5 is the receipt tile in the panel's order; getView builds a detached copy of
        // the tile, not the one on screen.
        View tile = more.getAdapter().getView(5, null, more);
        View receipt = tile.findViewById(R.id.more_item_img);
        // The tile's image, its only tap target, stands at a usual tap size.
        tile.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue(receipt.getMeasuredHeight() >= 40 * screen.getResources().getDisplayMetrics().density);
        receipt.performClick();
        // Tapping the tile turns receipts on for this group, which the setting model must report.
        assertTrue("receipts not on for the group", waitFor(() -> AppModelManager.getAppModel().getSettingModel().isReceiptEnabled(group)));

        // Typing "@" opens the member picker; carol is picked.
        EditText input = screen.findViewById(R.id.chat_input_edit);
        input.setText("hello ");
        // Putting the cursor at the end and inserting "@" there mimics typing the character rather
        // than replacing the text.
        input.setSelection(input.length());
        input.getText().insert(input.getSelectionStart(), "@");
        // Typing "@" must start the member picker for a result; its intent is taken to build the
        // picker.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SessionMemberSelectorActivity.class.getName(), pick.getComponent().getClassName());
        ActivityController<SessionMemberSelectorActivity> picker = Robolectric.buildActivity(SessionMemberSelectorActivity.class, pick).setup();
        ListView members = picker.get().findViewById(R.id.chat_people_listview);
        // The picker loads its members after setup, so the test waits for more than two entries
        // before choosing.
        assertTrue(waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() > 2));
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            View member = members.getAdapter().getView(i, null, members);
            TextView name = member.findViewById(R.id.people_name_textview);
            // Clicks the row area of each entry whose name starts with "Carol".
            if (name != null && name.getText().toString().startsWith("Carol")) member.findViewById(R.id.people_ll).performClick();
        }
        // Delivers the picker's result intent back to the chat as the finished activity's result.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker.get()).getResultIntent());
        picker.pause().stop().destroy();
        // The picked name is put into the input after "hello @".
        assertTrue(input.getText().toString(), input.getText().toString().startsWith("hello @Carol"));
        screen.findViewById(R.id.chat_send_button).performClick();

        final int[] index = {-1};
        assertTrue("the mention was not sent", waitFor(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                String text = adapter.getMessage(i).getFirstPart().getTitle();
                // Keeps the last row starting with "hello @Carol" that already has a server id.
                if (text != null && text.startsWith("hello @Carol") && adapter.getMessage(i).getDownloadedBytes() > 0) index[0] = i;
            }
            return index[0] >= 0;
        }));
        long msgId = adapter.getMessage(index[0]).getDownloadedBytes();
        JSONObject list = new JSONObject();
        list.put("sessionId", group);
        list.put("from", msgId);
        list.put("to", msgId);
        // Asking for the range from msgId to msgId returns just that message, read as bob.
        JSONObject onServer = StandinAccounts.post(server, "/v3/api/jgmsg/client.message.list", bobToken, list).getJSONArray("msgList").getJSONObject(0);
        String content = new String(Base64.decode(onServer.getString("content"), Base64.DEFAULT), StandardCharsets.UTF_8);
        // The mention is sent with carol's id 1003 in atUser, taken from the pick.
        assertTrue(content, content.contains("\"atUser\":[1003]"));
        // The receipt holds two entries, one for each group member besides alice, the sender.
        assertEquals(2, onServer.getJSONObject("receipt").size());
        // The server keeps the mention in carol's at-list.
        String carolToken = login("carol", "carol123", "carol-test-device");
        // Logged in as carol, the first entry of her at-list must be this message in this group.
        JSONObject at = StandinAccounts.post(server, "/v3/api/jginfo/message.at.list", carolToken, new JSONObject()).getJSONArray("list").getJSONObject(0);
        assertEquals(group, at.getString("sessionId"));
        assertEquals(msgId, at.getLongValue("msgId"));

        // The message's receipt opens the receipt screen with its header (the message and the
        // unread and read tabs): bob and carol have not read it.
        RecyclerView rows = screen.findViewById(R.id.chat_recycler_view);
        rows.scrollToPosition(index[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // The receipt mark is kept, as the test taps it again after the readers change.
        TextView mark = rows.findViewHolderForAdapterPosition(index[0]).itemView.findViewById(R.id.receipt);
        mark.performClick();
        Intent receipts = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReceiptStatusActivity.class.getName(), receipts.getComponent().getClassName());
        opened = Robolectric.buildActivity(ReceiptStatusActivity.class, receipts).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the receipt screen shows no header", opened.get().findViewById(R.id.receipt_unread_ll));
        TextView unread = opened.get().findViewById(R.id.receipt_unread_textview);
        // The unread count waits for the screen to load and must reach "2", bob and carol.
        assertTrue("bob and carol not listed as unread", waitFor(() -> "2".equals(unread.getText().toString())));
        // This receipt screen is closed before a second one is built from the next tap.
        opened.pause().stop().destroy();

        // Bob and carol read the group; the row in the open chat says so (the receipts the server
        // sends alice), and the receipt screen, opened again, lists both as read.
        JSONObject read = new JSONObject();
        read.put("sessionId", group);
        read.put("msgId", msgId);
        // bob and carol each mark the message read, by session and message id.
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.set.has.read", bobToken, read);
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.set.has.read", carolToken, read);
        // The row looked up again must switch its receipt text to the all_read string, through the
        // receipts the server sends alice.
        assertTrue("the row still counts unread readers", waitFor(() -> screen.getString(R.string.all_read).equals(((TextView) rows
                .findViewHolderForAdapterPosition(index[0]).itemView.findViewById(R.id.receipt)).getText().toString())));
        mark.performClick();
        // The second tap's intent is consumed here, so it is built directly into a new receipt
        // screen.
        opened = Robolectric.buildActivity(ReceiptStatusActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        TextView readers = opened.get().findViewById(R.id.receipt_read_textview);
        assertTrue("bob and carol not listed as read", waitFor(() -> "2".equals(readers.getText().toString())));
        // Opened again from the session list, the chat shows the stored receipt.
        opened.pause().stop().destroy();
        // Cleared after its destroy so the teardown is not handed a screen that is already closed.
        opened = null;
        chat.pause().stop().destroy();
        main.pause().stop().destroy();
        // main and chat were destroyed above, so this reopens both from scratch and the receipt
        // text must come from what was stored.
        ChatAdapter2 again = openChatFromTheSessionList(group);
        RecyclerView shown = chat.get().findViewById(R.id.chat_recycler_view);
        shown.scrollToPosition(again.indexOfId(msgId));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.all_read), ((TextView) shown.findViewHolderForAdapterPosition(again.indexOfId(msgId))
                .itemView.findViewById(R.id.receipt)).getText().toString());
    }

    @Test
    public void videoRecordedInTheChatIsSentShownAndOpened() throws Exception {
        // The video and album paths run only with external storage reported as mounted, and the
        // capture needs audio and camera permissions.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(PermissionUtils.AUDIO_CAMERA_PERMISSIONS);
        ChatAdapter2 adapter = openChatFromTheSessionList();
        ChatActivity2 screen = chat.get();
        // The clip the video capture screen leaves behind.
        File clip = new File(app.getFilesDir(), "clip.mp4");
        // The clip is 4096 zero bytes; its duration of 3000 ms, its 320 x 240 size and its frame
        // come only from the metadata registered for its path.
        Files.write(clip.toPath(), new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));

        // More, then Camera, then Video.
        screen.findViewById(R.id.chat_more_button).performClick();
        GridView more = screen.findViewById(R.id.chat_more_panel);
        // Position 1 of the more panel is the camera tile.
        more.getAdapter().getView(1, null, more).findViewById(R.id.more_item_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choice = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        // Item 1 of the dialog that opens is Video, which must start the video capture screen for
        // a result.
        choice.performItemClick(choice.getAdapter().getView(1, null, choice), 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(VideoCaptureActivity.class.getName(), capture.getComponent().getClassName());
        // The capture screen's result hands the clip back through the videoPath extra.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("videoPath", clip.getPath()));

        RecyclerView rows = screen.findViewById(R.id.chat_recycler_view);
        final int[] index = {-1};
        assertTrue("the video was not sent", waitFor(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Keeps the last type 9 row that has a server id, which the test counts as the
                // sent video.
                if (adapter.getMessage(i).getType() == 9 && adapter.getMessage(i).getDownloadedBytes() > 0) index[0] = i;
            }
            return index[0] >= 0;
        }));
        // The same clip picked in the chat's album, which shows videos too, is sent as a video.
        shadowOf(app).grantPermissions(PermissionUtils.STORAGE_PERMISSIONS);
        more.getAdapter().getView(0, null, more).findViewById(R.id.more_item_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The album is started with showVideo set.
        assertTrue(album.getBooleanExtra("showVideo", false));
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, IntentBuilder.buildPathIntent(Collections.singletonList(clip.getPath()), false));
        assertTrue("the clip picked in the album was not sent as a video", waitFor(() -> {
            int videos = 0;
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getMessage(i).getType() == 9 && adapter.getMessage(i).getDownloadedBytes() > 0) videos++;
            }
            // Exactly two sent type 9 rows: the recorded clip and the same clip picked in the
            // album.
            return videos == 2;
        }));
        rows.scrollToPosition(index[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the first video's picture must start the player.
        rows.findViewHolderForAdapterPosition(index[0]).itemView.findViewById(R.id.video_img).performClick();

        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the message id of the tapped row in its msgId extra.
        assertEquals(adapter.getMessage(index[0]).getDownloadedBytes(), play.getLongExtra("msgId", 0));
        // The player's first frame, drawn at a phone's size before the sent file is looked up.
        opened = Robolectric.buildActivity(VideoViewActivity.class, play).create().start().postCreate(null).resume();
        View decor = opened.get().getWindow().getDecorView();
        int w = app.getResources().getDisplayMetrics().widthPixels, h = app.getResources().getDisplayMetrics().heightPixels;
        // Measures and lays out the decor at exactly the display's width and height, then draws it
        // once into a bitmap of that size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        decor.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        opened.visible().topActivityResumed(true);
    }

    private static void touch(View view, int action, float x, float y) {
        // A down time of 0 and the current uptime as event time, with the given action and point
        // and no meta state; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A vote started in the chat shows as a tip whose title links to that vote, not to a web page. */
    @Test
    public void voteTipLinksItsTitleToTheVote() throws Exception {
        String tip = "[{\"txt\":\"bob started a vote \"},{\"title\":\"Lunch\",\"voteId\":7}]";
        JSONObject msg = new JSONObject();
        msg.put("sessionId", SESSION);
        // The tip is sent as msgType 21 with the same parts under zh_CN and en_US, so the text
        // shown is the same in either language.
        msg.put("content", Base64.encodeToString(("{\"msgType\":21,\"zh_CN\":" + tip + ",\"en_US\":" + tip + "}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", bobToken, msg);
        ChatAdapter2 adapter = openChatFromTheSessionList();
        // The tip row counts as shown once the last message's media data holds an item.
        assertTrue("the vote tip not shown", waitFor(() -> adapter.getMessage(adapter.getItemCount() - 1).getMediaData().getItem() != null));
        RecyclerView rows = chat.get().findViewById(R.id.chat_recycler_view);
        rows.scrollToPosition(adapter.getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        CharSequence shown = ((TextView) rows.findViewHolderForAdapterPosition(adapter.getItemCount() - 1).itemView.findViewById(R.id.chat_tip_textview)).getText();
        LinkClickSpan[] links = ((Spanned) shown).getSpans(0, shown.length(), LinkClickSpan.class);
        assertEquals(1, links.length);
        // The span must cover exactly "Lunch", the titled part, and not the leading "bob started a
        // vote " text.
        assertEquals("Lunch", shown.subSequence(((Spanned) shown).getSpanStart(links[0]), ((Spanned) shown).getSpanEnd(links[0])).toString());
        assertEquals(5, links[0].type);
        // The link carries the vote id 7 from the tip as its content and the chat's session id.
        assertEquals("7", links[0].content);
        assertEquals(SESSION, links[0].sessionId);
    }

    @Test
    public void textPreviewOpenedByADoubleTapStaysOpenWhenItsTextIsDraggedUp() throws Exception {
        ChatAdapter2 adapter = openChatFromTheSessionList();
        RecyclerView rows = chat.get().findViewById(R.id.chat_recycler_view);
        // The last row is bob's newest text, m25.
        int last = adapter.getItemCount() - 1;
        rows.scrollToPosition(last);
        shadowOf(Looper.getMainLooper()).idle();
        // A double tap on bob's last text opens it alone in the preview.
        View text = rows.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.content);
        // Two down-up pairs on the same point, (10, 10), form the double tap.
        for (int tap = 0; tap < 2; tap++) {
            touch(text, MotionEvent.ACTION_DOWN, 10, 10);
            touch(text, MotionEvent.ACTION_UP, 10, 10);
        }
        // The double tap must start the single message preview with that text.
        Intent preview = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(SingleMessagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        opened = Robolectric.buildActivity(SingleMessagePreviewActivity.class, preview).setup();
        // Dragging the text up scrolls it; only a tap closes the preview.
        View shown = opened.get().findViewById(R.id.single_message_preview_header_textview);
        // Drags 100 px upward, from y 300 to y 200, then lifts the finger.
        touch(shown, MotionEvent.ACTION_DOWN, 100, 300);
        touch(shown, MotionEvent.ACTION_MOVE, 100, 200);
        touch(shown, MotionEvent.ACTION_UP, 100, 200);
        shadowOf(Looper.getMainLooper()).idle();
        // The drag must scroll the text only; the preview may not have started to finish.
        assertFalse("dragging the text up closed the preview", opened.get().isFinishing());
    }

    @Test
    public void pictureSentFromTheAlbumIsAddedToTheStickersAndShownInTheExpressionPanel() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatAdapter2 adapter = openChatFromTheSessionList();
        ChatActivity2 screen = chat.get();
        File picture = new File(app.getFilesDir(), "picture.png");
        // A 64 x 64 picture filled with blue, saved as PNG in the app's files directory.
        Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // More, then Picture: the album hands back the picked file.
        screen.findViewById(R.id.chat_more_button).performClick();
        GridView more = screen.findViewById(R.id.chat_more_panel);
        more.getAdapter().getView(0, null, more).findViewById(R.id.more_item_img).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The album's result names one picked file: size 1 and its path under path0.
        shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("size", 1).putExtra("path0", picture.getPath()));

        RecyclerView rows = screen.findViewById(R.id.chat_recycler_view);
        final int[] index = {-1};
        assertTrue("the picture was not sent", waitFor(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Keeps the last type 1 row that has a server id, the sent picture.
                if (adapter.getMessage(i).getType() == 1 && adapter.getMessage(i).getDownloadedBytes() > 0) index[0] = i;
            }
            return index[0] >= 0;
        }));
        rows.scrollToPosition(index[0]);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView shown = rows.findViewHolderForAdapterPosition(index[0]).itemView.findViewById(R.id.img);
        // The row shows the picture itself, not the bad-image icon.
        assertTrue("the row does not show the picture", waitFor(() -> shown.getDrawable() instanceof RoundedDrawable
                && ((RoundedDrawable) shown.getDrawable()).getSourceBitmap().getPixel(1, 1) == Color.BLUE));
        shown.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        // The first entry of the picture's long-press menu must be addStickerLabel, which is then
        // tapped.
        assertEquals(ChatAdapter2.addStickerLabel, menu.getItemAtPosition(0));
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        assertTrue("the picture is not among the stickers",
                waitFor(() -> AppModelManager.getAppModel().getAppModel().getCustomStickers().size() == 1));

        // The expression panel: an emoji of the first page's last row goes into the input; the
        // sticker page after the six emoji pages shows the sticker kept beside the manager cell.
        ViewPager pager = screen.findViewById(R.id.chat_expression_pager);
        // Seven pages once the sticker is kept: six emoji pages and the sticker page.
        assertTrue("no sticker page", waitFor(() -> pager.getAdapter().getCount() == 7));
        screen.findViewById(R.id.chat_expression_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText input = screen.findViewById(R.id.chat_input_edit);
        // Emptying the input first means any text afterwards comes from the emoji tap.
        input.setText("");
        // Child 14 of the first page's grid is the emoji taken from the last row; it must exist in
        // the laid-out grid.
        View emoji = ((GridView) pager.getChildAt(0)).getChildAt(14);
        assertNotNull("the emoji page's last row is out of reach", emoji);
        emoji.findViewById(R.id.express_imageview).performClick();
        assertTrue("no emoji in the input", input.length() > 0);
        pager.setCurrentItem(6, false);
        shadowOf(Looper.getMainLooper()).idle();
        GridView stickers = null;
        // A ViewPager's children are not ordered by page, so the sticker grid is found by its
        // StickerGridAdapter.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((GridView) pager.getChildAt(i)).getAdapter() instanceof StickerGridAdapter) stickers = (GridView) pager.getChildAt(i);
        }
        // Cell 0 is the manager cell, so the kept sticker must be at cell 1.
        assertNotNull("the kept sticker is out of reach", stickers.getChildAt(1));

        // A tap on the kept sticker sends it: a second picture row, kept by the server as a sticker.
        stickers.performItemClick(stickers.getChildAt(1), 1, 0);
        final long[] sticker = {0};
        assertTrue("the sticker was not sent", waitFor(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Any type 1 row other than the first picture is the sent sticker; its id must
                // become positive.
                if (i != index[0] && adapter.getMessage(i).getType() == 1) sticker[0] = adapter.getMessage(i).getDownloadedBytes();
            }
            return sticker[0] > 0;
        }));
        JSONObject list = new JSONObject();
        list.put("sessionId", SESSION);
        // Fetches only the sticker message from the server, again as bob, by its id range.
        list.put("from", sticker[0]);
        list.put("to", sticker[0]);
        JSONObject onServer = StandinAccounts.post(server, "/v3/api/jgmsg/client.message.list", bobToken, list).getJSONArray("msgList").getJSONObject(0);
        String content = new String(Base64.decode(onServer.getString("content"), Base64.DEFAULT), StandardCharsets.UTF_8);
        // The server must keep the sent sticker with isSticker set to 1 in its content.
        assertTrue(content, content.contains("\"isSticker\":1"));
    }
}
