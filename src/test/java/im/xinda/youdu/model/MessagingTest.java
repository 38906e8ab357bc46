/*
 * Tests the message path between the app, signed in as alice with gid 1001, and bob, who logs into
 * the StandinServer and calls its HTTP API through StandinAccounts.post. Before each test bob
 * opens session 1001-1002 and sends "hello alice". One test follows that message into the stored
 * sessions, the message store and the session list item, then checks the unread count after a
 * second message. The other sends text from the app and reads it back from the server as bob.
 * Delivery into the app's store is asynchronous, so each check polls with waitFor.
 */
package im.xinda.youdu.model;

import static org.junit.Assert.assertEquals;
import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.item.MessageBatch;
import im.xinda.youdu.item.SessionListItem;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.standin.server.StandinServer;

/** Messages between the app (signed in as alice) and bob, who talks to the stand-in server over plain HTTP. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    /**
     * Pairs alice's gid 1001 with bob's 1002; setup, lookups and server calls all use this id.
     */
    private static final String SESSION = "1001-1002";
    private StandinServer server;
    /**
     * Set in setup and reused by both tests for bob's later posts and reads.
     */
    private String bobToken;




    /**
     * text goes into the JSON without escaping, so it must not contain quotes or backslashes.
     */
    private static String textContent(String text) {
        String json = "{\"msgType\":0,\"text\":[{\"txt\":\"" + text + "\"}]}";
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Before
    public void aliceSignsInAndBobSendsHerAMessage() throws Exception {
        server = StandinAccounts.startForApp();

        StandinAccounts.signIn("alice", "alice123");

        // bob gets his own server token; the app stays signed in as alice.
        bobToken = StandinAccounts.logIn(server, "bob", "bob123", "bob-test-device", 0);
        JSONObject open = new JSONObject();
        open.put("member", new long[]{1001});
        // The session is opened before the send so the message goes into an existing session
        // 1001-1002.
        StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.single", bobToken, open);
        JSONObject msg = new JSONObject();
        msg.put("sessionId", SESSION);
        msg.put("content", textContent("hello alice"));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", bobToken, msg);
    }

    @After
    public void stopServer() throws Exception {
        StandinAccounts.signOutAndClear(server);
    }

    /**
     * Reads the session table directly, apart from the session model's list loading.
     */
    private static boolean sessionListed() {
        List<Session> list = AppModelManager.getAppModel().getDataManager().getSessionDao().getSessions();
        for (Session s : list) if (SESSION.equals(s.getSessionId())) return true;
        return false;
    }

    /** Bob's session as the session list screen reads it: the session model's batch of sessions and last messages. */
    private static SessionListItem listedSession() throws Exception {
        final MessageBatch[] batch = new MessageBatch[1];
        // Only a batch that reports a total of 1 is kept, since bob's session is the only one
        // expected.
        AppModelManager.getAppModel().getSessionModel().loadSessions(b -> {
            if (b.getTotal() == 1) batch[0] = b;
        });
        assertTrue("session list never loaded", waitFor(() -> batch[0] != null));
        SessionListItem item = null;
        // Items and messages are parallel lists: the session at index i pairs with its last
        // message at the same index.
        for (int i = 0; i < batch[0].getItems().size(); i++) {
            if (SESSION.equals(batch[0].getItems().get(i).getSessionId())) {
                item = MessageUtils.buildSessionItem(batch[0].getItems().get(i), batch[0].getMessages().get(i));
            }
        }
        assertNotNull("bob's session not in the list", item);
        return item;
    }

    @Test
    public void messagePushedByTheServerReachesTheSessionList() throws Exception {
        assertTrue("bob's session never reached the session list", waitFor(MessagingTest::sessionListed));
        // With Long.MAX_VALUE as the bound and a limit of 1, the query asks for the newest stored
        // message; a non-null result means one has been stored.
        assertTrue("bob's message not stored", waitFor(() -> AppModelManager.getAppModel().getDataManager()
                .getMessageDao().getMessagesBefore(SESSION, Long.MAX_VALUE, 1) != null));
        SessionListItem item = listedSession();
        assertEquals("hello alice", item.getContent());
        assertEquals(1, item.getUnreadCount());

        // Bob's read mark on his device is his own: his next message leaves alice two unread.
        JSONObject read = new JSONObject();
        read.put("sessionId", SESSION);
        // The read mark is set from bob's side, which must not change alice's unread count.
        read.put("msgId", 1);
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.set.has.read", bobToken, read);
        JSONObject msg = new JSONObject();
        msg.put("sessionId", SESSION);
        msg.put("content", textContent("still there?"));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", bobToken, msg);
        // Each call to listedSession reloads the list, so the wait ends only once the new last
        // message is shown.
        assertTrue("bob's second message not listed", waitFor(() -> "still there?".equals(listedSession().getContent())));
        // Two unread: "hello alice" and "still there?", since bob's read mark leaves alice's count
        // alone.
        assertEquals(2, listedSession().getUnreadCount());
    }

    @Test
    public void textSentThroughMessageSenderIsStoredAndReachesBob() throws Exception {
        assertTrue("session not known to the app", waitFor(MessagingTest::sessionListed));
        // As the chat screen's send button does.
        AppContext.instance.getModelManager().getMessageModel().sendText(SESSION, "hi bob");
        final MessageInfo[] found = new MessageInfo[1];
        // A match needs sender 1001 and a positive msgId, the id the server assigned. No temp
        // messages may remain for the session, so the unsent row must have been replaced.
        boolean sent = waitFor(() -> {
            List<MessageInfo> msgs = AppModelManager.getAppModel().getDataManager().getMessageDao()
                    .getMessagesBefore(SESSION, Long.MAX_VALUE, 20);
            // The query may return null before anything is stored, so the loop guards against it.
            for (int i = 0; msgs != null && i < msgs.size(); i++) {
                MessageInfo m = msgs.get(i);
                if (m.getSender() == 1001 && m.getMsgId() > 0 && "hi bob".equals(MessageUtils.getMsgSummary(m))) {
                    found[0] = m;
                }
            }
            return found[0] != null
                    && AppModelManager.getAppModel().getDataManager().getMessageDao().getTempMessages(SESSION) == null;
        });
        assertTrue("sent text not stored with a server id, or its unsent row left behind", sent);

        JSONObject list = new JSONObject();
        list.put("sessionId", SESSION);
        // from and to are the same msgId, so the reply's first list entry is exactly the message
        // alice sent.
        list.put("from", found[0].getMsgId());
        list.put("to", found[0].getMsgId());
        JSONObject onServer = StandinAccounts.post(server, "/v3/api/jgmsg/client.message.list", bobToken, list).getJSONArray("msgList").getJSONObject(0);
        assertEquals(1001L, onServer.getLongValue("sender"));
        // The server returns the content Base64-encoded; DEFAULT decoding turns it back into the
        // message JSON.
        String content = new String(Base64.decode(onServer.getString("content"), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(content, content.contains("hi bob"));
    }
}
