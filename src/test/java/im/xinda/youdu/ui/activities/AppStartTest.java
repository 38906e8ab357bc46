/*
 * Drives app start under Robolectric. One test reads AppContext after YouduApp's start. The others
 * open the start screens one at a time: Robolectric records a started intent instead of launching
 * it, so each step takes the next intent from the shadow Application and opens it with open().
 * Every screen opened is kept and destroyed after the test. The migration tests write databases
 * under FileUtils.youduDbDir and delete that directory in finally, even on failure. printScreen
 * walks the visible view tree and prints its texts.
 */
package im.xinda.youdu.ui.activities;

import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import im.xinda.youdu.BackgroundCrashRule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.lib.xutils.DbManager;
import im.xinda.youdu.service.YouduService;
import im.xinda.youdu.storage.AccountInfo2;
import im.xinda.youdu.storage.DataManager;
import im.xinda.youdu.ui.app.YouduApp;
import im.xinda.youdu.utils.AppCommonUtils;

/**
 * App start: YouduApp joins AppContext and the models; the launcher's run DefaultActivity ->
 * LaunchActivity -> TamperedShowActivity, and a start behind the signature check at the login
 * screen, each printing the screen it ends on; with an old database in place, the launcher's
 * migration of it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    /** Screens a test opened; destroyed after it, so ActivityStack lists none of them in later tests. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            // setup leaves each screen resumed, so it is taken down through pause, stop and
            // destroy in lifecycle order.
            screen.pause().stop().destroy();
        }
    }

    /**
     * Builds the screen with setup, records it for teardown and idles the main looper, so any work
     * the screen posted during start has run before the caller looks for the next started intent;
     * the intent may be null.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void appStartJoinsAppContextAndTheModels() {
        // Robolectric creates the Application before each test, so YouduApp's start has already
        // run when the test body begins.
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, AppContext.instance.getContext());
        assertSame(app, AppContext.instance.getActivityTracker().getApplication());
        assertEquals(app.getString(im.xinda.youdu.fjnx.R.string.app_name), AppContext.instance.getAppName());
        assertNotNull(AppContext.instance.getCallback());
        assertNotNull(AppContext.instance.getServiceCallback());
        assertNotNull(AppContext.instance.getEventNotifier());
        assertNotNull(AppContext.instance.getUiCallback());
        assertNotNull(AppContext.instance.getSession());
        assertNotNull(AppContext.instance.getLifecycle());
        assertNotNull(AppContext.instance.getLifecycleHook());
        assertNotNull(AppContext.instance.getModelManager().getDataManager());
        assertNotNull(AppContext.instance.getModelManager().getSessionModel());
        // The app start also started YouduService, which the shadow Application records as a
        // started service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(YouduService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void launcherStartEndsOnTamperScreenWhenSignatureCheckFails() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof YouduApp);

        // An installed app always carries its signing certificate; Robolectric's package has none.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The package gets a certificate for the signature check to compare against; the test
        // expects the check to fail.
        installed.signatures = new Signature[] {new Signature("0102030405")};

        ActivityController<DefaultActivity> router = open(DefaultActivity.class, null);
        Intent toLaunch = shadowOf(app).getNextStartedActivity();
        assertNotNull("DefaultActivity started nothing", toLaunch);
        assertEquals(LaunchActivity.class.getName(), toLaunch.getComponent().getClassName());
        // DefaultActivity only routes: it starts LaunchActivity and finishes itself.
        assertTrue(router.get().isFinishing());

        ActivityController<LaunchActivity> launch = open(LaunchActivity.class, toLaunch);
        Intent toTampered = shadowOf(app).getNextStartedActivity();
        assertNotNull("LaunchActivity started nothing", toTampered);
        assertEquals(TamperedShowActivity.class.getName(), toTampered.getComponent().getClassName());

        TamperedShowActivity tampered = open(TamperedShowActivity.class, toTampered).get();
        android.widget.TextView download = tampered.findViewById(im.xinda.youdu.fjnx.R.id.tampered_text_3);
        // The download text carries a click listener, so the tamper screen offers a way forward.
        assertTrue(download.hasOnClickListeners());
        // LaunchActivity is not finishing while the tamper screen is shown over it.
        assertTrue(!launch.get().isFinishing());
        printScreen(tampered);
    }

    /** An account's database from before the stores were encrypted is migrated first: the migrated copy, rows and all, takes its place. */
    @Test
    public void launcherMigratesAnOldDatabaseBeforeTheStartGoesOn() throws Exception {
        AccountInfo2 alice = new AccountInfo2(JSONObject.parseObject("{\"buin\":100001,\"gid\":1001,\"user\":\"alice\"}"));
        try {
            Session chat = new Session();
            chat.setSessionId("1001-1002");
            chat.setTitle("old chat");
            chat.setMemberIds(Arrays.asList(1001L, 1002L));
            DataManager old = new DataManager(alice);
            assertTrue(old.saveSessions(new ArrayList<>(Arrays.asList(chat))));
            Path file = new File(AppCommonUtils.getUserDirectory(alice), "session.Db").toPath();
            // clearUserDb runs between the save and the file-key read, and the file itself must
            // still exist for readAttributes to succeed.
            DbManager.clearUserDb(100001, 1001);
            // The file key identifies the file itself, so a different key afterwards shows a new
            // file took the old one's place rather than a rewrite in place.
            Object oldFile = Files.readAttributes(file, BasicFileAttributes.class).fileKey();

            Application app = RuntimeEnvironment.getApplication();
            open(DefaultActivity.class, null);
            Intent toMigration = shadowOf(app).getNextStartedActivity();
            assertEquals(DBMigrationActivity.class.getName(), toMigration.getComponent().getClassName());
            DBMigrationActivity migration = open(DBMigrationActivity.class, toMigration).get();
            Intent[] next = new Intent[1];
            // The migration goes on asynchronously, so the lambda stores the intent as soon as one
            // is recorded.
            assertTrue("the migration did not go on to the start", waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
            assertEquals(LaunchActivity.class.getName(), next[0].getComponent().getClassName());
            assertTrue("the migration screen stays behind the start", migration.isFinishing());

            assertNotEquals("the old file was not replaced by its migrated copy", oldFile, Files.readAttributes(file, BasicFileAttributes.class).fileKey());
            // The migrated row is read through a fresh DataManager for the same account.
            Session back = new DataManager(alice).getSessionDao().getSession("1001-1002", true);
            assertEquals("old chat", back.getTitle());
        } finally {
            // Cleanup sits in finally so a failed assertion still leaves no account database for
            // later tests.
            DbManager.clearUserDb(100001, 1001);
            FileUtils.deleteRecursive(new File(FileUtils.youduDbDir));
        }
    }

    /** An old store that cannot be migrated leaves the migration unfinished, so the next start tries it again. */
    @Test
    public void migrationWithADamagedOldStoreIsNotMarkedDone() throws Exception {
        try {
            // The store has SQLite's plain header and nothing readable after it.
            File damaged = new File(FileUtils.youduDbDir, "buin_100001_user_1002/session.db");
            assertTrue(damaged.getParentFile().mkdirs());
            // Arrays.copyOf pads the header with zero bytes up to 4096 bytes.
            Files.write(damaged.toPath(), Arrays.copyOf("SQLite format 3\0".getBytes("US-ASCII"), 4096));

            Application app = RuntimeEnvironment.getApplication();
            open(DefaultActivity.class, null);
            // The intent DefaultActivity started is opened as the migration screen without
            // checking its class, unlike the test above.
            open(DBMigrationActivity.class, shadowOf(app).getNextStartedActivity());
            assertTrue("the migration did not go on to the start", waitFor(() -> shadowOf(app).getNextStartedActivity() != null));
            // The start still goes on, but the upgraded flag stays false, so the next start tries
            // the migration again.
            assertFalse("a store left unencrypted was marked migrated", AppContext.instance.getDataManager().getStorage().isDbUpgraded());
        } finally {
            FileUtils.deleteRecursive(new File(FileUtils.youduDbDir));
        }
    }

    @Test
    public void startBehindTheSignatureCheckShowsTheLoginScreen() {
        // LoginActivity is opened directly, without going through DefaultActivity and the check.
        LoginActivity login = open(LoginActivity.class, null).get();
        printScreen(login);
        assertTrue(login.findViewById(im.xinda.youdu.fjnx.R.id.app_login_user).isShown());
        assertTrue(login.findViewById(im.xinda.youdu.fjnx.R.id.app_login_password).isShown());
    }

    /**
     * Prints the screen's class and the texts its view tree shows, one a line; an empty field or
     * button shows as [its id].
     */
    static void printScreen(Activity screen) {
        StringBuilder shown = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), shown);
        // The output is only printed; the test asserts nothing on it.
        System.out.println("Screen: " + screen.getClass().getName() + "\n" + shown);
    }

    private static void collectTexts(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped together with all its children, whether it is
        // INVISIBLE or GONE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A field's text is used when it is not empty, otherwise its hint; for example, an
            // empty password field with a hint prints the hint.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("  ").append(String.valueOf(shown).replace("\n", "\n  ")).append('\n');
            } else if ((text instanceof EditText || text.isClickable()) && text.getId() != View.NO_ID) {
                out.append("  [").append(text.getResources().getResourceEntryName(text.getId())).append("]\n");
            }
        }
        // Children are visited depth first in child order, so the lines follow the layout's order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
