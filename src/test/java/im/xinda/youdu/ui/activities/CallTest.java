/*
 * Robolectric tests of one-to-one and group calls between two accounts. alice is the account the
 * app signs in as, and bob acts only through HTTP posts to the StandinServer, made with his token.
 * Each test builds screens from the intents the app records, then polls with waitFor until the app
 * or the server reaches the expected state. It reads the ring from the shadowed media players, the
 * vibrator and the notification manager. allowCalls must run before a call starts so that
 * permissions are granted and players records only this test's players.
 */
package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.StandinAccounts.findText;
import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.SessionInfo;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.ui.service.NotificationService;
import im.xinda.youdu.utils.Preferences;

/** A call alice starts from bob's card reaches bob as an event; bob's refusal ends her call screen, his answer connects it; a call's end, before it connects, stops its ring. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    private StandinServer server;
    /**
     * Token from bob's log-in on the server; every post made as bob carries it, so the server
     * treats the test as bob's device.
     */
    private String bobToken;
    /**
     * The four controllers stay null until a test builds that screen, and the teardown receives
     * all four; closeCallAndCard sets call and card back to null once it has destroyed them.
     */
    private ActivityController<UserActivity> card;
    private ActivityController<DoubleMeetingActivity> call;
    private ActivityController<MainActivity> main;
    private ActivityController<VideoConferenceActivity> conference;
    /**
     * Static so the static helpers can reach it; copy-on-write so the create listener can add a
     * player while ring() streams over the list. allowCalls empties it, so players created by
     * earlier tests do not count.
     */
    private static final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

    @Before
    public void aliceSignsInAndBobIsOnline() throws Exception {
        // The server starts before the app signs in, and bob logs in directly against the server
        // under a separate device id.
        server = StandinAccounts.startForApp();
        StandinAccounts.signIn("alice", "alice123");
        bobToken = StandinAccounts.logIn(server, "bob", "bob123", "bob-test-device", 0);
    }

    @After
    public void signOut() throws Exception {
        StandinAccounts.signOutAndClear(server, card, call, main, conference);
    }

    private static void allowCalls() {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted on the application's shadow before any call screen is built.
        shadowOf(app).grantPermissions(PermissionUtils.AUDIO_CAMERA_PERMISSIONS);
        // The ring and the tones play from the app's raw sounds; a ring player left by an earlier test is let go, so this test sees its own.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        NotificationService.getInstance().releaseRingtone();
        // Three seconds of main-looper time let work posted by the release run before the list is
        // emptied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        players.clear();
        // From here every player the shadow creates is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** What of the ring goes on: the ring (or ring-back), the vibration, the call notification. */
    private static String ring() {
        Application app = RuntimeEnvironment.getApplication();
        // The three checks run in a fixed order and each adds its word, with a trailing space on
        // all but the last. A playing recorded player gives "ring ", a vibrating vibrator gives
        // "vibration ", and a notification with id -3 gives "notification". So the caller's
        // ring-back reads exactly "ring ", the callee's ring reads "ring vibration notification",
        // and silence reads "".
        return (players.stream().anyMatch(MediaPlayer::isPlaying) ? "ring " : "") + (shadowOf(app.getSystemService(Vibrator.class)).isVibrating() ? "vibration " : "")
                + (shadowOf(app.getSystemService(NotificationManager.class)).getNotification(-3) != null ? "notification" : "");
    }

    /** The ended call's screen and the card, which closed as it opened the call, go as on a device. */
    private void closeCallAndCard() {
        // Each controller is walked through pause, stop and destroy in the lifecycle's order, the
        // call screen before the card.
        call.pause().stop().destroy();
        card.pause().stop().destroy();
        call = null;
        card = null;
    }

    private boolean ownVideoShows() {
        // Own video counts as shown only when the big surface frame holds exactly one child; zero
        // or two children fail the check.
        return ((ViewGroup) call.get().findViewById(R.id.double_meeting_big_surface_frame)).getChildCount() == 1;
    }

    /** The control shows at a usual tap size, clear of the screen's edges, with its word under it (or its own word). */
    private static void assertControl(View button, int word) {
        // Sizes are in pixels, so the 48 dp floor is scaled by density: at density 2.0, both the
        // width and the height must be at least 96 px.
        float dp = button.getResources().getDisplayMetrics().density;
        int[] at = new int[2];
        button.getLocationInWindow(at);
        View screen = button.getRootView();
        // The resource entry name only labels the failure messages.
        String name = button.getResources().getResourceEntryName(button.getId());
        // The control must lie strictly inside the root view. Its left and top must be above 0,
        // and its right and bottom edges must be below the root's width and height, so a control
        // touching any edge fails.
        assertTrue(name + " is not shown at a tap size clear of the edges", button.isShown() && button.getWidth() >= 48 * dp && button.getHeight() >= 48 * dp
                && at[0] > 0 && at[1] > 0 && at[0] + button.getWidth() < screen.getWidth() && at[1] + button.getHeight() < screen.getHeight());
        // The word is searched for under the button's parent rather than under the button, and the
        // view found must itself be shown.
        View shown = findText((View) button.getParent(), button.getContext().getString(word));
        assertTrue(name + " shows no word", shown != null && shown.isShown());
    }

    private static void idle() {
        // Half a second of main-looper time per call; the polling loops call it on each turn so
        // that posted UI work moves on between retries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The screen of this class that bob's invite opens (the screens the app starts on the way are passed over). */
    private static Intent started(Class<?> screen) throws Exception {
        // A one-element array, because the lambda can only write through an effectively final
        // variable.
        final Intent[] started = new Intent[1];
        assertTrue("bob's invite opened no " + screen.getSimpleName(), waitFor(() -> {
            idle();
            // Each turn takes one intent off the application's queue and drops any that name
            // another screen; the wait ends on the first intent that names this screen.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        }));
        return started[0];
    }

    /** alice calls bob (a voice or a video call) from his card and proceeds past the mobile-network prompt; bob gets the invite. */
    private void aliceCallsBobFromHisCard(int option) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        allowCalls();
        // Nothing can call until the app's call model reports itself available, which the failure
        // message ties to settings from the server.
        assertTrue("no call settings from the server", waitFor(() -> AppContext.instance.getModelManager().getAgoraModel().isAvailable()));

        // The card opens with gid 1002, the id that appears next to alice's 1001 in the session id
        // the invite must carry.
        card = Robolectric.buildActivity(UserActivity.class, new Intent(app, UserActivity.class).putExtra("gid", 1002L)).setup();
        card.get().findViewById(R.id.video_rl).performClick();
        idle();
        Dialog options = ShadowDialog.getLatestDialog();
        assertNotNull("the call button offered no call", options);
        ListView list = options.findViewById(R.id.dialog_listview);
        // option indexes the list dialog: the voice test passes 0 and the video tests pass 1.
        // Because performItemClick needs the row's view, the list's child at that index is passed,
        // which matches the position while the list is unscrolled.
        list.performItemClick(list.getChildAt(option), option, 0);

        final Intent[] started = new Intent[1];
        assertTrue("no call screen opened", waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(DoubleMeetingActivity.class.getName(), started[0].getComponent().getClassName());
        // Robolectric only records the start, so the recorded intent is replayed into a built
        // DoubleMeetingActivity.
        call = Robolectric.buildActivity(DoubleMeetingActivity.class, started[0]).setup();
        idle();
        // On a mobile network (Robolectric's) the screen asks before calling: the user proceeds.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one).performClick();

        final JSONObject[] invite = new JSONObject[1];
        assertTrue("the invite never reached bob", waitFor(() -> {
            JSONArray events = StandinAccounts.post(server, "/v3/api/jginfo/event.list", bobToken, new JSONObject()).getJSONArray("events");
            for (int i = 0; i < events.size(); i++) {
                JSONObject e = events.getJSONObject(i);
                // An event of type 15 whose content has action 0 counts as the invite; a later
                // match in the same list replaces an earlier one.
                if (e.getIntValue("eventType") == 15 && e.getJSONObject("content").getIntValue("action") == 0) invite[0] = e.getJSONObject("content");
            }
            return invite[0] != null;
        }));
        // The invite must belong to session "1001-1002" and name 1001, alice, as its sender.
        assertEquals("1001-1002", invite[0].getString("sessionId"));
        assertEquals(1001L, invite[0].getLongValue("sender"));
    }

    @Test
    public void voiceCallFromBobsCardReachesBobAndARefusalEitherWayEndsTheCallAndItsRing() throws Exception {
        aliceCallsBobFromHisCard(0);
        // Right after the voice call starts only a player plays, so the caller gets no vibration
        // and no notification.
        assertEquals("ring ", ring());
        assertControl(call.get().findViewById(R.id.double_meeting_audio_op_to_mute_imageview), R.string.mute);
        assertControl(call.get().findViewById(R.id.double_meeting_audio_op_to_hang_up_imageview), R.string.hang_up);
        assertControl(call.get().findViewById(R.id.double_meeting_audio_op_to_speaker_imageview), R.string.hand_free);
        JSONObject refuse = new JSONObject();
        refuse.put("sessionId", "1001-1002");
        refuse.put("reason", 2);
        // bob closes the session from his side with reason 2; the app learns of it only through
        // the server.
        StandinAccounts.post(server, "/v3/api/jgmsg/client.voip.session.close", bobToken, refuse);
        assertTrue("bob's refusal did not end alice's call", waitFor(() -> {
            idle();
            // isFinishing marks the end, because the controller is not driven to destroy until
            // closeCallAndCard.
            return call.get().isFinishing();
        }));
        assertEquals("the ring-back goes on", "", ring());

        // bob calls back: alice's phone rings until she refuses.
        closeCallAndCard();
        // The main screen is up before bob's invite, so the invite arrives while alice is on it.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        JSONObject invite = new JSONObject();
        invite.put("sessionId", "1001-1002");
        // members names only alice's 1001; the invite comes from bob because it is posted with his
        // token.
        invite.put("members", new long[]{1001});
        StandinAccounts.post(server, "/v3/api/jgmsg/client.voip.session.invite", bobToken, invite);
        // started() skips any other screens the app starts for the invite and returns the
        // DoubleMeetingActivity intent.
        call = Robolectric.buildActivity(DoubleMeetingActivity.class, started(DoubleMeetingActivity.class)).setup();
        // For the callee all three parts must be on at once, because the string must match
        // exactly.
        assertTrue("bob's call does not ring", waitFor(() -> ring().equals("ring vibration notification")));
        // The invitation, on its own opaque background, covers the call's head and name drawn under it.
        View invitation = call.get().findViewById(R.id.video_call_waiting_main_rl);
        View head = call.get().findViewById(R.id.audio_call_header_middle_ll);
        ViewGroup screen = (ViewGroup) head.getParent();
        // A later child is drawn above earlier ones, so a higher index, an opaque background and
        // top and bottom edges that span the head's together mean the head cannot show through.
        assertTrue(invitation.isShown() && head.isShown() && invitation.getBackground().getOpacity() == PixelFormat.OPAQUE
                && screen.indexOfChild(invitation) > screen.indexOfChild(head) && invitation.getTop() <= head.getTop() && invitation.getBottom() >= head.getBottom());
        assertControl(call.get().findViewById(R.id.video_call_waiting_called_op_to_hang_up_imageview), R.string.reject);
        assertControl(call.get().findViewById(R.id.video_call_waiting_called_op_accept_imageview), R.string.answer);
        call.get().findViewById(R.id.video_call_waiting_called_op_to_hang_up_imageview).performClick();
        // Rejecting plus one looper run must silence all three parts at once.
        idle();
        assertEquals("the ring goes on", "", ring());
    }

    @Test
    public void videoCallAliceCancelsThenCallsAgainAndBobsAnswerConnectsAndHerHangUpLeavesIt() throws Exception {
        aliceCallsBobFromHisCard(1);
        assertTrue("alice's own video does not show", waitFor(this::ownVideoShows));
        assertEquals("ring ", ring());
        call.get().findViewById(R.id.double_meeting_video_op_to_hang_up_imageview).performClick();
        idle();
        // alice's own hang-up before bob answers must stop the ring-back.
        assertEquals("the ring-back goes on", "", ring());
        closeCallAndCard();
        // The second call starts only once the app's record for "1001-1002" is non-null and
        // isConsistent returns true.
        assertTrue("the app never heard the call end", waitFor(() -> {
            SessionInfo room = AppContext.instance.getModelManager().getAgoraModel().getMember("1001-1002");
            return room != null && room.isConsistent();
        }));

        // A second video call in the same run shows her video and connects.
        aliceCallsBobFromHisCard(1);
        assertTrue("alice's own video does not show in the second call", waitFor(this::ownVideoShows));
        JSONObject join = new JSONObject();
        join.put("sessionId", "1001-1002");
        // bob's join on the server is what connects the call on alice's side.
        StandinAccounts.post(server, "/v3/api/jgmsg/client.voip.session.join", bobToken, join);
        TextView time = call.get().findViewById(R.id.double_meeting_top_op_time_textview);
        assertTrue("bob's answer never connected alice's call", waitFor(() -> {
            idle();
            return time.getVisibility() == View.VISIBLE;
        }));
        // Once connected, the time must read two digits, a colon and two digits, such as 00:01.
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
        // The connected video call shows its own buttons over the video, not the invitation's nor the voice call's.
        assertFalse(call.get().findViewById(R.id.video_call_waiting_called_op_accept_imageview).isShown());
        assertFalse(call.get().findViewById(R.id.double_meeting_audio_op_to_hang_up_imageview).isShown());
        // A height above 0 shows that the time row was laid out, not just marked visible.
        assertTrue(time.getHeight() > 0);
        assertControl(call.get().findViewById(R.id.double_meeting_video_op_to_audio_imageview), R.string.voice_call);
        assertControl(call.get().findViewById(R.id.double_meeting_video_op_to_hang_up_imageview), R.string.hang_up);
        assertControl(call.get().findViewById(R.id.double_meeting_video_op_to_switch_camera_imageview), R.string.switch_camera);
        assertControl(call.get().findViewById(R.id.suspend_imageview), R.string.minimize);

        // Connected, the hang-up is a leave (a cancel before): the call ends and bob is told alice left.
        call.get().findViewById(R.id.double_meeting_video_op_to_hang_up_imageview).performClick();
        assertTrue("the hang-up did not end the call", waitFor(() -> {
            idle();
            return call.get().isFinishing();
        }));
        assertTrue("bob never heard alice leave", waitFor(() -> {
            JSONArray events = StandinAccounts.post(server, "/v3/api/jginfo/event.list", bobToken, new JSONObject()).getJSONArray("events");
            for (int i = 0; i < events.size(); i++) {
                JSONObject c = events.getJSONObject(i).getJSONObject("content");
                // The wait ends on the first event of type 15 with action 3 whose sender is 1001.
                if (events.getJSONObject(i).getIntValue("eventType") == 15 && c.getIntValue("action") == 3 && c.getLongValue("sender") == 1001L) return true;
            }
            return false;
        }));
    }

    @Test
    public void groupCallBobStartsOpensAlicesConferenceScreenWithATilePerMemberAndAnsweringConnectsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        allowCalls();
        // The same preconditions as a one-to-one call, checked here without a card.
        assertTrue("no call settings from the server", waitFor(() -> AppContext.instance.getModelManager().getAgoraModel().isAvailable()));
        main = Robolectric.buildActivity(MainActivity.class).setup();

        JSONObject group = new JSONObject();
        group.put("member", new long[]{1001, 1003});
        group.put("title", "call group");
        group.put("isGroup", true);
        // bob opens a group session with 1001 and 1003; the new session id comes back in the
        // server's reply, and the invite must use it.
        String sessionId = StandinAccounts.post(server, "/v3/api/jgmsg/client.session.open.multiple", bobToken, group)
                .getJSONObject("sessInfo").getString("sessionId");
        JSONObject invite = new JSONObject();
        invite.put("sessionId", sessionId);
        invite.put("members", new long[]{1001, 1003});
        invite.put("voipType", 0);
        StandinAccounts.post(server, "/v3/api/jgmsg/client.voip.session.invite", bobToken, invite);

        conference = Robolectric.buildActivity(VideoConferenceActivity.class, started(VideoConferenceActivity.class)).setup();
        idle();
        ViewGroup tiles = conference.get().findViewById(R.id.video_conference_surface_rl);
        // Three tiles: one for each of bob, 1001 and 1003.
        assertEquals(3, tiles.getChildCount());

        // alice answers: the invitation gives way to the connected call, the ring stops and the meeting's buttons can be tapped.
        View invitation = conference.get().findViewById(R.id.video_call_waiting_main_rl);
        assertEquals(View.VISIBLE, invitation.getVisibility());
        conference.get().findViewById(R.id.video_call_waiting_called_op_accept_imageview).performClick();
        TextView time = conference.get().findViewById(R.id.video_conference_time_textview);
        // The wait ends once the time text reads like 00:05.
        assertTrue("answering never connected the call", waitFor(() -> {
            idle();
            return time.getText().toString().matches("\\d\\d:\\d\\d");
        }));
        assertEquals(View.GONE, invitation.getVisibility());
        // Only the vibrator is checked here, not the players list.
        assertFalse("the ring goes on", shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // Each pair is a control's id and the word expected with it.
        int[][] buttons = {{R.id.video_conference_add_member_imageview, R.string.add_member}, {R.id.video_conference_suspend_imageview, R.string.minimize},
                {R.id.video_conference_hang_up_imageview, R.string.hang_up}, {R.id.video_conference_hand_free_imageview, R.string.switch_camera},
                {R.id.video_conference_audio_op_to_mute_imageview, R.string.mute}, {R.id.video_conference_open_camera_imageview, R.string.camera}};
        for (int[] button : buttons) assertControl(conference.get().findViewById(button[0]), button[1]);
        View topControls = (View) conference.get().findViewById(R.id.video_conference_open_camera_imageview).getParent();
        // The tiles' top must be at or below the bottom of the top controls' parent, so the tiles
        // cannot overlap any of those controls.
        assertTrue("the members' heads cover the top controls' words", tiles.getTop() >= topControls.getBottom());
        ImageView switchCamera = conference.get().findViewById(R.id.video_conference_hand_free_imageview);
        // getCreatedFromResId reports the drawable resource the image was loaded from.
        assertEquals("switch camera shows another image", R.drawable.call_switch_camera, shadowOf(switchCamera.getDrawable()).getCreatedFromResId());
        // The hands-free button switches the camera.
        boolean minimized = AppContext.instance.getModelManager().getAgoraModel().getChatInfo().getMinimized();
        conference.get().findViewById(R.id.video_conference_hand_free_imageview).performClick();
        assertEquals(!minimized, AppContext.instance.getModelManager().getAgoraModel().getChatInfo().getMinimized());
    }

    @Test
    public void aConnectedVoiceCallFloatedAndTappedBackOpensItsScreenWithoutACrash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        aliceCallsBobFromHisCard(0);
        JSONObject join = new JSONObject();
        join.put("sessionId", "1001-1002");
        StandinAccounts.post(server, "/v3/api/jgmsg/client.voip.session.join", bobToken, join);
        assertTrue("bob's answer never connected alice's call", waitFor(() -> {
            idle();
            // bob joins straight away; the minimize control showing marks the call as connected.
            return call.get().findViewById(R.id.suspend_imageview).isShown();
        }));
        // alice lets the app draw over others, shrinks the call into its small window, back on her main screen, then taps that window.
        ShadowSettings.setCanDrawOverlays(true);
        call.get().findViewById(R.id.suspend_imageview).performClick();
        // The call screen and the card are destroyed and the main screen is built, as on a device
        // once the call shrinks away.
        closeCallAndCard();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The small window is whichever view the window manager's shadow holds that contains
        // float_time_view.
        View window = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().stream()
                .filter(v -> v.findViewById(R.id.float_time_view) != null).findFirst().orElse(null);
        assertNotNull("the call shows no small window", window);
        // A down followed by an up at the same point, (10,10), forms the tap; a down alone would
        // not be one.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        call = Robolectric.buildActivity(DoubleMeetingActivity.class, started(DoubleMeetingActivity.class)).setup();
        // The call goes on for two seconds on its screen: the app records no crash meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The screen reopened from the small window must still show the call time.
        assertEquals(View.VISIBLE, call.get().findViewById(R.id.double_meeting_top_op_time_textview).getVisibility());
        assertNull("the app recorded a crash", Preferences.getInstance(app).getJsonArray("kCrashKeys"));
    }
}
