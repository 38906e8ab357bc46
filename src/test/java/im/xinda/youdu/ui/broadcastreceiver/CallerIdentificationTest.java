package im.xinda.youdu.ui.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.model.SearchModel;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.ui.activities.PhoneIdentifyActivity;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.ui.service.IdentifyFloatWindow;

/** Signed in as alice, with colleague-call identification switched on, calls ring from carol and dave's shared office number, then from carol's mobile, also with +86: the floating window names them from the downloaded org database; a number of nobody's shows none. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdentificationTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    private StandinServer server;

    @Before
    public void aliceSignsInAndGetsTheOrgDatabase() throws Exception {
        server = StandinAccounts.startForApp();
        StandinAccounts.signIn("alice", "alice123");
        SearchModel search = (SearchModel) AppContext.instance.getModelManager().getSearchModel();
        // waitFor returns whether the condition came true. Failing here names the missing index
        // rather than letting a later lookup fail without a reason.
        assertTrue("org database not downloaded at login", StandinAccounts.waitFor(search::hasSearchIndex));
    }

    @After
    public void stopServer() throws Exception {
        IdentifyFloatWindow.Companion.getInstance().hide(0L);
        StandinAccounts.signOutAndClear(server);
    }

    /**
     * Searches each root view the shadow WindowManager holds, which includes windows added with
     * addView rather than an activity's content. It returns the first match, or null when no added
     * window has that id.
     */
    private static View shown(Application app, int id) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v.findViewById(id) != null) return v.findViewById(id);
        }
        return null;
    }

    /**
     * Sets the call state on TelephonyManager and also puts it in the broadcast's extras, so the
     * call shows up both to code that asks TelephonyManager and to code that reads the intent.
     */
    private static void ring(Application app, String number) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /**
     * Polls for up to 20 s of wall-clock time and returns null if the view never appears. Each
     * round advances the main looper by 100 ms of fake time, then sleeps 50 ms of real time so
     * work on other threads can progress.
     */
    private static View waitShown(Application app, int id) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (shown(app, id) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return shown(app, id);
    }

    /** alice switches colleague-call identification on, on its screen, with the phone and overlay permissions held. */
    private static void switchIdentificationOn(Application app) {
        shadowOf(app).grantPermissions(PermissionUtils.PHONE_CALL_PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        // The activity is run from setup through destroy before the flag is read, so the switch
        // must outlast the screen that set it.
        Robolectric.buildActivity(PhoneIdentifyActivity.class).setup().pause().stop().destroy();
        assertTrue("identification not switched on", AppContext.instance.getModelManager().getFileModel().isPhoneIdentify());
    }

    /** After a call alice dialled, an answered incoming call hides the window as usual. */
    @Test
    public void answeringACallAfterADialledOneHidesTheWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switchIdentificationOn(app);
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "13900000009"));
        // Six seconds of fake time let any main-looper work posted for the dialled call run before
        // the incoming call rings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        ring(app, "13800000003");
        assertTrue("no identification window", waitShown(app, R.id.float_window_name_textview) != null);
        // the system's off-hook callback for the answered call
        new PhoneReceiver().getPhoneStateListener().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "13800000003");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the window stays over the answered call", shown(app, R.id.float_window_name_textview) == null);
    }

    @Test
    public void ringingCallsFromASharedOfficeNumberAndFromAColleagueNameThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only phone-state permissions are granted and identification is still off. The false
        // isPendingLookup below then shows the switch, not the overlay setting, stopped the
        // lookup.
        shadowOf(app).grantPermissions(PermissionUtils.PHONE_STATE_PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        // With identification switched off, a ringing call looks nobody up.
        ring(app, "13800000003");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("looked up with identification off", PhoneReceiver.Companion.isPendingLookup());
        switchIdentificationOn(app);

        // carol and dave share the Sales office number: the window lists both, and closes.
        ring(app, "0101003");
        RecyclerView list = (RecyclerView) waitShown(app, R.id.float_window_recyclerview);
        assertTrue("no identification window for a shared number", list != null);
        assertEquals(2, list.getChildCount());
        assertEquals("Carol Zhang(carol)", ((TextView) list.getChildAt(0).findViewById(R.id.float_window_item_name_textview)).getText().toString());
        assertEquals("Dave Chen(dave)", ((TextView) list.getChildAt(1).findViewById(R.id.float_window_item_name_textview)).getText().toString());
        // With only two matches the "more" entry stays GONE.
        assertEquals(View.GONE, shown(app, R.id.float_window_more_textview).getVisibility());
        assertTrue("the window has no background", list.getRootView().getBackground() != null);
        View close = shown(app, R.id.float_window_close_imageview);
        // A height above zero shows the button was laid out with a size, not only added to the
        // window.
        assertTrue("the close button does not show", close.getHeight() > 0);
        close.performClick();
        // This is checked with no looper idle, so the click must remove the window at once.
        assertTrue("the window did not close", shown(app, R.id.float_window_recyclerview) == null);

        // A later call from carol's mobile names her.
        ring(app, "13800000003");
        TextView name = (TextView) waitShown(app, R.id.float_window_name_textview);
        assertTrue("no identification window", name != null);
        assertEquals("Carol Zhang(carol)", name.getText().toString());
        assertTrue("her name does not show", name.getHeight() > 0);
        View head = shown(app, R.id.float_window_head);
        assertTrue("her picture is too small to see", head.getWidth() >= 32 && head.getHeight() >= 32 && name.getRootView().getBackground() != null);
        assertEquals("13800000003", ((TextView) shown(app, R.id.float_window_phone_textview)).getText().toString());

        // carol's call ends; a number that matches nobody shows no window: the window logs the miss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The window is closed by hand here, so a window left from carol's call cannot be mistaken
        // for one raised by the next number.
        IdentifyFloatWindow.Companion.getInstance().hide(0L);
        // Clearing the log first means only a line written for the next ring can satisfy the wait.
        ShadowLog.clear();
        ring(app, "13900000009");
        assertTrue("no miss", StandinAccounts.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The miss is detected only by this log text, so changing that message breaks the
            // test.
            return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("phone match fail"));
        }));
        // This is checked after the miss was logged, so the lookup has finished and no window can
        // still be on its way.
        assertTrue("a window for nobody's number", shown(app, R.id.float_window_recyclerview) == null && shown(app, R.id.float_window_name_textview) == null);

        // Her mobile with the country code in front names her too.
        ring(app, "+8613800000003");
        name = (TextView) waitShown(app, R.id.float_window_name_textview);
        assertTrue("no identification window for +86", name != null);
        assertEquals("Carol Zhang(carol)", name.getText().toString());
    }
}
