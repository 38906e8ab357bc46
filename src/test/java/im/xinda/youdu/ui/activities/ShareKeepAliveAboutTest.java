/*
 * Drives the app's sharing, keep-alive and About screens under Robolectric while a StandinServer
 * answers as the IM server. Before each test alice signs in through the app, and bob logs in
 * directly with his own token, opens a single session with her and sends one text message; the
 * test waits until the app has stored it. The tests then act through the UI or system broadcasts
 * and check the outcome by querying the server, so they compare what the server holds, not only
 * what the views show. Every activity opened through open is kept in screens so the after-step can
 * tear it down during sign-out.
 */
package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.xinda.youdu.StandinAccounts.findText;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.model.ApiClient2;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.service.KeepAliveService;
import im.xinda.youdu.service.YouduService;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.ui.adapter.ChatAdapter2;
import im.xinda.youdu.ui.navigation.ActivityLauncher;

/**
 * Signed in as alice, with bob writing to her: sharing into a chat from another app and from the
 * chat's message menu, the connection kept alive (boot, alarm, network lost and back), and the
 * About screen's terms link and suggestions.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareKeepAliveAboutTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    /**
     * Session id used by bob's send and by the server queries. The share screen's wait for a
     * one-row list relies on this being the only session alice has.
     */
    private static final String SESSION = "1001-1002";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of the activities built by open, in the order opened; signOut passes them all to
     * signOutAndClear.
     */
    private final ArrayList<ActivityController<?>> screens = new ArrayList<>();
    private StandinServer server;
    /**
     * Token from bob's direct login. It is used for his own posts and for most server queries, so
     * those checks read the server through another member's session.
     */
    private String bobToken;

    /** A gallery app's provider: its content Uris name the picture's file in the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. The test sets this
         * before calling buildContentProvider, and every query then returns it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the Uri, projection, selection and order. The cursor always has the single DATA
         * column with one row holding path, and the share flow reads the picture's file path from
         * that column.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * The share flow only reads, so writes change nothing: insert returns null, and delete and
         * update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Logs an account in directly at the server under the given device name and returns the token
     * that StandinAccounts.post takes. It does not go through the app's own sign-in.
     */
    private String login(String account, String password, String device) throws Exception {
        return StandinAccounts.logIn(server, account, password, device, 0);
    }

    @Before
    public void aliceSignsInAndBobWrites() throws Exception {
        server = StandinAccounts.startForApp();
        StandinAccounts.signIn("alice", "alice123");
        bobToken = login("bob", "bob123", "bob-test-device");
        JSONObject open = new JSONObject();
        // bob opens the single session with member 1001 first, so the send below has a session to
        // land in.
        open.put("member", new long[]{1001});
        StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.single", bobToken, open);
        JSONObject msg = new JSONObject();
        msg.put("sessionId", SESSION);
        String hi = "{\"msgType\":0,\"text\":[{\"txt\":\"hi\"}]}";
        // The message content travels Base64-encoded. NO_WRAP keeps the encoding free of line
        // breaks inside the JSON field.
        msg.put("content", Base64.encodeToString(hi.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        StandinAccounts.post(server, "/v3/api/jgmsg/client.message.send", bobToken, msg);
        // The app learns of the message through its own connection, so the test polls its local
        // store. It asks for up to five messages before Long.MAX_VALUE and requires exactly one,
        // so each test starts with bob's message and nothing else in the session.
        assertTrue("bob's message not stored", waitFor(() -> {
            java.util.List<?> msgs = AppModelManager.getAppModel().getDataManager().getMessageDao().getMessagesBefore(SESSION, Long.MAX_VALUE, 5);
            return msgs != null && msgs.size() == 1;
        }));
    }

    @After
    public void signOut() throws Exception {
        StandinAccounts.signOutAndClear(server, screens.toArray(new ActivityController<?>[0]));
    }

    /**
     * Requires the intent to be one the app itself started, naming this exact class; a null intent
     * or one aimed at another screen fails here before anything is built. Idling the main looper
     * afterwards runs the screen's posted work, so lists and dialogs are filled when the caller
     * reads them.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertNotNull(screen.getSimpleName() + " not opened", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static void layOut(View view) {
        // Forces a measure and layout pass at a fixed 480 by 4000 pixels so a RecyclerView creates
        // child views for its rows before getChildAt or findText looks for them.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    /** Taps the row that shows the text: the view above it that takes the tap. */
    private static void tap(View root, String text) {
        View view = findText(root, text);
        // The matched view is often a TextView inside the row. The climb below stops at the first
        // ancestor with a click listener, which is the view that reacts to the tap.
        assertNotNull("no " + text + " to tap", view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Runs the tap's posted work so that any activity it starts is recorded on the shadow
        // before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The share screen's session list: the user taps the session and confirms the repost. */
    private void shareIntoTheSession(ShareActivity share) throws Exception {
        // The share screen hosts its session list as the first child of fragment_fl.
        RecyclerView sessions = (RecyclerView) ((FrameLayout) share.findViewById(R.id.fragment_fl)).getChildAt(0);
        // Exactly one row is expected, the session bob opened; waitFor covers the list loading
        // asynchronously.
        assertTrue("no session to share into", waitFor(() -> sessions.getAdapter().getItemCount() == 1));
        layOut(sessions);
        sessions.getChildAt(0).findViewById(R.id.image_text_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping a session asks for confirmation in a dialog; dialog_one is its confirming
        // button, after which the share screen finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one).performClick();
        assertTrue(share.isFinishing());
    }

    /** The content of alice's messages in the session on the server, decoded. */
    private ArrayList<String> alicesMessagesOnTheServer() throws Exception {
        JSONObject list = new JSONObject();
        list.put("sessionId", SESSION);
        list.put("from", 1);
        list.put("to", 100);
        // The request passes from 1 and to 100 for the session and reads the returned msgList.
        JSONArray msgs = StandinAccounts.post(server, "/v3/api/jgmsg/client.message.list", bobToken, list).getJSONArray("msgList");
        ArrayList<String> contents = new ArrayList<>();
        for (int i = 0; i < msgs.size(); i++) {
            // Keeps only messages whose sender is 1001, the member bob opened the session with, so
            // bob's own message is left out. Each content is Base64-decoded back to the JSON text
            // the app sent.
            if (msgs.getJSONObject(i).getLongValue("sender") == 1001) {
                contents.add(new String(Base64.decode(msgs.getJSONObject(i).getString("content"), Base64.DEFAULT), StandardCharsets.UTF_8));
            }
        }
        return contents;
    }

    private boolean aliceOnline() throws Exception {
        JSONObject ask = new JSONObject();
        ask.put("gids", new long[]{1001});
        // Reads the state of gid 1001 from the first entry of states; any nonzero state counts as
        // online.
        return StandinAccounts.post(server, "/standin/state.get", bobToken, ask).getJSONArray("states").getJSONObject(0).getIntValue("state") != 0;
    }

    /** The server drops alice's connection, as it does when her network is gone. */
    private void connectionDrops() throws Exception {
        // Logs out with alice's own HTTP token from ApiClient2, so the server ends the app's
        // session. The wait requires both the client to leave connect state 3 and the server to
        // report her as not online, so the reconnect checks that follow start from a drop seen on
        // both sides.
        StandinAccounts.post(server, "/standin/logout", ApiClient2.getInstance().getHttpToken(), new JSONObject());
        assertTrue("the connection did not drop", waitFor(() -> ApiClient2.getInstance().getConnectState() != 3 && !aliceOnline()));
    }

    @Test
    public void pictureSharedFromAGalleryAppReachesTheChatOnTheServer() throws Exception {
        // Marks external storage as mounted so that the picture can be written under
        // getExternalStorageDirectory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = new File(Environment.getExternalStorageDirectory(), "holiday.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a real 64 by 64 PNG, because the share flow reads the file named by the
            // provider's DATA column.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.path = picture.getPath();
        // Registers the provider under the authority "gallery", the one in the content Uri below.
        Robolectric.buildContentProvider(Gallery.class).create("gallery");

        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gallery/images/7"));
        // Resolves which of the app's activities takes ACTION_SEND for image/png and targets it
        // explicitly. open's class check then proves ShareActivity is that receiver.
        Intent chosen = new Intent(send).setComponent(app.getPackageManager().resolveActivity(send, 0).getComponentInfo().getComponentName());
        shareIntoTheSession(open(ShareActivity.class, chosen));
        assertTrue("the picture did not reach the chat", waitFor(() -> alicesMessagesOnTheServer().size() == 1));
        // The decoded message is also the assertion text, so a failure shows what the server
        // actually received.
        assertTrue(alicesMessagesOnTheServer().get(0), alicesMessagesOnTheServer().get(0).contains("\"name\":\"holiday.png\""));
    }

    @Test
    public void messageRepostedFromTheChatMenuReachesAColleagueAsItWas() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        ActivityLauncher.openSession(main, SESSION);
        ChatActivity2 chat = open(ChatActivity2.class, shadowOf(main).getNextStartedActivity());
        RecyclerView rows = chat.findViewById(R.id.chat_recycler_view);
        assertTrue(waitFor(() -> rows.getAdapter().getItemCount() > 0));
        ChatAdapter2 adapter = (ChatAdapter2) rows.getAdapter();
        // The last adapter row is the newest one, bob's message, since the before-step leaves it
        // alone in the session.
        int index = adapter.getItemCount() - 1;
        rows.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        // A long click on the message's content opens the message menu as a dialog holding a
        // ListView.
        rows.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.content).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
        int repost = -1;
        for (int i = 0; i < menu.getCount(); i++) {
            if (ChatAdapter2.repostLabel.equals(menu.getItemAtPosition(i))) repost = i;
        }
        // Clicks the row whose item equals ChatAdapter2.repostLabel, using a view built by the
        // menu's adapter for that position.
        menu.performItemClick(menu.getAdapter().getView(repost, null, menu), repost, 0);

        // Reposting starts the share screen for a result, so the intent comes from
        // getNextStartedActivityForResult rather than the plain started-activity queue.
        shareIntoTheSession(open(ShareActivity.class, shadowOf(chat).getNextStartedActivityForResult().intent));
        assertTrue("the repost did not reach the chat", waitFor(() -> alicesMessagesOnTheServer().size() == 1));
        // bob is a colleague of alice's own company: the text goes as the message it was.
        assertEquals("{\"msgType\":0,\"text\":[{\"txt\":\"hi\"}]}", alicesMessagesOnTheServer().get(0));
    }

    @Test
    public void bootStartsTheServiceWhoseKeepAliveAlarmBringsADroppedConnectionBack() throws Exception {
        // Clears earlier starts so the next started service is the one the boot broadcast causes.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(YouduService.class.getName(), started.getComponent().getClassName());
        // Running the service's start command is what schedules the keep-alive alarm read next.
        Robolectric.buildService(YouduService.class, started).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("no keep-alive alarm set", alarm);

        connectionDrops();
        // Fires the alarm's PendingIntent after the drop, as the system would when the alarm is
        // due; it starts KeepAliveService.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent keepAlive = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), keepAlive.getComponent().getClassName());
        // After firing, an alarm must still be scheduled, so keep-alive continues past this one.
        assertNotNull("the next alarm is not set", alarms.getNextScheduledAlarm());
        ServiceController<KeepAliveService> service = Robolectric.buildService(KeepAliveService.class, keepAlive).create().startCommand(0, 1);
        assertTrue("alice is not back online", waitFor(this::aliceOnline));
        // Destroys the service built outside screens, which signOut does not tear down.
        service.destroy();
    }

    @Test
    public void networkLostAndBackBringsTheDroppedConnectionBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info, restored in the finally block so later tests see a connected
        // network.
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        Network network = ShadowNetwork.newInstance(1);
        try {
            connectionDrops();
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
            // Tells every network callback the app registered that the network is lost, after the
            // active info already reports Wi-Fi disconnected.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onLost(network);
            shadowOf(Looper.getMainLooper()).idle();
            // Losing the network must not leave the client in connect state 3.
            assertTrue(ApiClient2.getInstance().getConnectState() != 3);

            shadowOf(connectivity).setActiveNetworkInfo(wifi);
            // Restoring the network info and calling onAvailable on each callback must by itself
            // make the app reconnect, which the server's online state confirms.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onAvailable(network);
            assertTrue("alice is not back online", waitFor(this::aliceOnline));
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(wifi);
        }
    }

    @Test
    public void aboutLinksTheTermsAndItsSuggestionsReachTheHelpDesk() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        // Switching the pager to position 3 shows the tab whose fragment_mine_recyclerview holds
        // the About row; idling lets that tab build its list.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView me = main.findViewById(R.id.fragment_mine_recyclerview);
        layOut(me);
        tap(me, main.getString(R.string.about));
        AboutActivity about = open(AboutActivity.class, shadowOf(app).getNextStartedActivity());

        tap(about.getWindow().getDecorView(), about.getString(R.string.service_agreement));
        // The terms link opens in WebActivity.
        assertEquals(WebActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        RecyclerView rows = about.findViewById(R.id.setting_recyclerview);
        layOut(rows);
        tap(rows, about.getString(R.string.suggestions));
        // Suggestions open as a chat with the help desk, where the text is typed and sent.
        AppSessionActivity helpDesk = open(AppSessionActivity.class, shadowOf(app).getNextStartedActivity());
        ((EditText) helpDesk.findViewById(R.id.app_session_input_edit)).setText("Pictures load slowly");
        helpDesk.findViewById(R.id.app_session_send_button).performClick();
        // A second login for alice under another device gives a token to read the help desk's
        // messages without touching the app's session.
        String desktop = login("alice", "alice123", "alice-desktop");
        JSONObject from = new JSONObject();
        from.put("from", 0);
        // Passes from 0 and waits until the help desk's list holds exactly one message whose
        // decoded content contains the sent text.
        assertTrue("the suggestion did not reach the help desk", waitFor(() -> {
            JSONArray said = StandinAccounts.post(server, "/v3/api/jghelper/message.list", desktop, from).getJSONArray("rsp");
            return said.size() == 1 && new String(Base64.decode(said.getJSONObject(0).getString("content"), Base64.DEFAULT),
                    StandardCharsets.UTF_8).contains("Pictures load slowly");
        }));
    }
}
