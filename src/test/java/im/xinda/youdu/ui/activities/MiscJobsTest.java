package im.xinda.youdu.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static im.xinda.youdu.StandinAccounts.waitFor;
import static org.robolectric.Shadows.shadowOf;
import static im.xinda.youdu.StandinAccounts.findText;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import im.xinda.youdu.BackgroundCrashRule;
import im.xinda.youdu.StandinAccounts;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.UpgradeInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.model.AppModelManager;
import im.xinda.youdu.lib.utils.FileUtils;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.standin.server.StandinServer;
import im.xinda.youdu.ui.navigation.PermissionUtils;
import im.xinda.youdu.ui.navigation.UpgradeManager;
import im.xinda.youdu.utils.ActivityStack;

/** Signed in as alice: confirming a desktop login by scanning its code, inviting a colleague by SMS, upgrading the client. */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {

    @Rule
    public final BackgroundCrashRule crashes = new BackgroundCrashRule();

    private StandinServer server;
    private final ArrayList<ActivityController<?>> screens = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void aliceSignsIn() throws Exception {
        server = StandinAccounts.startForApp();
        // A fresh run: no scanner left listed as open by a screen that failed half-way in an earlier
        // test class, and the upgrade screen not yet shown.
        while (ActivityStack.getInstance().isActivityOpen(CaptureQrcodeActivity.class)) {
            ActivityStack.getInstance().pop(MessageUtils.getSimpleClassName(CaptureQrcodeActivity.class));
        }
        UpgradeManager.getInstance().setFlag(false);
        StandinAccounts.signIn("alice", "alice123");
        shadowOf(app).grantPermissions(PermissionUtils.STORAGE_PERMISSIONS);
        shadowOf(app).grantPermissions(PermissionUtils.PHONE_STATE_PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void signOut() throws Exception {
        StandinAccounts.signOutAndClear(server, screens.toArray(new ActivityController<?>[0]));
    }

    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The screen of the given class the app started (the upgrade page may open over the main screen first). */
    private Intent started(Class<?> screen) throws Exception {
        final Intent[] found = new Intent[1];
        assertTrue(screen.getSimpleName() + " not opened", waitFor(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) found[0] = next;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    private MainActivity mainOnTheMeTab() {
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = main.findViewById(R.id.fragment_mine_recyclerview);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        return main;
    }

    @Test
    public void scanningTheDesktopsLoginCodeAndConfirmingLogsTheDesktopIn() throws Exception {
        // alice's desktop asks for a login code and shows it as a QR code.
        String token = StandinAccounts.logIn(server, "alice", "alice123", "alice-desktop", 1);
        String secret = StandinAccounts.post(server, "/v3/api/jginfo/identify.gen", token, new JSONObject()).getString("secret");

        MainActivity main = mainOnTheMeTab();
        View scan = findText(main.findViewById(R.id.fragment_mine_recyclerview), main.getString(R.string.scan_it));
        while (!scan.hasOnClickListeners()) scan = (View) scan.getParent();
        scan.performClick();
        CaptureQrcodeActivity capture = open(CaptureQrcodeActivity.class, started(CaptureQrcodeActivity.class));

        // The camera sees the code: one NV21 preview frame of it. Some codes do not decode: while the
        // scanner still listens to the camera, the desktop shows a fresh code (a few at most).
        Camera camera = ((CompoundBarcodeView) capture.findViewById(R.id.barcodeView)).getBarcodeView()
                .getCameraInstance().getCameraManager().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int shown = 0; shown < 4 && ReflectionHelpers.getField(shadowOf(camera), "previewCallback") != null; shown++) {
            if (shown > 0) secret = StandinAccounts.post(server, "/v3/api/jginfo/identify.gen", token, new JSONObject()).getString("secret");
            BitMatrix code = new QRCodeWriter().encode("youdu_qrcode://p/" + secret, BarcodeFormat.QR_CODE, size.width, size.height);
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 128);
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
            shadowOf(camera).invokePreviewCallback(frame);
        }

        ConfirmLoginActivity confirm = open(ConfirmLoginActivity.class, started(ConfirmLoginActivity.class));
        assertEquals(confirm.getString(R.string.login_to_windows),
                ((TextView) confirm.findViewById(R.id.confirm_login_title_text_view)).getText().toString());
        confirm.findViewById(R.id.confirm_login_confirm_text_view).performClick();
        assertTrue("the login was not confirmed", waitFor(confirm::isFinishing));
    }

    @Test
    public void invitingAColleagueSendsTheInvitationInAChatAndBySms() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            InvitationShowActivity show = open(InvitationShowActivity.class, new Intent(app, InvitationShowActivity.class));
            show.findViewById(R.id.tvNext).performClick();
            Intent pick = started(SessionCreatorActivity.class);
            // The colleague picker hands back bob.
            Intent picked = new Intent().putExtra("SELECTED_GIDS", new ArrayList<>(Arrays.asList(1002L)));
            shadowOf(show).receiveResult(pick, android.app.Activity.RESULT_OK, picked);

            InvitationEditActivity edit = open(InvitationEditActivity.class, started(InvitationEditActivity.class));
            TextView text = edit.findViewById(R.id.etInvitation);
            assertTrue("no invitation text", waitFor(() -> text.getText().toString().endsWith("https://standin.test/app")));
            edit.findViewById(R.id.rlSendMsg).performClick();
            Toolbar toolbar = edit.findViewById(R.id.toolbar1);
            toolbar.getMenu().findItem(R.id.actionSend).getActionView().findViewById(R.id.toolbar_text_button).performClick();

            Intent chat = started(ChatActivity2.class);
            assertEquals("1001-1002", chat.getStringExtra("sessionId"));
            assertTrue(edit.isFinishing());
            String sms = "SMS to 13800000002: " + text.getText();
            assertTrue("no SMS reached the server", waitFor(() -> log.toString("UTF-8").contains(sms)));

            // Picking that chat instead, the SMS goes to its other member.
            screens.remove(screens.size() - 1).pause().stop().destroy();
            log.reset();
            show = open(InvitationShowActivity.class, new Intent(app, InvitationShowActivity.class));
            show.findViewById(R.id.tvNext).performClick();
            shadowOf(show).receiveResult(started(SessionCreatorActivity.class), android.app.Activity.RESULT_OK, new Intent().putExtra("sessionId", "1001-1002"));
            edit = open(InvitationEditActivity.class, started(InvitationEditActivity.class));
            edit.findViewById(R.id.rlSendMsg).performClick();
            ((Toolbar) edit.findViewById(R.id.toolbar1)).getMenu().findItem(R.id.actionSend).getActionView().findViewById(R.id.toolbar_text_button).performClick();
            assertTrue("no SMS to the chat's member", waitFor(() -> log.toString("UTF-8").contains("SMS to 13800000002: ")));
            // Both invitations reach the chat before the sign-out.
            assertTrue("the invitation did not reach the chat", waitFor(() -> AppModelManager.getAppModel().getDataManager()
                    .getMessageDao().getMessagesBefore("1001-1002", Long.MAX_VALUE, 5).stream().filter(m -> m.getMsgId() > 0).count() == 2));
        } finally {
            System.setOut(out);
            out.print(log.toString("UTF-8"));
        }
    }

    @Test
    public void aServerVersionThatExtendsTheInstalledOneIsOfferedOnTheMeTab() throws Exception {
        // The installed client is version 1; the server offers 1.1, one component longer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1";
        MainActivity main = mainOnTheMeTab();
        RecyclerView rows = main.findViewById(R.id.fragment_mine_recyclerview);
        assertTrue("About shows no new version", waitFor(() -> {
            rows.layout(0, 0, 480, 4000);
            View about = findText(rows, main.getString(R.string.about));
            while (about.findViewById(R.id.list_group_item_new_textview) == null) about = (View) about.getParent();
            return about.findViewById(R.id.list_group_item_new_textview).getVisibility() == View.VISIBLE;
        }));
    }

    /** The main screen opens the upgrade that the sign-in's check offers; the upgrade screen's page is returned. */
    private WebView offeredUpgradePage() throws Exception {
        open(MainActivity.class, new Intent(app, MainActivity.class));
        assertTrue("no upgrade offered", waitFor(() -> {
            UpgradeInfo info = AppContext.instance.getModelManager().getUpgradeModel().getUpgradeInfo();
            return info != null && info.isNeedUpgrade();
        }));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return open(DownloadOrUpdateActivity.class, started(DownloadOrUpdateActivity.class)).getCurrentWebView();
    }

    /** The download link on the upgrade screen's page. */
    private static String downloadLink(WebView page) throws Exception {
        String html;
        try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue(html, link.find());
        return link.group(1);
    }

    @Test
    public void upgradeCheckOpensTheUpgradePageWhoseDownloadStartsTheInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The page the upgrade screen shows, and the user taps its download link.
        WebView page = offeredUpgradePage();
        String link = downloadLink(page);
        // FileUtils keeps the storage paths of the first test that ran: the device's storage is put
        // there, so that the installer may be handed the downloaded package. It is put there just
        // before the download: a thread of an earlier test that first asks for the storage while
        // the test starts gets a new folder made and set in its place. The FileProvider keeps the
        // roots it first read (another test's storage, maybe) for the process: it reads them anew,
        // cleared under the provider's own lock, so that roots a read began with before are not kept.
        ShadowEnvironment.setExternalStorageDirectory(new File(FileUtils.apksDir).getParentFile().getParentFile().getParentFile().getParentFile().toPath());
        Map<?, ?> roots = ReflectionHelpers.getStaticField(FileProvider.class, "sCache");
        synchronized (roots) {
            roots.clear();
        }
        shadowOf(page).getDownloadListener().onDownloadStart(link, "", "", "application/vnd.android.package-archive", 0);
        Dialog onMobileData = ShadowDialog.getLatestDialog();
        if (onMobileData != null && onMobileData.isShowing()) onMobileData.findViewById(R.id.dialog_one).performClick();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String done = app.getString(R.string.download_success);
        boolean finished = waitFor(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(done)) return true;
            }
            return false;
        });
        // A failure names the notifications shown and the files downloaded, as a busy machine left them.
        StringBuilder shown = new StringBuilder();
        for (Notification n : shadowOf(notifications).getAllNotifications()) shown.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append("; ");
        assertTrue("the download did not finish: " + shown + Arrays.toString(new File(FileUtils.apksDir).list()), finished);
        // A second later the installer opens by itself.
        final Intent[] install = new Intent[1];
        assertTrue("the installer was not started", waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            install[0] = shadowOf(app).getNextStartedActivity();
            return install[0] != null;
        }));
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install[0].getAction());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aDownloadLinkWithAnEmptyVersionCodeIsLeftToTheBrowser() throws Exception {
        // The page's download link, with its version code left empty: the screen cannot tell which
        // version the package is, so the browser is handed the link.
        WebView page = offeredUpgradePage();
        String noCode = downloadLink(page).replaceFirst("verCode=\\d+", "verCode=");
        shadowOf(page).getDownloadListener().onDownloadStart(noCode, "", "", "application/vnd.android.package-archive", 0);

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(noCode, browser.getDataString());
    }
}
