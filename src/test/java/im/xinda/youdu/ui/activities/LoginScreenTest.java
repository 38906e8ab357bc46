/*
 * Drives a Robolectric LoginActivity from an empty form to a signed-in MainActivity against a
 * StandinServer started before the test. The login screen is checked for its layout and hints,
 * then filled with alice's credentials and submitted. The test polls for the MainActivity intent,
 * builds that screen from it and checks its four tabs and the assistant's session sync. The
 * controllers are kept in fields so stopServer can hand both to StandinAccounts.signOutAndClear;
 * either is still null there if an assertion fails before that screen is reached.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.ContactInfo;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.model.AssistantModel;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.ui.widget.CustomIndicator;

/** The login screen against the stand-in IM server: account and password, then the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    /**
     * Set for every test in startServer and passed to the sign-out in stopServer.
     */
    private StandinServer server;
    private ActivityController<LoginActivity> login;
    private ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        server = StandinAccounts.startForApp();
    }

    @After
    public void stopServer() throws Exception {
        // Closed screens leave the app's static activity stack and notification receivers.
        StandinAccounts.signOutAndClear(server, login, main);
    }

    @Test
    public void accountLoginOpensTheMainScreenWithItsFourTabs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user allows the storage and phone permissions the login screen asks for.
        shadowOf(app).grantPermissions(PermissionUtils.STORAGE_PERMISSIONS);
        // Granted before setup, so the login screen finds both permissions already held while it
        // is created.
        shadowOf(app).grantPermissions(PermissionUtils.PHONE_STATE_PERMISSIONS);
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        // Idling the main looper runs the work the screen queued on the main thread during setup.
        shadowOf(Looper.getMainLooper()).idle();
        LoginActivity screen = login.get();
        // Before a tap: no sign-in spinner; each field fills its row and shows its hint.
        assertFalse("the sign-in spinner shows before a tap", screen.findViewById(R.id.login_progressBar).isShown());
        // A zero row width would make the equal-width checks below pass trivially, so it must
        // first be shown to be positive.
        int row = screen.findViewById(R.id.login_recyclerview).getWidth();
        assertTrue(row > 0);
        assertEquals(row, screen.findViewById(R.id.app_login_user).getWidth());
        assertEquals(row, screen.findViewById(R.id.app_login_password).getWidth());
        // The LOGIN button spans the row but for the fields' inset at the sides.
        int button = screen.findViewById(R.id.app_login_button).getWidth();
        // Integer arithmetic: in a 480px row the button needs at least 432px (480 * 9 / 10).
        assertTrue("the LOGIN button is " + button + "px wide in a " + row + "px row", button >= row * 9 / 10);
        assertEquals(screen.getString(R.string.fill_in_account), ((EditText) screen.findViewById(R.id.app_login_user)).getHint().toString());
        assertEquals(screen.getString(R.string.fill_in_psw), ((EditText) screen.findViewById(R.id.app_login_password)).getHint().toString());
        ((EditText) screen.findViewById(R.id.app_login_user)).setText("alice");
        ((EditText) screen.findViewById(R.id.app_login_password)).setText("alice123");
        // The click only starts the sign-in; the server round trip finishes off the main thread,
        // hence the polling below.
        screen.findViewById(R.id.app_login_button).performClick();

        Intent toMain = null;
        // Each round idles the main looper and pops one started intent, then sleeps 20ms so
        // background threads can progress, for at most 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (toMain == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without a component or for other screens are consumed and dropped; only an
            // explicit MainActivity intent ends the loop.
            if (next != null && next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                toMain = next;
            }
            Thread.sleep(20);
        }
        assertNotNull("the login screen did not open the main screen", toMain);

        // Building from the captured intent gives the main screen the extras the login screen
        // sent.
        main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity mainScreen = main.get();
        assertEquals(4, ((ViewPager) mainScreen.findViewById(R.id.pager)).getAdapter().getCount());
        CustomIndicator tabs = mainScreen.findViewById(R.id.indicator);
        int[] titles = {R.string.conversation, R.string.org_contact, R.string.work, R.string.me};
        assertEquals(titles.length, tabs.getChildCount());
        // The tabs share the screen's width, with titles of a readable size.
        int width = mainScreen.getWindow().getDecorView().getWidth();
        assertTrue(width > 0);
        for (int i = 0; i < titles.length; i++) {
            TextView title = tabs.getChildAt(i).findViewById(R.id.indicator_item_title);
            assertEquals(mainScreen.getString(titles[i]), title.getText().toString());
            // A tolerance of 1px covers integer division: in a 481px window each tab is expected
            // at 481 / 4 = 120, and a 121px tab still passes.
            assertEquals(width / titles.length, tabs.getChildAt(i).getWidth(), 1);
            // applyDimension turns 12sp into pixels with the screen's density and font scale, so
            // at density 1 and scale 1 the floor is 12px.
            assertTrue(title.getTextSize() >= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, mainScreen.getResources().getDisplayMetrics()));
        }
        // The sign-in's session pull syncs the assistant's session: the server answers its request, off the main thread without error.
        AssistantModel assistant = (AssistantModel) AppModelManager.getAppModel().getDownloadModel();
        // A pull time above zero is taken as the sign that the sync finished.
        assertTrue("the assistant's session was not synced", StandinAccounts.waitFor(() -> assistant.getPullTime() > 0));
        // Fails if any captured log message contains the main-thread warning text.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg != null && log.msg.contains("NOT in main thread")));
    }
}
