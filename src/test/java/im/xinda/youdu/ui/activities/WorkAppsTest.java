package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.time.Duration;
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
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.standin.server.StandinServer;

/** The work tab's apps page lists the apps of a fresh server, and an app opens from it. */
@RunWith(RobolectricTestRunner.class)
public class WorkAppsTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    private StandinServer server;
    private ActivityController<MainActivity> main;
    private ActivityController<EnterpriseAppActivity> apps;

    @Before
    public void aliceSignsIn() throws Exception {
        server = StandinAccounts.startForApp();
        StandinAccounts.signIn("alice", "alice123");
    }

    @After
    public void signOut() throws Exception {
        StandinAccounts.signOutAndClear(server, main, apps);
    }

    /**
     * Each try advances the main looper by 400 ms of fake time, so posted and delayed UI work
     * runs, then looks the tag up under the decor view; the wait ends only once the view exists
     * and is VISIBLE.
     */
    private static View shown(Activity screen, String tag) throws Exception {
        // A one-slot array lets the lambda hand its result out, since a lambda can only capture
        // effectively final locals.
        final View[] found = new View[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            found[0] = screen.getWindow().getDecorView().findViewWithTag(tag);
            return found[0] != null && found[0].getVisibility() == View.VISIBLE;
        });
        // The result of waitFor is ignored here, so the caller may get null or a view that is not
        // yet visible; the callers' assertNotNull catches only the null.
        return found[0];
    }

    /** The next screen of that class the app started (the main screen also starts other apps' intents). */
    private static Intent started(Class<?> screen) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // getNextStartedActivity removes the intent it returns, so intents for other classes
            // are used up and dropped while polling.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent without a component, such as one given only an action, cannot match a
            // class name and is skipped.
            if (next != null && next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void appsPageOfTheWorkTabListsTheServersAppsAndOpensMailAtTheUrlTheServerGives() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewGroup) main.get().findViewById(R.id.indicator)).getChildAt(2).performClick();
        // Runs the work posted by the tab click, so the toolbar menu holds the new tab's items
        // before the lookup below.
        shadowOf(Looper.getMainLooper()).idle();
        main.get().toolbar.getMenu().findItem(R.id.enterprise_app).getActionView().performClick();
        Intent open = started(EnterpriseAppActivity.class);
        assertNotNull("the work tab's app button opened no apps page", open);
        // Building the screen from the caught intent hands it the same extras a real launch would.
        apps = Robolectric.buildActivity(EnterpriseAppActivity.class, open).setup();

        View mail = shown(apps.get(), "mail");
        assertNotNull("the apps page does not list the mail app", mail);
        mail.performClick();
        Intent web = started(WebActivity.class);
        assertNotNull("the mail app did not open", web);
        assertEquals("http://mail.standin.test/inbox", web.getStringExtra("url"));
    }
}
