/*
 * Before the test, the app signs in as alice and bob's token is used through server posts to open
 * a single session with member 1001 and send a file message whose content is Base64-encoded JSON.
 * A desktop token for alice then reads the favourites as the server keeps them. The test waits for
 * bob's message in the local message store, favourites it through the app model, and checks the
 * server count. It then opens the favourites list and the detail, and removes the favourite
 * through the detail's popup menu. Teardown finishes both screens.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.xinda.youdu.StandinAccounts.findText;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.MessageInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.lib.notification.NotificationHandler;
import im.xinda.youdu.standin.server.StandinServer;

/** Signed in as alice with a file bob sent her: favourite it, list it, open its detail and remove it. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    /**
     * The session id used both by the server posts and by the local message lookup.
     */
    private static final String SESSION = "1001-1002";
    private StandinServer server;
    private String aliceToken;
    private ActivityController<CollectionsActivity> list;
    private ActivityController<CollectDetailActivity> detail;




    /**
     * Static but given the test instance for its server, and the client type is always 1.
     */
    private static String login(FavouritesTest t, String account, String password, String device) throws Exception {
        return StandinAccounts.logIn(t.server, account, password, device, 1);
    }

    @Before
    public void aliceSignsInAndBobSendsHerAMessage() throws Exception {
        server = StandinAccounts.startForApp();
        StandinAccounts.signIn("alice", "alice123");

        String bobToken = login(this, "bob", "bob123", "bob-test-device");
        JSONObject open = new JSONObject();
        // The other member is 1001, the account on the receiving side of this single session.
        open.put("member", new long[]{1001});
        StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.single", bobToken, open);
        JSONObject msg = new JSONObject();
        msg.put("sessionId", SESSION);
        String json = "{\"msgType\":3,\"id\":\"plan1\",\"name\":\"plan.txt\",\"size\":12}";
        // NO_WRAP keeps line breaks out of the encoded content in the JSON body.
        msg.put("content", Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", bobToken, msg);
        // alice's desktop client, to read her favourites as the server keeps them
        aliceToken = login(this, "alice", "alice123", "alice-desktop");
    }

    @After
    public void stopServer() throws Exception {
        // list and detail stay unset if the test stops before building them.
        StandinAccounts.signOutAndClear(server, list, detail);
    }

    private int serverFavourites() throws Exception {
        // The count is the size of the server's list array.
        return StandinAccounts.post(server, "/v3/api/jginfo/collect.msg.list", aliceToken, new JSONObject()).getJSONArray("list").size();
    }

    @Test
    public void messageIsFavouritedListedOpenedAndRemoved() throws Exception {
        final long[] msgId = new long[1];
        assertTrue("bob's message not stored", waitFor(() -> {
            // This reads up to 20 messages before Long.MAX_VALUE, the newest ones, and keeps the
            // id of one sent by 1002.
            List<MessageInfo> msgs = AppContext.instance.getDataManager().getMessageDao().getMessagesBefore(SESSION, Long.MAX_VALUE, 20);
            if (msgs != null) for (MessageInfo m : msgs) if (m.getSender() == 1002) msgId[0] = m.getMsgId();
            return msgId[0] > 0;
        }));
        // The chat screen's "favourite" action.
        AppContext.instance.getModelManager().getAppModel().addFavMessage(SESSION, msgId[0]);
        // The favourite is sent asynchronously, so the server count is polled until it is 1.
        assertTrue("the favourite never reached the server", waitFor(() -> serverFavourites() == 1));

        list = Robolectric.buildActivity(CollectionsActivity.class).setup();
        final ListView listView = list.get().findViewById(R.id.listView);
        assertTrue("favourite not listed", waitFor(() -> listView.getAdapter().getCount() == 1));
        assertEquals(msgId[0], list.get().favorites.get(0).getDownloadedBytes());

        View row = listView.getAdapter().getView(0, null, listView);
        assertNotNull("the file's name is not shown", findText(row, "plan.txt"));
        // The click on the list starts the detail, whose intent is read back from the list
        // activity's shadow.
        listView.performItemClick(row, 0, 0);
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        assertNotNull("no detail opened", open);
        detail = Robolectric.buildActivity(CollectDetailActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // The more item opens a popup, fetched as the application's latest popup window.
        shadowOf(detail.get()).clickMenuItem(R.id.system_more);
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no menu shown", menu);
        View remove = findText(menu.getContentView(), detail.get().getString(R.string.remove_fav));
        assertNotNull(remove);
        ((View) remove.getParent()).performClick();

        // The same ListView adapter must be empty after removal, and the server must hold no
        // favourites.
        assertTrue("detail not closed after removal", waitFor(() -> detail.get().isFinishing()));
        assertEquals(0, listView.getAdapter().getCount());
        assertEquals(0, serverFavourites());
    }
}
