/*
 * Checks the offline lock password and cache clearing under Robolectric, with alice signed in
 * through SettingsTest.aliceSignsIn. The password screens react to a full code set into pswEt once
 * the main looper idles, and the tests read the stored password back through UserDataCache.
 * YouduApp keeps activity callbacks in a static map, so its keys are snapshotted before each test
 * and cut back to that snapshot afterwards. Cache clearing is checked by planting files with
 * back-dated modification times and waiting for the screen to show its result.
 */
package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static im.xinda.youdu.StandinAccounts.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.storage.UserDataCache;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.utils.ResultCallback;

/** Offline password and cache clearing, signed in as alice against the stand-in IM server. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    private StandinServer server;
    /**
     * Keys of YouduApp.activityCallbacks as they were before the test; teardown keeps only these.
     */
    private Set<ResultCallback<Activity>> callbacks;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = SettingsTest.aliceSignsIn();
        callbacks = new HashSet<>(YouduApp.activityCallbacks.keySet());
    }

    @After
    public void signOut() throws Exception {
        // Activity callbacks are static: drop the ones this test's screens left.
        YouduApp.activityCallbacks.keySet().retainAll(callbacks);
        StandinAccounts.signOutAndClear(server, screens.toArray(new ActivityController<?>[0]));
    }

    /**
     * Built with setup only, not made visible, and recorded for teardown.
     */
    private <T extends Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        return controller.get();
    }

    private static UserDataCache storage() {
        return AppContext.instance.getModelManager().getDataManager().getStorage();
    }

    /**
     * Sets the whole code at once and idles the main looper, so the screen's reaction to the text
     * has run before the asserts.
     */
    private static void type(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.pswEt)).setText(code);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The first entry of the code leaves the create screen open and the matching repeat finishes
     * it with RESULT_OK. On the lock screen a wrong code empties the field and keeps it open,
     * while the right one finishes it and starts MainActivity from the application.
     */
    @Test
    public void offlinePasswordSetTwiceUnlocksTheLockScreenAndNothingElseDoes() {
        CreatePswActivity create = open(CreatePswActivity.class);
        type(create, "135790");
        assertFalse(create.isFinishing());
        type(create, "135790");
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        EnterPswActivity lock = open(EnterPswActivity.class);
        type(lock, "246801");
        assertFalse("a wrong code unlocked", lock.isFinishing());
        assertEquals("", ((EditText) lock.findViewById(R.id.pswEt)).getText().toString());
        type(lock, "135790");
        assertTrue(lock.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * "111111" then "222222" is a mismatch, so nothing is stored and the next "222222" counts as a
     * new first entry. That entry and its repeat save the password. On the lock screen, two wrong
     * codes, a reopened screen and a third wrong code clear the password and send the user to
     * LoginActivity.
     */
    @Test
    public void mismatchedRepeatStartsOverAndThreeWrongCodesClearThePasswordAndSignOut() {
        CreatePswActivity create = open(CreatePswActivity.class);
        type(create, "111111");
        type(create, "222222");
        assertFalse(create.isFinishing());
        assertEquals("", storage().getOfflinePassword());
        type(create, "222222");
        type(create, "222222");
        assertTrue(create.isFinishing());
        assertTrue(storage().checkOfflinePassword("222222"));

        EnterPswActivity lock = open(EnterPswActivity.class);
        type(lock, "111111");
        type(lock, "333333");
        assertFalse(lock.isFinishing());
        // The count of wrong codes outlives the screen, so a fresh lock screen goes on from two.
        lock = open(EnterPswActivity.class);
        type(lock, "444444");
        assertTrue(lock.isFinishing());
        assertFalse(storage().checkOfflinePassword("222222"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The offline password's switch, with a password set, asks to turn it off; confirming clears it. */
    @Test
    public void offlinePasswordSwitchConfirmedClearsThePassword() throws Exception {
        // Saved directly, so the settings switch starts on and clicking it asks to turn it off.
        storage().saveOfflinePassword("135790");
        View list = open(OfflinePasswordSettingActivity.class).findViewById(R.id.setting_recyclerview);
        // Laid out 480 by 4000 so the RecyclerView binds its rows. findViewById then returns the
        // first switch button among them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.findViewById(R.id.list_group_item_switch_imagebutton).performClick();
        // The dialog appears through posted work, so each poll idles the main looper before
        // looking for it.
        assertTrue("no turn-off dialog", waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return ShadowDialog.getLatestDialog() != null;
        }));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_one).performClick();
        assertTrue("password not cleared", waitFor(() -> storage().getOfflinePassword().isEmpty()));
    }

    /** Thumbnails go after three days, temporary files after two hours; newer ones stay. */
    @Test
    public void cacheClearDeletesOnlyFilesPastTheirAge() throws Exception {
        // One hour in milliseconds. 80 hours is past the three days, or 72 hours, for thumbnails,
        // while 3 hours is not. For temporary files, 3 hours is past the two-hour limit and half
        // an hour is not.
        long hour = 3600 * 1000L;
        long now = System.currentTimeMillis();
        File oldThumb = file(FileUtils.PathType.Thumbnail, "old", now - 80 * hour);
        File recentThumb = file(FileUtils.PathType.Thumbnail, "recent", now - 3 * hour);
        File oldTmp = file(FileUtils.PathType.Tmp, "old", now - 3 * hour);
        File recentTmp = file(FileUtils.PathType.Tmp, "recent", now - hour / 2);
        // An old thumbnail in a folder that has not changed for as long.
        File oldChatThumb = file(FileUtils.PathType.Chat, "old", now - 80 * hour);
        // Set after the file is written, because writing into the folder updates its own
        // modification time.
        assertTrue(oldChatThumb.getParentFile().setLastModified(now - 80 * hour));

        FileCacheClearActivity screen = open(FileCacheClearActivity.class);
        View result = screen.findViewById(R.id.clear_result_ll);
        // Right after setup the result view is GONE. It only turns visible when clearing is done.
        assertEquals("the clearing result shows before the clearing is done", View.GONE, result.getVisibility());
        // Polls for up to 20 seconds of real time. Each round advances the main looper by 20 ms
        // and sleeps 5 ms so work off the main thread can go on.
        long end = System.currentTimeMillis() + 20000;
        while (result.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertEquals("no clearing result shown", View.VISIBLE, result.getVisibility());
        assertFalse(oldThumb.exists());
        assertFalse(oldTmp.exists());
        assertFalse(oldChatThumb.exists());
        assertTrue(recentThumb.exists());
        assertTrue(recentTmp.exists());
    }

    /**
     * Creates the folder for that path type if needed, writes a 1000-byte file whose contents do
     * not matter, and back-dates it. The assert fails if the file system refuses the new time.
     */
    private static File file(FileUtils.PathType type, String name, long modified) throws Exception {
        File dir = new File(AppContext.instance.getModelManager().getFileDirectory(type));
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[1000]);
        }
        assertTrue(f.setLastModified(modified));
        return f;
    }
}
