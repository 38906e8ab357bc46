package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.notification.NotificationCenter;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.navigation.ActivityLauncher;
import im.xinda.youdu.ui.widget.YDEditText;

/**
 * The rules the screens rest on: ActivityLauncher opens a screen with the extras it reads, at
 * most one copy at a time; BaseActivity sets the toolbar from the screen's ToolbarConfig, finishes
 * a screen whose intent hook rejects the intent and closes a screen on CLOSE_ACTIVITY with its tag.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    /** Screens a test opened; destroyed after it, so ActivityStack lists none of them in later tests. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
    }

    /** Runs an ActivityLauncher call from a screen and returns the intent it started, if any. */
    private Intent launch(Consumer<Activity> call) {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        opened.add(host);
        call.accept(host.get());
        return shadowOf(host.get()).getNextStartedActivity();
    }

    private ActivityController<SingleModifyActivity> open(Intent intent) {
        ActivityController<SingleModifyActivity> screen = Robolectric.buildActivity(SingleModifyActivity.class, intent).setup();
        opened.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void launcherOpensTheScreenWithTheExtrasItReadsAndItsToolbar() {
        Intent intent = launch(host -> ActivityLauncher.openSingleModifyWithKey(host, "dept", "部门", "研发部"));
        assertEquals(SingleModifyActivity.class.getName(), intent.getComponent().getClassName());

        SingleModifyActivity screen = open(intent).get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar1);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("部门", toolbar.getTitle().toString());
        assertNotNull("the BACK navigation icon is missing", toolbar.getNavigationIcon());
        assertEquals("研发部", ((YDEditText) screen.findViewById(R.id.modify_edittext)).getText().toString());

        // The navigation button finishes a screen that does not handle it itself.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScreenAlreadyOpenIsNotStartedAgainUntilItCloses() {
        Intent first = launch(host -> ActivityLauncher.openSingleModify(host, 0, "alice"));
        ActivityController<SingleModifyActivity> screen = open(first);
        assertNull(launch(host -> ActivityLauncher.openSingleModify(host, 0, "alice")));

        // CLOSE_ACTIVITY with the screen's tag closes it; once destroyed it can be opened again.
        NotificationCenter.post(BaseActivity.CLOSE_ACTIVITY, MessageUtils.getSimpleClassName(SingleModifyActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        opened.remove(screen);
        screen.pause().stop().destroy();
        assertNotNull(launch(host -> ActivityLauncher.openSingleModify(host, 0, "alice")));
    }

    @Test
    public void aScreenWhoseIntentHookRejectsTheIntentFinishes() {
        // A custom field needs its key: without one the screen can't save and closes at once.
        Intent intent = launch(host -> ActivityLauncher.openSingleModifyWithKey(host, null, "部门", "研发部"));
        // As on a device, a screen finished in onCreate goes straight to onDestroy.
        ActivityController<SingleModifyActivity> screen = Robolectric.buildActivity(SingleModifyActivity.class, intent).create();
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }
}
